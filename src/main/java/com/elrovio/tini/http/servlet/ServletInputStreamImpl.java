/*
 * Passes reads, skips and available straight to the request's body stream. close is not
 * overridden, and the inherited InputStream close does nothing, so the body stream stays open.
 * mark and reset are not passed on.
 */
package com.elrovio.tini.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * A servlet input stream over a request's body stream. Closing it leaves
 * the body stream alone, so the server can still drain what is unread.
 */
public final class ServletInputStreamImpl extends ServletInputStream
{
    /** The body stream. */
    private final InputStream in;

    /**
     * Creates a servlet input stream over the given stream.
     * @param in the body stream
     */
    public ServletInputStreamImpl(InputStream in)
    {
        this.in = in;
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Passed on whole, so a short read of the body stream is a short read here too.
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return in.skip(n);
    }

    public int available() throws IOException
    {
        return in.available();
    }
}
