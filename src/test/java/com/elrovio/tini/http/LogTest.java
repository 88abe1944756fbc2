/*
 * Starts servers with a Failing servlet on /fail under different server.log settings, makes
 * requests and reads back the server log and the transfer log. Log files may lag behind the
 * responses, so awaitText polls a file until the expected text appears. TRANSFER is a regular
 * expression for the common-log line of the failing request; each assertion appends either the
 * quoted Referer and User-Agent or "- -". The tests call refreshClock on the server before
 * asserting on what truncation has left in the files.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The server log and the transfer log: to files or to standard output, with or without
 * stack traces, and their truncation past server.log.maxSize.
 */
public class LogTest
{
    public static class Failing extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
        {
            // The wrapped cause lets the tests check that the root exception's line, and with
            // stackTraceEnabled its frames, are logged after the message.
            throw new ServletException("failed", new IllegalStateException("root"));
        }
    }

    /** Waits until the file holds the text and returns what it holds. */
    static String awaitText(File f, String text) throws Exception
    {
        // Polls up to 100 times at 50 ms, about five seconds. s keeps the last content read, so
        // the failure message shows what was there.
        String s = "";
        for (int i = 0; i < 100; i++)
        {
            if (f.exists() && (s = Files.readString(f.toPath())).contains(text))
                return s;
            Thread.sleep(50);
        }
        // fail throws, so this return is never reached.
        fail("no '" + text + "' in " + f + ":\n" + s);
        return null;
    }

    static TestServer start(Properties props) throws Exception
    {
        Properties servlets = new Properties();
        servlets.setProperty("fail.mapping", "/fail");
        servlets.setProperty("fail.class", Failing.class.getName());
        return TestServer.start(props, servlets);
    }

    /**
     * Matches the loopback address, two dashes, a bracketed date with a free-form zone and a
     * four-digit year, the quoted request line, status 500 and a byte count.
     */
    static final String TRANSFER =
        "127\\.0\\.0\\.1 - - \\[\\w{3} \\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d .+ \\d{4}\\] \"GET /fail\\?q=1 HTTP/1\\.0\" 500 \\d+";

    @Test
    public void logsToFilesOrStandardOutput() throws Exception
    {
        File dir = Files.createTempDirectory("logs").toFile();
        File server = new File(dir, "server.log"), transfer = new File(dir, "transfer.log");
        Properties props = new Properties();
        props.setProperty("server.log.logFile", server.getPath());
        props.setProperty("server.log.transferLogFile", transfer.getPath());
        props.setProperty("server.log.stackTraceEnabled", "true");
        TestServer s = start(props);
        try
        {
            // The Referer and User-Agent are expected as quoted fields after the byte count.
            assertEquals(500, s.request("GET /fail?q=1 HTTP/1.0\r\nReferer: http://r/\r\n"
                + "User-Agent: agent/1\r\n\r\n").status);
            // Waiting for the first entry before the second request keeps the two lines in request
            // order.
            awaitText(transfer, "/fail");
            assertEquals(404, s.get("/none").status);
            String log = awaitText(transfer, "/none");
            String[] lines = log.split("\n");
            assertTrue(log, lines[0].matches(TRANSFER + " \"http://r/\" \"agent/1\""));
            // Without those headers, both fields are "-".
            assertTrue(log, lines[1].matches("127.0.0.1 - - \\[.+\\] \"GET /none HTTP/1.0\" 404 \\d+ - -"));
            log = Files.readString(server.toPath());
            assertTrue(log, log.contains("Server started on port " + s.port));
            assertTrue(log, log.contains("]ServletException(failed) with request path '/fail?q=1'\n"
                + "java.lang.IllegalStateException: root\n\tat "));
        }
        finally
        {
            s.stop();
        }

        // "-" is standard output; without stackTraceEnabled only the exception's line
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        props = new Properties();
        props.setProperty("server.log.logFile", "-");
        props.setProperty("server.log.transferLogFile", "-");
        // System.out is replaced before the server starts so that the "-" logs write into buf. It
        // is restored in finally even if start fails.
        System.setOut(new PrintStream(buf, true));
        try
        {
            s = start(props);
            s.get("/fail?q=1");
            s.stop();
        }
        finally
        {
            System.setOut(out);
        }
        String log = buf.toString();
        assertTrue(log, log.contains("]ServletException(failed) with request path '/fail?q=1'\n"
            + "java.lang.IllegalStateException: root\n"));
        // Without stackTraceEnabled, no frame lines appear.
        assertFalse(log, log.contains("\tat "));
        // (?s) lets .* cross lines, so the transfer line may sit anywhere in the combined output.
        assertTrue(log, log.matches("(?s).*\n" + TRANSFER + " - -\n.*"));
    }

    @Test
    public void truncatedPastMaxSize() throws Exception
    {
        File dir = Files.createTempDirectory("logs").toFile();
        File server = new File(dir, "server.log"), transfer = new File(dir, "transfer.log");
        Properties props = new Properties();
        props.setProperty("server.log.logFile", server.getPath());
        props.setProperty("server.log.transferLogFile", transfer.getPath());
        // Each log is limited to 300 bytes.
        props.setProperty("server.log.maxSize", "300");
        TestServer s = start(props);
        try
        {
            for (int i = 0; i < 3; i++)
                s.get("/none-" + i);
            awaitText(transfer, "/none-2");
            // After three 404s the server log has reached the limit and the transfer log has not.
            assertTrue(transfer.length() < 300 && server.length() >= 300);
            s.server.refreshClock();
            // Only the truncation note is left in the server log, while the transfer log keeps its
            // lines.
            assertTrue(Files.readString(server.toPath()).matches("\\[.+\\]Server log truncated\n"));
            assertTrue(transfer.length() > 0);
            // A fourth entry takes the transfer log past 300 bytes, so it is emptied and the note
            // goes to the server log.
            s.get("/none-3");
            awaitText(transfer, "/none-3");
            s.server.refreshClock();
            assertEquals(0, transfer.length());
            assertTrue(Files.readString(server.toPath()).endsWith("]Transfer log truncated\n"));
        }
        finally
        {
            s.stop();
        }

        // Both logs in one file: the transfer log goes on in it after the truncation
        props.setProperty("server.log.transferLogFile", server.getPath());
        s = start(props);
        try
        {
            s.server.refreshClock();
            assertTrue(Files.readString(server.toPath()).matches("\\[.+\\]Server log truncated\n"));
            s.get("/after");
            awaitText(server, "\"GET /after HTTP/1.0\" 404");
        }
        finally
        {
            s.stop();
        }
    }
}
