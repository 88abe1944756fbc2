/*
 * Builds and sends the HTTP response for one request over a socket. It gathers a status and
 * headers, then writes them once, on commit. After that, the body goes through a stream capped at
 * the declared content length, or straight to the buffered socket output when no length is known.
 * Servlet code reaches the body through getOutputStream or getWriter, and only one of the two may
 * be used. sendError and sendRedirect write a complete header block themselves and mark the
 * response committed. The server calls attachSocket before each use and recycle or closeResponse
 * afterwards, and the byte buffer is kept across reuse.
 */
package com.elrovio.tini.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import com.elrovio.limit.ByteOutput;
import com.elrovio.limit.LimitedOutputStream;
import com.elrovio.tini.http.servlet.ServletOutput;

/**
 * An HTTP response.
 * <p>
 * If a content length is known, the body is written through a stream limited
 * to that length; otherwise it is written directly to the socket output.
 * No chunked encoding is applied.
 */
public final class HttpResponse implements HttpServletResponse {

  /** Status line for 200 */
  private final static byte[] okStatusLine;

  static {
    // The precomputed line is the HTTP_1_1 bytes followed by " 200 OK\r\n", so commit can write
    // the common case with a single array write.
    int versionLength = HttpServer.HTTP_1_1.length;
    byte[] okStatus = HttpStrings.getBytes(" 200 OK\r\n");
    int okStatusLength = okStatus.length;

    okStatusLine = new byte[versionLength + okStatusLength];
    System.arraycopy(HttpServer.HTTP_1_1, 0, okStatusLine, 0, versionLength);
    System.arraycopy(okStatus, 0, okStatusLine, versionLength, okStatusLength);
  }

  /**
   * All status lines, headers and body bytes go through this buffer, which is sized from the
   * server's bufferSize and is only sent to the socket when flushed or closed.
   */
  private final ByteOutput output;

  private HttpRequest request;

  private ErrorPage errorPage;

  /**
   * This is null until the first getBodyStream call, and it is reset by recycle so the next
   * request builds its own capped stream.
   */
  private OutputStream bodyStream;

  /**
   * A value of -1 means the length is unknown, so the body is written uncapped. Only non-negative
   * values from setContentLength, setHeader, addHeader or sendError replace it.
   */
  int contentLength;

  int statusCode;

  private String reasonPhrase;

  private HttpHeaderSet headers;

  /**
   * Once true, status and headers have gone out, so sendError, sendRedirect and reset throw and
   * commit does nothing.
   */
  boolean committed;

  /** The servlet stream that will be returned by a call to {@link #getOutputStream} */
  private ServletOutput servletStream;

  /** The output writer that will be returned by a call to {@link #getWriter} */
  private PrintWriter writer;

  /** Reused for formatting dates. */
  private final Date date;

  /**
   * The response starts as 200 with no length, and stays unusable for output until attachSocket
   * supplies the socket stream.
   */
  HttpResponse(ServletHttpServer httpServer, HttpRequest request) {
    this.errorPage = new ErrorPage(httpServer);
    this.date = new Date();
    this.output = new ByteOutput(httpServer.bufferSize);
    this.statusCode = HttpServletResponse.SC_OK;
    this.headers = new HttpHeaderSet(5);

    this.contentLength = -1;
    this.request = request;
  }

  /**
   * Attaches an open socket to this response.
   */
  void attachSocket(Socket socket) throws IOException {
    output.setOutputStream(socket.getOutputStream());
  }

  /**
   * Sets this response to a fresh state that does not require a
   * new buffer to be allocated.
   */
  void recycle() {
    // Every per-request field returns to its constructor value. The output buffer and error page
    // are kept rather than reallocated.
    committed = false;
    statusCode = HttpServletResponse.SC_OK;
    reasonPhrase = null;
    headers.clear();
    contentLength = -1;
    bodyStream = null;
    servletStream = null;
    writer = null;
  }

