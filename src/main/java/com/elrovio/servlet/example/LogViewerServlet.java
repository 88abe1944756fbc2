/*
 * Shows the server's main log and transfer log as plain text, or an HTML index linking to
 * whichever ones exist. `init` takes both paths from a property table the server stores as a
 * context attribute. It keeps each path only if it names an existing regular file at that moment.
 * `doGet` picks a log by the `log` parameter, and `serveLog` streams at most the file length
 * measured when the request began.
 */
package com.elrovio.servlet.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This {@link Servlet} displays the available log files.
 */
public class LogViewerServlet extends HttpServlet {
    /**
     * Upper bound on the copy buffer; small files get a buffer exactly their size.
     */
    private static final int DEFAULT_BUF_SIZE = 512;
    /**
     * Null when unconfigured, set to `-`, or not a regular file at `init`; `doGet` treats null as
     * unavailable.
     */
    private File logFile;
    private File transferLogFile;

    /**
     * Initialize the <code>logFile</code> and <code>transferLogFile</code> from the
     * server's properties.
     */
    public void init() throws ServletException {
        // The server must have stored its properties under this attribute before `init`; they are
        // used without a null check.
        final Hashtable serverProps = (Hashtable)getServletContext().getAttribute("com.elrovio.http.serverProps");
        String logPath = (String)serverProps.get("server.log.logFile");

        // `-` is taken to mean no log file.
        if (logPath != null && !"-".equals(logPath)) {
            final File logFilePath = new File(logPath);
            // Checked only once, so a log file created after `init` is not offered.
            if (logFilePath.isFile()) {
                logFile = logFilePath;
            }
        }

        String transferLogPath = (String)serverProps.get("server.log.transferLogFile");

        if (transferLogPath != null && !"-".equals(transferLogPath)) {
            final File transferLogFilePath = new File(transferLogPath);
            if (transferLogFilePath.isFile()) {
                transferLogFile = transferLogFilePath;
            }
        }
    }

    /** Called to respond to a <code>GET</code> */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Check what log to show
        final String log = req.getParameter("log");
        // An unknown `log` value, or one whose file is unavailable, falls through to the index
        // page.
        if ("server".equals(log) && logFile != null) {

            serveLog(resp, logFile);

        } else if ("transfer".equals(log) && transferLogFile != null) {

            serveLog(resp, transferLogFile);

        } else {

            resp.setContentType("text/html");
            final ServletOutputStream out = resp.getOutputStream();
            out.print("<html><head><title>Log Viewer Servlet</title>"+
                      "<style type=\"text/css\">body{font-family: Verdana,sans-serif}</style>"+
                      "</head>"+
                      "<body><h1>View Logs</h1>");

            if (logFile == null && transferLogFile == null) {

                out.print("<p>There are no log files to view.</p>");

            } else {

                // The links are built from the context and servlet paths, so they lead back here
                // under any mapping.
                final String url = req.getContextPath()+req.getServletPath();

                out.print("<p>Please select a log to view:</p>"+
                          "<ul>");
                if (logFile != null) {
                    out.print("<li><a href=\"");
                    out.print(url);
                    out.print("?log=server\">Server log</a></li>");
                }
                if (transferLogFile != null) {
                    out.print("<li><a href=\"");
                    out.print(url);
                    out.print("?log=transfer\">Transfer log</a></li>");
                }
                out.print("</ul>");

            }

            out.print("</body></html>");

        }
    }

    // Serve the given log file
    private void serveLog(HttpServletResponse resp, File fileToServe)
        throws IOException
    {
        // Length is read once and used both for Content-Length and to stop copying. For example,
        // 1300 bytes gives a 512-byte buffer and reads of 512, 512 and 276, after which a read of
        // 0 ends the loop.
        final int len = (int)fileToServe.length();
        resp.setContentType("text/plain");
        resp.setContentLength(len);

        final OutputStream out = resp.getOutputStream();
        final FileInputStream in = new FileInputStream(fileToServe);
        try {
            final byte[] buf = new byte[Math.min(DEFAULT_BUF_SIZE, len)];
            int result, remaining = len;
            // An empty buffer (empty file) reads 0 bytes, so stop on that too;
            // what the log gains meanwhile is past the content length
            while ((result = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
                out.write(buf, 0, result);
                remaining -= result;
            }
        } finally {
            try {
                // Close errors are ignored; the response stream is left for the container to
                // finish.
                in.close();
            } catch (IOException e) {}
        }
    }
}
