/*
 * Unit tests of the static helpers in HttpStrings, called directly with no server. They cover URL
 * decoding, charset lookup in content types, HTTP and mail date formatting, integer and
 * reason-phrase output to a stream, method lookup in a byte line, and quoted-string escaping.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class HttpStringsTest
{
    @Test
    public void decodesUrls()
    {
        String plain = "/a/b";
        // A string with nothing to decode comes back as the same instance, not a copy.
        assertSame(plain, HttpStrings.decodeURL(plain));
        assertEquals("a b&c/\u00e9", HttpStrings.decodeURL("a+b%26c%2F%E9"));
        // A short escape, a non-hex escape or a trailing "%" each raise IllegalArgumentException.
        for (String bad : new String[] { "%4", "%zz", "a%" })
        {
            try
            {
                HttpStrings.decodeURL(bad);
                fail(bad);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void findsCharsets()
    {
        assertEquals("UTF-8", HttpStrings.getCharset("text/html; charset=UTF-8"));
        // A ";" inside a quoted value does not split parameters, the quotes are removed, and the
        // first charset wins.
        assertEquals("utf-16", HttpStrings.getCharset("text/plain; x=\"a;b\"; charset=\"utf-16\"; charset=x"));
        // A text type without a charset gives ISO-8859-1, and the type is matched regardless of
        // case; non-text types and null give null.
        assertEquals("ISO-8859-1", HttpStrings.getCharset("TEXT/plain; q=1"));
        assertNull(HttpStrings.getCharset("image/png"));
        assertNull(HttpStrings.getCharset(null));
    }

    @Test
    public void formatsDatesAndNumbers() throws Exception
    {
        // The default zone is set to CET and restored in finally, so the results do not depend on
        // the machine's zone and other tests keep theirs.
        TimeZone zone = TimeZone.getDefault();
        try
        {
            TimeZone.setDefault(TimeZone.getTimeZone("CET"));
            Date d = new Date(784111777000L);
            // HTTP dates are always written in GMT; mail dates are written in local time with a
            // numeric offset.
            assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpStrings.formatHttpDate(d));
            assertEquals("Sun, 06 Nov 1994 09:49:37 +0100", HttpStrings.formatMailDate(d));
            // Local time is already Monday the 7th
            assertEquals("Sun, 06 Nov 1994 23:30:00 GMT", HttpStrings.formatHttpDate(new Date(784164600000L)));
            // Summer time: CEST
            assertEquals("Wed, 06 Jul 1994 10:49:37 +0200", HttpStrings.formatMailDate(new Date(773484577000L)));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeInt writes decimal digits with no separator, so -205, 0 and MIN_VALUE run together.
        // MIN_VALUE has no positive counterpart and must still come out whole.
        HttpStrings.writeInt(out, -205);
        HttpStrings.writeInt(out, 0);
        HttpStrings.writeInt(out, Integer.MIN_VALUE);
        out.write(' ');
        HttpStrings.writeReasonPhrase(out, 404);
        // A code with no known phrase writes a bracketed placeholder.
        HttpStrings.writeReasonPhrase(out, 599);
        assertEquals("-2050-2147483648 Not Found[No Reason Phrase]", out.toString("ISO-8859-1"));
    }

    @Test
    public void findsMethodsAndEscapes()
    {
        byte[] line = HttpStrings.getBytes("xTRACEGETOPTIONS");
        // findMethod takes the line, an offset and a length: TRACE at 1 gives 6, GET at 6 gives 0,
        // and the partial "GE" gives -1.
        assertEquals(6, HttpStrings.findMethod(line, 1, 5));
        assertEquals(0, HttpStrings.findMethod(line, 6, 3));
        assertEquals(-1, HttpStrings.findMethod(line, 6, 2));
        String s = "plain\ttext";
        // Nothing to escape returns the same instance. A tab is left alone, while a quote, a
        // backslash and a newline each get a backslash in front.
        assertSame(s, HttpStrings.escapeQuoted(s));
        assertEquals("a\\\"b\\\\c\\\n", HttpStrings.escapeQuoted("a\"b\\c\n"));
    }
}