  /**
   * Closes this response and detaches its socket.
   */
  void closeResponse() {
    // Recycling first means a later reuse starts clean even though the closed output has lost its
    // socket.
    recycle();
    try {
      output.close();
    } catch (IOException ex) {
    }
  }

  /**
   * Sets the status code, keeping the existing reason phrase.
   */
  public void setStatus(int sc) {
    this.statusCode = sc;
  }

  /**
   * Sets the status code and the reason phrase.
   */
  public void setStatus(int sc, String phrase) {
    this.statusCode = sc;
    this.reasonPhrase = phrase;
  }

  /**
   * @see #sendError(int, String)
   */
  public void sendError(int sc) throws IOException {
    sendError(sc, null);
  }

  /**
   * @see HttpServletResponse#sendError(int,String)
   */
  public void sendError(int sc, String message) throws IOException {
    // The status is recorded before the committed check, so it changes even when the call then
    // throws.
    setStatus(sc);
    if (committed)
      throw new IllegalStateException("Response already committed");

    // Set the proper headers and content
    if (HttpServletResponse.SC_NOT_MODIFIED != sc) {
      errorPage.setStatus(sc);
      errorPage.setDetail(message);
      // The body length is taken from the rendered error page, so the Content-Length header
      // written below matches the bytes writeTo sends.
      contentLength = errorPage.contentLength();
    } else {
      // A 304 carries no body, so its header block is only the status line, a Date header and the
      // blank line. Headers set earlier by the caller are not written.
      contentLength = 0;
    }

    // Send response... if not HTTP/0.9
    if (!request.isHttp09) {
      writeStatusLine(sc, null);
      if (HttpServletResponse.SC_NOT_MODIFIED != sc) {
        setHeader("Content-Type", "text/html");
        setContentLength(contentLength);
        headers.write(output);
      } else {
        date.setTime(HttpServer.currentTimeMillis());
        HttpStrings.writeString(output, HttpStrings.STR_DATE_COLON_SPACE);
        HttpStrings.print(output, HttpStrings.formatHttpDate(date));
        output.write(HttpStrings.CRLF, 0, 2);
      }
      // This second CRLF ends the header block in both branches.
      output.write(HttpStrings.CRLF, 0, 2);
    }
    committed = true;

    // Write the error page if appropriate
    if (1 != request.methodCode && HttpServletResponse.SC_NOT_MODIFIED != sc) {
      errorPage.writeTo(output);
      errorPage.setDetail(null);
    }
  }

  /**
   * Sends an interim response back to the client. Only status codes in the range 1xx
   * are allowed. This doesn't commit the response because more
   * responses are expected.
   */
  void sendInterim(int sc) throws IOException {
    // Codes outside 100–199 are ignored silently. The flush sends the interim line at once while
    // the final response is still pending, and committed is left false.
    if (100 <= sc && sc <= 199) {
      writeStatusLine(sc, null);
      output.write(HttpStrings.CRLF, 0, 2);
      output.flush();
    }
  }

  /**
   * Writes a status line out, followed by the CR-LF.
   */
  private void writeStatusLine(int sc, String phrase) throws IOException {
    // The version written is always HTTP_1_1, whatever version the request used.
    output.write(HttpServer.HTTP_1_1);
    output.write(' ');
    HttpStrings.writeInt(output, sc);
    output.write(' ');
    if (phrase == null)
      HttpStrings.writeReasonPhrase(output, sc);
    else
      HttpStrings.print(output, phrase);
    output.write(HttpStrings.CRLF, 0, 2);
  }

