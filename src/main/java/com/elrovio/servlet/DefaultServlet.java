/*
 * Serves static files and directory listings from a configured root directory. init reads the
 * root, welcome file name and buffer size from a property table stored in the servlet context,
 * plus two browsing flags from init parameters. Each GET or POST resolves the servlet path to a
 * file under the root, sending errors or redirects itself. A file is then streamed with
 * Last-Modified, Content-Type and conditional-request handling, while a directory is rendered as
 * an HTML table. The Date reused for header formatting is shared across requests and guarded by
 * its lock.
 */
package com.elrovio.servlet;

import com.elrovio.tini.http.HttpStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A default servlet.
 */
public class DefaultServlet extends HttpServlet {
    /** The default buffer size in bytes. */
    private static final int DEFAULT_BUFFER_SIZE = 512;

    /** The default host for redirects. */
    private static String defaultBaseUrl;
    static {
        // Computed once per class. The local host name becomes the redirect base for requests
        // without a Host header. If it cannot be resolved, the base is empty and redirects become
        // root-relative paths such as "/docs/".
        InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e) {
            // Ignore
        }

        // Craft the URL
        if (addr != null)
            defaultBaseUrl = "http://" + addr.getHostName();
        else
            defaultBaseUrl = "";
    }

    /** Used in {@code formatHttpDate()}. */
    private final Date httpDate = new Date();

    /** The maximum size in bytes of the buffer. */
    private int bufferSize;

    /** The server's root directory. */
    private String rootDir;

    /** The server's welcome file. */
    private String welcomeFile;

    /** If {@code true} then directories can be browsed. */
    private boolean canBrowseDirs;

    /** If {@code true} then the entire file system can be browsed. */
    private boolean canBrowseFileSystem;

    /**
     * Sets properties for the servlet.
     */
    public void init() throws ServletException {
        // Get the basic stuff stored in the context - should all work
        final Hashtable props =
            (Hashtable) this.getServletContext().getAttribute(
                "com.elrovio.http.serverProps");
        this.rootDir = (String) props.get("server.rootDir");
        this.welcomeFile =
            (String) props.get("server.welcomeFile");

        // Extract directory browsing properties from the init parameters
        // of the servlet
        this.canBrowseDirs =
            "true".equalsIgnoreCase(
                this.getInitParameter("canBrowseDirs"));
        // Each flag is on only for a case-insensitive "true"; a missing parameter leaves it off.
        this.canBrowseFileSystem =
            "true".equalsIgnoreCase(
                this.getInitParameter("canBrowseFS"));

        // Canonical path if the initialization succeeded
        if (null != this.rootDir) {
            try {
                // This canonical root is what isWithinRoot compares request paths against; if
                // canonicalisation throws, the configured string is kept as is.
                this.rootDir = new File(this.rootDir).getCanonicalPath();
            }
            catch (IOException e) {
                // Don't care
            }
        }

        // See if this is parseable first, if not then choose a sensible "default"
        try {
            // A missing value reaches parseInt as null, which also throws NumberFormatException,
            // so both absent and malformed sizes give 512.
            this.bufferSize =
                Integer.parseInt((String) props.get("server.bufferSize"));
        }
        catch (NumberFormatException e) {
            this.bufferSize = DEFAULT_BUFFER_SIZE;
        }
    }

    /**
     * Handles {@code POST} requests.  This just delegates to the doGet()
     * method.
     * @param req the request.
     * @param resp the response.
     */
    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp)
                                        throws ServletException, IOException {
        // POST gets the same file or listing as GET, and the request body is not read.
        doGet(req, resp);
    }

    /**
     * Handles {@code GET}s.
     * @param req the request.
     * @param resp the response.
     */
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp)
                                        throws ServletException, IOException {
        // Look for the file or directory
        final File myfile = this.resolveFile(req, resp);
        // resolveFile has already sent an error or redirect whenever it returns null.
        if (null == myfile)
            return;

        // A successful get, so send the contents
        if (myfile.isDirectory())
            this.listDirectory(myfile, req, resp);
        else
            this.serveFile(myfile, req, resp);
    }

    /**
     * Resolves a file or directory from a servlet path.  Errors in
     * resolving the file are handled.
     * @param req the request.
     * @param resp the response.
     * @return the {@code File} object or {@code null} if there was an error.
     * @see #serveFile
     * @see #listDirectory
     */
    private File resolveFile(final HttpServletRequest req,
                             final HttpServletResponse resp) throws IOException {
        // Look for the file relative to the root directory as returned
        // by "getServletPath".
        String servletPath = req.getServletPath();

        // Strip out any junk after a ';'
        int index;
        // Drops path parameters, so "/a.html;jsessionid=1" becomes "/a.html" before the path is
        // joined to the root.
        if ((index = servletPath.indexOf(';')) >= 0)
            servletPath = servletPath.substring(0, index);

        File myfile = new File(this.rootDir, servletPath);

        // Security breach, deny this request
        if (!this.canBrowseFileSystem &&
            !this.isWithinRoot(myfile.getCanonicalPath())) {
            // Compared by canonical path, so ".." segments and symbolic links that lead outside
            // the root get 403 unless the whole file system may be browsed.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Nice try.");
            return null;
        }

        // Give the directories the benefit of the doubt regarding
        // existence and directly access the welcome file
        if (myfile.isDirectory()) {
            // The welcome file takes precedence over a listing even when browsing is enabled.
            final File welcome = new File(myfile, this.welcomeFile);

            // Look for the welcome file in this directory, and if absent
            // then try to show the directory listing
            if (!welcome.exists()) {
                // With a trailing slash, the directory itself is returned for listing or refused.
                // Without one, the client is redirected to the slash form so that the listing's
                // relative links resolve against the directory.
                if (0 != servletPath.length()
                    && '/' == servletPath.charAt(servletPath.length() - 1)) {
                    // Trailing slash, just list, don't redirect
                    if (this.canBrowseDirs)
                        return myfile;
                    else {
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                                       "Cannot browse directories.");
                    }
                }
                else {
                    // Craft a redirect.  The scheme is hard-coded.
                    String url;
                    final String host = req.getHeader("Host");
                    if (host != null)
                        url = "http://" + host;
                    else
                        url = defaultBaseUrl;
                    url += servletPath + '/';
                    resp.sendRedirect(url);
                }
                // Every branch that reaches here has already answered the request with an error or
                // a redirect.
                return null; // No error, just nothing to return
            }

            // Welcome file is good, reassign
            myfile = welcome;
        }

        // No such file
        if (!myfile.exists())
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, servletPath);

        // Can't read it
        else if (!myfile.canRead())
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "File cannot be read.");

        // Return the file if all went well
        else
            return myfile;

        // Some error, return null
        return null;
    }

    /**
     * Checks whether a canonical path is the root directory or lies
     * below it.
     * @param path the canonical path.
     * @return {@code true} if {@code path} is inside the root directory.
     */
    private boolean isWithinRoot(final String path) {
        // The root itself matches exactly; otherwise a separator is appended before the prefix
        // test, so with root "/web" the path "/web/a" passes but "/webx" does not.
        if (path.equals(this.rootDir))
            return true;
        // A root that already ends in the separator, such as "/", is used unchanged.
        final String base = this.rootDir.endsWith(File.separator)
            ? this.rootDir
            : this.rootDir + File.separator;
        return path.startsWith(base);
    }

    /**
     * Serves a file.  The request and response can be used to format
     * additional headers before any content is produced.
     * @param file the file to be served.
     * @param req the servlet request.
     * @param resp the servlet response.
     */
    private void serveFile(final File file,
                           final HttpServletRequest req,
                           final HttpServletResponse resp) throws IOException {
        String s;

        // Copy out some useful values
        final long flen = file.length();
        final long fmod = file.lastModified();

        // Send 304/412 if the file wasn't modified according to the client
        if ((s = req.getHeader("If-Modified-Since")) != null) {
            // The header date plus 999 ms is compared with the file time. For a file modified at
            // 1000500 ms, a header of 1000000 gives 1000999 > 1000500 and a 304 with no body. An
            // unparseable header throws from Date.parse, and the full response follows.
            try {
                // HTTP dates have 1 second resolution, so allow for the
                // dropped milliseconds
                if (Date.parse(s) + 999 > fmod) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return; // Done with the request
                }
            }
            catch (IllegalArgumentException e) {
                // Ignore, just continue with the full response
            }
        } else if ((s = req.getHeader("If-Unmodified-Since")) != null) {
            // Checked only when If-Modified-Since is absent. With the same header, a file modified
            // at 1002000 ms gives 1000999 <= 1002000 and a 412, while one modified at 1000500 is
            // served.
            try {
                // HTTP dates have 1 second resolution, so allow for the
                // dropped milliseconds
                if (Date.parse(s) + 999 <= fmod) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return; // Done with the request
                }
            }
            catch (IllegalArgumentException e) {
                // Ignore, just continue with the full response
            }
        }

        // Add the modification time
        synchronized (this.httpDate) {
            // httpDate is shared by every request on this servlet, so setting and formatting it
            // happen under one lock to keep another thread from changing the time in between.
            this.httpDate.setTime(fmod);
            s = HttpStrings.formatHttpDate(this.httpDate);
        }
        resp.setHeader("Last-Modified", s);

        // Add the content type
        s = this.getServletContext().getMimeType(file.getPath());
        // The type comes from the context's MIME mapping for the file's path.
        resp.setHeader("Content-Type", s);

        // Add the content length, unless it is past an int: then the end
        // of the connection ends the body
        if (flen <= Integer.MAX_VALUE)
            resp.setContentLength((int) flen);

        // Send the file unless the request was a HEAD method
        if (0 == flen || "HEAD".equals(req.getMethod()))
            return;

        // Reached only for a non-empty file on a non-HEAD request; all headers are already set, so
        // a file that cannot be opened now just yields an empty body.
        InputStream instream;

        // Open the file
        try {
            instream = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            // Just return
            return;
        }

        // Copy the file out in chunks of bufferSize bytes unless flen
        // is smaller
        try {
            final OutputStream outstream = resp.getOutputStream();
            // The buffer is never larger than the file, so a 100-byte file with a 512-byte setting
            // reads into a 100-byte buffer; the min is at most bufferSize, so the int cast holds.
            final byte[] buf = new byte[(int) Math.min(this.bufferSize, flen)];
            int numread;
            // Copies until the file's end of stream; a failed client write ends the copy, and the
            // finally block still closes the file.
            while ((numread = instream.read(buf, 0, buf.length)) >= 0) {
                try {
                    outstream.write(buf, 0, numread);
                }
                catch (IOException e) {
                    // Just return, don't bother logging
                    return;
                }
            }
        }
        finally {
            try {
                instream.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Lists the contents of a directory.
     * @param dirPath the directory to list.
     * @param req the HTTP request object.
     * @param resp the HTTP response object.
     */
    private void listDirectory(final File dirPath,
                               final HttpServletRequest req,
                               final HttpServletResponse resp)
                                        throws IOException {
        // Get the contents of the requested directory
        final String[] list = dirPath.list();
        // An unreadable directory returns without writing any header or body.
        if (null == list)
            // Can't read it, so just return
            return;

        // Write the response headers
        resp.setHeader("Content-Type", "text/html");

        // Handle a HEAD method
        if ("HEAD".equals(req.getMethod()))
            return;

        // Put together the HTML header for the index file
        final String servURI = escapeHtml(req.getServletPath());
        // The servlet path was HTML-escaped above before it appears in the title and heading.
        final ServletOutputStream outstream = resp.getOutputStream();
        outstream.print("<html><head><title>Index of ");
        outstream.print(servURI);
        outstream.print("</title><style type=\"text/css\">"
            + "td,th{padding-left:6px;padding-right:6px}"
            + "col{border:solid}"
            + "th{border-bottom:solid;text-align:left}"
            + "tr.parentDir{border-bottom:dashed 1px;font-style:italic}"
            + "table{border-collapse:collapse;border-style:hidden;font-family:monospace}"
            + "</style></head><body><h1>Index of ");
        outstream.print(servURI);
        outstream.print(
            "</h1>"
            + "<table><col /><col /><col />"
            + "<tr>"
            + "<th>Name</th>"
            + "<th>Last Modified</th>"
            + "<th>Size</th>"
            + "</tr>");

        final Calendar cal = Calendar.getInstance();
        final Date date = new Date();
        // First handle the parent directory item
        File tmpFile;
        // The parent row is always emitted, even at the root, and its href is the literal "..".
        tmpFile = new File(dirPath, "..");
        outstream.print("<tr class=\"parentDir\">"
            + "<td><em><a href=\"..\">Parent (..)</a></em></td>"
            + "<td>");
        // One Date and one Calendar are reused for every row to turn modification times into
        // fields.
        date.setTime(tmpFile.lastModified());
        cal.setTime(date);
        DefaultServlet.writeListingDate(outstream, cal);
        outstream.print("</td>"
            + "<td align=\"right\">");
        outstream.print(tmpFile.length());
        outstream.print("</td>"
            + "</tr>");

        final int listLen = list.length;
        for (int i = 0; i < listLen; i++) {
            tmpFile = new File(dirPath, list[i]);
            // Each name goes out twice: URL-encoded as ISO-8859-1 for the href and HTML-escaped
            // for the visible text.
            final String name = escapeHtml(tmpFile.getName());
            // The link is URL-encoded as the server decodes it, byte by byte
            outstream.print("<tr>"
                + "<td><a href=\""
                + URLEncoder.encode(tmpFile.getName(), "ISO-8859-1"));
            // Directories get a trailing '/' in both the link and the label, so following the link
            // reaches the listing directly instead of going through the redirect in resolveFile.
            if (tmpFile.isDirectory())
                outstream.write('/');
            outstream.print("\">" + name);     // List the original name
            if (tmpFile.isDirectory())
                outstream.write('/');
            outstream.print("</a></td>"
                + "<td>");
            // Write the date
            date.setTime(tmpFile.lastModified());
            cal.setTime(date);
            DefaultServlet.writeListingDate(outstream, cal);
            outstream.print("</td>"
                + "<td align=\"right\">");

            outstream.print(tmpFile.length());
            outstream.print("</td>"
                + "</tr>");
        }

        outstream.print(
            "</table>"
            + "<hr />"
            + "<address>");
        // The footer names the server as reported by the servlet context.
        outstream.print(this.getServletContext().getServerInfo());
        outstream.print(
            "</address>"
            + "</body></html>");
    }

    /** Month names used in formatting listing dates. */
    private static final String[] MONTH_NAMES =
    {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Escapes the HTML special characters in a string.
     * @param s the string.
     * @return the escaped string.
     */
    private static String escapeHtml(final String s) {
        // Only <, >, & and " are replaced, and every other character is copied as is, so "a<b&c"
        // becomes "a&lt;b&amp;c".
        final StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Writes a date in the form dd-Mon-yyyy hh:mm:ss.
     * @param stream the output stream.
     * @param cal the calendar set to the desired date.
     */
    private static void writeListingDate(final ServletOutputStream stream,
                                         final Calendar cal) throws IOException {
        // Date part
        if (cal.get(Calendar.DATE) < 10)
            stream.write('0');
        // The day is padded to two digits by the check above, so day 7 prints "07"; the year is
        // printed without padding.
        stream.print(cal.get(Calendar.DATE));
        stream.write('-');
        // Calendar.MONTH is zero-based, which matches the array index: 0 gives "Jan".
        stream.print(MONTH_NAMES[cal.get(Calendar.MONTH)]);
        stream.write('-');
        stream.print(cal.get(Calendar.YEAR));
        stream.write(' ');

        // Time is [hh:mm:ss]
        int tmpInt = cal.get(Calendar.HOUR_OF_DAY);
        // Hours, minutes and seconds are all below 100, so the tens and units digits are written
        // as characters; hour 9 gives '0' then '9'.
        stream.write(tmpInt / 10 + '0');
        stream.write(tmpInt % 10 + '0');
        stream.write(':');
        tmpInt = cal.get(Calendar.MINUTE);
        stream.write(tmpInt / 10 + '0');
        stream.write(tmpInt % 10 + '0');
        stream.write(':');
        tmpInt = cal.get(Calendar.SECOND);
        stream.write(tmpInt / 10 + '0');
        stream.write(tmpInt % 10 + '0');
    }
}
