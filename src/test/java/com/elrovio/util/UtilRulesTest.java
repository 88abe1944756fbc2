/*
 * Checks four utility classes by example: insertion order and several values per name in NVPairs,
 * separator, trim and quote handling in NameValueParser, MD5 digests fed in pieces, and Base64
 * decoding of wrapped, padded and malformed text. The tests share no state, and parse turns each
 * pair the parser reports into one name|value string, in order.
 */
package com.elrovio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules of NVPairs, NameValueParser, Md5Digest and Base64Decoder.
 */
public class UtilRulesTest
{
    @Test
    public void nvPairsKeepOrderAndMultipleValues()
    {
        // Two adds under "a" keep one name with two values, so size counts distinct names (3) and
        // getValue gives the first value.
        NVPairs p = new NVPairs(1, 1);
        p.addValue("a", "1");
        p.addValue("b", "2");
        p.addValue("a", "3");
        p.addValue("c", "4");
        assertEquals(3, p.size());
        assertEquals("1", p.getValue("a"));
        assertArrayEquals(new Object[] { "1", "3" }, p.getValues("a"));
        assertEquals(Collections.list(p.values("a")), List.of("1", "3"));
        assertEquals(Collections.list(p.names()), List.of("a", "b", "c"));
        // setValue drops both earlier values of "a" and leaves only the new one.
        p.setValue("a", "5");
        assertArrayEquals(new Object[] { "5" }, p.getValues("a"));
        // removeValue gives back the value it drops, and the remaining names keep their order; an
        // absent name then reads as null or as an empty enumeration, not as an error.
        assertEquals("2", p.removeValue("b"));
        assertArrayEquals(new String[] { "a", "c" }, p.getNames());
        assertNull(p.getValue("b"));
        assertFalse(p.values("b").hasMoreElements());
    }

    /**
     * Records each reported pair, then parses the whole string; quoted goes straight to
     * parseRange.
     */
    private static List<String> parse(char nvSep, char entrySep, boolean trim, String s, boolean quoted)
    {
        List<String> pairs = new ArrayList<>();
        NameValueParser parser = new NameValueParser(nvSep, entrySep, trim)
        {
            public void handlePair(String name, String value)
            {
                pairs.add(name + "|" + value);
            }
        };
        parser.parseRange(s, 0, s.length(), quoted);
        return pairs;
    }

    @Test
    public void nameValueParserRules()
    {
        // Trimming applies to the whole entry, so " a =  b " yields name "a " and value "  b"; the
        // empty entry between ;; yields nothing, an entry without = gets an empty value, and only
        // the first = splits.
        assertEquals(List.of("a |  b", "c|", "d|e=f"), parse('=', ';', true, " a =  b ;; c; d=e=f", false));
        // Without trimming, the blanks around name and value stay.
        assertEquals(List.of(" a| b "), parse('=', '&', false, " a= b ", false));
        // With quoting on, a quoted value keeps the entry separator, and an escaped quote inside
        // quotes gives a plain quote; in z the quote mark is dropped but the backslash is kept.
        assertEquals(List.of("x|a;b", "y|q\"t", "z|\\w"),
            parse('=', ';', true, "x=\"a;b\"; y=\"q\\\"t\"; z=\\\"w", true));
        // With quoting off, quotes are plain characters, so the ; splits the entry and the second
        // part has no = and gets an empty value.
        assertEquals(List.of("x|\"a", "b\"|"), parse('=', ';', true, "x=\"a;b\"", false));
    }

    @Test
    public void md5Digests()
    {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Digest.digestHex(new byte[0]));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Digest.digestHex("abc".getBytes()));
        byte[] eighty = ("1234567890123456789012345678901234567890"
            + "1234567890123456789012345678901234567890").getBytes();
        Md5Digest d = new Md5Digest();
        // Seven bytes and then 73 means the second update crosses the 64-byte block edge in the
        // middle of its input.
        d.update(eighty, 0, 7);
        d.update(eighty, 7, 73);
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", d.toHexString());
        // 56 bytes: the padding needs a block of its own; the digest resets the instance
        d.update(eighty, 0, 56);
        byte[] raw = d.digest();
        assertEquals(Md5Digest.digestHex(new String(eighty, 0, 56).getBytes()),
            String.format("%032x", new java.math.BigInteger(1, raw)));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", d.toHexString());
    }

    @Test
    public void base64Decoding()
    {
        // The CR LF in the middle is skipped.
        assertEquals("Aladdin:open sesame", Base64Decoder.decode("QWxhZGRpbjpvcGVu\r\nIHNlc2FtZQ=="));
        assertEquals("ab", Base64Decoder.decode("YWI="));
        assertEquals("abc", Base64Decoder.decode("YWJj"));
        assertEquals("\u00ff", Base64Decoder.decode("/w==ignored"));
        // Input with no padding whose length is not a multiple of four gives null, as do three
        // padding characters and a character outside the alphabet.
        assertNull(Base64Decoder.decode("YWI"));
        assertNull(Base64Decoder.decode("Y==="));
        assertNull(Base64Decoder.decode("YW*j"));
    }
}
