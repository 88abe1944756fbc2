/*
 * Holds one HTTP request for the servlet API. parseRequest reads the request line, URI, header
 * fields and session ID from a reusable buffered stream on the socket, and the getters answer
 * servlet calls from that parsed state. The object is built once, then cycles through
 * open(Socket), parseRequest, servlet use and reset, with release at the end. The body is exposed
 * lazily through one stream shared by getInputStream, getReader and form parsing, so
 * setChunkedInput must replace it before any of them runs. Form parameters come from the query
 * string during parsing and from a url-encoded POST body on first parameter access.
 */
package com.elrovio.tini.http;

import com.elrovio.limit.LimitedInputStream;
import com.elrovio.limit.RequestInputStream;
import com.elrovio.tini.http.servlet.ServletInputStreamImpl;
import com.elrovio.util.ByteBuilder;
import com.elrovio.util.EmptyEnumeration;
import com.elrovio.util.NameValueParser;
import com.elrovio.util.NVPairs;
import com.elrovio.util.SingleElementEnumeration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This implementation of {@link HttpServletRequest} stores all headers.
 */
public class HttpRequest
    implements HttpServletRequest
{
  /** The server to which this request belongs. */
  private final ServletHttpServer server;

  /** The socket on which the request came. */
  private Socket socket;

  /** The raw input stream. */
  private final RequestInputStream input;

  /** The stream used for the request's body. */
  private InputStream bodyStream;

  /** HTTP 0.9 flag. */
  boolean isHttp09;

  /** The host name. */
  private String serverName;

  /** The query string, if any. */
  private String queryString;

  /** The raw request URI as received. */
  String requestUri;

  /** The method code. */
  int methodCode;

  /** The method name, if non-standard. */
  private String methodName;

  /** The request path, without query string or fragment. */
  String requestPath;

  /** The protocol version. */
  private String protocolVersion;

  /**
   * <tt>true</tt> if the connection is kept alive, so the body ends at its Content-Length, or is
   * empty without one.
   */
  private boolean keepAlive;

  /** The headers. */
  final HttpHeaderSet headers;

  /**
   * Used to temporarily buffer lines of the header fields.
   * The buffer automatically expands, so it needn't be very large.
   */
  private final ByteBuilder lineBuffer;

  /** <tt>true</tt> if the request URI was given as an absolute URI. */
  boolean absoluteUri;

  /** The servlet path and path info. */
  String[] pathParts;

  /** The input stream, if getInputStream() was called. */
  private ServletInputStreamImpl servletInputStream;

  /** The reader, if getReader() was called. */
  private BufferedReader reader;

  /** The form parser. */
  private NameValueParser paramParser;

  /** The parameters. */
  private NVPairs parameters;

  /** <tt>true</tt> if we've parsed parameters. */
  private boolean paramsParsed;

  /** The attributes. */
  private NVPairs attributes;

  /** The session ID requested by the client. */
  private String requestedSessionId;

  /** The source of the ID: 0 for none, 1 for a cookie, 2 for the URL. */
  private byte sessionIdSource;

  /** The session corresponding to the ID. */
  SimpleSession session;

  /** The version of the cookie currently being processed, or -1 for none. */
  private int cookieVersion = -1;

  /** The path of the cookie currently being processed. */
  private String cookiePath;

  /** The domain of the cookie currently being processed. */
  private String cookieDomain;

  /** The cookies. */
  private Vector cookies;

  /** The user name. */
  String remoteUser;

  /** The user's authentication type. */
  String authType;

  /**
   * Creates a request using the given server.
   * The request is not intended to be used until {@link #open open(Socket)} is called.
   */
  protected HttpRequest(ServletHttpServer server)
  {
    this.server = server;
    // The raw stream is allocated once with the server's buffer size and rebound to each new
    // socket by open.
    this.input = new RequestInputStream(server.bufferSize);

    lineBuffer = new ByteBuilder(32, 32);

    headers = new HttpHeaderSet(5);

    pathParts = new String[2];

    // Here bodyStream and parameters are still null, so reset only sets the fields to their empty
    // state.
    reset(); // Initialize the member variables
  }

  /** Opens the request on the given socket. */
  void open(Socket socket) throws IOException {
    // Rebinding the source lets one request object, with its buffers, serve successive
    // connections.
    input.setSource(socket.getInputStream());
    this.socket = socket;
  }

  /**
   * Resets the request. Allows the request to be reused.
   * Getting or retrieving anything after this call is undefined.
   */
  void reset() {
    // Every parsing step refills the same lineBuffer and headers, so these must be emptied before
    // parseRequest runs again. parameters is cleared, not dropped, so its storage is reused;
    // attributes and cookies are rebuilt on demand.
    isHttp09 = false;

    methodName = serverName = requestUri = requestPath = queryString
        = protocolVersion = null;

    absoluteUri = false;
    pathParts[1] = pathParts[0] = null;

    headers.clear();

    if (parameters != null) {
      parameters.clear();
    }

    attributes = null;

    requestedSessionId = null;
    sessionIdSource = 0;
    session = null;

    cookies = null;
    authType = remoteUser = null;

    // Only a length-limited body is drained and closed, so the next read of the shared input
    // starts after this body. A raw or chunked body stream is dropped without being read.
    if (bodyStream instanceof LimitedInputStream) {
      // Drain any unread body data
      try {
        ((LimitedInputStream)bodyStream).drain();
      } catch(IOException iox) {
        // Ignore
      }

      try {
        // Close the stream
        bodyStream.close();
      } catch(IOException iox) {
        // Ignore
      }
    }

    bodyStream = null;

    keepAlive = false;

    paramsParsed = false;

    servletInputStream = null;
    reader = null;
  }

  /**
   * Frees resources used by the request.
   * Anything after this call is undefined.
   */
  void release() {
    // reset runs first, so a pending limited body is drained before the raw stream is closed.
    reset();

    // Close down the request's input stream
    try {
      input.close();
    } catch (IOException e1) {
    }
    socket = null;
  }

  /*------------------------------------------------------------
   * ServletRequest
   */
  
  public String getRemoteAddr() {
    // Requires open to have been called, because the address comes from the socket and not from
    // any header.
    return socket.getInetAddress().getHostAddress();
  }
  
  public String getRemoteHost() {
    // InetAddress.getHostName may do a reverse name lookup and block while it does.
    return socket.getInetAddress().getHostName();
  }
  
  public String getServerName() {
    // Computed once per request and cached. The server's configured host name wins, then the Host
    // header or the host of an absolute request URI stored by parseRequest, then the local machine
    // name.
    if (serverName == null) {
      // First try the server's host name
      serverName = server.hostname;
      // Next try the header
      if (serverName == null) {
        serverName = headers.getHeader("Host");
        // Final fall-back
        if (serverName == null) {
          try {
            serverName = InetAddress.getLocalHost().getHostName();
          } catch (UnknownHostException e) {
            // Leave it null
          }
        }
      }
    }
    // The Host header and an absolute URI may name the port too: drop it
    int colon;
    // A port is cut at the last ':' only when that colon follows any ']', so IPv6 literals keep
    // their inner colons: "host:8080" gives "host", "[::1]:80" gives "[::1]", and "[::1]" is
    // unchanged.
    if (serverName != null && (colon = serverName.lastIndexOf(':')) > serverName.lastIndexOf(']'))
      serverName = serverName.substring(0, colon);
    return serverName;
  }
  
  public int getServerPort() {
    // The local port the connection arrived on, not a port named in the Host header.
    return socket.getLocalPort();
  }
  
  public String getScheme() {
    return "http";
  }

  /*------------------------------------------------------------
   * HttpServletRequest
   */

  public String getMethod() {
    // Codes as given by HttpStrings.findMethod()
    switch (methodCode) {
    case 0:
      return "GET";
    case 1:
      return "HEAD";
    case 2:
      return "POST";
    case 3:
      return "DELETE";
    case 4:
      return "PUT";
    case 5:
      return "OPTIONS";
    case 6:
      return "TRACE";
    default:
      // For a method outside codes 0 to 6, methodCode is negative and methodName holds the token
      // as received.
      return methodName;
    }
  }

  public String getRequestURI() {
    // The path has its query string and fragment removed; for an absolute URI only the part after
    // the host remains. Any ;jsessionid parameter stays in it.
    return requestPath;
  }

  public String getQueryString() {
    return queryString;
  }

  public String getContextPath() {
    return "";
  }

  public String getServletPath() {
    return pathParts[0];
  }

  public String getPathInfo() {
    return pathParts[1];
  }

  public String getRealPath(String path) {
    return server.getRealPath(path);
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    String contextPath;

    // Deal with relative paths
    if (path.length() > 0 && path.charAt(0) == '/') {
      // A path starting with '/' is joined to the empty context path, so it passes through as
      // given.
      contextPath = getContextPath();
    } else {
      // A relative path resolves against the directory of the request path: request path
      // "/a/b.html" with path "c.html" gives "/a/c.html". A request path with no '/', such as "*",
      // leaves the path unchanged.
      int lastSep = requestPath.lastIndexOf('/');
      if (lastSep >= 0) {
        contextPath = requestPath.substring(0, lastSep + 1);
      } else {
        contextPath = "";
      }
    }

    return server.getRequestDispatcher(contextPath + path);
  }

  public String getPathTranslated() {
    // Only path info is translated, so with no path info there is no translated path.
    if (pathParts[1] == null) {
      return null;
    } else {
      return server.getRealPath(pathParts[1]);
    }
  }

  public String getProtocol() {
    // HTTP/0.9 requests carry no version text, so the name is supplied here; otherwise it is the
    // rest of the request line as read.
    return isHttp09 ? "HTTP/0.9" : protocolVersion;
  }

  public int getContentLength() {
    String cl = headers.getHeader("Content-Length");
    if (cl != null) {
      try {
        // A missing and a non-numeric Content-Length both yield -1.
        return Integer.parseInt(cl);
      } catch (NumberFormatException nfe) {}
    }

    return -1;
  }

  public String getContentType() {
    return headers.getHeader("Content-Type");
  }

  public String getCharacterEncoding() {
    return HttpStrings.getCharset(headers.getHeader("Content-Type"));
  }

  public Locale getLocale() {
    return Locale.getDefault(); // TODO get this from the request
  }

  public Enumeration getLocales() {
    return new SingleElementEnumeration(Locale.getDefault()); // TODO get this from the request
  }

  public ServletInputStream getInputStream() throws IOException {
    // Only one of stream or reader may be taken per request; repeated calls to the same one return
    // the same object.
    if (reader != null) {
      throw new IllegalStateException("getReader() already called");
    }

    if (servletInputStream == null) {
      servletInputStream = new ServletInputStreamImpl(getBodyStream());
    }

    return servletInputStream;
  }

  public BufferedReader getReader() throws IOException {
    if (servletInputStream != null) {
      throw new IllegalStateException("getInputStream() already called");
    }

    if (reader == null) {
      // The reader decodes with the platform default charset and buffers with the server's buffer
      // size.
      reader = new BufferedReader(new InputStreamReader(getBodyStream()), server.bufferSize);
    }

    return reader;
  }

  private InputStream getBodyStream() {
    // Built on first use and shared by every body reader. With a Content-Length, or on a
    // kept-alive connection, the body is bounded so reading stops at that length. Otherwise the
    // raw stream serves as the body to its end.
    if (bodyStream == null) {
      int cl = getContentLength();
      if (keepAlive || cl >= 0) {
        bodyStream = new LimitedInputStream(input, cl);
      } else {
        bodyStream = input;
      }
    }

    return bodyStream;
  }

  /**
   * Sets whether or not the connection is kept alive after this request.
   *
   * @param keepAlive true if kept alive
   */
  void setKeepAlive(boolean keepAlive) {
    // Must be set before the body is first touched, because getBodyStream fixes the stream type at
    // that point.
    this.keepAlive = keepAlive;
  }

  void setChunkedInput(HttpResponse response) {
    // Chunked decoding can only be chosen before anything has read the body; an existing body
    // stream is never replaced.
    if (bodyStream != null) {
      throw new IllegalStateException("Chunked input cannot be requested");
    }

    // Passes this request, so trailer fields after the last chunk are parsed into headers.
    bodyStream = new ChunkedInputStream(input, this, response);
  }

  public Object getAttribute(String name) {
    if (attributes == null) {
      return null;
    } else {
      return attributes.getValue(name);
    }
  }

  public void setAttribute(String name, Object o) {
    if (attributes == null) {
      // Attributes are allocated only when first set, and reset drops them.
      attributes = new NVPairs(2);
    }
    attributes.setValue(name, o);
  }

  public void removeAttribute(String name) {
    if (attributes != null) {
      attributes.removeValue(name);
    }
  }

  public Enumeration getAttributeNames() {
    if (attributes == null) {
      return EmptyEnumeration.EMPTY;
    } else {
      return attributes.names();
    }
  }

  /*------------------------------------------------------------
   * Request parameters
   */

  public String getParameter(String name) {
    // Every parameter getter runs the one-time body parse first, so query pairs and body pairs end
    // up in the same set.
    parseFormParams();

    if (parameters == null) {
      return null;
    }

    return (String) parameters.getValue(name);
  }

  public Enumeration getParameterNames() {
    parseFormParams();

    if (parameters == null) {
      return EmptyEnumeration.EMPTY;
    } else {
      return parameters.names();
    }
  }

  public String[] getParameterValues(String name) {
    parseFormParams();

    if (parameters == null) {
      return null;
    } else {
      Object[] vals = parameters.getValues(name);
      if (vals == null || vals.length == 0) {
        return null;
      } else {
        String[] vals2 = new String[vals.length];
        // Values are stored as Objects, so they are copied into a String array; a name with no
        // values gives null.
        System.arraycopy(vals, 0, vals2, 0, vals.length);
        return vals2;
      }
    }
  }

  /**
   * Reads body parameters only when four conditions hold: not done yet, the servlet has not taken
   * the body as a stream or reader, the method code is 2 (POST), and the content type matches
   * ignoring case. Bytes up to the first CR, LF or end of stream form one string for the form
   * parser.
   */
  private void parseFormParams() {
    // Cases
    // 1. Already done
    // 2. Stream already in use
    // 3. POST w/ proper content type
    // 4. The rest
    if (!paramsParsed && reader == null && servletInputStream == null &&
        2 == methodCode && // POST
        "application/x-www-form-urlencoded"
          .equalsIgnoreCase(getContentType())) {

      if (parameters == null) {
        parameters = new NVPairs(2);
      }

      // See if we can limit the input to the proper length
      int len;
      InputStream is = getBodyStream();
      // A stream that is not already a LimitedInputStream, such as the raw input or a chunked
      // body, is wrapped when a Content-Length is given.
      if ((len = getContentLength()) >= 0 &&
          !(is instanceof LimitedInputStream)) {
        // Apply the limitation if we need to
        is = new LimitedInputStream(is, len);
      }

      int i;
      StringBuffer paramStr = new StringBuffer();
      try {
        while (true) {
          switch (i = is.read()) {
          case -1: // Fall through
          case '\n': // Fall through
          case '\r':
            if (paramParser == null) {
              paramParser = new FormParser();
            }
            paramParser.parse(paramStr.toString());
            break;
          default:
            // Each byte maps to the char of the same value; percent escapes are decoded later by
            // FormParser.
            paramStr.append((char)i);
            continue;  // Read the next character
          }
          break;  // Jump out of the while loop
        }
      } catch (IOException e) {
        // On a read error no body pairs are added. paramsParsed is still set below, so the read is
        // not retried.
        server.log("Error reading POST parameters", e);
      }
    }

    paramsParsed = true;
  }

  /*------------------------------------------------------------
   * Headers
   */

  public Enumeration getHeaderNames() {
    return headers.names();
  }

  public Enumeration getHeaders(String name) {
    return headers.values(name);
  }

  public long getDateHeader(String name) {
    String v = headers.getHeader(name);
    if (v != null) {
      return Date.parse(v);
    }

    return -1;
  }

  public int getIntHeader(String name) {
    String v = headers.getHeader(name);
    if (v != null) {
      return Integer.parseInt(v);
    }

    return -1;
  }

  public String getHeader(String name) {
    return headers.getHeader(name);
  }

  /*------------------------------------------------------------
   * Cookies
   */

  public Cookie[] getCookies() {
    // A request with no cookies yields null rather than an empty array, and each call builds a
    // fresh array.
    if (cookies != null && cookies.size() > 0) {
      Cookie[] cookieArray = new Cookie[cookies.size()];
      cookies.copyInto(cookieArray);
      return cookieArray;
    }

    return null;
  }

  /*------------------------------------------------------------
   * Sessions
   */

  public HttpSession getSession() {
    return getSession(true);
  }

  public HttpSession getSession(boolean create) {
    // A session invalidated since lookup is dropped, so a new one is created when create is true.
    if (session != null && session.invalid) {
      session = null;
    }
    if (session == null && create) {
      session = server.createSession();
    }

    return session;
  }

  public boolean isRequestedSessionIdFromCookie() {
    // The source is set to 1 by parseCookies and to 2 by resolveSession.
    return sessionIdSource == 1;
  }

  public boolean isRequestedSessionIdFromURL() {
    return sessionIdSource == 2;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return sessionIdSource == 2;
  }

  public boolean isRequestedSessionIdValid() {
    // Checks the session found by resolveSession; an unknown or expired ID has already left
    // session null.
    return session != null && !session.invalid;
  }

  public String getRequestedSessionId() {
    return requestedSessionId;
  }

  /*------------------------------------------------------------
   * Authentication
   */

  public String getAuthType() {
    return authType;
  }

  public String getRemoteUser() {
    return remoteUser;
  }

  public java.security.Principal getUserPrincipal() {
    if (remoteUser == null) {
      return null;
    } else {
      // A new Principal is built per call. Equality and hash use only the user name, so objects
      // from separate calls compare equal.
      return new java.security.Principal() {
        public String getName() { return remoteUser; }

        public int hashCode() { return remoteUser.hashCode(); }

        public boolean equals(Object o) {
          return o instanceof java.security.Principal &&
                 remoteUser.equals(((java.security.Principal)o).getName());
        }

        public String toString() { return remoteUser; }
      };
    }
  }

  public boolean isUserInRole(String role) {
    // TODO isUserInRole
    return false;
  }

  public boolean isSecure() {
    return false; // TODO Pass awareness of secure socket
  }

  /*------------------------------------------------------------
   * Minor parsing
   */

  /**
   * Parses this request.
   *
   * @throws HttpStatusException if the request was malformed
   * @throws IOException if an I/O error occured
   */
  void parseRequest() throws HttpStatusException, IOException {
    // Reset the line buffer and read in the method
    lineBuffer.setLength(0);
    // The method token must end in a space; a CR, LF or end of stream right after it is a bad
    // request.
    if (' ' != readToken()) {
      throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST);
    }

    // findMethod matches the raw bytes; codes 0 to 6 map to names in getMethod, and codes 2 (POST)
    // and 5 (OPTIONS) are also tested directly below.
    methodCode = HttpStrings.findMethod(lineBuffer.getData(), 0, lineBuffer.getLength());
    if (methodCode < 0) {
      // Save non-standard method name
      methodName = lineBuffer.toString();
    }

    // Reset the line buffer and read the request URI
    lineBuffer.setLength(0);
    // The terminator decides the request form: a space means a protocol version follows, and CR
    // then LF means an HTTP/0.9 request line. A lone LF or end of stream is rejected.
    int i = readUri(server.maxRequestURILength);
    if (' ' != i) {
      // Check for HTTP/0.9 request
      if ('\r' != i || '\n' != input.read()) {
          // Was neither
          throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Badly formed HTTP/0.9 request.");
      }

      // OK, so it must be HTTP 0.9.
      // But check the method (must be GET for all HTTP/0.9 requests).
      if (0 != methodCode) {
        throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "HTTP/0.9 only supports the GET method.");
      }

      // Finally save what we read into the request URI
      isHttp09 = true;
      requestUri = lineBuffer.toString();
    } else {
      // Save the request URI
      requestUri = lineBuffer.toString();

      // Reset the line buffer and read the rest of the line as the protocol
      lineBuffer.setLength(0);
      // The rest of the line becomes the protocol version unchecked.
      readLine();
      protocolVersion = lineBuffer.toString();
    }

    String uri = requestUri;

    // Always ignore fragment identifiers
    if ((i = uri.indexOf('#')) >= 0) {
      // The fragment is cut before the query is split, so "/a?x=1#f" gives query "x=1" and path
      // "/a".
      uri = uri.substring(0, i);
    }

    // Deal with query string: Check for and remove it
    // from the path, then parse it for form parameters.
    if ((i = uri.indexOf('?')) >= 0) {
      queryString = uri.substring(i + 1);
      uri = uri.substring(0, i);
      // Parse form parameters based on the query string
      if (parameters == null) {
        parameters = new NVPairs(2);
      }
      if (paramParser == null) {
        paramParser = new FormParser();
      }
      // Query pairs are parsed now, ahead of any body pairs. parameters must exist first because
      // FormParser writes into it.
      paramParser.parse(queryString);
    }

    // Do *something* to deal with the request path
    if (uri.length() <= 0 || '/' != uri.charAt(0)) {
      // Perhaps this is an absolute URI?
      if ((i = uri.indexOf(':')) >= 0) {
        // Is a scheme mentioned?
        if (i != 4 || !"http".regionMatches(true, 0, uri, 0, 4)) {
          // The first ':' must follow exactly the four letters "http" in any case, so any other
          // scheme, or a relative path containing a colon, is rejected.
          throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Unsupported scheme.");
        }
        // Check for the host
        int start = 4 + "://".length();
        // The two characters after "http:" must be "//"; the host then runs from index 7 to the
        // next '/' or the end.
        if (!"//".regionMatches(0, uri, 4+1, 2)) {
          throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing host.");
        }
        // Find the end of the host
        if ((i = uri.indexOf('/', start)) < 0) {
          i = uri.length(); // OK, so this is some really short
                            // request URI without trailing slash...
        }
        // Get the host name
        serverName = uri.substring(start, i);

        // Check the host name with the server
        server.checkHost(serverName);

        absoluteUri = true;

        // Keep the remaining path, or the root if there is none
        uri = (i == uri.length() ? "/" : uri.substring(i));

      } else if (5 != methodCode || !"*".equals(uri)) { // "*" only for OPTIONS
        // Meh, unsupported request
        throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST,
            "Not an absolute path.");
      }
    }
    // Past the checks above, the path starts with '/', or is "*" for OPTIONS.
    requestPath = uri;

    // Now to the headers
    if (!isHttp09) {
      // An HTTP/0.9 request ends after its request line, so no header block is read.
      parseHeaders();
    }

    // Runs for HTTP/0.9 too, where only a ;jsessionid in the path can name a session.
    resolveSession();
  }

  private void resolveSession() {
    // Parse the cookies, which may carry a session ID
    for (Enumeration e = headers.values("Cookie"); e.hasMoreElements(); ) {
      // All Cookie headers feed one list. A JSESSIONID cookie sets the requested ID before the
      // path is examined, so a cookie ID takes precedence over the URL.
      if (cookies == null) {
        cookies = new Vector();
      }
      parseCookies((String)e.nextElement());
    }

    // Now check the request path for a JSESSIONID.  (Ignore the rest of the
    // path.)  But only check if no cookie gave one.
    int i;
    if (requestedSessionId == null &&
        (i = requestPath.indexOf(";jsessionid=")) >= 0) {
      int end;
      // The ID starts 12 characters past the match, the length of ";jsessionid=", and runs to the
      // next '/' or the end: "/app;jsessionid=ab12/x" gives "ab12".
      if ((end = requestPath.indexOf('/', i + 12)) < 0) {
        end = requestPath.length();
      }
      requestedSessionId = requestPath.substring(
          i + 12, end);
      sessionIdSource = 2;
    }

    // Validate the session ID
    if (requestedSessionId != null) {
      // Only an ID the server knows yields a session; otherwise session stays null while
      // requestedSessionId keeps the client's value.
      session = server.findSession(requestedSessionId);
      if (session != null) {
        // A negative maximum inactive interval never expires. Otherwise the seconds are scaled to
        // milliseconds: with last access at 10000 ms and 30 s, the session counts as expired from
        // 40000 ms on. A live session is touched to renew its access time.
        if (session.invalid ||
            (session.getMaxInactiveInterval() >= 0 &&
             HttpServer.currentTimeMillis() >=
                session.getLastAccessedTime() +
                    session.getMaxInactiveInterval() * 1000L)) {
          session = null;
        } else {
          session.touch();
        }
      }
    }
  }

  /**
   * Scans forward from <tt>start</tt> looking for the closing quote character
   * (<tt>"</tt>).  If the quote is escaped, it is skipped.  The search is restricted
   * to the end of the string.
   *
   * @param str the string to search
   * @param start the offset from where to start the search
   * @return the offset of the quote, or, if not found, the length of <tt>str</tt>
   */
  private static int findClosingQuote(String str, int start) {
    int i;
    boolean escaped;
    // start is the index of the opening quote. Each pass finds the next quote and walks the text
    // before it, pairing each backslash with the character after it. If the last backslash escapes
    // that quote, the search resumes past it: for quote, a, backslash, quote, b, quote at indices
    // 0 to 5, the quote at 3 is escaped and 5 is returned.
    do {
      escaped = false;
      int from = start + 1;
      start = str.indexOf('"', from);
      for (i = from; i < start; i++) {
        if (escaped) {
          escaped = false;
        } else if (str.charAt(i) == '\\') {
          escaped = true;
        }
      }
    } while (escaped && start >= 0);
    // With no closing quote the string length is returned, so the value runs to the end of the
    // header.
    return start >= 0 ? start : str.length();
  }

  /**
   * Removes quoted pairs in the substring.
   *
   * @param str the string
   * @param start the offset from where to start processing
   * @param end the offset from where to end processing (exclusive)
   */
  private static String unquote(String str, int start, int end) {
    // See if there's any need to do anything
    if (str.indexOf('\\', start) < end) {
      // Builds the range with each backslash dropped and the character after it kept literally.
      // end is lowered by one so a backslash met in the loop always has its partner inside the
      // range: a, backslash, quote, b over [0,4) gives a, quote, b.
      StringBuffer buf = new StringBuffer(end - start);
      end--;
      int i;
      for (i = start; i < end; i++) {
        char ch = str.charAt(i);
        if (ch == '\\') {
          buf.append(str.charAt(++i));
        } else {
          buf.append(ch);
        }
      }
      // Append the last character if there's one...
      if (i < end + 1) {
        // The last character is added unless the loop already took it as the escaped partner of a
        // backslash.
        buf.append(str.charAt(i));
      }
      return buf.toString();
    }
    return str.substring(start, end);
  }

  /**
   * Parses cookies.
   */
  private synchronized void parseCookies(String hdr) {
    // synchronized guards the pending attribute fields, which carry state between pairs. A '$'
    // name is an attribute: before any cookie it is held for every later cookie in this header,
    // after one it sets that last cookie. So "$Version=1; a=b; $Path=/x" gives cookie a with
    // version 1 and path /x.
    int end = hdr.length();
    int i = 0;
    char ch;

    // Make sure the pending cookie attributes are always cleared
    Cookie cookie = null;
    try {
      // Parse name=value pairs separated by ';' or ','

      while (true) {
        // Skip until the non-space/tab + delimiters
        while (i < end && ((ch = hdr.charAt(i)) == ' ' || ch == '\t' || ch == ';' || ch == ',')) {
          i++;
        }
        if (i >= end) {
          break;  // No more
        }

        // Find the end of the name.
        // Don't care about ill-formed names with spaces.
        int nPos = hdr.indexOf('=', i);
        if (nPos < 0) {
          // A remainder with no '=' ends parsing, and cookies found so far are kept.
          break;  // Must be at least one
        }

        // Skip the equals character
        int vPos = nPos + 1;
        // Skip any trailing LWS before it
        while (nPos > i && ((ch = hdr.charAt(nPos - 1)) == ' ' || ch == '\t')) {
          nPos--;
        }
        if (nPos == i) {
          break;  // No name
        }
        // Skip to the first non-LWS character after the equals character
        while (vPos < end && ((ch = hdr.charAt(vPos)) == ' ' || ch == '\t')) {
          vPos++;
        }

        // Start looking for the value
        if (vPos >= end) {
          // An '=' followed only by spaces at the end of the header ends parsing.
          break;
        }

        int vEnd;
        String value;
        // Quoted string processing
        if (hdr.charAt(vPos) == '"') {
          int closingQuotePos = findClosingQuote(hdr, vPos);
          // A quoted value's pair ends at the first ';' or ',' after the closing quote, or at the
          // header end; any text between the quote and that delimiter is ignored.
          vEnd = hdr.indexOf(';', closingQuotePos + 1);

          // Possibly stop at a comma
          int j = hdr.indexOf(',', closingQuotePos + 1);
          if (j >= 0 && (j < vEnd || vEnd < 0)) {
            vEnd = j;
          } else if (vEnd < 0) {
            vEnd = end;
          }

          // Process quoted pairs
          value = unquote(hdr, vPos + 1, closingQuotePos);
        } else {
          // Regular token processing
          int p1 = hdr.indexOf(';', vPos);
          int p2 = hdr.indexOf(',', vPos);
          // Whichever of ';' and ',' comes first ends an unquoted value; with neither, it runs to
          // the end of the header.
          if (p2 >= 0 && (p2 < p1 || p1 < 0)) {
            p1 = p2;
          } else if (p1 < 0) {
            p1 = end;
          }
          vEnd = p1;

          // Skip over any trailing spaces/tabs
          int valueEnd = p1;
          while (valueEnd > vPos && ((ch = hdr.charAt(valueEnd - 1)) == ' ' || ch == '\t')) {
            valueEnd--;
          }
          if (valueEnd == vPos) {
            // An empty unquoted value stops parsing of the rest of this header.
            break;
          }

          value = hdr.substring(vPos, valueEnd);
        }

        // Is there a name?
        if ('$' != hdr.charAt(i)) {
          String name = hdr.substring(i, nPos);
          // Check for session ID
          if ("JSESSIONID".equals(name) && requestedSessionId == null) {
            // Only the first JSESSIONID across all Cookie headers is recorded, and it is still
            // added as an ordinary cookie below.
            requestedSessionId = value;
            sessionIdSource = 1;
          }

          // Construct a new cookie and add it; a name that no cookie may
          // have leaves this pair out
          try {
            cookie = new Cookie(name, value);
          } catch (IllegalArgumentException ex) {
            i = vEnd + 1;
            continue;
          }

          // Apply any pending attributes
          if (cookieVersion >= 0) {
            // Attributes seen before the first cookie apply to each cookie that follows in the
            // same header.
            cookie.setVersion(cookieVersion);
          }
          if (cookiePath != null) {
            cookie.setPath(cookiePath);
          }
          if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
          }

          // Finally add it
          cookies.addElement(cookie);
        } else {
          // Process the cookie attribute
          applyCookieAttribute(hdr, i, nPos - i, value, cookie);
        }

        // Skip to just past the end
        i = vEnd + 1;
        if (i >= end) {
          break;
        }
      }
    } finally {
      // After the above, we're done this cookie set,
      // so make sure to clean up
      cookieVersion = -1;
      cookiePath = null;
      cookieDomain = null;
    }
  }

  private void applyCookieAttribute(String hdr, int start, int len, String value, Cookie cookie) {
    // Names match ignoring case, with the length checked first so a longer name such as
    // "$Versions" is not taken. An unknown '$' attribute is dropped, and a non-numeric $Version
    // counts as 1.
    if (len == 8 && hdr.regionMatches(true, start, "$Version", 0, 8)) { // Always ignore case for $ values?
      int version;
      try {
        version = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // Equivalent to version=1
        version = 1;
      }
      // Is this attached to a cookie?
      if (cookie == null) {
        // No, so just save it to apply to the next set
        cookieVersion = version;
      } else {
        // Yes, so apply it now
        cookie.setVersion(version);
      }
    } else if (len == 5 && hdr.regionMatches(true, start, "$Path", 0, 5)) { // Always ignore case for $ values?
      // Is this attached to a cookie?
      if (cookie == null) {
        // No, so just save it to apply to the next set
        cookiePath = value;
      } else {
        // Yes, so apply it now
        cookie.setPath(value);
      }
    } else if (len == 7 && hdr.regionMatches(true, start, "$Domain", 0, 7)) { // Always ignore case for $ values?
      // Is this attached to a cookie?
      if (cookie == null) {
        // No, so just save it to apply to the next set
        cookieDomain = value;
      } else {
        // Yes, so apply it now
        cookie.setDomain(value);
      }
    }
  }

  /**
   * Parses the header fields.
   */
  void parseHeaders() throws IOException, HttpStatusException {
    // Reset the line buffer and read in the first line
    lineBuffer.setLength(0);
    // Reads lines until the first empty one, which also ends at end of stream. ChunkedInputStream
    // calls this too, so trailer fields after a chunked body join the same header set.
    readLine();

    byte[] buf = null;
    int len;
    int i;
    int val0;  // First character of the value
    int val1;
    while ((len = lineBuffer.getLength()) > 0) {
      buf = lineBuffer.getData();

      // See if it is a continuation
      if (' ' == buf[0] || '\t' == buf[0]) {
        // First non-LWS
        for (i = 0; ++i < len && (buf[i] == ' ' || buf[i] == '\t'); ) {
        }

        // Don't bother if the line's already empty
        if (i < len) {
          // Find the end, ignoring trailing LWS
          val1 = len;
          // A line starting with space or tab continues the previous field. Its text, trimmed of
          // spaces and tabs on both ends, goes to appendToLast, and a false result there is a bad
          // request.
          while (--val1 > i && (buf[val1] == ' ' || buf[val1] == '\t')) {
          }

          // The character at i is not LWS, so the text runs from i to val1,
          // a single character when they meet
          if (val1 >= i && !headers.appendToLast(new String(buf, 0, i, val1 - i + 1))) {
            throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid header field.");
          }
        }
      } else {
        // It's a new header field, so try to find the colon
        // after the field name, then find the next non-LWS
        int colon = lineBuffer.indexOf((byte) ':');
        if (colon < 0) {
          throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid header field.");
        }
        // The field name is everything before the first colon, untrimmed; the value skips spaces
        // and tabs on both sides. For "Host:  a.b " the value spans 7 to 9, giving "a.b"; "X:"
        // gives valLen 0 and an empty value.
        for (i = colon; ++i < len && (buf[i] == ' ' || buf[i] == '\t'); ) {
        }
        val0 = i;
        // Find the end, ignoring trailing LWS
        val1 = lineBuffer.getLength();
        while (--val1 > val0 && (buf[val1] == ' ' || buf[val1] == '\t')) {
        }
        int valLen = val1 - val0 + 1;
        // The String constructor with high byte 0 turns each byte into the char of the same value,
        // so header text is read as ISO-8859-1.
        headers.addValue(
            new String(buf, 0, 0, colon),
            valLen > 0 ? new String(buf, 0, val0, valLen) : "");
      }

      // Read the next line
      lineBuffer.setLength(0);
      readLine();
    }
  }

  /**
   * Reads a single token, ending at SP, CR, LF, or the end of the stream.
   * The token is appended to the line buffer.
   * <p>
   * This is optimized for reading just the method name.
   * 
   * @return an end of line character <tt>CR</tt>, <tt>LF</tt>, <tt>-1</tt>, or a delimiter <tt>SP</tt>
   */
  private int readToken() throws IOException {
    // Bytes are appended raw with no length limit. The terminator is returned, not stored, so the
    // caller can tell a space from a line end.
    int i;
    while (true) {
      // TODO Check limit on the length?
      switch (i = input.read()) {
      case -1:  // Fall through
      case '\n': // Fall through
      case '\r': // Fall through
      case ' ':
        return i;
      }
      lineBuffer.append((byte)i);
    }
  }

  /**
   * Reads a single URI token, only accepting SP, CR, LF, or the end of the
   * stream as terminators. A negative maximum length means no limit.
   *
   * @return a character that terminated the request URI
   * @throws HttpStatusException if the request URI is too long
   * @throws IOException if an I/O error occurs
   */
  private int readUri(int maxLen) throws IOException, HttpStatusException {
    if (maxLen < 0) {
      return readToken();
    }

    int i;
    while (true) {
      switch (i = input.read()) {
      case -1:  // Fall through
      case '\n': // Fall through
      case '\r': // Fall through
      case ' ':
        return i;
      }
      // At most maxLen bytes are stored: with maxLen 3, a fourth byte before a terminator raises
      // 414.
      if (maxLen-- == 0) {
        throw new HttpStatusException(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
      }
      lineBuffer.append((byte)i);
    }
  }

  /**
   * Reads the rest of the line into the line buffer.
   * <p>
   * A line ends with CRLF, a lone LF, or the end of the stream.
   * A CR that is not followed by LF is kept in the line.
   */
  private void readLine() throws IOException {
    ByteBuilder buf = lineBuffer;
    int i = input.read();
    while (true) {
      // A CR ends the line only when LF follows. Otherwise the CR is stored and the byte after it
      // is examined on the next pass, so CR CR LF stores one CR and ends the line.
      if (i == '\r') {
        if ((i = input.read()) == '\n') {
          // Skipped a newline
          return;
        }
        // Keep the CR and examine the character after it
        buf.append((byte)'\r');
        continue;
      }
      // A lone LF also ends the line. At end of stream the buffer holds what was read, and an
      // empty buffer there ends the header loop in parseHeaders.
      if (i == -1 || i == '\n') {
        // Skipped a newline / end
        return;
      }
      buf.append((byte)i);
      i = input.read();
    }
  }
  
  private final class FormParser extends NameValueParser {
    /** Creates a FormParser. */
    FormParser() {
      super('=', '&', false);
    }

    /**
     * Name and value are percent-decoded separately, and one whose encoding HttpStrings rejects
     * keeps its raw text. addValue is used, so getParameterValues can return several values for a
     * name. parameters must already exist, which both callers of parse ensure.
     */
    public void handlePair(String name, String value) {
      // Illegal % sequences leave the text undecoded
      try {
        name = HttpStrings.decodeURL(name);
      } catch (IllegalArgumentException e) {
      }
      try {
        value = HttpStrings.decodeURL(value);
      } catch (IllegalArgumentException e) {      
      }

      parameters.addValue(name, value);
    }
  }
}
