/*
 * Launches Main in a JVM of its own with settings pointing at the shipped files, checks that it
 * serves "/" as HTML and what it printed, then runs it with no argument and with a missing
 * settings file to check its messages.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The start: Main with the shipped settings, with no argument and with a missing file.
 */
public class StartTest
{
    @Test
    public void startsWithTheShippedSettings() throws Exception
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "start-test");
        dir.mkdirs();
        int port = TestServer.freePort();
        File props = new File(dir, "webserver.props");
        File root = new File("htdocs").getAbsoluteFile();
        // The paths are absolute because Main runs with dir as its working directory.
        Files.writeString(props.toPath(),
            "server.port=" + port + "\nserver.rootDir=" + root + "\nserver.mimeTypesFile="
            + new File("conf/mime.props").getAbsolutePath() + "\nservlet.propsFile="
            + new File("conf/servlets.props").getAbsolutePath() + "\n");
        TestServer s = TestServer.launch(dir, port, props.getPath());
        try
        {
            TestServer.Response r = s.get("/");
            assertEquals(200, r.status);
            assertEquals("text/html", r.header("Content-Type"));
        }
        finally
        {
            s.stop();
        }
        // Read after stop, which waits for the process to end, so the output file is complete.
        String out = Files.readString(new File(dir, "main.out").toPath());
        assertTrue(out, out.contains("/1.0.3"));
        assertTrue(out, out.contains("Processing servlet properties"));
        assertTrue(out, out.contains("Server started on port " + port));
    }

    @Test
    public void usageAndMissingFile() throws Exception
    {
        File dir = new File(".");
        assertTrue(TestServer.exec(dir, new String[0]).contains("Usage: Main <webserver.props file>"));
        // The file name is resolved against the working directory, here ".".
        assertTrue(TestServer.exec(dir, new String[0], "no-such.props")
            .contains("Properties file 'no-such.props' not found."));
    }
}
