/*
 * Applies SMTP dot stuffing to message data on its way to the socket writer. A small state machine
 * remembers whether the previous bytes ended a line, and any '.' that starts a line is sent
 * doubled. The single-byte and block writes share that state, so they can be mixed freely. Closing
 * finishes the last line, sends the lone '.' terminator through the owning connection expecting
 * 250, and always disconnects, even when that fails.
 */
package com.elrovio.protocol.mailto;

import com.elrovio.tini.http.HttpStrings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that does the SMTP dot stuffing automatically.
 * <p>
 * This class is not thread-safe.
 */
final class DotStuffOutputStream extends OutputStream {
    /**
     * No line start is pending: the last byte completed neither a CR nor a CRLF.
     */
    private static final byte STATE_NONE = 0;
    private static final byte STATE_CR = 1;
    private static final byte STATE_CRLF = 2;

    /** The underlying base stream. */
    private OutputStream out = null;

    /** The calling MailtoConnection. */
    private MailtoConnection connection = null;

    /**
     * Internal state for tracking where in the five character string
     * CRLF.CRLF we are.  The stream starts at the start of a line.
     */
    private byte state = STATE_CRLF;

    /**
     * Creates a dot stuffing output stream.
     * @param out the base output stream.
     * @param connection the connection that completes the message on close.
     */
    DotStuffOutputStream(OutputStream out, MailtoConnection connection) {
        this.out = out;
        this.connection = connection;
    }

    /**
     * Writes a byte being careful to perform the dot stuff automatically.
     * @param b the value.
     */
    public void write(int b) throws IOException {
        // Start state machine
        if (STATE_CRLF == state) {
            // At a line start a CR may begin an empty line; any other byte ends the line-start
            // position, and a '.' there gets an extra '.' first, so "a\r\n.b" goes out as
            // "a\r\n..b".
            if (b == '\r')
                state = STATE_CR;
            else {
                // Send a dot stuff
                if (b == '.')
                    out.write('.');
                state = STATE_NONE;
            }
        }
        else if (STATE_CR == state) {
            // Only LF completes the CRLF; a repeated CR keeps waiting for LF, and any other byte
            // drops back to no state.
            if (b == '\n')
                state = STATE_CRLF;
            else if (b != '\r')
                state = STATE_NONE;
        }
        else {
            if (b == '\r')
                state = STATE_CR;
        }

        // All done
        out.write(b);
    }

    /**
     * Writes a block of data being careful to perform the dot stuff
     * automatically.
     * @param b the data.
     * @param off the offset into {@code b}.
     * @param len the number of bytes to write.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        int start = off;
        final int end = off + len;
        // Bytes before off+2 cannot see two predecessors inside this block, so they are checked
        // against the state carried over from earlier writes.
        final int mylimit = off + 2;

        // Scan for dot stuff; the first two bytes go on from the state
        for (int i = off; i < end; i++) {
            // A '.' starts a line if the two bytes before it are CRLF. At off it needs the saved
            // CRLF state. At off+1 it needs a saved CR plus an LF at off, as with state CR and the
            // block "\n.x".
            if (('.' == b[i])
                && (i >= mylimit
                    ? ('\n' == b[i - 1]) && ('\r' == b[i - 2])
                    : i == off ? STATE_CRLF == state
                    : STATE_CR == state && '\n' == b[i - 1])) {
                // Write everything up to and incl. this '.'
                out.write(b, start, i - start + 1);
                // The extra dot follows the original one, and the next chunk starts just after it.
                out.write('.');
                start = i + 1;
            }
        }
        if (start < end)
            out.write(b, start, end - start);

        // Fix state
        if (len > 0) {
            // Recomputes the state from the block's tail. A final CR gives CR. A final LF preceded
            // by CR, or a one-byte LF after a saved CR, gives CRLF. Anything else gives none, and
            // an empty block leaves the state untouched.
            if ('\r' == b[end - 1])
                state = STATE_CR;
            else if (('\n' == b[end - 1])
                && (len > 1 ? '\r' == b[end - 2] : STATE_CR == state)) {
                state = STATE_CRLF;
            }
            else
                state = STATE_NONE;
        }
    }

    /**
     * Writes a string being careful to perform the dot stuff automatically.
     * @param s the string.
     */
    void writeString(String s) throws IOException {
        // A null string is written as the four characters "null". Each char goes through
        // write(int), so only its low eight bits reach the stream.
        if (null == s)
            s = "null";
        final int len = s.length();
        for (int i = 0; i < len; i++)
            write(s.charAt(i));
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // Ending in CR needs just the LF, ending mid-line needs a whole CRLF, and after CRLF
        // nothing is added, so the "." command that follows always lands on its own line.
        try {
            // Send the last trailing CRLF if necessary
            if (STATE_CR == state)
                out.write('\n');
            else if (STATE_NONE == state)
                out.write(HttpStrings.CRLF, 0, 2);

            // Now complete the command
            connection.sendCommand(".", "250");

            // All done
            out.flush();
        }
        finally {
            // Runs even if the terminator or its reply fails, so the socket is never left open by
            // a failed close.
            connection.disconnect();
        }
    }
}