  /**
   * @see HttpServletResponse#sendRedirect(String)
   * Note that this sends the response immediately.
   */
  public void sendRedirect(String location) throws IOException {
    // Verify state
    if (committed)
      throw new IllegalStateException("Response already committed");

    if (0 > location.indexOf("://")) {
      StringBuffer buf = new StringBuffer();
      String host = request.getHeader("Host");

      // If the Host header is missing, the local host name is used. If that lookup throws, neither
      // the scheme nor a host is prepended.
      try {
        if (null == host)
          host = InetAddress.getLocalHost().getHostName();
        buf.append("http://").append(host);
      } catch (UnknownHostException ex) {
      }
      if (location.length() == 0 || location.charAt(0) != '/') {
        buf.append(request.getContextPath());
        String servletPath = request.getServletPath();
        // The servlet path is cut after its last '/', so its directory is kept and the final
        // segment dropped. A path with no '/' contributes nothing.
        buf.append(servletPath.substring(0, servletPath.lastIndexOf('/') + 1));
      }
      location = buf.append(location).toString();
    }

    setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    setHeader("Location", location);

    // Send response
    writeStatusLine(HttpServletResponse.SC_MOVED_TEMPORARILY, null);
    // The redirect is committed with headers only: no body and no Content-Length are written.
    headers.write(output);
    output.write(HttpStrings.CRLF, 0, 2);
    committed = true;
  }

  /**
   * @see HttpServletResponse#setContentLength(int)
   */
  public void setContentLength(int len) {
    // The header always gets the given text, even for a negative length, but the body cap changes
    // only for len >= 0.
    headers.setValue("Content-Length", Integer.toString(len));
    if (len >= 0)
      contentLength = len;
  }

  /**
   * @see HttpServletResponse#setContentType(String)
   */
  public void setContentType(String type) {
    headers.setValue("Content-Type", type);
  }

  /**
   * @see HttpServletResponse#getCharacterEncoding
   */
  public String getCharacterEncoding() {
    return HttpStrings.getCharset(headers.getHeader("Content-Type"));
  }

  /**
   * @see HttpServletResponse#addHeader(String,String)
   */
  public void addHeader(String name, String value) {
    // A numeric Content-Length also sets the body cap. Values that are non-numeric or negative are
    // still stored as a header but leave the cap alone.
    if ("Content-Length".equalsIgnoreCase(name)) {
      try {
        int len = Integer.parseInt(value.trim());
        if (len >= 0)
          contentLength = len;
      } catch (NumberFormatException ex) {
      }
    }
    headers.addValue(name, value);
  }

  /**
   * @see HttpServletResponse#containsHeader(String)
   */
  public boolean containsHeader(String name) {
    return headers.containsName(name);
  }

  /**
   * @see HttpServletResponse#setHeader(String,String)
   */
  public void setHeader(String name, String value) {
    // This follows the same rule as addHeader, but it replaces any earlier Content-Length value
    // instead of adding another.
    if ("Content-Length".equalsIgnoreCase(name)) {
      try {
        int len = Integer.parseInt(value.trim());
        if (len >= 0)
          contentLength = len;
      } catch (NumberFormatException ex) {
      }
    }
    headers.setValue(name, value);
  }

  /**
   * @see HttpServletResponse#addDateHeader(String,long)
   */
  public void addDateHeader(String name, long date) {
    // The shared Date is overwritten on each call, so its value is only meaningful until the next
    // date header or sendError.
    this.date.setTime(date);
    headers.addValue(name, HttpStrings.formatHttpDate(this.date));
  }

  /**
   * @see HttpServletResponse#addIntHeader(String,int)
   */
  public void addIntHeader(String name, int value) {
    headers.addValue(name, Integer.toString(value));
  }

  /**
   * @see HttpServletResponse#setDateHeader(String,long)
   */
  public void setDateHeader(String name, long date) {
    this.date.setTime(date);
    headers.setValue(name, HttpStrings.formatHttpDate(this.date));
  }

  /**
   * @see HttpServletResponse#setIntHeader(String,int)
   */
  public void setIntHeader(String name, int value) {
    headers.setValue(name, Integer.toString(value));
  }

