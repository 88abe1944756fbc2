/*
 * Passes writes and flushes straight to the response's body stream, and the print methods of
 * ServletOutputStream end up in these writes. close is not overridden, and the inherited one does
 * nothing, so the body stream stays open.
 */
package com.elrovio.tini.http.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * A servlet output stream over a response's body stream. Closing it leaves
 * the connection's stream open, as the server flushes it after every request.
 */
public final class ServletOutput extends ServletOutputStream
{
    /** The body stream. */
    private final OutputStream out;

    /**
     * Creates a servlet output stream over the given stream.
     * @param out the body stream
     */
    public ServletOutput(OutputStream out)
    {
        this.out = out;
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }
}
