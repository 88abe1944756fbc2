/*
 * Sends one mail message to an address fixed at startup, built from posted form fields, through
 * the platform's handler for `mailto` URLs. `init` reads the target address and refuses to start
 * without it. `doPost` builds the `mailto` URL, adding the sender only when one was posted. It
 * then writes a Date header, a Subject header, a blank line and the body to the connection's
 * output stream, and closes the stream. Only after sending succeeds does it redirect to `nextPath`
 * or answer with a short plain-text confirmation.
 */
package com.elrovio.servlet;

import com.elrovio.tini.http.HttpStrings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This {@link Servlet} creates a mail message with set headers and some
 * posted content and sends it to some configured mail recipient.
 * The posted content must be a URL-encoded form.
 *
 * <p>The following initialization parameter is required:
 * <ul>
 *   <li><code>mailTo</code> -- The target address,
 *     e.g., <code>root@localhost</code> or "Administrator &lt;admin@mail.example&gt;".</li>
 * </ul>
 *
 * <p>The following request parameters are used if posted:
 * <ul>
 *   <li><code>from</code> -- The source address, e.g., "Sample Sender
 *     &lt;sender@mail.example&gt;".
 *     Or it may just be an email address without the preceding text.</li>
 *
 *   <li><code>subject</code> -- The subject line of the message.
 *     If not set, the message will have an empty subject.</li>
 *
 *   <li><code>content</code> -- The body content of the message.
 *     If not set, the message will have an empty body.</li>
 * </ul>
 *
 * <p>The following request parameter is also used:
 * <ul>
 *   <li><code>nextPath</code> -- The path to <code>sendRedirect</code> to.
 *     If not set, a simple response of "Mail sent." is sent to the browser
 *     with a content type of "text/plain".</li>
 * </ul>
 */
public class SendMailServlet extends HttpServlet {
    /**
     * Set once in `init` and only read afterwards; never null once `init` has returned normally.
     */
    private String mailTo;

    /**
     * Called to initialize this {@link Servlet}.
     */
    public void init() throws ServletException {
        mailTo = getInitParameter("mailTo");
        // Throwing here keeps the container from putting the servlet into service, so `doPost` can
        // rely on `mailTo` being set.
        if (mailTo == null) {
            throw new ServletException("Target address is not set");
        }
    }

    /**
     * Called when a <code>POST</code> is received.
     */
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Used both for the URL and, unmodified, in the log line; when absent the URL carries no
        // `from` query at all.
        String fromArg = req.getParameter("from");

        try {
            // Line breaks would start new headers or commands; the encoded
            // value adds no fields to the URL
            URL url = new URL("mailto",
                              null,
                              fromArg == null
                                  ? mailTo 
                                  : mailTo+"?from="+URLEncoder.encode(
                                      fromArg.replace('\r', ' ').replace('\n', ' '),
                                      "ISO-8859-1"));
            // `doOutput` has to be enabled before `connect`, because `URLConnection` rejects
            // `setDoOutput` once connected.
            URLConnection c = url.openConnection();
            c.setDoOutput(true);
            c.connect();

            // Everything written to this stream is the raw message, in order: header lines, an
            // empty line, then the body.
            OutputStream out = c.getOutputStream();

            try {
                // Date
                HttpStrings.writeString(out, HttpStrings.STR_DATE_COLON_SPACE);
                // `getBytes()` uses the platform default charset.
                out.write(HttpStrings.formatMailDate(new Date()).getBytes());
                // Each header line is ended with the two CRLF bytes.
                out.write(HttpStrings.CRLF, 0, 2);

                // Subject
                HttpStrings.writeString(out, HttpStrings.STR_SUBJECT_COLON_SPACE);
                // When no subject was posted the Subject header is still written, with an empty
                // value.
                String subjectArg = req.getParameter("subject");
                if (subjectArg != null) {
                    // Line breaks would start new headers
                    out.write(subjectArg.replace('\r', ' ').replace('\n', ' ').getBytes());
                }
                out.write(HttpStrings.CRLF, 0, 2);

                // End Headers
                out.write(HttpStrings.CRLF, 0, 2);

                // Content
                String contentArg = req.getParameter("content");
                if (contentArg != null) {
                    // The body is written as posted, line breaks included, since they cannot start
                    // headers here.
                    out.write(contentArg.getBytes());
                }
            } finally {
                // Closed in `finally` so the connection's stream is released even when a write
                // fails.
                out.close();
            }

            // Reached only when writing and closing succeeded; a missing sender is logged as
            // `null`.
            log("Mail sent from '"+fromArg+"' to '"+mailTo+'\'');
        } catch (IOException e) {
            // The response has not been touched yet, so the container reports the failure and no
            // redirect happens.
            throw new ServletException("Error while sending mail", e);
        }

        String nextPathArg = req.getParameter("nextPath");
        // The redirect target is used exactly as posted.
        if (nextPathArg != null) {
            resp.sendRedirect(nextPathArg);
        } else {
            // No redirect target, so answer with a short plain-text message
            resp.setContentType("text/plain");
            resp.getOutputStream().print("Mail sent.");
        }
    }
}
