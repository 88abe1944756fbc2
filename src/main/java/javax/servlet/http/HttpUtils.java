/*
 * Static helpers for HTTP requests: rebuilding the request URL, and parsing form-encoded text into
 * a Hashtable that maps each parameter name to a String[] of values. parsePostData reads exactly
 * the declared number of bytes and passes them to parseQueryString. parseQueryString splits on '&'
 * and '=' and runs each name and value through decode. decode reuses the one StringBuffer the
 * parse loop owns, and its result is copied out before the next call clears the buffer.
 */
package javax.servlet.http;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;

public class HttpUtils {
    /**
     * Reconstructs the URL the client used to make the request.
     *
     * @param req the request to reconstruct from
     * @return a <code>StringBuffer</code> containing the reconstructed URL
     * @see javax.servlet.ServletRequest#getScheme
     * @see javax.servlet.ServletRequest#getServerName
     * @see javax.servlet.ServletRequest#getServerPort
     * @see javax.servlet.http.HttpServletRequest#getRequestURI
     */
    public static StringBuffer getRequestURL(HttpServletRequest req) {
        StringBuffer        b = new StringBuffer();
        String              scheme = req.getScheme();
        int                 port = req.getServerPort();

        // Example: scheme "https" on port 443 gets no port suffix, while port 8443 appends
        // ":8443". For any scheme other than http or https the port is always omitted, and the
        // query string is never included.
        b.append(scheme).append("://").append(req.getServerName());
        if (("http".equals(scheme) && port != 80)
                || ("https".equals(scheme) && port != 443)) {
            b.append(':').append(port);
        }
        b.append(req.getRequestURI());
        return b;
    }

    /**
     * Decodes a URL/URI query string.
     */
    private static String decode(String str, StringBuffer b) {
        // Text with no escapes and no plus signs is returned as it is, and b is left untouched.
        if (str.indexOf('%') < 0 && str.indexOf('+') < 0) {
            return str;
        }
        b.setLength(0);
        int             max = str.length();
        char            c;
        int             high, low;  // Two more hex-digits

        for (int i = 0; i < max; i++) {
            switch (c = str.charAt(i)) {
            case '+':
                b.append(' ');
                break;
            case '%':
                try {
                    i++;
                    // Example: "%41" reads digits 4 and 1 and appends char 0x41. "%4" at the end
                    // runs past the string, so charAt throws and the error surfaces as "Incomplete
                    // escape". "%zz" gives -1 digits and "Invalid digit in escape".
                    high = Character.digit(str.charAt(i), 16);
                    i++;
                    low = Character.digit(str.charAt(i), 16);
                    if (high >= 0 && low >= 0) {
                        b.append((char)((high << 4) | low));
                    } else {
                        throw new IllegalArgumentException(
                            "Invalid digit in escape");
                    }
                } catch (IndexOutOfBoundsException x) {
                    throw new IllegalArgumentException("Incomplete escape");
                }
                break;
            default:
                b.append(c);
                break;
            }
        }
        return b.toString();
    }

    /**
     * Parses form data from a <code>ServletInputStream</code> and puts
     * it into a hashtable.  Each key is a parameter name and each value is
     * a <code>String[]</code> holding all the values given for that name.
     *
     * @param len the content length
     * @param in the input stream
     * @return the key-value mappings
     * @exception IllegalArgumentException if there is an error parsing the data
     */
    public static Hashtable parsePostData(int len, ServletInputStream in) {
        // A length of zero or less returns an empty table without reading, so a null stream is
        // accepted in that case.
        if (len <= 0) {
            return new Hashtable();
        }
        if (in == null) {
            throw new IllegalArgumentException("Null input");
        }
        byte[] buf = new byte[len];
        int left = len;
        int result;

        do {
            try {
                // read may return fewer bytes than asked, so the loop keeps filling from offset
                // len - left until all len bytes arrive. A result of -1 before that means the body
                // was shorter than len.
                result = in.read(buf, len - left, left);
            } catch (IOException x) {
                throw new IllegalArgumentException(x.toString());
            }
            if (result < 0) {
                throw new IllegalArgumentException("Unexpected EOF");
            }
            left -= result;
        } while (left > 0);

        // This String constructor uses 0 as the high byte of every char, so each byte becomes one
        // char in the range 0 to 255.
        return parseQueryString(new String(buf, 0, 0, len));
    }

    /**
     * Parses a query string and builds a hashtable of key-value pairs,
     * where values are <code>String[]</code> instances holding all the
     * values given for a name.
     *
     * @param str the query string
     * @return the key-value mappings
     * @exception IllegalArgumentException if there is an error parsing the query
     */
    public static Hashtable parseQueryString(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Null query");
        }
        Hashtable           h = new Hashtable();
        StringBuffer        b = new StringBuffer();
        // StringTokenizer drops empty pieces, so "a=1&&b=2" yields just two pairs.
        StringTokenizer     toks = new StringTokenizer(str, "&");
        String              tok;
        String              name, value;
        int                 eq;     // Equals sign position
        String[]            values;
        String[]            newValues;

        while (toks.hasMoreTokens()) {
            tok = toks.nextToken();
            eq = tok.indexOf('=');

            if (eq < 0) {
                name = decode(tok, b);
                value = "";
            } else {
                // Only the first '=' splits a token, so "a=b=c" gives name "a" and value "b=c"; a
                // token with no '=' gets the value "".
                name = decode(tok.substring(0, eq), b);
                value = decode(tok.substring(eq + 1), b);
            }
            values = (String[])h.get(name);
            if (values != null) {
                // A repeated name grows its array by one and keeps values in arrival order:
                // "x=1&x=2" maps x to {"1","2"}. Names are compared after decoding, so "a+b" and
                // "a%20b" share one entry.
                newValues = new String[values.length + 1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                newValues[values.length] = value;
            } else {
                newValues = new String[1];
                newValues[0] = value;
            }
            h.put(name, newValues);
        }
        return h;
    }
}
