/*
 * Starts one server for the whole class with the shipped servlet config and htdocs, sends each
 * example raw HTTP/1.0 requests, and checks status codes and HTML fragments. The server and
 * transfer logs go to a new temporary directory so the log viewer has files to show. All tests
 * share that server, so state set by one, such as the LED, is seen by the others.
 */
package com.elrovio.servlet.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrovio.tini.http.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example servlets of the shipped conf/servlets.props, a test each.
 */
public class ExamplesTest
{
    private static final String MULTIPART = "multipart/form-data; boundary=XyZ";
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception
    {
        File logs = Files.createTempDirectory("examples").toFile();
        Properties p = new Properties();
        p.setProperty("server.rootDir", "htdocs");
        p.setProperty("servlet.propsFile", "conf/servlets.props");
        p.setProperty("server.log.logFile", new File(logs, "server.log").getPath());
        p.setProperty("server.log.transferLogFile", new File(logs, "transfer.log").getPath());
        s = TestServer.start(p, null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s.stop();
    }

    private static TestServer.Response post(TestServer t, String path, String type, String body)
        throws Exception
    {
        // Content-Length counts chars, which equals the byte count only because every body sent
        // here is ASCII.
        return t.request("POST " + path + " HTTP/1.0\r\n"
            + (type == null ? "" : "Content-Type: " + type + "\r\n")
            + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    @Test
    public void systemInfo() throws Exception
    {
        TestServer.Response r = s.get("/examples/tiniinfo");
        assertEquals(200, r.status);
        // Values that change per run are matched by pattern only; the uptime check expects 0 days
        // and 00 hours, so it holds only while the server is under an hour old.
        assertTrue(r.body, r.body.contains("DS80C400 at 14745600Hz x 4"));
        assertTrue(r.body, r.body.matches(".*Total memory</td><td>\\d+<.*"));
        assertTrue(r.body, r.body.contains("Server uptime is</td><td><strong>0d, 00:"));
        assertTrue(r.body, r.body.matches(".*Total requests</td><td><strong>\\d+<.*"));
        assertTrue(r.body, r.body.contains("<strong>" + s.server.getServerInfo()));
    }

    @Test
    public void ledToggle() throws Exception
    {
        // The current state is read first because the shared server may already have been toggled;
        // the POST reply and a later GET must both show the flipped state.
        boolean on = s.get("/examples/toggleled").body.contains(">ON<");
        String now = on ? ">OFF<" : ">ON<";
        assertTrue(post(s, "/examples/toggleled", "application/x-www-form-urlencoded", "toggle=Toggle")
            .body.contains(now));
        assertTrue(s.get("/examples/toggleled").body.contains(now));
    }

    @Test
    public void templateDemo() throws Exception
    {
        String form = "application/x-www-form-urlencoded";
        String body = s.get("/examples/template").body;
        assertTrue(body, body.contains("<h1>Profile of #name#</h1>") && body.contains("value=\"Wilma\""));
        // The html field decodes to <b>#n#</b>#f0f0f0, where #n# takes the n value and #f0f0f0
        // stays text.
        body = post(s, "/examples/template", form,
            "html=%3Cb%3E%23n%23%3C%2Fb%3E%23f0f0f0&n=Fred&submission=true").body;
        assertTrue(body, body.contains("<div class=\"sampleHTML\"><b>Fred</b>#f0f0f0</div>"));
        assertTrue(body, body.contains("name=\"n\" value=\"Fred\""));
        // With reuseTemplate the newly sent html is ignored and the earlier template is filled
        // with the new n value.
        body = post(s, "/examples/template", form,
            "html=%23m%23&n=Barney&submission=true&reuseTemplate=Reuse").body;
        assertTrue(body, body.contains("<div class=\"sampleHTML\"><b>Barney</b>#f0f0f0</div>"));
        body = s.get("/examples/template;v=\"1\"").body;
        // The quote in the path is written as &quot; here, while the upload and 1-Wire forms
        // percent-encode it as %22.
        assertTrue(body, body.contains("<form action=\"/examples/template;v=&quot;1&quot;\""));
    }

    @Test
    public void fileUpload() throws Exception
    {
        assertTrue(s.get("/examples/upload").body.contains("<input type=\"file\" name=\"myFile\" />"));
        // A quote in the path stays inside the form's action
        assertTrue(s.get("/examples/upload;v=\"1\"").body.contains("<form action=\"/examples/upload;v=%221%22\""));
        String body = post(s, "/examples/upload", MULTIPART,
            "--XyZ\r\nContent-Disposition: form-data; name=\"other\"\r\n\r\nno\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"myFile\"; filename=\"a.txt\"\r\n\r\n"
            + "x<y&z\r\n--XyZ--\r\n").body;
        // Only the myFile part is shown, under its filename and HTML-escaped; the part named other
        // is passed over.
        assertTrue(body, body.contains("File <em>a.txt</em>:<br /><textarea rows=\"20\" cols=\"60\" "
            + "readonly=\"readonly\">x&lt;y&amp;z</textarea>"));
        // A POST that is not multipart shows the form again with no file contents.
        body = post(s, "/examples/upload", "text/plain", "myFile=x").body;
        assertFalse(body, body.contains("<textarea"));
        assertTrue(body, body.contains("name=\"myFile\""));
    }

    @Test
    public void multipartViewer() throws Exception
    {
        String body = post(s, "/examples/multipart", MULTIPART,
            "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-Type: text/plain\r\n\r\n"
            + "<b>\r\n--XyZ\r\n\r\n2\r\n--XyZ--\r\n").body;
        // Headers are listed in arrival order with their parsed parameters, and a part with an
        // empty header block gets "No headers".
        assertTrue(body, body.contains("Media type: multipart/form-data<br />Parameters:</p>"
            + "<ul><li>boundary=XyZ</li></ul><h2>Body Part 1</h2><h3>Headers:</h3>"
            + "<ul><li>Content-Disposition: form-data; name=\"a\"<br />Parameters:<ul><li>name=a</li></ul></li>"
            + "<li>Content-Type: text/plain<br />Parameters:<ul><li><em>No parameters</em></li></ul></li></ul>"
            + "<h3>Contents:</h3><pre>&lt;b&gt;</pre><h2>Body Part 2</h2><h3>Headers:</h3>"
            + "<ul><li><em>No headers</em></li></ul><h3>Contents:</h3><pre>2</pre></body>"));
        assertTrue(post(s, "/examples/multipart", "text/plain", "x").body.contains("Not multipart content."));
        // A request with no Content-Type at all is treated like a non-multipart one.
        assertTrue(post(s, "/examples/multipart", null, "x").body.contains("Not multipart content."));
    }

    @Test
    public void logViewer() throws Exception
    {
        String body = s.get("/examples/logs").body;
        assertTrue(body, body.contains("<a href=\"/examples/logs?log=server\">")
            && body.contains("<a href=\"/examples/logs?log=transfer\">"));
        TestServer.Response r = s.get("/examples/logs?log=server");
        assertEquals("text/plain", r.header("Content-Type"));
        assertTrue(r.body, r.body.contains("Server started on port " + s.port));
        r = s.get("/examples/logs?log=transfer");
        assertEquals("text/plain", r.header("Content-Type"));
        // The transfer log holds the GET of the log list sent a few lines above.
        assertTrue(r.body, r.body.contains("\"GET /examples/logs HTTP/1.0\" 200"));

        Properties servlets = new Properties();
        servlets.setProperty("logs.mapping", "/logs");
        servlets.setProperty("logs.class", LogViewerServlet.class.getName());
        // A second server with no log settings and only the viewer mapped; stopping it in finally
        // keeps a failed assertion from leaving it running.
        TestServer none = TestServer.start(new Properties(), servlets);
        try {
            assertTrue(none.get("/logs").body.contains("There are no log files to view."));
        } finally {
            none.stop();
        }
    }
}
