/*
 * Answers a POST by echoing its request content type, that type's media type and its parameters,
 * and then every body part if the content is multipart. For each part it lists the headers, along
 * with each header value's own parameters, and shows the contents HTML-escaped inside `<pre>`.
 * Parsing is left to the `com.elrovio.mime.Multipart` helpers; `printHeaders` reuses `printParams`
 * for header values.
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
 * This servlet demonstrates/uses the <code>com.elrovio.mime</code>
 * classes by accepting multipart data and displaying it.
 */
public class MultipartViewerServlet
    extends HttpServlet
{
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.setContentType("text/html");
        ServletOutputStream out = resp.getOutputStream();
        out.print("<html><head><title>Multipart Results</title></head>");
        out.print("<body><h1>Multipart Results</h1>");

        String ctype = req.getContentType();
        out.print("<p>Raw Content-Type: ");
        // `String.valueOf` prints a missing content type as `null` instead of failing inside
        // `printEscaped`.
        Common.printEscaped(out, String.valueOf(ctype));
        out.print("<br />Media type: ");
        Common.printEscaped(out, String.valueOf(com.elrovio.mime.Multipart.getType(ctype)));
        out.print("<br />Parameters:</p>");
        printParams(out, ctype);

        // Content that is not multipart is left unread.
        if (!com.elrovio.mime.Multipart.isMultipart(ctype)) {
            out.print("<p><strong>Not multipart content.</strong></p>");
        } else {
            com.elrovio.mime.Multipart mp = new com.elrovio.mime.Multipart(req.getInputStream(), ctype);
            // Parts are numbered from 1 in the order the parser returns them.
            int partNum = 1;
            // One buffer is reused for every part.
            byte[] buf = new byte[1024];
            com.elrovio.mime.Multipart.BodyPart part;
            while ((part = mp.nextBodyPart()) != null) {
                out.print("<h2>Body Part ");
                out.print(partNum++);
                out.print("</h2>");
                out.print("<h3>Headers:</h3>");
                printHeaders(out, part);
                out.print("<h3>Contents:</h3>"+
                          "<pre>");
                InputStream in = part.getInputStream();
                int result;
                // Reads each part until -1. Only the three reserved bytes are replaced and all
                // other bytes are written raw, so text in any encoding, or binary data, passes
                // through unchanged.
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
                out.print("</pre>");
            }
        }

        out.print("</body></html>");
    }

    private void printParams(ServletOutputStream out, String type)
        throws IOException
    {
        // Each element is a name/value `String` array; `String.valueOf` below prints null halves
        // as `null`.
        Enumeration params = com.elrovio.mime.Multipart.getParameters(type);
        if (params.hasMoreElements()) {
            out.print("<ul>");
            while (params.hasMoreElements()) {
                out.print("<li>");
                String[] pair = (String[])params.nextElement();
                Common.printEscaped(out, String.valueOf(pair[0]));
                out.print('=');
                Common.printEscaped(out, String.valueOf(pair[1]));
                out.print("</li>");
            }
            out.print("</ul>");
        } else {
            // An empty parameter list still yields a list, holding a placeholder item.
            out.print("<ul><li><em>No parameters</em></li></ul>");
        }
    }

    private void printHeaders(ServletOutputStream out, com.elrovio.mime.Multipart.BodyPart part)
        throws IOException
    {
        Enumeration headers = part.getHeaderNames();
        if (headers.hasMoreElements()) {
            out.print("<ul>");
            while (headers.hasMoreElements()) {
                String name = (String)headers.nextElement();
                String value = part.getHeader(name);
                out.print("<li>");
                Common.printEscaped(out, String.valueOf(name));
                out.print(": ");
                Common.printEscaped(out, String.valueOf(value));
                out.print("<br />Parameters:");
                // Each header value is parsed for parameters the same way as the content type,
                // giving a nested list.
                printParams(out, value);
                out.print("</li>");
            }
            out.print("</ul>");
        } else {
            out.print("<ul><li><em>No headers</em></li></ul>");
        }
    }
}
