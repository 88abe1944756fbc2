/*
 * Buffers written bytes in a fixed array and passes them to an attached stream when the array
 * fills, on flush, or on close. One object serves one connection after another. setOutputStream
 * attaches a stream and empties the buffer. close flushes what is left and detaches the stream, so
 * the next setOutputStream starts fresh. Any write that has to reach the stream needs one
 * attached.
 */
package com.elrovio.limit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream over a socket's output. It is reused for each connection:
 * {@link #setOutputStream} attaches the next stream and {@link #close} flushes and drops it.
 */
public final class ByteOutput extends OutputStream {
    /** The underlying stream. */
    private OutputStream out = null;

    /** The buffer. */
    private final byte[] buf;

    /** The number of bytes in the buffer. */
    private int count;

    /**
     * Creates a stream with the given buffer size.
     * @param bufferSize the size of the buffer.
     */
    public ByteOutput(int bufferSize) {
        buf = new byte[bufferSize];
    }

    /**
     * Attaches a new stream.
     * @param out the stream to write to.
     */
    public void setOutputStream(OutputStream out) {
        this.out = out;
        // Bytes still buffered from the previous stream are dropped here, not written.
        count = 0;
    }

    /**
     * Writes the buffered bytes to the stream.
     */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    public void write(int b) throws IOException {
        // The buffer is flushed only when it is full and another byte arrives, so a full buffer
        // can stay unwritten until the next write or flush.
        if (count >= buf.length)
            flushBuffer();
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // A write at least as long as the buffer is not copied. Buffered bytes go out first to
        // keep the order, then the array goes out directly; with a 512-byte buffer, a 512-byte
        // write bypasses it.
        if (len >= buf.length) {
            // Large writes go straight to the stream
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        // Flushes only when the bytes don't fit in the space left: with 500 of 512 bytes buffered,
        // a 20-byte write flushes first and then copies the 20.
        if (len > buf.length - count)
            flushBuffer();
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * Flushes and drops the stream; the object can be reused with {@link #setOutputStream}.
     */
    public void close() throws IOException {
        try {
            if (out != null)
                flush();
        } finally {
            // Reset in finally so the object is ready for reuse even when the flush throws.
            out = null;
            count = 0;
        }
    }
}
