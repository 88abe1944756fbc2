/*
 * Static helpers that write HTML fragments for the example servlets. They cover a page footer with
 * the current time, escaping of `&`, `<` and `>`, two-column table rows and separators, a
 * days/hours/minutes/seconds formatter for millisecond durations, and a pass-through to the TINI
 * OS CPU value. The private constructor leaves the static methods as the only way to use the
 * class.
 */
package com.elrovio.servlet.example;

import com.dalsemi.system.TINIOS;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletOutputStream;

/**
 * Utility methods for example servlets.
 */
final class Common
{
    // Can't construct me!
    private Common() {}

    /**
     * Print the body trailer.
     */
    static void printBodyTrailer(ServletOutputStream out)
        throws IOException
    {
        // `Date.toString()` renders the time in the JVM's default time zone.
        out.print("<hr />"+
                  "<address>"+
                  "This page was generated on <strong>");
        out.print(new Date().toString());
        out.print("</strong>."+
                  "</address>");
    }

    /**
     * Output the given string with any reserved HTML characters
     * converted into entities.
     * Reserved characters are <code>&amp;</code>, <code>&lt;</code>,
     * and <code>&gt;</code>.
     */
    static void printEscaped(ServletOutputStream out, String s)
        throws IOException
    {
        // Fast path: with none of the three reserved characters present, the whole string is
        // printed in one call. `s` must not be null.
        if (s.indexOf('<') < 0 &&
            s.indexOf('>') < 0 &&
            s.indexOf('&') < 0)
        {
            out.print(s);
        } else {
            int i, len = s.length();
            char c;

            for (i = 0; i < len; i++) {
                // Characters are printed one at a time. Double quotes pass through unchanged, so
                // text bound for an attribute value needs them handled first.
                switch (c = s.charAt(i)) {
                    case '&':
                        out.print("&amp;");
                        break;
                
                    case '<':
                        out.print("&lt;");
                        break;

                    case '>':
                        out.print("&gt;");
                        break;

                    default:
                        out.print(c);
                }
            }
        }
    }

    /**
     * Print a table entry.
     */
    static void printTableEntry(ServletOutputStream out,
                                String key,
                                Object value)
        throws IOException
    {
        // The key is printed as-is, unlike the value, so it must not hold reserved characters.
        out.print("<tr><td>");
        out.print(key);
        out.print("</td><td>");

        if (value != null) {
            out.print("<strong>");
            // Each element of an object array goes on its own line, joined by `<br />`.
            // `String.valueOf` prints null elements as `null`, and primitive arrays are not
            // `Object[]`, so they take the `toString` branch.
            if (value instanceof Object[]) {
                Object[] list = (Object[])value;
                int i, len = list.length;
                for (i = 0; i < len; i++) {
                    if (i > 0) {
                        out.print("<br />");
                    }
                    printEscaped(out, String.valueOf(list[i]));
                }
            } else {
                printEscaped(out, value.toString());
            }
            out.print("</strong>");
        } else {
            out.print("&lt;none&gt;");
        }

        out.print("</td></tr>");
    }

    /**
     * Print a row separator: a line.
     */
    static void printRowSeparator(ServletOutputStream out)
        throws IOException
    {
        out.print("<tr><td bgcolor=\"Gray\" height=\"2\" colspan=\"2\"></td></tr>");
    }

    /**
     * Print an elapsed time value.
     */
    static void printElapsedTime(ServletOutputStream out, long elapsed)
        throws IOException
    {
        long l;

        // Worked example: 90061000 ms gives 1 day with 3661000 left, which gives 1 hour with 61000
        // left, then 1 minute with 1000 left, then 1 second, printing `1d, 01:01:01`. Milliseconds
        // under a second are dropped.
        out.print(elapsed/(24L*60*60*1000)); // days
        elapsed %= 24L*60*60*1000;

        out.print("d, ");

        l = elapsed/(60L*60*1000); // hours
        // Hours, minutes and seconds are padded to two digits; days are not.
        if (l < 10) {
            out.write('0');
        }
        out.print(l);
        elapsed %= 60L*60*1000;

        out.write(':');

        l = elapsed/(60L*1000); // minutes
        if (l < 10) {
            out.write('0');
        }
        out.print(l);
        elapsed %= 60L*1000;

        out.write(':');

        l = elapsed/1000; // seconds
        if (l < 10) {
            out.write('0');
        }
        out.print(l);
    }

    /**
     * Obtain the CPU value reported by the TINI OS.
     */
    static int getCPU() {
        return TINIOS.getCPU();
    }
}
