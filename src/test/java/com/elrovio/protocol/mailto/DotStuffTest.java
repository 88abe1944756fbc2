/*
 * Checks that DotStuffOutputStream doubles a '.' only at a line start, meaning the start of the
 * stream or right after CRLF, even when the CR, the LF and the dot arrive in separate calls, so
 * the stream has to carry that state from one write to the next.
 */
package com.elrovio.protocol.mailto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Dot stuffing: a '.' at the start of a line is doubled, whether the line starts in the same
 * write, in an earlier one, or byte by byte.
 */
public class DotStuffTest
{
    /** Writes the parts, each "|" ending one block write, a part in "{}" byte by byte. */
    static String stuff(String parts) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DotStuffOutputStream d = new DotStuffOutputStream(out, null);
        // The limit of -1 keeps empty pieces, and every piece becomes its own call, so x|\r|\n|.
        // makes four writes.
        for (String p : parts.split("\\|", -1))
        {
            if (p.startsWith("{"))
                d.writeString(p.substring(1));
            else
                d.write(p.getBytes("ISO-8859-1"));
        }
        return out.toString("ISO-8859-1");
    }

    @Test
    public void dotsAtLineStarts() throws IOException
    {
        // The stream starts at a line start; inside one write
        assertEquals("..a\r\n..b.c\r\nd.\r\n..\r\n", stuff(".a\r\n.b.c\r\nd.\r\n.\r\n"));
        assertEquals("..a\r\n..b\r\n", stuff("{.a\r\n.b\r\n"));
        // Across writes: after CRLF, after CR, one byte at a time, between the two kinds
        assertEquals("x\r\n..y", stuff("x\r\n|.y"));
        assertEquals("x\r\n..y", stuff("x\r|\n.y"));
        assertEquals("x\r\n..y", stuff("x\r|\n|.y"));
        assertEquals("x\r\n..", stuff("x|\r|\n|."));
        assertEquals("x\r\n..y\r\n..", stuff("{x\r\n|.y\r|{\n."));
        // Not at a line start: a bare LF, a CR alone, text before the dot
        assertEquals("x\n.y", stuff("x\n|.y"));
        assertEquals("x\r.y", stuff("x\r|.y"));
        assertEquals("x\r\nz.", stuff("x\r\n|z|."));
        assertEquals("x\r\nz.", stuff("{x\r\nz."));
    }
}
