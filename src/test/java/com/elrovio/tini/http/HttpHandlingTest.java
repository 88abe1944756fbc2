/*
 * Drives one server, shared by all tests and started once for the class with an htdocs root and an
 * Echo servlet on /echo, by sending it raw HTTP text. The tests cover connection persistence,
 * parameter and body decoding, conditional GET, header checks, the HTTP/0.9 and absolute-URI
 * request forms, OPTIONS, TRACE and error pages. Echo turns each request into a short body with an
 * exact Content-Length, so several responses can be read one after another on a kept-alive
 * connection. One test drives ChunkedInputStream directly, with no server.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP handling: persistence, parameters, request bodies, the header checks,
 * HTTP/0.9, absolute URIs, OPTIONS and TRACE, error pages.
 */
public class HttpHandlingTest
{
    /** Answers with the parameters, or with the body of a POST that is not a form. */
    public static class Echo extends HttpServlet
    {
        /**
         * The body lists names in getParameterNames order, each with only its first value. For
         * example, the query a=x+y&b=%26 gives "a=x y;b=&;".
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            StringBuilder b = new StringBuilder();
            for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); )
            {
                String n = (String)e.nextElement();
                b.append(n).append('=').append(req.getParameter(n)).append(';');
            }
            send(resp, b.toString().getBytes("ISO-8859-1"));
        }

        /**
         * Only a text/plain POST is echoed raw. A form POST goes to doGet, so its decoded fields
         * are listed together with the query's.
         */
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            if ("text/plain".equals(req.getContentType()))
                send(resp, req.getInputStream().readAllBytes());
            else
                doGet(req, resp);
        }

        /** With "lm", 9 September 2001 01:46:41.234 GMT. */
        protected long getLastModified(HttpServletRequest req)
        {
            // -1 means the time is not known, so only requests carrying lm get a Last-Modified
            // header and conditional handling.
            return req.getParameter("lm") != null ? 1000000001234L : -1;
        }

