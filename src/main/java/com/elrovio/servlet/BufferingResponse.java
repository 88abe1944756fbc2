/*
 * Holds the body that a servlet writes into a separate BufferedServletOutputStream instead of the
 * wrapped response, while headers, status, errors, redirects, URL encoding and buffer control all
 * pass straight to the wrapped response. Body access follows the servlet rule that a response
 * gives out either bytes or characters, never both. The writer, when used, is layered over the
 * same stream, so both routes end in one buffer. Anything that acts on the wrapped response's own
 * buffer, such as flushBuffer or reset, never touches the bytes held here.
 */
package com.elrovio.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This provides a response wrapper that writes its output to its own
 * output stream and passes everything else to the wrapped response.
 */
public final class BufferingResponse implements HttpServletResponse
{
    /** The original response. */
    private HttpServletResponse response;

    /** The writer wrapping the output stream. */
    private PrintWriter writer;

    /** The output stream returned for this response. */
    private BufferedServletOutputStream outputStream;

    /** Whether getOutputStream() was called. */
    private boolean outputStreamRequested;

    public BufferingResponse(HttpServletResponse response)
    {
	// The buffer stream is created once, up front, so every getOutputStream call returns it and
	// any writer wraps it for the wrapper's whole lifetime.
	this.response = response;
	this.outputStream = new BufferedServletOutputStream();
    }

    public void addCookie(Cookie cookie)
    {
	response.addCookie(cookie);
    }

    public void addDateHeader(String name, long date)
    {
	response.addDateHeader(name, date);
    }

    public void addHeader(String name, String value)
    {
	response.addHeader(name, value);
    }

    public void addIntHeader(String name, int value)
    {
	response.addIntHeader(name, value);
    }

    public boolean containsHeader(String name)
    {
	return response.containsHeader(name);
    }

    public String encodeRedirectURL(String url)
    {
	return response.encodeRedirectURL(url);
    }

    /**
     * Routes through this class's own encodeRedirectURL, so the old spelling gets the same
     * delegation; encodeUrl below does the same with encodeURL.
     */
    public String encodeRedirectUrl(String url)
    {
	// Deprecated
	return encodeRedirectURL(url);
    }

    public String encodeURL(String url)
    {
	return response.encodeURL(url);
    }

    public String encodeUrl(String url)
    {
	// Deprecated
	return encodeURL(url);
    }

    public void flushBuffer() throws IOException
    {
	// Flushes only the wrapped response; bytes in outputStream and characters still pending in the
	// writer are not passed on by this call.
	response.flushBuffer();
    }

    public int getBufferSize()
    {
	return response.getBufferSize();
    }

    public String getCharacterEncoding()
    {
	return response.getCharacterEncoding();
    }

    public Locale getLocale()
    {
	return response.getLocale();
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
	// Once getWriter has made the writer, byte access is refused; the flag set below makes a later
	// getWriter call fail the same way. Repeated getOutputStream calls return the same stream.
	if (writer != null)
	    throw new IllegalStateException("getWriter() already called");
	outputStreamRequested = true;
	return outputStream;
    }

    public PrintWriter getWriter() throws IOException
    {
	if (outputStreamRequested)
	    throw new IllegalStateException("getOutputStream() already called");
	// The writer is made once and reused, and its encoding is read from the wrapped response at
	// that moment, so a later setContentType or setLocale does not change it. OutputStreamWriter
	// buffers characters, so text reaches outputStream only after the writer is flushed or closed.
	// An unsupported encoding name makes the constructor throw UnsupportedEncodingException, which
	// is an IOException.
	if (writer == null) {
	    writer = new PrintWriter(
		new OutputStreamWriter(outputStream, getCharacterEncoding()));
	}
	return writer;
    }

    public boolean isCommitted()
    {
	// Reports the wrapped response's state, which nothing written into outputStream affects.
	return response.isCommitted();
    }

    public void reset()
    {
	// Resets only the wrapped response; bytes already in outputStream stay, and so does the choice
	// between writer and stream.
	response.reset();
    }

    public void sendError(int statusCode) throws IOException
    {
	response.sendError(statusCode);
    }

    public void sendError(int statusCode, String statusMsg) throws IOException
    {
	response.sendError(statusCode, statusMsg);
    }

    public void sendRedirect(String location) throws IOException
    {
	response.sendRedirect(location);
    }

    public void setBufferSize(int size)
    {
	response.setBufferSize(size);
    }

    public void setContentLength(int len)
    {
	response.setContentLength(len);
    }

    public void setContentType(String type)
    {
	response.setContentType(type);
    }

    public void setDateHeader(String name, long date)
    {
	response.setDateHeader(name, date);
    }

    public void setHeader(String name, String value)
    {
	response.setHeader(name, value);
    }

    public void setIntHeader(String name, int value)
    {
	response.setIntHeader(name, value);
    }

    public void setLocale(Locale loc)
    {
	response.setLocale(loc);
    }

    public void setStatus(int sc)
    {
	response.setStatus(sc);
    }

    public void setStatus(int sc, String sm)
    {
	response.setStatus(sc, sm);
    }
}
