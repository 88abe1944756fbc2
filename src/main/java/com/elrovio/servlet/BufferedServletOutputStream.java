/*
 * Collects everything written to it in an in-memory array that grows as needed, so no byte reaches
 * the wrapped response while the body is being produced.
 */
package com.elrovio.servlet;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The output stream of a {@link BufferingResponse}: the body goes to a
 * buffer of its own instead of to the wrapped response.
 */
final class BufferedServletOutputStream extends ServletOutputStream
{
    /** The buffered body. */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Neither write declares IOException, since the bytes only go to memory.
     */
    public void write(int b)
    {
	buffer.write(b);
    }

    public void write(byte[] b, int off, int len)
    {
	buffer.write(b, off, len);
    }
}
