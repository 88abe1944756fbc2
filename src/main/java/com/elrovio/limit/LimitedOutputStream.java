/*
 * Wraps a base output stream and forwards at most a fixed number of bytes. Writes past the limit
 * are dropped silently rather than failing. Closing only detaches the base stream without closing
 * it.
 */
package com.elrovio.limit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose writes are limited to a certain number of bytes.
 */
public final class LimitedOutputStream extends OutputStream {
    /** The underlying base stream. */
    private OutputStream out = null;

    /** The number of bytes left to write. */
    private int remaining = -1;

    /**
     * Creates a limited output stream with the given stream and limit.
     * @param out the base output stream.
     * @param limit the limit in bytes.
     */
    public LimitedOutputStream(OutputStream out, int limit) {
        this.out = out;
        this.remaining = limit;
    }

    /**
     * Writes the specified byte.
     * @param b the value.
     */
    public void write(int b) throws IOException {
        // Once the limit is used up, the byte is discarded and no exception is thrown.
        if (remaining <= 0)
            return;
        out.write(b);
        --remaining;
    }

    /**
     * Writes the specified bytes.
     * @param b the bytes.
     * @param off the offset into {@code b}.
     * @param len the number of bytes to write.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // Truncates the block to the bytes still allowed; with remaining 3 and len 10, only b[off]
        // to b[off+2] are written and the other seven are dropped.
        len = Math.min(len, remaining);
        // Skip op if nothing to do
        if (len <= 0)
            return;
        out.write(b, off, len);
        remaining -= len;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        remaining = 0;
        out = null;
    }
}
