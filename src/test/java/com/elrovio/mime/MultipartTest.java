/*
 * Builds Multipart readers over string bodies and checks the parts they yield in order, then the
 * static helpers that read a content type. Bodies are encoded as ISO-8859-1 so each char is one
 * byte, and part contents are decoded the same way.
 */
package com.elrovio.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Multipart's rules: the preamble, several parts, a part left unread, the
 * closing delimiter or its absence, and the content type's parameters.
 */
public class MultipartTest
{
    private static Multipart multipart(String type, String body) throws Exception
    {
        return new Multipart(new ByteArrayInputStream(body.getBytes("ISO-8859-1")), type);
    }

    private static String contents(Multipart.BodyPart part) throws Exception
    {
        return new String(part.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    @Test
    public void parts() throws Exception
    {
        // The boundary holds a space, so the type quotes it. In the first part the boundary after
        // a lone CR is plain content, and a delimiter line with trailing space still ends a part.
        Multipart mp = multipart("multipart/mixed; boundary=\"b c\"",
            "preamble\r\n--b c\r\nContent-Type: text/plain\r\nX-A: 1\r\n\r\none\r--b c\nx"
            + "\r\n--b c \r\n\r\nleft\r\n--b c\r\n\r\nthree\r\n--b c--\r\n\r\n--b c\r\n\r\nepilogue");
        Multipart.BodyPart part = mp.nextBodyPart();
        assertEquals("text/plain", part.getHeader("content-type"));
        assertEquals("[Content-Type, X-A]", Collections.list(part.getHeaderNames()).toString());
        // The CRLF before the next delimiter belongs to that delimiter, not to the part's content.
        assertEquals("one\r--b c\nx", contents(part));
        part = mp.nextBodyPart();
        assertFalse(part.getHeaderNames().hasMoreElements());
        Multipart.BodyPart third = mp.nextBodyPart();
        // Fetching the third part without reading the second leaves the second's stream at its
        // end.
        assertEquals(-1, part.getInputStream().read());
        assertEquals("three", contents(third));
        // Delimiters after the closing one are epilogue, and null keeps coming on every later
        // call.
        assertNull(mp.nextBodyPart());
        assertNull(mp.nextBodyPart());

        mp = multipart("multipart/mixed; boundary=b", "--b\r\n\r\nno closing\r\n");
        // With no closing delimiter the last part runs to the end of input and keeps its final
        // CRLF.
        assertEquals("no closing\r\n", contents(mp.nextBodyPart()));
        assertNull(mp.nextBodyPart());
    }

    @Test
    public void typesAndParameters()
    {
        assertEquals("form-data", Multipart.getType(" form-data ; name=a"));
        assertEquals("text/plain", Multipart.getType("text/plain"));
        assertNull(Multipart.getType(null));
        List<String> params = new ArrayList<>();
        // Each element is a String[] of name and value; a quoted value keeps its ';' and loses its
        // backslash escapes.
        for (Object nv : Collections.list(Multipart.getParameters("form-data; name=\"a;b\"; filename=\"x \\\"y\\\".txt\"")))
            params.add(((String[])nv)[0] + "=" + ((String[])nv)[1]);
        assertEquals("[name=a;b, filename=x \"y\".txt]", params.toString());
        assertFalse(Multipart.getParameters("text/plain").hasMoreElements());
        assertFalse(Multipart.getParameters(null).hasMoreElements());
        // The media type is matched ignoring case.
        assertTrue(Multipart.isMultipart("Multipart/Mixed; boundary=b"));
        assertFalse(Multipart.isMultipart("text/plain"));
        assertFalse(Multipart.isMultipart(null));
    }
}