        /**
         * The length is set before anything is written, so the response can be framed without
         * closing the connection; the keep-alive assertions depend on this.
         */
        private static void send(HttpServletResponse resp, byte[] body) throws IOException
        {
            resp.setContentType("text/plain");
            resp.setContentLength(body.length);
            resp.getOutputStream().write(body);
        }
    }

    /**
     * Created in start before any test runs and stopped in stop after the last one.
     */
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception
    {
        Properties servlets = new Properties();
        servlets.setProperty("echo.mapping", "/echo");
        servlets.setProperty("echo.class", Echo.class.getName());
        Properties props = new Properties();
        props.setProperty("server.rootDir", "htdocs");
        s = TestServer.start(props, servlets);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s.stop();
    }

    @Test
    public void keepsConnectionsAlive() throws Exception
    {
        try (TestServer.Connection c = s.connect())
        {
            // Two pipelined requests go out in one write, and their responses must come back in
            // order on the same socket.
            c.send("GET /echo?a=1 HTTP/1.1\r\nHost: h\r\n\r\nGET /echo?a=2 HTTP/1.1\r\nHost: h\r\n\r\n");
            assertEquals("a=1;", c.read(false).body);
            assertEquals("a=2;", c.read(false).body);
            // 1.0 persists only on Keep-Alive, and says so; "TE" beside it is dropped
            c.send("GET /echo?a=3 HTTP/1.0\r\nConnection: Keep-Alive, TE\r\n\r\n");
            TestServer.Response r = c.read(false);
            assertEquals("Keep-Alive", r.header("Connection"));
            // Without Keep-Alive, an HTTP/1.0 request is answered and the connection closes, so
            // the next read returns null.
            c.send("GET /echo?a=4 HTTP/1.0\r\n\r\n");
            assertEquals("a=4;", c.read(false).body);
            assertNull(c.read(false));
        }
        try (TestServer.Connection c = s.connect())
        {
            // "close" ends the connection after one response even when it is listed after another
            // token.
            c.send("GET /echo HTTP/1.1\r\nHost: h\r\nConnection: TE, close\r\n\r\n");
            assertEquals(200, c.read(false).status);
            assertNull(c.read(false));
        }
        try (TestServer.Connection c = s.connect())
        {
            // A body of unknown length ends persistence
            c.send("POST /echo HTTP/1.1\r\nHost: h\r\n\r\n");
            // Without Content-Length or chunked coding, the end of the body can't be known, so the
            // response announces close.
            assertEquals("close", c.read(false).header("Connection"));
        }
    }

    @Test
    public void parametersAndBodies() throws Exception
    {
        // "+" decodes to a space, and %26 decodes to a literal "&" that does not split the pair.
        assertEquals("a=x y;b=&;", s.get("/echo?a=x+y&b=%26").body);
        String form = "c=1&d=%3D";
        // The decoded form fields follow the query's a=0, which is stripped before comparing; %3D
        // gives d the value "=".
        assertEquals("c=1;d==;", s.request("POST /echo?a=0 HTTP/1.0\r\nContent-Type: "
            + "application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n"
            + form).body.replace("a=0;", ""));
        // Chunk sizes are hex and the ";ext=1" extension is skipped. The zero-size chunk ends the
        // body and the trailer line is consumed, so 5 + 6 bytes give "hello world".
        assertEquals("hello world", s.request("POST /echo HTTP/1.1\r\nHost: h\r\n"
            + "Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: x\r\n\r\n").body);
        try (TestServer.Connection c = s.connect())
        {
            // With Expect: 100-continue the server answers 100 before it reads the body. The final
            // response comes only after the three bytes are sent.
            c.send("POST /echo HTTP/1.1\r\nHost: h\r\nExpect: 100-continue\r\n"
                + "Content-Type: text/plain\r\nContent-Length: 3\r\n\r\n");
            assertEquals(100, c.read(false).status);
            c.send("abc");
            assertEquals("abc", c.read(false).body);
        }
    }

    @Test
    public void notModifiedSinceTheDateSentBack() throws Exception
    {
        // HEAD returns the headers only. The HTTP date drops the .234 seconds, which is why
        // sending that exact header value back gives 304.
        TestServer.Response r = s.request("HEAD /echo?lm=1 HTTP/1.0\r\n\r\n");
        assertEquals("Sun, 09 Sep 2001 01:46:41 GMT", r.header("Last-Modified"));
        assertEquals(304, s.request("GET /echo?lm=1 HTTP/1.0\r\nIf-Modified-Since: "
            + r.header("Last-Modified") + "\r\n\r\n").status);
        // A date one second earlier is older than the modification time, so the full response is
        // sent.
        assertEquals(200, s.request("GET /echo?lm=1 HTTP/1.0\r\nIf-Modified-Since: "
            + "Sun, 09 Sep 2001 01:46:40 GMT\r\n\r\n").status);
    }

    /**
     * The chunk header announces 0x10, that is 16 bytes, but only 3 follow. The test expects close
     * to report the short chunk as an EOFException, and the timeout fails the test if close blocks
     * instead.
     */
    @Test(timeout = 10000)
    public void chunkedBodyClosedAtTheEndOfTheStream() throws Exception
    {
        // The client is gone in the middle of a chunk
        ChunkedInputStream in = new ChunkedInputStream(
            new ByteArrayInputStream("10\r\nabc".getBytes("ISO-8859-1")), null, null);
        assertEquals('a', in.read());
        try
        {
            in.close();
            fail("closed");
        }
        catch (EOFException expected)
        {
        }
    }

    @Test
    public void headerChecks() throws Exception
    {
        // An Expect value other than 100-continue is refused with 417, gzip ahead of chunked with
        // 501, and a request Content-Encoding with 415.
        assertEquals(417, s.request("GET /echo HTTP/1.1\r\nHost: h\r\nExpect: x\r\n\r\n").status);
        assertEquals(501, s.request("GET /echo HTTP/1.1\r\nHost: h\r\n"
            + "Transfer-Encoding: gzip, chunked\r\n\r\n").status);
        assertEquals(415, s.request("GET /echo HTTP/1.0\r\nContent-Encoding: gzip\r\n\r\n").status);
        // HTTP/1.1 without Host is a 400, and the page names the missing header.
        TestServer.Response r = s.request("GET /echo HTTP/1.1\r\n\r\n");
        assertEquals(400, r.status);
        assertTrue(r.body.contains("Missing 'Host' header."));
        // Request-line and header parsing
        assertEquals(400, s.request("GET\r\n\r\n").status);
        // A request line without a version is the HTTP/0.9 form, and this test expects it to be
        // refused for POST.
        assertEquals(400, s.request("POST /echo\r\n").status);
        // A path must start with "/" unless it is an absolute http URI, and a header line without
        // a colon is a 400.
        assertEquals(400, s.request("GET echo HTTP/1.0\r\n\r\n").status);
        assertEquals(400, s.request("GET ftp://h/echo HTTP/1.0\r\n\r\n").status);
        assertEquals(400, s.request("GET /echo HTTP/1.0\r\nno colon\r\n\r\n").status);
        // A line starting with spaces continues the previous header, so it is not taken as a
        // header that lacks a colon.
        assertEquals(200, s.request("GET /echo HTTP/1.0\r\nX: a\r\n  b\r\n\r\n").status);
    }

    @Test
    public void otherRequestForms() throws Exception
    {
        // HTTP/0.9 has no headers and no status line: the answer is the bare body, read until the
        // server closes the socket.
        TestServer.Connection c = s.connect();
        c.send("GET /echo?z=0\r\n");
        assertEquals("z=0;", c.readAll());
        // An absolute http URI is reduced to its path and query before mapping.
        assertEquals("z=9;", s.request("GET http://localhost/echo?z=9 HTTP/1.0\r\n\r\n").body);
        TestServer.Response r = s.request("OPTIONS /echo HTTP/1.0\r\n\r\n");
        // Allow lists the methods in this fixed order.
        assertEquals("GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS", r.header("Allow"));
        // TRACE echoes the request line and headers back as message/http, each line ending in
        // CRLF, without the final blank line.
        r = s.request("TRACE /echo?q HTTP/1.0\r\nX-A: b\r\n\r\n");
        assertEquals("message/http", r.header("Content-Type"));
        assertEquals("TRACE /echo?q HTTP/1.0\r\nX-A: b\r\n", r.body);
    }

    @Test
    public void errorPagesMatchTheirLength() throws Exception
    {
        try (TestServer.Connection c = s.connect())
        {
            // The 404 page is followed on the same connection by a second response. If the page's
            // length did not match its Content-Length, the read of "a=5;" would fail.
            c.send("GET /nope HTTP/1.1\r\nHost: h\r\n\r\nGET /echo?a=5 HTTP/1.1\r\nHost: h\r\n\r\n");
            TestServer.Response r = c.read(false);
            assertEquals(404, r.status);
            assertTrue(r.body, r.body.endsWith("</html>"));
            assertEquals("a=5;", c.read(false).body);
        }
    }
}
