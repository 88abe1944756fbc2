package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The LoaderServlet runs a class named in the path.
 */
public class LoaderServletTest
{
    @Test
    public void runsTheNamedClass() throws Exception
    {
        File dir = Files.createTempDirectory("loader").toFile();
        ReloadTest.compile(dir, "lc.Plain", "package lc; public class Plain { }");
        ReloadTest.compile(dir, "lc.Hello", "package lc; public class Hello extends"
            + " javax.servlet.http.HttpServlet { protected void doGet(javax.servlet.http.HttpServletRequest q,"
            + " javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print("
            + "getServletName() + \" \" + q.getContextPath() + \" \" + q.getServletPath() + \" \""
            + " + q.getPathInfo()); } }");
        Properties sp = new Properties();
        sp.setProperty("loader.mapping", "/servlet/*");
        sp.setProperty("loader.class", "com.elrovio.servlet.LoaderServlet");
        // Entries are separated by ":". The missing first entry must not stop classes from being
        // found in the second.
        sp.setProperty("loader.initParams", "classpath=" + dir + "/none:" + dir);
        TestServer s = TestServer.start(new Properties(), sp);
        try
        {
            // Inside the loaded servlet, the loader's mapping acts as the context path, "/" plus
            // the class name as the servlet path, and the rest as path info.
            assertEquals("lc.Hello /servlet /lc.Hello /rest/of", s.get("/servlet/lc.Hello/rest/of").body);
            assertEquals("lc.Hello /servlet /lc.Hello null", s.get("/servlet/lc.Hello").body);
            // A servlet class that is already on the test classpath is served as well.
            String echo = MappingTest.Echo.class.getName();
            String body = s.get("/servlet/" + echo + "/x").body;
            assertTrue(body, body.startsWith(echo + " ") && body.contains(" /" + echo + " /x "));
            // Classes that are not servlets give 403; an unknown class, or a path with no class
            // name, gives 404.
            assertEquals(403, s.get("/servlet/lc.Plain").status);
            assertEquals(403, s.get("/servlet/java.lang.String").status);
            assertEquals(404, s.get("/servlet/lc.None").status);
            assertEquals(404, s.get("/servlet").status);
        }
        finally
        {
            s.stop();
        }
    }
}
