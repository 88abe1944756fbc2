/*
 * Shows an upload form and, when a multipart form post arrives, echoes the uploaded file above it.
 * It uses the `com.elrovio.mime.Multipart` parser to step through body parts and to split
 * Content-Disposition parameters. Only the first part named `myFile` is shown: its filename and
 * its bytes are HTML-escaped inside a read-only textarea. The form always posts back to the same
 * request URI, so each upload redraws the page with the result and a fresh form.
 */
package com.elrovio.servlet.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet demonstrates uploading a file to a servlet and receiving
 * it.
 */
public class FileUploadServlet
    extends HttpServlet
{
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // A GET normally carries no content type, so the multipart branch is skipped and only the
        // form is drawn.
        doPost(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.setContentType("text/html");
        ServletOutputStream out = resp.getOutputStream();
        out.print("<html><head><title>File Upload Demo</title>"+
                  "<style type=\"text/css\">body { font-family: Verdana, sans-serif }</style>"+
                  "</head><body bgcolor=\"black\">"+
                  "<table align=\"center\" border=\"0\" width=\"70%\" cellspacing=\"4\" cellpadding=\"4\">"+
                  "<tr><th bgcolor=\"yellow\">File Upload Demo</th></tr>");

        String ctype = req.getContentType();

        // The media type is compared without regard to case; the full content type, boundary
        // included, goes to the parser.
        if (ctype != null && "multipart/form-data".equalsIgnoreCase(com.elrovio.mime.Multipart.getType(ctype))) {
            com.elrovio.mime.Multipart mp = new com.elrovio.mime.Multipart(req.getInputStream(), ctype);
            com.elrovio.mime.Multipart.BodyPart part;
            // Parts are read in order, and the loop ends after the first matching part, so later
            // parts are never read.
            while ((part = mp.nextBodyPart()) != null) {
                // Get the content disposition to check the part's name
                boolean doPart = false;
                String disp = part.getHeader("Content-Disposition");
                String filename = null;

                // Only `form-data` dispositions are examined; each parameter arrives as a
                // name/value `String` array.
                if (disp != null && "form-data".equalsIgnoreCase(com.elrovio.mime.Multipart.getType(disp))) {
                    Enumeration items = com.elrovio.mime.Multipart.getParameters(disp);
                    while (items.hasMoreElements()) {
                        String[] nv = (String[])items.nextElement();
                        if ("name".equals(nv[0])) {
                            // Only the field `myFile` selects a part, whereas `filename` is taken
                            // from whatever part is being examined and may stay null.
                            if ("myFile".equals(nv[1])) {
                                doPart = true;
                            }
                        } else if ("filename".equals(nv[0])) {
                            filename = nv[1];
                        }
                    }
                }

                if (doPart) {
                    out.print("<tr><td bgcolor=\"white\">");
                    if (filename != null) {
                        out.print("File <em>");
                        // The client-supplied filename is escaped before being placed in the page.
                        Common.printEscaped(out, filename);
                        out.print("</em>:<br />");
                    }
                    out.print("<textarea rows=\"20\" cols=\"60\" readonly=\"readonly\">");
                    InputStream in = part.getInputStream();
                    byte[] buf = new byte[1024];
                    int result;
                    // Reads until end of stream (-1). Only the three reserved bytes are replaced
                    // and every other byte is written raw, so the file's own encoding passes
                    // through unchanged. For example, `a<b` becomes `a&lt;b`.
                    while ((result = in.read(buf, 0, buf.length)) >= 0) {
                        for (int i = 0; i < result; i++) {
                            switch (buf[i]) {
                                case '<':
                                    out.print("&lt;");
                                    break;

                                case '>':
                                    out.print("&gt;");
                                    break;

                                case '&':
                                    out.print("&amp;");
                                    break;

                                default:
                                    out.write(buf[i]);
                            }
                        }
                    }
                    out.print("</textarea></td></tr>");
                    // Stops after the first `myFile` part.
                    break;
                }
            }
        }

        out.print("<tr><td bgcolor=\"white\">"+
                  "<form action=\"");
        // The path is escaped for the attribute; a quote becomes its URI escape
        Common.printEscaped(out, req.getRequestURI().replace("\"", "%22"));
        // The `enctype` must stay `multipart/form-data`, or the check above would skip the post.
        out.print("\" enctype=\"multipart/form-data\" method=\"post\">"+
                  "<table border=\"0\" cellpadding=\"4\">"+
                  "<tr><td align=\"right\">Choose a file:</td>"+
                  "<td style=\"border: solid black 1px\">"+
                  "<input type=\"file\" name=\"myFile\" />"+
                  "</td>"+
                  "<td><input type=\"submit\" name=\"submit\" value=\"Upload File\" /></td></tr></table>"+
                  "</form></td></tr>"+
                  "</table></body></html>");
    }
}