  /**
   * Returns the body output stream, throwing an exception if there is
   * a problem.
   */
  OutputStream getBodyStream() throws IOException {
    // commit runs before the stream is created, so the status and headers always precede the first
    // body byte. With contentLength 10 the body is wrapped in a LimitedOutputStream of 10 bytes,
    // and with -1 it writes to output directly.
    if (null == bodyStream) {
      commit();
      if (contentLength >= 0)
        bodyStream = new LimitedOutputStream(output, contentLength);
      else
        bodyStream = output;
    }
    return bodyStream;
  }

  /**
   * Commits the output by sending the status and header lines.
   */
  private void commit() throws IOException {
    if (!committed) {
      // Send response... if not HTTP/0.9
      if (!request.isHttp09) {
        // The precomputed OK line is used only when the status is 200 and no custom phrase was
        // set.
        if (statusCode == HttpServletResponse.SC_OK && reasonPhrase == null)
          output.write(okStatusLine);
        else
          writeStatusLine(statusCode, reasonPhrase);

        // Add an expires header and the session ID cookie
        if (request.session != null) {
          // When a session exists, its id is added as a cookie. With context "/app" and an empty
          // servlet path, the Path becomes "/app/", and with servlet path "/s" it becomes
          // "/app/s".
          headers.setValue("Expires", "0");
          StringBuffer buf = new StringBuffer();
          buf.append("JSESSIONID=").append(request.session.getId());
          int age;
          // A negative inactive interval leaves out Max-Age.
          if ((age = request.session.getMaxInactiveInterval()) >= 0)
            buf.append(";Max-Age=").append(age);
          buf.append(";Version=1")
              .append(";Path=").append(request.getContextPath())
                               .append(request.getServletPath());
          // An empty servlet path gets a trailing slash
          if (request.getServletPath().length() == 0) {
            buf.append('/');
          }
          headers.addValue("Set-Cookie", buf.toString());
          buf.setLength(0);
        }

        headers.write(output);
        output.write(HttpStrings.CRLF, 0, 2);
      }
      committed = true;
    }
  }

  /**
   * @see HttpServletResponse#addCookie
   */
  public void addCookie(Cookie cookie) {
    // Write the info out to a buffer and then add to header values
    StringBuffer buf = new StringBuffer();
    String value;
    int age;

    // Adding any cookie also sets Expires to "0", which replaces any earlier Expires value.
    headers.setValue("Expires", "0");

    // A cookie named "a" with value "b", max age 60 and path "/" yields
    // "a=b;Max-Age=60;Path=/;Version=1".
    buf.append(cookie.getName())
        .append('=')
        .append(cookie.getValue());
    if ((value = cookie.getComment()) != null)
      buf.append(";Comment=").append(value);
    if ((value = cookie.getDomain()) != null)
      buf.append(";Domain=").append(value);
    if ((age = cookie.getMaxAge()) >= 0)
      buf.append(";Max-Age=").append(age);
    if ((value = cookie.getPath()) != null)
      buf.append(";Path=").append(value);
    if (cookie.getSecure())
      buf.append(";Secure");
    buf.append(";Version=1");

    headers.addValue("Set-Cookie", buf.toString());
    buf.setLength(0);
  }

  /**
   * @see HttpServletResponse#encodeURL
   * The URL is of the form path;jsessionid. If there is a jsessionid,
   * check to see if it matches an existing session ID. If it does, do
   * nothing. If not, replace the old jsessionid with the new one.
   */
  public String encodeURL(String url) {
    // Without a session the URL is returned unchanged.
    if (request.session == null)
      return url;
    String sessionId = request.session.getId();
    int index = url.indexOf(";jsessionid=");
    int query = url.indexOf('?');
    // An existing ";jsessionid=" counts only if it comes before any query string. For
    // "/a;jsessionid=X/b?q=1" with session "Y", the id ends at the '/' and the result is
    // "/a;jsessionid=Y/b?q=1".
    if (0 <= index && (query < 0 || index < query)) {
      // Find the end of the session ID
      int end = url.indexOf('/', index + 12);
      if (end >= 0)
        end = (query < 0 ? end : Math.min(end, query));
      else
        end = (query < 0 ? url.length() : query);

      // See if they match
      int len = end - index;
      if (len == sessionId.length() && url.regionMatches(index + 12, sessionId, 0, len))
        return url;

      return new StringBuffer()
          .append(url.substring(0, index + 12))
          .append(sessionId)
          .append(url.substring(end)).toString();
    } else {
      // No session ID, so insert it
      if (query < 0)
        return new StringBuffer().append(url).append(";jsessionid=").append(sessionId).toString();
      // A new id is placed before the query string, so "/p?x=1" with session "S" becomes
      // "/p;jsessionid=S?x=1".
      return new StringBuffer()
          .append(url.substring(0, query))
          .append(";jsessionid=")
          .append(sessionId).append(url.substring(query)).toString();
    }
  }

