/*
 * Reads a source through a fixed buffer, refilling it with one source read whenever it runs empty.
 * pos and count mark the unread part of the buffer. Reads and skips drain that part before they
 * touch the source, and large reads bypass the buffer once it is empty. setSource and close both
 * empty the buffer, so one object serves one connection after another. With no source attached,
 * every read reports the end of the stream.
 */
package com.elrovio.limit;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream over a socket's input. It is reused for each connection:
 * {@link #setSource} attaches the next source and {@link #close} drops it.
 */
public final class RequestInputStream extends InputStream {
    /** The underlying source stream. */
    private InputStream in = null;

    /** The buffer. */
    private final byte[] buf;

    /** The position of the next byte to read from the buffer. */
    private int pos;

    /** The number of valid bytes in the buffer. */
    private int count;

    /**
     * Creates a stream with the given buffer size.
     * @param bufferSize the size of the buffer.
     */
    public RequestInputStream(int bufferSize) {
        buf = new byte[bufferSize];
    }

    /**
     * Attaches a new source, discarding anything buffered from the previous one.
     * @param in the source stream.
     */
    public void setSource(InputStream in) {
        this.in = in;
        pos = count = 0;
    }

    /**
     * Fills the buffer from the source.
     * @return false at the end of the stream.
     */
    private boolean fill() throws IOException {
        if (in == null)
            return false;
        int n = in.read(buf, 0, buf.length);
        // A read that returns zero bytes is also taken as the end, and pos and count stay as they
        // were.
        if (n <= 0)
            return false;
        pos = 0;
        count = n;
        return true;
    }

    public int read() throws IOException {
        // Refills only once every buffered byte has been read.
        if (pos >= count && !fill())
            return -1;
        // Masked to give 0 to 255, so -1 stays free to mean the end of the stream.
        return buf[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0)
            return 0;
        int avail = count - pos;
        // Nothing is buffered, so the whole read either goes to the source or waits for a refill
        // and then copies from the new bytes.
        if (avail <= 0) {
            // Large reads go straight to the source
            if (len >= buf.length)
                return in == null ? -1 : in.read(b, off, len);
            if (!fill())
                return -1;
            avail = count;
        }
        // Returns at most what is buffered and never reads the source a second time: with 10 bytes
        // left, a 100-byte request returns 10.
        len = Math.min(len, avail);
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    public long skip(long n) throws IOException {
        if (n <= 0)
            return 0;
        int avail = count - pos;
        // The source skips only when the buffer is empty. Otherwise only the buffered bytes are
        // skipped, so a skip may return less than asked.
        if (avail <= 0)
            return in == null ? 0 : in.skip(n);
        n = Math.min(n, avail);
        pos += (int) n;
        return n;
    }

    public int available() throws IOException {
        // Counts the buffered bytes plus whatever the source reports.
        return (count - pos) + (in == null ? 0 : in.available());
    }

    /**
     * Drops the source; the stream can be reused with {@link #setSource}.
     */
    public void close() throws IOException {
        in = null;
        pos = count = 0;
    }
}
