/*
 * Compiles two versions of one servlet class into separate directories, serves the first through a
 * reloading server, then copies the second class file over the first. Each version writes its own
 * name to the context attribute "destroyed" when destroyed and prints it after its own version, so
 * "v2 v1" means version 2 answered after a version 1 instance was destroyed. The test reads and
 * clears that attribute through the server object itself. A permanent UnavailableException then
 * checks that the reloaded instance is destroyed and replaced too.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Servlet reloading from a class directory.
 */
public class ReloadTest
{
    /**
     * Compiles the source of the class pkg.Name into dir and returns dir.
     */
    static File compile(File dir, String name, String source) throws IOException
    {
        // The source goes under dir/src, so the compiled package directories sit beside it in dir.
        File src = new File(dir, "src/" + name.replace('.', '/') + ".java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), source);
        // Compiles against the test's own class path so that the servlet API resolves; 0 means the
        // compile succeeded.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d",
            dir.getPath(), "-cp", System.getProperty("java.class.path"), src.getPath());
        assertEquals(0, rc);
        return dir;
    }

    /** A servlet that tells its version and which version was destroyed last. */
    static String servlet(String version)
    {
        return "package rl; public class R extends javax.servlet.http.HttpServlet {"
            + " public void destroy() { getServletContext().setAttribute(\"destroyed\", \"" + version
            + "\"); } protected void doGet(javax.servlet.http.HttpServletRequest q,"
            + " javax.servlet.http.HttpServletResponse r) throws java.io.IOException,"
            + " javax.servlet.ServletException { if (q.getParameter(\"gone\") != null)"
            + " throw new javax.servlet.UnavailableException(\"gone\");"
            + " r.getWriter().print(\"" + version + " \" + getServletContext().getAttribute(\"destroyed\")); } }";
    }

    @Test
    public void replacedClassFileIsReloaded() throws Exception
    {
        File dir = Files.createTempDirectory("reload").toFile();
        File classes = compile(new File(dir, "classes"), "rl.R", servlet("v1"));
        File v2 = compile(new File(dir, "v2"), "rl.R", servlet("v2"));
        Properties props = new Properties();
        props.setProperty("servlet.reloadingEnabled", "true");
        // A missing directory comes first, so the class must still be found in the second,
        // ':'-separated entry.
        props.setProperty("servlet.classpath", dir + "/none:" + classes);
        props.setProperty("servlet.maxTimeBeforeDestroy", "1");
        Properties sp = new Properties();
        sp.setProperty("r.mapping", "/r");
        sp.setProperty("r.class", "rl.R");
        sp.setProperty("s.mapping", "/s/*");
        sp.setProperty("s.class", "rl.R");
        sp.setProperty("s.loadOnStartup", "true");
        TestServer s = TestServer.start(props, sp);
        try
        {
            assertEquals("v1 null", s.get("/r").body);
            assertEquals("v1 null", s.get("/s/x").body);
            File f = new File(classes, "rl/R.class");
            long before = f.lastModified();
            Files.copy(new File(v2, "rl/R.class").toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            // Sets the time 2 seconds past the old one, so the change is seen even if the copy
            // kept or coarsely rounded the time.
            f.setLastModified(before + 2000);
            assertEquals("v2 v1", s.get("/r").body);
            // With the attribute cleared, "v2 v1" again shows that /s separately reloaded and
            // destroyed its own v1 instance.
            s.server.removeAttribute("destroyed");
            assertEquals("v2 v1", s.get("/s/x").body);

            assertEquals(503, s.get("/r?gone=1").status);
            // The 503 goes out before the servlet is unloaded and destroyed
            for (int i = 0; i < 100 && !"v2".equals(s.server.getAttribute("destroyed")); i++)
                Thread.sleep(50);
            // The v2 instance was destroyed and a new one now answers.
            assertEquals("v2 v2", s.get("/r").body);
        }
        finally
        {
            s.stop();
        }
    }
}
