/*
 * Turns each HTTP request into a call on one per-method handler, chosen by the method name. The
 * default handlers refuse the request, answer OPTIONS and TRACE, and run HEAD through doGet. The
 * generic service entry casts to the HTTP types and hands off to the protected service. For GET
 * and HEAD that method first asks getLastModified, so a conditional GET can be answered with 304
 * without calling doGet. Subclasses override the do methods they support and, optionally,
 * getLastModified; the class keeps no state between calls.
 */
package javax.servlet.http;

import com.elrovio.servlet.BufferingResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class HttpServlet extends GenericServlet
        implements Serializable {

    /**
     * This is the default when a subclass does not override the method: it sets Allow to the fixed
     * list from getAllowedMethods and sends 405. doPost, doPut and doDelete behave the same way.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setHeader("Allow", getAllowedMethods());
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "Http method GET is not allowed for this resource.");
    }

    /**
     * Handles the HTTP <code>HEAD</code> method by calling {@link #doGet}
     * with a wrapping response that buffers the output.
     */
    private void doHead(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Passing the wrapper to doGet in place of resp means any doGet override also serves HEAD
        // without a separate handler.
        BufferingResponse     r = new BufferingResponse(resp);

        doGet(req, r);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setHeader("Allow", getAllowedMethods());
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "Http method POST is not allowed for this resource.");
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setHeader("Allow", getAllowedMethods());
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "Http method PUT is not allowed for this resource.");
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setHeader("Allow", getAllowedMethods());
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "Http method DELETE is not allowed for this resource.");
    }

    /**
     * The list is constant and does not depend on which do methods a subclass overrides.
     */
    private String getAllowedMethods() {
        return "GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS";
    }

    /**
     * A default implementation that sets the <code>Allow</code> header to
     * the fixed list of HTTP methods handled by this class.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Only the header is set; no body is written.
        resp.setHeader("Allow", getAllowedMethods());
    }

    private static final char[] CRLF = { '\r', '\n' };

    /**
     * Sends the client a report of all headers received from the request.
     */
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Builds the echo as text: a request line such as "TRACE /a?b=1 HTTP/1.1", then one "Name:
        // value" line per request header, each ended by CRLF.
        StringBuffer        b = new StringBuffer();
        Enumeration         names;
        String              name;

        b.append("TRACE ").append(req.getRequestURI());
        if (req.getQueryString() != null) {
            b.append('?').append(req.getQueryString());
        }
        b.append(' ').append(req.getProtocol()).append(CRLF);
        names = req.getHeaderNames();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            b.append(name).append(": ").append(req.getHeader(name)).append(CRLF);
        }
        resp.setContentType("message/http");
        // The length is the number of chars appended to b, counted before the text is printed.
        resp.setContentLength(b.length());
        resp.getOutputStream().print(b.toString());
    }

    /**
     * Returns the time the resource last changed, in milliseconds since the
     * UNIX epoch.  This can be overridden to indicate that a <code>GET</code>
     * may be answered with <i>304 (Not Modified)</i>.  By default this
     * returns a negative number which means {@link #doGet} always responds
     * normally to <code>GET</code>.
     *
     * @param   req the request
     * @return  the time the resource last changed
     */
    protected long getLastModified(HttpServletRequest req) {
        return -1;
    }

    /**
     * A request that is not HTTP fails the cast and is reported as a ServletException instead of a
     * ClassCastException.
     */
    public void service(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        HttpServletRequest      httpReq;
        HttpServletResponse     httpResp;

        try {
            httpReq = (HttpServletRequest)req;
            httpResp = (HttpServletResponse)resp;
        } catch (ClassCastException x) {
            throw new ServletException("Non-HTTP request or response");
        }
        service(httpReq, httpResp);
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String                  method = req.getMethod();
        long                    lastMod;
        long                    ifms;

        // Only GET uses getLastModified to decide on a 304. HEAD uses it only for the header, and
        // every other method goes straight to its handler.
        if ("GET".equals(method)) {
            lastMod = getLastModified(req);
            if (lastMod < 0) {
                // No last modified date, do a normal GET
                doGet(req, resp);
            } else {
                try {
                    // A malformed date header is treated like a missing one, so the request falls
                    // through to a normal doGet.
                    ifms = req.getDateHeader("If-Modified-Since");
                } catch (IllegalArgumentException x) {
                    ifms = -1;
                }
                if (ifms < 0) {
                    // Not present or unparseable
                    doGet(req, resp);
                } else {
                    // Add the last modified to the response if it hasn't
                    // already been set
                    if (!resp.containsHeader("Last-Modified")) {
                        // The header is set before choosing between 304 and doGet, so both answers
                        // carry it, but only when the client sent a usable If-Modified-Since.
                        resp.setDateHeader("Last-Modified", lastMod);
                    }

                    // Not modified since the client's date, in whole seconds as dates are sent,
                    // unless that date lies in the future
                    if (lastMod / 1000 <= ifms / 1000 && System.currentTimeMillis() >= ifms) {
                        resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                    } else {
                        doGet(req, resp);
                    }
                }
            }
        } else if ("POST".equals(method)) {
            doPost(req, resp);
        } else if ("HEAD".equals(method)) {
            lastMod = getLastModified(req);
            // Unlike GET, HEAD adds Last-Modified whenever getLastModified returns zero or more,
            // whatever headers the request carries.
            if (lastMod >= 0 && !resp.containsHeader("Last-Modified")) {
                resp.setDateHeader("Last-Modified", lastMod);
            }

            doHead(req, resp);
        } else if ("PUT".equals(method)) {
            doPut(req, resp);
        } else if ("DELETE".equals(method)) {
            doDelete(req, resp);
        } else if ("OPTIONS".equals(method)) {
            doOptions(req, resp);
        } else if ("TRACE".equals(method)) {
            doTrace(req, resp);
        } else {
            // Any method name other than the seven above gets 501, including a lowercase spelling,
            // because the matching is case-sensitive.
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
                "Method " + method + " is not defined in RFC 2616 and is not supported"
                + " by the Servlet API");
        }
    }
}
