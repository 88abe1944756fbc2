/*
 * Splits a multipart body into its parts by scanning for a delimiter built from the boundary
 * parameter of the content type. The constructor checks whether the body opens directly with the
 * delimiter; if not, the preamble is read as though it were a part. nextBodyPart drains whatever
 * is left of the current part, reads the rest of the delimiter line and the part's headers, and
 * makes a new BodyPart current. A part's stream reads through readContent and stops at the next
 * delimiter. Once another part becomes current, the older part's stream reports the end.
 */
package com.elrovio.mime;

import com.elrovio.tini.http.HttpHeaderSet;
import com.elrovio.util.EmptyEnumeration;
import com.elrovio.util.NameValueParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a multipart body (RFC 2046), one body part after another.
 */
public class Multipart
{
    /**
     * Buffered so that bytes read while trying to match the delimiter can be put back with mark
     * and reset.
     */
    private final BufferedInputStream in;

    /** The delimiter: CRLF, two dashes and the boundary. */
    private byte[] delimiter;

    /** The part being read, or null. */
    private BodyPart current;

    /** Whether the delimiter after the preamble or current part has been read. */
    private boolean atDelimiter;

    /** Whether the closing delimiter or the end of the input has been reached. */
    private boolean done;

    /**
     * Creates a reader of the given body, delimited by the boundary
     * parameter of the given content type.
     */
    public Multipart(InputStream in, String contentType)
        throws IOException
    {
        this.in = new BufferedInputStream(in);
        String boundary = null;
        for (Enumeration e = getParameters(contentType); e.hasMoreElements(); ) {
            String[] nv = (String[])e.nextElement();
            // If boundary appears more than once, the last value wins.
            if ("boundary".equalsIgnoreCase(nv[0])) {
                boundary = nv[1];
            }
        }
        if (boundary == null) {
            // Without a boundary there are no parts, and nextBodyPart returns null at once.
            done = true;
            return;
        }
        delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");

        // The first delimiter may open the body, without its CRLF
        this.in.mark(delimiter.length);
        // Matching starts after the CRLF, at the dashes, so for boundary b the body must begin
        // with --b. On a mismatch, the reset returns the bytes read so they are read again as
        // preamble.
        int i = 2;
        while (i < delimiter.length && this.in.read() == delimiter[i]) {
            i++;
        }
        atDelimiter = i == delimiter.length;
        if (!atDelimiter) {
            this.in.reset();
        }
    }

    /**
     * Returns the next body part, or null after the closing delimiter or
     * at the end of the input. The preamble and whatever of the previous
     * part was left unread are skipped.
     */
    public BodyPart nextBodyPart() throws IOException
    {
        // Skips the rest of the preamble or current part, up to and through its delimiter.
        while (readContent() >= 0) {
        }
        current = null;
        if (done) {
            return null;
        }

        // "--" closes; anything else up to the line's end is padding
        String line = readLine();
        // After the delimiter, the line holds either the closing dashes or optional padding, and
        // the padding is discarded together with the line's end.
        if (line == null || line.startsWith("--")) {
            done = true;
            return null;
        }

        HttpHeaderSet headers = new HttpHeaderSet(4);
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // A line starting with a space or tab continues the previous header. A line with no
            // colon after its first character is ignored.
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                headers.appendToLast(line.trim());
            } else if (colon > 0) {
                headers.addValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        // The input ended before the blank line that closes the headers, so no part is returned.
        if (line == null) {
            done = true;
            return null;
        }

        // The delimiter just passed belonged to the previous part, so content reading starts
        // fresh.
        atDelimiter = false;
        return current = new BodyPart(headers);
    }

    /**
     * Reads a byte of the current part, or -1 at its delimiter or the end
     * of the input.
     */
    private int readContent() throws IOException
    {
        if (atDelimiter || done) {
            return -1;
        }
        int c = in.read();
        // A CR may begin the next delimiter, so the reader marks and matches the rest from the LF
        // on. On a full match, the CR and delimiter are consumed and the part ends. Otherwise the
        // reset returns the bytes that followed, and the CR is handed back as content.
        if (c == '\r') {
            in.mark(delimiter.length);
            int i = 1;
            while (i < delimiter.length && in.read() == delimiter[i]) {
                i++;
            }
            if (i == delimiter.length) {
                atDelimiter = true;
                return -1;
            }
            in.reset();
        } else if (c < 0) {
            // Reaching the end of the input without a delimiter ends the whole body, not just this
            // part.
            done = true;
        }
        return c;
    }

    /**
     * Reads a line without its CRLF, or null at the end of the input.
     */
    private String readLine() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            buf.append((char)c);
        }
        // Null only when nothing comes before the end; a last line with no LF is still returned.
        if (c < 0 && buf.length() == 0) {
            return null;
        }
        int len = buf.length();
        // Only a CR just before the LF is removed, so a bare LF also ends a line.
        if (len > 0 && buf.charAt(len - 1) == '\r') {
            buf.setLength(len - 1);
        }
        return buf.toString();
    }

    /**
     * Returns the media type, before any ';' and trimmed, or null for null.
     */
    public static String getType(String contentType)
    {
        if (contentType == null) {
            return null;
        }
        int index = contentType.indexOf(';');
        // For example, "text/html; charset=x" gives "text/html".
        return (index < 0 ? contentType : contentType.substring(0, index)).trim();
    }

    /**
     * Returns the parameters of the given content type as
     * <code>String[] {name, value}</code>, quoted values unquoted.
     */
    public static Enumeration getParameters(String contentType)
    {
        int index;
        // Without a ';' there are no parameters to parse.
        if (contentType == null || (index = contentType.indexOf(';')) < 0) {
            return EmptyEnumeration.EMPTY;
        }
        final Vector params = new Vector();
        new NameValueParser('=', ';') {
            public void handlePair(String name, String value)
            {
                params.addElement(new String[] { name, value });
            }
        }.parseRange(contentType, index + 1, contentType.length(), true);
        return params.elements();
    }

    /**
     * Tells whether the given content type is a multipart type.
     */
    public static boolean isMultipart(String contentType)
    {
        // Compares the first ten characters ignoring case, so "Multipart/Form-Data; boundary=x" is
        // multipart.
        return contentType != null && getType(contentType).regionMatches(true, 0, "multipart/", 0, 10);
    }

    /**
     * A body part: its headers and its contents.
     */
    public final class BodyPart
    {
        private final HttpHeaderSet headers;

        BodyPart(HttpHeaderSet headers)
        {
            this.headers = headers;
        }

        /**
         * Returns the named header, ignoring case, or null.
         */
        public String getHeader(String name)
        {
            return headers.getHeader(name);
        }

        public Enumeration getHeaderNames()
        {
            return headers.names();
        }

        /**
         * Returns the part's contents, up to the CRLF before the next
         * delimiter.
         */
        public InputStream getInputStream()
        {
            return new InputStream() {
                public int read() throws IOException
                {
                    // Reads go through the shared input only while this part is current. After
                    // nextBodyPart moves on, they return -1.
                    return current == BodyPart.this ? readContent() : -1;
                }
            };
        }
    }
}
