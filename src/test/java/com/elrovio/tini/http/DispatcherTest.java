/*
 * Starts a test server with two Disp and two Show servlets and checks how request dispatchers
 * obtained inside a servlet forward, include and dispatch by name. Disp reads from its own query
 * parameters which dispatcher to use and what to do with it. Show prints the request's URI,
 * servlet path, path info, query, the values of p, its init parameter x and the four include
 * attributes, all on one space-separated line, so each assertion compares one string. The server
 * is started inside the test and always stopped in finally.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Request dispatchers used from a servlet.
 */
public class DispatcherTest
{
    /** Forwards to "f", includes "i", or dispatches to the servlet named "n" ("fw" to forward). */
    public static class Disp extends HttpServlet
    {
        /**
         * A dispatcher by name takes precedence when n is present; otherwise the path is f if it
         * is given, else i. A null dispatcher, as from an unknown name, becomes a 404. The request
         * is forwarded when f or fw is present, so a named dispatcher can also be forwarded to;
         * every other case is an include.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            String f = req.getParameter("f"), i = req.getParameter("i"), n = req.getParameter("n");
            RequestDispatcher d = (n != null) ? getServletContext().getNamedDispatcher(n)
                : req.getRequestDispatcher(f != null ? f : i);
            if (d == null)
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no dispatcher");
            else if (f != null || req.getParameter("fw") != null)
                d.forward(req, resp);
            else
            {
                // The marker is flushed before the include so that it comes ahead of the included
                // servlet's output in the body the assertions compare.
                PrintWriter w = resp.getWriter();
                w.print("before|");
                w.flush();
                d.include(req, resp);
                // The tests expect "after null" here: once include returns, the include attribute
                // must no longer be visible on the request.
                w.print("|after " + req.getAttribute("javax.servlet.include.request_uri"));
                w.flush();
            }
        }
    }

    /** Tells what it sees of the request. */
    public static class Show extends HttpServlet
    {
        /**
         * String concatenation prints null as "null", so missing path info, a missing query or an
         * unset attribute shows up as that word in the assertions. The include attributes are set
         * only while Show runs inside an include.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            String inc = "javax.servlet.include.";
            PrintWriter w = resp.getWriter();
            w.print(getServletName() + " " + req.getRequestURI() + " " + req.getServletPath() + " "
                + req.getPathInfo() + " " + req.getQueryString() + " "
                + Arrays.toString(req.getParameterValues("p")) + " " + getInitParameter("x")
                + " " + req.getAttribute(inc + "request_uri") + " " + req.getAttribute(inc + "servlet_path")
                + " " + req.getAttribute(inc + "path_info") + " " + req.getAttribute(inc + "query_string"));
            w.flush();
        }
    }

    @Test
    public void dispatchersFromAServlet() throws Exception
    {
        // disp is an exact mapping. show is a prefix mapping, so the rest of the path becomes path
        // info. sub is an exact path under show's prefix and wins over it for /app/show/disp.
        // hidden has an empty mapping and is reached here only through getNamedDispatcher, with
        // x=1 as its init parameter.
        Properties sp = new Properties();
        sp.setProperty("disp.mapping", "/app/disp");
        sp.setProperty("disp.class", Disp.class.getName());
        sp.setProperty("show.mapping", "/app/show/*");
        sp.setProperty("show.class", Show.class.getName());
        sp.setProperty("sub.mapping", "/app/show/disp");
        sp.setProperty("sub.class", Disp.class.getName());
        sp.setProperty("hidden.mapping", "");
        sp.setProperty("hidden.class", Show.class.getName());
        sp.setProperty("hidden.initParams", "x=1");
        TestServer s = TestServer.start(new Properties(), sp);
        try
        {
            // A forward whose target has its own query merges the parameters, target values first,
            // so p is [1, 0]. URI, servlet path, path info and query all become the target's, and
            // no include attribute is set.
            assertEquals("show /app/show/x /app/show /x p=1 [1, 0] null null null null null",
                s.get("/app/disp?p=0&f=" + URLEncoder.encode("/app/show/x?p=1", "UTF-8")).body);
            // The relative path "show/y" resolves against /app/, the directory of /app/disp, to
            // /app/show/y. The target has no query, so the query string is null.
            assertEquals("show /app/show/y /app/show /y null [0] null null null null null",
                s.get("/app/disp?p=0&f=show/y").body);
            // The forward reaches sub, a second Disp, which forwards "w" relative to /app/show/.
            // The request ends in Show at /app/show/w, with no p because neither request carried
            // one.
            assertEquals("show /app/show/w /app/show /w null null null null null null null",
                s.get("/app/disp?f=" + URLEncoder.encode("/app/show/disp?f=w", "UTF-8")).body);
            // An include keeps the outer request's URI, paths and query and puts the target's
            // values into the include attributes. The target's p=3 is still merged ahead of p=0.
            assertEquals("before|show /app/disp /app/disp null i=%2Fapp%2Fshow%2Fz%3Fp%3D3&p=0 [3, 0]"
                + " null /app/show/z /app/show /z p=3|after null",
                s.get("/app/disp?i=" + URLEncoder.encode("/app/show/z?p=3", "UTF-8") + "&p=0").body);
            // "show" without a slash resolves to /app/show, which matches the prefix mapping with
            // null path info.
            assertEquals("before|show /app/disp /app/disp null i=show null null /app/show /app/show"
                + " null null|after null", s.get("/app/disp?i=show").body);
            // An include through a named dispatcher sets none of the include attributes.
            assertEquals("before|show /app/disp /app/disp null n=show null null null null null null"
                + "|after null", s.get("/app/disp?n=show").body);
            // A named forward keeps the original URI and query, and Show sees the hidden servlet's
            // own init parameter x=1.
            assertEquals("hidden /app/disp /app/disp null n=hidden&fw=1 null 1 null null null null",
                s.get("/app/disp?n=hidden&fw=1").body);
            // An unknown name gives a null dispatcher, so the 404 comes from Disp itself.
            assertEquals(404, s.get("/app/disp?n=nope").status);
        }
        finally
        {
            s.stop();
        }
    }
}
