/*
 * Builds the bytes and strings of HTTP and mail messages for a small server: method lookup, header
 * labels, status reason phrases, decimal ints written straight to a stream, HTTP and mail dates,
 * content-type charsets, random ids, URL decoding and quoted-string escaping. Fixed text lives in
 * packed byte arrays sliced by parallel offset tables, so writing it allocates nothing. Static
 * scratch buffers are shared by all callers, and each is used only while holding its own lock.
 */
package com.elrovio.tini.http;

import com.dalsemi.system.ArrayUtils;
import com.dalsemi.system.Security;
import com.elrovio.util.NameValueParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class HttpStrings
{
    public static final byte[] CRLF         = { 0x0d, 0x0a };
    public static final byte[] COLON_SPACE  = { ':', ' ' };

    /**
     * Holds the digits for writeInt, filled from the right; 10 bytes fit the largest int
     * magnitude, 2147483647.
     */
    private static final byte[] digitBuffer = new byte[10];

    /**
     * Capacity 29 is the length of a full result such as "Sun, 05 Jan 2020 12:00:00 GMT".
     */
    private static final StringBuffer dateBuffer = new StringBuffer(29);

    /** The GMT calendar of formatHttpDate, used under the lock of dateBuffer. */
    private static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Indexed from Sunday = 0, and each entry already carries the comma and space that precede the
     * day number.
     */
    private static final String[] dayNames = {
        "Sun, ", "Mon, ", "Tue, ", "Wed, ", "Thu, ", "Fri, ", "Sat, " };

    /**
     * Template of 31 chars for formatMailDate, e.g. "Sun, 05 Jan 2020 12:00:00 +0100"; every slot
     * except the comma is overwritten on each call.
     */
    private static final char[] mailDateChars = new char[31];

    static
    {
        // The comma is the only fixed character, so it is set once here.
        mailDateChars[3] = ',';
    }

    private HttpStrings()
    {
        // Doesn't do anything
    }

    /**
     *  Returns the index where key is found.
     */
    private static int binarySearch(int[] a, int key)
    {
        // The array must be sorted ascending, as statusCodes is; a miss returns -1, so callers
        // test for a negative index.
        int low = 0;
        int high = a.length - 1;

        while (low <= high) {
            int mid = (low + high) / 2;
            int midVal = a[mid];

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -1; // key not found
    }

    //
    // Available methods
    //
    static final byte[] methodNames =
        getBytes("GETHEADPOSTDELETEPUTOPTIONSTRACE");

    /**
     * Entry i spans methodOffsets[i] to methodOffsets[i + 1], so the table has one more entry than
     * there are methods; e.g. DELETE runs from 11 to 17.
     */
    static final int[] methodOffsets = { 0, 3, 7, 11, 17, 20, 27, 32 };

    /**
     * Gets the offset for the given method.  Returns -1 if the method
     * is not found.
     */
    public static int findMethod(byte[] buf, int off, int len)
    {
        // Returns the method's position in the table, not its byte offset: GET 0, HEAD 1, POST 2,
        // DELETE 3, PUT 4, OPTIONS 5, TRACE 6. The length test comes first, so only names of equal
        // length are compared and "GE" cannot match the start of "GET".
        for (int i = 0, n = methodOffsets.length - 1; i < n; i++) {
            int methodSize = methodOffsets[i + 1] - methodOffsets[i];
            if (len == methodSize &&
                ArrayUtils.arrayComp(buf, off,
                                     methodNames, methodOffsets[i],
                                     len))
                return i;
        }
        return -1;
    }

    //
    // Misc strings
    //
    public static void print(OutputStream os, String s)
        throws IOException
    {
        // A null string is written as the four characters "null".
        if (s == null) {
            s = "null";
        }
        // OutputStream.write(int) keeps only the low 8 bits, so chars above 255 lose their high
        // byte.
        for (int i = 0, n = s.length(); i < n; i++)
            os.write(s.charAt(i));
    }

    public static byte[] getBytes(String s)
    {
        byte[] bytes = new byte[s.length()];
        // This older String.getBytes form copies the low byte of each char, giving one byte per
        // char with no charset encoding.
        s.getBytes(0, bytes.length, bytes, 0);
        return bytes;
    }

    //
    // Headers
    //
    private static final byte[] headerNames = getBytes(
        "Date: " + "Subject: " + "[No Reason Phrase]");

    /**
     * Slices: 0 to 6 "Date: ", 6 to 15 "Subject: ", 15 to 33 "[No Reason Phrase]"; the STR_
     * constants below index this table.
     */
    private static final int[] headerOffsets = { 0, 6, 15, 33 };

    public static final int STR_DATE_COLON_SPACE        = 0;
    public static final int STR_SUBJECT_COLON_SPACE     = 1;
    public static final int STR_NO_REASON_PHRASE        = 2;

    public static void writeString(OutputStream os, int which)
        throws IOException
    {
        // Any selector other than 0, 1 or 2 runs outside headerOffsets and is caught, so nothing
        // is written and no error reaches the caller.
        try {
            int off = headerOffsets[which];
            int len = headerOffsets[which + 1] - off;
            os.write(headerNames, off, len);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    //
    // Reason phrases
    //
    private static final byte[] reasonPhrases = getBytes(
        /* 100 */ "Continue" +
        /* 101 */ "Switching Protocols" +
        /* 200 */ "OK" +
        /* 201 */ "Created" +
        /* 202 */ "Accepted" +
        /* 203 */ "Non-Authoritative Information" +
        /* 204 */ "No Content" +
        /* 205 */ "Reset Content" +
        /* 206 */ "Partial Content" +
        /* 300 */ "Multiple Choices" +
        /* 301 */ "Moved Permanently" +
        /* 302 */ "Found" +
        /* 303 */ "See Other" +
        /* 304 */ "Not Modified" +
        /* 305 */ "Use Proxy" +
        /* 306 Unused */
        /* 307 */ "Temporary Redirect" +
        /* 400 */ "Bad Request" +
        /* 401 */ "Unauthorized" +
        /* 402 */ "Payment Required" +
        /* 403 */ "Forbidden" +
        /* 404 */ "Not Found" +
        /* 405 */ "Method Not Allowed" +
        /* 406 */ "Not Acceptable" +
        /* 407 */ "Proxy Authentication Required" +
        /* 408 */ "Request Timeout" +
        /* 409 */ "Conflict" +
        /* 410 */ "Gone" +
        /* 411 */ "Length Required" +
        /* 412 */ "Precondition Failed" +
        /* 413 */ "Request Entity Too Large" +
        /* 414 */ "Request-URI Too Long" +
        /* 415 */ "Unsupported Media Type" +
        /* 416 */ "Requested Range Not Satisfiable" +
        /* 417 */ "Expectation Failed" +
        /* 500 */ "Internal Server Error" +
        /* 501 */ "Not Implemented" +
        /* 502 */ "Bad Gateway" +
        /* 503 */ "Service Unavailable" +
        /* 504 */ "Gateway Timeout" +
        /* 505 */ "HTTP Version Not Supported");

    /**
     * 41 offsets bound 40 phrases; statusCodes, reasonOffsets and the phrase text must stay in the
     * same order, or codes get the wrong text.
     */
    private static final int[] reasonOffsets = {
        0, 8, 27, 29, 36, 44, 73, 83, 96, 111, 127, 144, 149, 158, 170, 179,
        197, 208, 220, 236, 245, 254, 272, 286, 315, 330, 338, 342, 357,
        376, 400, 420, 442, 473, 491, 512, 527, 538, 557, 572, 598 };

    private static final int[] statusCodes = {
        100, 101, 200, 201, 202, 203, 204, 205, 206, 300, 301, 302,
        303, 304, 305, 307, 400, 401, 402, 403, 404, 405, 406, 407,
        408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 500, 501,
        502, 503, 504, 505 };

    /**
     * Writes the proper reason phrase.  If one cannot be found then
     * a default phrase is written.
     */
    public static void writeReasonPhrase(OutputStream os, int statusCode)
        throws IOException
    {
        // Example: 404 sits at index 20 of statusCodes, so the phrase is bytes 245 to 254, "Not
        // Found". Codes absent from the table, such as 306 or 999, get "[No Reason Phrase]".
        int index = binarySearch(statusCodes, statusCode);

        if (index < 0) {
            writeString(os, STR_NO_REASON_PHRASE);
        } else {
            int start = reasonOffsets[index];
            int len = reasonOffsets[index + 1] - start;
            os.write(reasonPhrases, start, len);
        }
    }

    //
    // Int's
    //
    public static void writeInt(OutputStream os, int i)
        throws IOException
    {
        if (i < 0)
        {
            // Negating Integer.MIN_VALUE overflows back to itself, so that one value is printed
            // through Integer.toString instead of the digit loop.
            if (i == Integer.MIN_VALUE)
            {
                print(os, Integer.toString(Integer.MIN_VALUE));
                return;
            }
            os.write('-');
            i = -i;
        }

        // Digits come out least significant first and are stored right to left; e.g. 305 fills
        // slots 7, 8 and 9 and writes 3 bytes. The do-while makes 0 print as "0". The write stays
        // inside the lock so another thread cannot overwrite the buffer before it is sent.
        int pos = 10;
        synchronized (digitBuffer)
        {
            do
            {
                digitBuffer[--pos] = (byte) (i % 10 + '0');
                i /= 10;
            } while (i != 0);
            os.write(digitBuffer, pos, 10 - pos);
        }
    }

    //
    // Dates
    //
    public static String formatHttpDate(Date date)
    {
        synchronized (dateBuffer)
        {
            // Clears the previous caller's text, since the buffer is shared.
            dateBuffer.setLength(0);
            // The weekday and day come from the GMT date, as toGMTString's rest does. DAY_OF_WEEK
            // is 1 for Sunday, one past its index in dayNames.
            gmtCalendar.setTime(date);
            dateBuffer.append(dayNames[gmtCalendar.get(Calendar.DAY_OF_WEEK) - 1]);

            // toGMTString gives the day of month unpadded, as in "5 Jan 2020 12:00:00 GMT", so a
            // leading zero keeps the day two digits wide.
            if (gmtCalendar.get(Calendar.DAY_OF_MONTH) < 10)
                dateBuffer.append('0');

            dateBuffer.append(date.toGMTString());

            return dateBuffer.toString();
        }
    }

    /**
     * Reorders Date.toString ("EEE MMM dd HH:mm:ss zzz yyyy") into mail order. The year is taken
     * from the end, whatever the length of the zone name. A string too short for the offsets
     * throws, and the HTTP format is used instead.
     */
    public static String formatMailDate(Date date)
    {
        String s = date.toString();

        try
        {
            synchronized (mailDateChars)
            {
                // Example: "Sun Jan 05 12:00:00 CET 2020" yields "Sun", " 05", " Jan", " 2020" and
                // " 12:00:00 ", each slice bringing its own leading space to separate it from the
                // field before.
                s.getChars(0,  3, mailDateChars, 0);   // Day name
                s.getChars(7, 10, mailDateChars, 4);   // Day number
                s.getChars(3,  7, mailDateChars, 7);   // Month name
                s.getChars(s.length() - 5, s.length(), mailDateChars, 11);  // Year
                s.getChars(10,20, mailDateChars, 16);  // Time

                // Build the time zone offset
                int m = date.getTimezoneOffset();
                // getTimezoneOffset is the minutes to add to local time to reach UTC, positive
                // west of Greenwich, so the sign is flipped: -60 gives "+0100" and 300 gives
                // "-0500".
                mailDateChars[26] = (m < 0) ? '+' : '-';
                if (m < 0) m = -m;
                int hr = m / 60;
                m = m % 60;
                mailDateChars[27] = (char) (hr / 10 + '0');
                mailDateChars[28] = (char) (hr % 10 + '0');
                mailDateChars[29] = (char) (m / 10 + '0');
                mailDateChars[30] = (char) (m % 10 + '0');

                // A new String copies the shared array before the lock is released.
                return new String(mailDateChars);
            }
        }
        catch (java.lang.IndexOutOfBoundsException e)
        {
            // Better have something
            return formatHttpDate(date);
        }
    }

    //
    // Content stuff
    //

    /**
     * Gets the character encoding from a content type.  If the content
     * type does not have an indicated character set then "ISO-8859-1" is
     * returned for text types and null otherwise.
     */
    public static String getCharset(String contentType)
    {
        if (contentType == null)
        {
            return null;
        }

        // Parameters start after the first ';'; without one, only the type prefix decides the
        // result.
        int index = contentType.indexOf(';');
        if (index >= 0)
        {
            // A one-slot array lets the anonymous parser hand its result back, since it cannot
            // assign a local variable.
            final String[] ret = new String[1];
            NameValueParser parser = new NameValueParser('=', ';')
            {
                String charset;

                public void handlePair(String name, String value)
                {
                    // Only the first charset parameter counts; the name matches in any case and
                    // the value is trimmed.
                    if (charset == null &&
                        "charset".equalsIgnoreCase(name))
                    {
                        charset = value.trim();
                        ret[0] = charset;
                    }
                }
            };

            parser.parseRange(contentType, index + 1, contentType.length(), true);

            // When no charset parameter is found, a type starting with "text/" in any case gives
            // ISO-8859-1 and anything else, such as "image/png", gives null.
            if (ret[0] != null)
            {
                return ret[0];
            }
        }

        // Default
        return contentType.regionMatches(true, 0, "text/", 0, 5) ? "ISO-8859-1" : null;
    }

    //
    // Miscellaneous
    //
    private static final String longIdDigits = "00000000";

    public static String createLongId()
    {
        // The current time in milliseconds is split into its high and then its low 32 bits (i = 1,
        // then 0), and each half is XORed with Security.getRandom() and written as hex.
        long l = System.currentTimeMillis();

        StringBuffer sb = new StringBuffer(16);

        for (int i = 2; --i >= 0;)
        {
            String s = Integer.toHexString(
                (int) (l >> (32 * i)) ^ Security.getRandom());
            // toHexString drops leading zeros, so each half is left-padded to 8 digits: "1a2b"
            // gets "0000" from the end of longIdDigits, making every id 16 hex characters.
            if (s.length() < 8)
            {
                sb.append(longIdDigits.substring(s.length()));
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Decodes a URL string in place and returns the result.
     *
     *  @throws IllegalArgumentException If the decode fails due to a bad encoding
     */
    public static String decodeURL(String s)
        throws IllegalArgumentException
    {
        // Strings without '%' or '+' need no decoding and are returned as the same instance.
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0)
        {
            return s;
        }

        byte[] sbytes = getBytes(s);

        // i reads and index writes in the same array; an escape consumes three bytes and writes
        // one, so index never passes i and unread bytes are never overwritten. Example: "a%20b+c"
        // decodes to "a b c".
        int i = 0, index = 0;
        for (int n = sbytes.length; i < n; ++i, ++index)
        {
            byte c = sbytes[i];
            if (c == '%')
            {
                try
                {
                    // A '%' with fewer than two bytes after it runs past the array, and a non-hex
                    // digit gives -1; both become IllegalArgumentException.
                    int a = Character.digit((char) sbytes[++i], 16);
                    int b = Character.digit((char) sbytes[++i], 16);
                    if (a < 0 || b < 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    sbytes[index] = (byte) ((a << 4) | b);
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    throw new IllegalArgumentException();
                }
            }
            else if (c == '+')
            {
                sbytes[index] = ' ';
            }
            else
            {
                sbytes[index] = c;
            }
        }

        // This older String constructor makes each byte one char with a zero high byte, so decoded
        // bytes map to chars 0 to 255 with no multi-byte decoding.
        return new String(sbytes, 0, 0, index);
    }

    /**
     * Adds a backslash before all '"', '\\', DEL and control characters
     * (excluding '\t').
     */
    public static String escapeQuoted(String s)
    {
        int len = s.length();

        boolean needsEscaping = false;
        // A first pass only decides whether escaping is needed, so a string without such
        // characters is returned unchanged and uncopied.
        for (int i = len; --i >= 0; )
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' ||
                (c < ' ' && c != '\t') || c == 0x7f)
            {
                needsEscaping = true;
                break;
            }
        }

        if (!needsEscaping)
        {
            return s;
        }

        StringBuffer sb = new StringBuffer(len + 2);

        // prev marks the start of the run not yet copied; each escapable char flushes that run,
        // then appends a backslash and the char itself, so a"b becomes a\"b and control characters
        // keep their raw value.
        int prev = 0;
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' ||
                (c < ' ' && c != '\t') || c == 0x7f)
            {
                sb.append(s.substring(prev, i));
                prev = i + 1;
                sb.append('\\');
                sb.append(c);
            }
        }
        // Copies the tail after the last escaped char.
        sb.append(s.substring(prev));

        return sb.toString();
    }
}
