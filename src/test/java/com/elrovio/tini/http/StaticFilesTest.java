/*
 * One server, shared through a static field, is started before the tests and stopped after them.
 * It serves a temporary root holding a page, a text file and a subdirectory through the shipped
 * servlet and MIME settings. The tests check types, lengths, conditional requests, directory
 * handling and errors, and a separate server checks the case with no servlet properties file.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Static files through the DefaultServlet, with the shipped settings' servlets and MIME types.
 */
public class StaticFilesTest
{
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception
    {
        File root = Files.createTempDirectory("htdocs").toFile();
        Files.writeString(new File(root, "index.html").toPath(), "<p>home</p>");
        // The upper-case extension is still expected to map to text/plain.
        Files.writeString(new File(root, "a.TXT").toPath(), "text");
        new File(root, "sub").mkdir();
        Files.writeString(new File(root, "sub/b.css").toPath(), "b{}");
        Properties props = new Properties();
        props.setProperty("server.rootDir", root.getPath());
        props.setProperty("server.mimeTypesFile", "conf/mime.props");
        props.setProperty("servlet.propsFile", "conf/servlets.props");
        s = TestServer.start(props, null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s.stop();
    }

    @Test
    public void servesFilesWithTypeLengthAndDate() throws Exception
    {
        TestServer.Response r = s.get("/a.TXT");
        assertEquals(200, r.status);
        assertEquals("text/plain", r.header("Content-Type"));
        assertEquals("4", r.header("Content-Length"));
        assertEquals("text", r.body);
        String modified = r.header("Last-Modified");
        assertNotNull(modified);

        r = s.request("HEAD /a.TXT HTTP/1.0\r\n\r\n");
        assertEquals("4", r.header("Content-Length"));
        TestServer.Connection c = s.connect();
        c.send("HEAD /a.TXT HTTP/1.0\r\n\r\n");
        // Read raw, a HEAD response must end right after the blank line that closes its headers,
        // with no body.
        assertTrue(c.readAll().endsWith("\r\n\r\n"));

        // Equal to Last-Modified gives 304 and an older date 200; If-Unmodified-Since fails with
        // 412 for an older date and passes for the same one.
        assertEquals(304, s.request("GET /a.TXT HTTP/1.0\r\nIf-Modified-Since: " + modified
            + "\r\n\r\n").status);
        assertEquals(200, s.request("GET /a.TXT HTTP/1.0\r\nIf-Modified-Since: "
            + "Sat, 01 Jan 2000 00:00:00 GMT\r\n\r\n").status);
        assertEquals(412, s.request("GET /a.TXT HTTP/1.0\r\nIf-Unmodified-Since: "
            + "Sat, 01 Jan 2000 00:00:00 GMT\r\n\r\n").status);
        assertEquals(200, s.request("GET /a.TXT HTTP/1.0\r\nIf-Unmodified-Since: " + modified
            + "\r\n\r\n").status);
    }

    @Test
    public void directoriesAndErrors() throws Exception
    {
        assertEquals("<p>home</p>", s.get("/").body);
        // A directory without its trailing slash is redirected to an absolute URL built from the
        // Host header.
        TestServer.Response r = s.request("GET /sub HTTP/1.0\r\nHost: example:1\r\n\r\n");
        assertEquals(302, r.status);
        assertEquals("http://example:1/sub/", r.header("Location"));
        r = s.get("/sub/");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<a href=\"b.css\">b.css</a>"));
        // A path that climbs out of the root is refused with 403.
        assertEquals(403, s.get("/../pom.xml").status);
        r = s.get("/missing.html");
        assertEquals(404, r.status);
        assertTrue(r.body.contains("/missing.html"));
    }

    @Test
    public void noServletPropertiesFile() throws Exception
    {
        // No servlet.propsFile: the built-in DefaultServlet serves
        Properties props = new Properties();
        // A relative root, resolved against the working directory.
        props.setProperty("server.rootDir", "htdocs");
        TestServer t = TestServer.start(props, null);
        try
        {
            assertEquals(200, t.get("/index.html").status);
        }
        finally
        {
            t.stop();
        }
    }
}
