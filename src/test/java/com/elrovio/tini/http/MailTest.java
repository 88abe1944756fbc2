/*
 * Runs the server's Main in a separate JVM through TestServer.launch, with property files written
 * into a fresh directory, and sends its mail to an SmtpSink that records the SMTP dialogue.
 * sendMailServlet posts forms to SendMailServlet and checks the recorded commands and headers, the
 * error page when the mail host hangs up or none is set, and the redirect to nextPath.
 * shutdownMailsTheLogs checks that the logs are mailed once they pass server.log.maxSize and again
 * at shutdown, and that requesting the path stored in the password file stops the process.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Mail through Main's mailto: handler (in a JVM of its own) to an SMTP listener on port 25 (through
 * SmtpSink's proxy):
 * SendMailServlet, the logs mailed when they pass server.log.maxSize and at shutdown, and the
 * shutdown itself.
 */
public class MailTest
{
    /** Starts Main in a new directory with the settings and servlets given, on a free port. */
    static TestServer launch(File dir, String settings, String servlets, String... jvmArgs) throws IOException
    {
        // The fixed entries are written first and the caller's settings are appended after them,
        // so every settings line must end in a newline.
        int port = TestServer.freePort();
        File props = new File(dir, "webserver.props"), servletProps = new File(dir, "servlets.props");
        Files.writeString(servletProps.toPath(), servlets);
        Files.writeString(props.toPath(), "server.port=" + port + "\nserver.rootDir=" + dir
            + "\nservlet.propsFile=" + servletProps + "\n" + settings);
        return TestServer.launch(dir, port, props.getPath(), jvmArgs);
    }

    /**
     * Written as properties-file lines; mailTo is the recipient of every message the servlet
     * sends.
     */
    static final String SENDMAIL = "sendmail.mapping=/sendmail\n"
        + "sendmail.class=com.elrovio.servlet.SendMailServlet\nsendmail.initParams=mailTo=Root <root@localhost>\n";

    static TestServer.Response post(TestServer s, String form) throws IOException
    {
        // form.length() equals the byte count only because the URL-encoded form is plain ASCII.
        return s.request("POST /sendmail HTTP/1.0\r\nHost: localhost:" + s.port
            + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
            + "\r\n\r\n" + form);
    }

    @Test
    public void sendMailServlet() throws Exception
    {
        File dir = Files.createTempDirectory("mail").toFile();
        try (SmtpSink sink = new SmtpSink())
        {
            TestServer s = launch(dir, "", SENDMAIL, sink.jvmArgs());
            try
            {
                // Content lines starting with "." are doubled by SMTP dot-stuffing: ".one" becomes
                // "..one", "." becomes "..", and "..three" becomes "...three". The closing "."
                // line ends DATA.
                TestServer.Response r = post(s, "from=Bob+%3Cbob%40localhost%3E&subject=Hi+there"
                    + "&content=.one%0D%0Atwo%0D%0A.%0D%0A..three");
                assertEquals(200, r.status);
                assertEquals("Mail sent.", r.body);
                String mail = sink.await("Subject: Hi there");
                // The envelope sender is the address inside the angle brackets, and the Date
                // carries a numeric zone offset.
                assertTrue(mail, mail.matches("HELO .+\nMAIL FROM:<bob@localhost>\nRCPT TO:<root@localhost>\n"
                    + "DATA\nFrom: Bob <bob@localhost>\nTo: Root <root@localhost>\n"
                    + "Date: \\w{3}, \\d\\d? \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d [-+]\\d{4}\n"
                    + "Subject: Hi there\n\n..one\ntwo\n..\n...three\n.\n"));

                // An '&' and a line break in the sender add no recipient and no header
                post(s, "from=Tom+%26+Jerry+%3Ctj%40localhost%3E%0D%0A&subject=Third&content=x");
                mail = sink.await("Subject: Third");
                // The "&" stays inside the From header, and the sender's trailing CRLF ends up as
                // two spaces rather than starting a new header line.
                assertTrue(mail, mail.contains("\nMAIL FROM:<tj@localhost>\nRCPT TO:<root@localhost>\nDATA\n"
                    + "From: Tom & Jerry <tj@localhost>  \nTo: Root <root@localhost>\nDate: "));

                // A mail host that hangs up fails the request
                r = post(s, "from=hangup@localhost&subject=x&content=y");
                assertEquals(500, r.status);
                // The sink hangs up for this sender, so reading its reply gives null, and the
                // IOException is shown on the 500 page.
                assertTrue(r.body, r.body.contains("Cause: java.io.IOException: Invalid reply: null"));

                // With nextPath, the servlet redirects to that path on the request's host and port
                // instead of writing a page. With no from field, the mail is still sent.
                r = post(s, "subject=Next&content=x&nextPath=/done.html");
                assertEquals(302, r.status);
                assertEquals("http://localhost:" + s.port + "/done.html", r.header("Location"));
                sink.await("Subject: Next");
            }
            finally
            {
                s.stop();
            }
        }

        // No mail host: a 500 page
        TestServer s = launch(dir, "", SENDMAIL);
        try
        {
            TestServer.Response r = post(s, "subject=x&content=y");
            assertEquals(500, r.status);
            assertTrue(r.body, r.body.contains("Cause: java.io.IOException: Mailhost not set"));
        }
        finally
        {
            s.stop();
        }
    }

