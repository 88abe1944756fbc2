/*
 * Wraps a base input stream and stops reading after a fixed byte count. Every read, skip and drain
 * takes bytes off one shared remaining counter. Once that counter reaches zero, the stream reports
 * end of data without touching the base. Closing only drops the reference to the base stream and
 * leaves it open for its owner.
 */
package com.elrovio.limit;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose reads are limited to a certain number of bytes.
 */
public final class LimitedInputStream extends InputStream {
    /** The underlying base stream. */
    private InputStream in = null;
    
    /** The number of bytes that are available. */
    private int remaining = -1;

    /**
     * Creates a limited input stream that enforces the given byte limit.
     * @param in the base input stream.
     * @param limit the number of bytes to limit to.
     */
    public LimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.remaining = limit;
    }

    /**
     * Returns the minimum of the number of bytes left under the limit and the return
     * value of the underlying stream.
     * @return the number of bytes that are available.
     */
    public int available() throws IOException {
        // Caps what the base reports, so once the limit is used up this yields zero even if the
        // base holds more.
        return Math.min(remaining, in.available());
    }

    /**
     * Reads a byte of data from the input stream.
     * @return the next byte of data, or -1 if the end of the stream is reached or the limit is
     * exhausted.
     */
    public int read() throws IOException {
        // A used-up or negative limit reports end of stream without calling the base stream.
        if (remaining <= 0)
            return -1;
        int b = in.read();
        // Only a real byte counts; an end-of-stream -1 from the base leaves the counter alone.
        if (b >= 0)
            --remaining;
        return b;
    }

    /**
     * Reads up to len bytes of data from the input stream into an array of bytes.
     * @param b the buffer into which the data is read.
     * @param off the start offset into the buffer.
     * @param len the maximum number of bytes to read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return -1;
        // Clamps the request to the bytes still allowed; with remaining 10 and len 64 the base is
        // asked for at most 10.
        len = Math.min(len, remaining);
        // A zero-length request returns 0 rather than -1 while bytes are still allowed.
        if (len <= 0)
            return 0;
        len = in.read(b, off, len);
        // A -1 from the base passes through unchanged and is not taken off the counter.
        if (len > 0)
            remaining -= len;
        return len;
    }

    /**
     * Skips over and discards a number of bytes of data from this input stream.
     * @param n the number of bytes to be skipped.
     * @return the number of bytes actually skipped.
     */
    public long skip(long n) throws IOException {
        // Clamping to remaining keeps n inside int range, so the cast below cannot lose bits; a
        // negative n returns 0 without calling the base.
        n = Math.min(n, remaining);
        if (n < 0)
            return 0;
        n = in.skip(n);
        remaining -= (int) n;
        return n;
    }

    /**
     * Drains any remaining data, up to the limit, from the underlying input stream.
     */
    public void drain() throws IOException {
        while (remaining > 0) {
            // If the base skips nothing, the counter is zeroed, which ends the loop instead of
            // retrying forever.
            long n = in.skip(remaining);
            if (n > 0)
                remaining -= (int) n;
            else
                remaining = 0;
        }
    }

    public void close() throws IOException {
        remaining = 0;
        in = null;
    }
}