  /**
   * @see HttpServletResponse#encodeRedirectURL
   * Returns the same as encodeURL, leaving the response uncommitted for
   * the redirect.
   */
  public String encodeRedirectURL(String url) {
    return encodeURL(url);
  }

  /**
   * @see HttpServletResponse#encodeUrl
   */
  public String encodeUrl(String url) {
    return encodeURL(url);
  }

  /**
   * @see HttpServletResponse#encodeRedirectURL(String)
   */
  public String encodeRedirectUrl(String url) {
    return encodeRedirectURL(url);
  }

  /**
   * Overrides the default: not buffered.
   * @see HttpServletResponse#getBufferSize
   */
  public int getBufferSize() {
    // This reports 0 because there is no servlet-level buffer to resize, which is why
    // setBufferSize below ignores its argument.
    return 0;
  }

  /**
   * Does nothing.
   * @see HttpServletResponse#setBufferSize(int)
   */
  public void setBufferSize(int size) {
  }

  /**
   * @see HttpServletResponse#isCommitted
   */
  public boolean isCommitted() {
    return committed;
  }

  /**
   * Overrides the default behaviour: if already committed, throws an error.
   * @see HttpServletResponse#reset
   */
  public void reset() {
    // Before commit nothing is cleared: status and headers set so far stay in place.
    if (committed)
      throw new IllegalStateException("Response already committed");
  }

  /**
   * Overrides the default behaviour: writes the status line and headers.
   * @see HttpServletResponse#flushBuffer
   */
  public void flushBuffer() throws IOException {
    // commit comes first so a flush always sends the header block. Then the wrapper in use is
    // flushed, so text the writer still holds reaches the socket buffer and is sent.
    commit();
    if (servletStream != null)
      servletStream.flush();
    else if (writer != null)
      writer.flush();
    else
      output.flush();
  }

  /**
   * @see HttpServletResponse#getLocale
   */
  public Locale getLocale() {
    return Locale.getDefault();
  }

  /**
   * Overrides the default behaviour: nothing happens.
   * @see HttpServletResponse#setLocale
   */
  public void setLocale(Locale loc) {
  }

  /**
   * @see HttpServletResponse#getOutputStream
   */
  public ServletOutputStream getOutputStream() throws IOException {
    // getOutputStream and getWriter exclude each other, and each returns the same object on
    // repeated calls.
    if (this.writer != null)
      throw new IllegalStateException("getWriter() already called");
    if (servletStream == null)
      this.servletStream = new ServletOutput(getBodyStream());

    return servletStream;
  }

  /**
   * @see HttpServletResponse#getWriter
   */
  public PrintWriter getWriter() throws IOException {
    if (servletStream != null)
      throw new IllegalStateException("getOutputStream() already called");
    if (writer == null) {
      // The writer encodes with the platform default charset, not the charset named in
      // Content-Type. Overriding close keeps the connection's stream open when servlet code closes
      // its writer.
      writer = new PrintWriter(getBodyStream()) {
        public void close() {
          // Closing is ignored
        }
      };
    }

    return writer;
  }
}