    @Test
    public void shutdownMailsTheLogs() throws Exception
    {
        File dir = Files.createTempDirectory("shutdown").toFile();
        File server = new File(dir, "server.log"), transfer = new File(dir, "transfer.log");
        File password = new File(dir, "shutdown.pw");
        try (SmtpSink sink = new SmtpSink())
        {
            // A maxSize of 1 makes every log write go past the limit. sendServerHeader exposes the
            // Server header, whose value starts the subject of each log mail.
            TestServer s = launch(dir, "server.shutdownEnabled=true\nserver.shutdownPasswordFile=" + password
                + "\nserver.log.logFile=" + server + "\nserver.log.transferLogFile=" + transfer
                + "\nserver.log.mailTo=logs@localhost\nserver.log.mailFrom=server@localhost"
                + "\nserver.log.maxSize=1\nserver.minGCInterval=1\nserver.sendServerHeader=true\n",
                "default.mapping=/\ndefault.class=com.elrovio.servlet.DefaultServlet\n",
                sink.jvmArgs());
            try
            {
                // Past maxSize, the logs are mailed first and then truncated
                String info = s.get("/a").header("Server");
                Thread.sleep(1100);
                s.get("/b");
                // The mailed transfer log contains the /b line, and its subject names the log
                // file.
                String mail = sink.await("\"GET /b HTTP/1.0\" 404");
                assertTrue(mail, mail.startsWith("HELO "));
                assertTrue(mail, mail.contains("\nMAIL FROM:<server@localhost>\nRCPT TO:<logs@localhost>\n"
                    + "DATA\nFrom: server@localhost\nTo: logs@localhost\nDate: "));
                assertTrue(mail, mail.contains("\nSubject: " + info + ": " + transfer + "\n\n"));
                // After a log is mailed, a note naming the recipient, and for the transfer log the
                // sender too, goes into the server log.
                LogTest.awaitText(server, "]Transfer log mailed to logs@localhost?from=server@localhost\n");
                assertTrue(Files.readString(server.toPath()).contains("]Server log mailed to logs@localhost"));

                // The password in its file shuts the server down
                String pw = Files.readString(password.toPath()).trim();
                // The password file holds a path such as /abc, and a GET of that path is the
                // shutdown request.
                assertTrue(pw, pw.matches("/\\w+"));
                TestServer.Response r = s.get(pw);
                assertEquals(200, r.status);
                assertTrue(r.body, r.body.contains("<h1>Server shutdown.</h1>"));
                // The launched JVM must exit within ten seconds, and after that the port must
                // refuse connections.
                assertTrue(s.process.waitFor(10, TimeUnit.SECONDS));
                try
                {
                    new Socket("127.0.0.1", s.port).close();
                    throw new AssertionError("still listening");
                }
                catch (IOException e)
                {
                    // stopped
                }
                // At shutdown the server log, including the servlets' destroy lines, is mailed
                // once more.
                mail = sink.await("]Server shutdown\n");
                assertTrue(mail, mail.contains("]default: destroy\n"));
                assertTrue(mail, mail.contains("\nSubject: " + info + ": " + server + "\n\n"));
                LogTest.awaitText(server, "]Log shutdown: Server log mailed to logs@localhost");
            }
            finally
            {
                // stop runs in finally so that the launched process is also cleaned up when an
                // assertion fails.
                s.stop();
            }
        }
    }
}
