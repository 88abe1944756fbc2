/*
 * Starts an in-JVM server whose servlet mappings come from properties text, with Echo as every
 * servlet, and checks which servlet, servlet path and path info each request reaches. Echo prints
 * its servlet name, its instance number, both path parts, its init parameter "a" and the context
 * parameter "c", so one body shows where a request landed and whether a new instance served it.
 * The instance counter is static and grows over every test in this JVM, so the tests compare
 * numbers with each other or mask them, never with fixed values.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Servlet mappings from the servlet properties.
 */
public class MappingTest
{
    /** Tells its name, instance, paths and parameters; fails as "mode" asks. */
    public static class Echo extends HttpServlet
    {
        static int instances;
        /**
         * Numbers each instance in creation order, so a changed number in a response shows that
         * the server made a new instance.
         */
        int n = ++instances;

        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            String mode = req.getParameter("mode");
            if ("fail".equals(mode))
                throw new ServletException("it broke");
            if ("later".equals(mode))
                throw new UnavailableException("busy", 7);
            if ("gone".equals(mode))
                throw new UnavailableException("gone");
            // Fields are separated by single spaces, e.g. "exact 3 /echo null 1 ctx", which the
            // regexes in the tests rely on.
            resp.getWriter().print(getServletName() + " " + n + " " + req.getServletPath() + " "
                + req.getPathInfo() + " " + getInitParameter("a") + " "
                + getServletContext().getInitParameter("c"));
        }
    }

    static TestServer start(String servletProps) throws IOException
    {
        Properties props = new Properties();
        props.setProperty("servlet.contextParams", "c=ctx,d=2");
        Properties sp = new Properties();
        // The test text says ECHO in place of the long nested class name and is read as
        // properties, one key=value per line.
        sp.load(new java.io.StringReader(servletProps.replace("ECHO", Echo.class.getName())));
        return TestServer.start(props, sp);
    }

    @Test
    public void mappingsFromTheServletProperties() throws Exception
    {
        TestServer s = start("exact.mapping=/echo\nexact.class=ECHO\nexact.initParams=a=1,b=2\n"
            + "prefix.mapping=/p/*\nprefix.class=ECHO\n"
            + "ext.mapping=*.do\next.class=ECHO\next.loadOnStartup=true\n"
            + "alias.mapping=/al\nalias.aliasFor=exact\n");
        try
        {
            // Read before any request: ext is the only servlet loaded on startup, so its number is
            // expected to equal the count reached at start.
            int loaded = Echo.instances;
            String exact = s.get("/echo").body;
            assertTrue(exact, exact.matches("exact \\d+ /echo null 1 ctx"));
            assertTrue(s.get("/p/a/b").body.endsWith(" /p /a/b null ctx"));
            assertTrue(s.get("/d/x.do").body.startsWith("ext " + loaded + " /d/x.do null "));
            // The alias reaches the very instance of exact, with the same name, number and init
            // parameters; only the servlet path differs.
            assertEquals(exact.replace("/echo", "/al"), s.get("/al").body);
            assertEquals(404, s.get("/nothing").status);

            TestServer.Response r = s.request("POST /echo HTTP/1.0\r\nContent-Length: 0\r\n\r\n");
            assertEquals(405, r.status);
            assertTrue(r.header("Allow").contains("GET"));
            r = s.get("/echo?mode=fail");
            assertEquals(500, r.status);
            assertTrue(r.body, r.body.contains("it broke"));
            // A temporary UnavailableException of 7 seconds is expected to give 503 with
            // Retry-After 7 and to keep the instance, as the unchanged body then shows.
            r = s.get("/echo?mode=later");
            assertEquals(503, r.status);
            assertEquals("7", r.header("Retry-After"));
            assertEquals(exact, s.get("/echo").body);

            // A permanent UnavailableException drops the instance: the next request makes a new
            // one, which then stays; ext, though loaded on startup, is expected to behave the
            // same.
            r = s.get("/echo?mode=gone");
            assertEquals(503, r.status);
            assertEquals(null, r.header("Retry-After"));
            String again = s.get("/echo").body;
            assertNotEquals(exact, again);
            assertEquals(again, s.get("/echo").body);
            String ext = s.get("/x.do").body;
            s.get("/x.do?mode=gone");
            assertNotEquals(ext, s.get("/x.do").body);
        }
        finally
        {
            s.stop();
        }
    }

    /** Returns the servlet name and the path parts that a request for the path reaches. */
    static String reach(TestServer s, String path) throws IOException
    {
        // Keeps the name and the two path parts, e.g. "x 3 /a/b null null ctx" becomes "x /a/b
        // null".
        return s.get(path).body.replaceAll("^(\\S+) \\d+ (\\S+ \\S+) .*", "$1 $2");
    }

    @Test
    public void mappingPrecedence() throws Exception
    {
        TestServer s = start("x.mapping=/a/b\nx.class=ECHO\nab.mapping=/a/b/*\nab.class=ECHO\n"
            + "a.mapping=/a/*\na.class=ECHO\njsp.mapping=*.jsp\njsp.class=ECHO\n"
            + "dflt.mapping=/\ndflt.class=ECHO\n");
        try
        {
            assertEquals("x /a/b null", reach(s, "/a/b"));
            assertEquals("ab /a/b /c", reach(s, "/a/b/c"));
            assertEquals("a /a /bc", reach(s, "/a/bc"));
            assertEquals("a /a null", reach(s, "/a"));
            assertEquals("a /a /", reach(s, "/a/"));
            assertEquals("a /a /x.jsp", reach(s, "/a/x.jsp"));
            assertEquals("jsp /b/x.jsp null", reach(s, "/b/x.jsp"));
            assertEquals("dflt /b.jsp/x null", reach(s, "/b.jsp/x"));
            assertEquals("dflt /ab null", reach(s, "/ab"));
            // Path parameters after ';' are expected to be dropped both for matching and from the
            // servlet path.
            assertEquals("x /a/b null", reach(s, "/a;v=1/b;w=2"));
        }
        finally
        {
            s.stop();
        }
    }

    @Test
    public void aliasResolution() throws Exception
    {
        // mid and l2 have empty mappings, so they are reached only as alias targets; chain
        // resolves through mid to t.
        TestServer s = start("t.mapping=/t\nt.class=ECHO\nchain.mapping=/chain\nchain.aliasFor=mid\n"
            + "mid.mapping=\nmid.aliasFor=t\nself.mapping=/self\nself.aliasFor=self\n"
            + "loop.mapping=/loop\nloop.aliasFor=l2\nl2.mapping=\nl2.aliasFor=loop\n"
            + "dead.mapping=/dead\ndead.aliasFor=none\n");
        try
        {
            String t = s.get("/t").body;
            assertEquals(t.replace("/t", "/chain"), s.get("/chain").body);
            // A self alias, a two-step loop and an alias to a missing name each leave their path
            // unmapped.
            assertEquals(404, s.get("/self").status);
            assertEquals(404, s.get("/loop").status);
            assertEquals(404, s.get("/dead").status);
        }
        finally
        {
            s.stop();
        }
    }
}
