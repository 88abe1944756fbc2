/*
 * Implements a mailto: URLConnection that sends one message over SMTP. connect opens port 25 on
 * the mail host, reads the greeting and sends HELO. getOutputStream then parses the URL's
 * recipients, headers and body, issues MAIL FROM, RCPT TO and DATA, writes the headers and hands
 * back a dot-stuffing stream. Every command goes through sendCommand, which uses the printer and
 * reader set up by connect, so connect must come first. Closing the returned stream ends the data
 * and calls disconnect, which sends QUIT and tears down the socket.
 */
package com.elrovio.protocol.mailto;

import com.dalsemi.system.TINIOS;
import com.dalsemi.tininet.TININet;
import com.elrovio.tini.http.HttpStrings;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * A simple mailto: URL connection.  Specify the mail host via the
 * system property "mail.host".
 * <p>
 * This class is not thread-safe.
 */
final class MailtoConnection extends URLConnection {
    /** The connected socket. */
    private Socket socket = null;

    /** The SMTP session writer. */
    private PrintStream printer = null;

    /**
     * The stream to which data is being written.  This stream is basically
     * {@link #printer} and is used as a flag to indicate that somebody is
     * sending an email.
     */
    private DotStuffOutputStream dataStream = null;

    /** The SMTP session reader. */
    private DataInputStream reader = null;

    /**
     * Creates a mailto: connection.
     * @param url the URL.
     */
    public MailtoConnection(URL url) {
        super(url);
    }

    /**
     * Connects to the mail host.
     * @exception IOException if there was a problem connecting to the
     *                        mailhost.
     */
    public void connect() throws IOException {
        // A second connect does nothing; connected is the flag inherited from URLConnection.
        if (connected)
            return;

        // Grab the "mail.host" property first and fall back to the
        // TININet mailhost if it isn't set
        String mailhost = System.getProperty("mail.host");
        // An empty property counts as unset and falls back to TININet's mailhost; if both are
        // empty, the call fails before any socket is opened.
        if (null == mailhost || 0 == mailhost.length()) {
            mailhost = TININet.getMailhost();
            if (null == mailhost || 0 == mailhost.length())
                throw new IOException("Mailhost not set");
        }

        // Open a socket to the mail server
        socket = new Socket(mailhost, 25);
        // Marked connected right away so that disconnect, which returns early when not connected,
        // still cleans up if a later step throws.
        connected = true;

        // Stays false unless the greeting and HELO both succeed; the finally block then tears the
        // half-open session down and lets the exception propagate.
        boolean ok = false;
        // The reader must exist before the greeting is read, and the greeting is read before any
        // command is written, since sendCommand with a null command only reads a reply.
        try {
            // 10 minute timeout
            socket.setSoTimeout(10 * 60 * 1000);

            // Reader
            reader = new DataInputStream(socket.getInputStream());

            // Expect a welcome message
            sendCommand(null, "220");

            // Writer
            printer =
                new PrintStream(new BufferedOutputStream(
                    socket.getOutputStream(), 128));

            // Use the local hostname
            sendCommand("HELO " + InetAddress.getLocalHost().getHostName(), "250");

            ok = true;
        }
        finally {
            if (!ok)
                disconnect();
        }
    }

    /**
     * Closes all streams.  This also sends a QUIT so that the connection
     * isn't orphaned.
     */
    void disconnect() {
        // Repeated calls from the data stream and from error paths do nothing after the first,
        // because connected is cleared before any teardown step can fail.
        if (!connected)
            return;

        // Say bye, we're leaving
        connected = false;

        try {
            if (printer != null) {
                try {
                    // QUIT is sent without waiting for a reply, so an unresponsive server cannot
                    // stall the teardown.
                    sendCommand("QUIT", null);
                }
                catch (IOException e) {
                    // Ignore, the socket will be closed soon enough anyway
                }

                printer.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    // Don't care, carry on
                }
            }
        }
        finally {
            try {
                // Closed in finally, so the socket is released even if closing the streams threw.
                socket.close();
            }
            catch (IOException e) {
                // Whatever, just continue
            }
            socket = null;
            // Cleared so that a later getOutputStream cannot hand back the finished message
            // stream.
            dataStream = null;
        }
    }

    /**
     * Gets a stream that writes to the URL address as a To address.
     * @return the stream.
     * @exception IOException if not connected or if the SMTP session fails.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!connected)
            throw new IOException("Not connected");
        // One message per connection: the first call sends the envelope and returns a stream, and
        // later calls return that same stream without resending anything.
        if (dataStream != null)
            return dataStream;

        // Pull out the to address, etc.; each part is decoded once it is split off
        String address = url.getFile();

        String fromAddress = null;

        String toAddress = null;
        String ccAddress = null;
        String bccAddress = null;
        String headers = null;
        String body = null;

        // Split the file into its parts
        int index = address.indexOf('?');
        int nextIndex = -1;
        String name, value;
        // For the file part "joe@x?cc=a&cc=b&subject=Hi" this yields to "joe@x", cc "a,b" and the
        // extra header line "subject: Hi\r\n"; names and values are decoded only after splitting.
        if (index >= 0) {
            if (0 != index)
                toAddress = decode(address.substring(0, index));
            do {
                // Get the current element in name=value form
                nextIndex = address.indexOf('&', index + 1);
                if (nextIndex < 0)
                    nextIndex = address.length();

                // Nab the name/value pair
                int i = address.indexOf('=', index + 1);
                // With no '=' left anywhere after this point, the remaining text is ignored and
                // parsing stops.
                if (i < 0)
                    break;
                // A '=' that lies past the next '&' belongs to a later pair, so a bare name such
                // as x in "?x&to=b" is skipped.
                if (i < nextIndex) {
                    name = decode(address.substring(index + 1, i));
                    value = decode(address.substring(i + 1, nextIndex));

                    // Pull out from, cc, bcc, to and body
                    if ("from".equalsIgnoreCase(name)) {
                        // Only the first from is kept; cc, bcc and to collect into comma lists,
                        // and repeated bodies concatenate.
                        if (null == fromAddress)
                            fromAddress = value;
                    }
                    else if ("cc".equalsIgnoreCase(name)) {
                        if (null == ccAddress)
                            ccAddress = value;
                        else
                            ccAddress = ccAddress + ',' + value;
                    }
                    else if ("bcc".equalsIgnoreCase(name)) {
                        if (null == bccAddress)
                            bccAddress = value;
                        else
                            bccAddress = bccAddress + ',' + value;
                    }
                    else if ("to".equalsIgnoreCase(name)) {
                        if (null == toAddress)
                            toAddress = value;
                        else
                            toAddress = toAddress + ',' + value;
                    }
                    else if ("body".equalsIgnoreCase(name)) {
                        if (null == body)
                            body = value;
                        else
                            body += value;
                    }
                    else {
                        // Any other name becomes a raw header line, keeping the name's case as
                        // given.
                        name = name + ": " + value + "\r\n";
                        if (null == headers)
                            headers = name;
                        else
                            headers += name;
                    }
                }

                // index now sits on the '&' or at the end, and the next search starts at index + 1
                // to step past it.
                index = nextIndex;
            } while (index < address.length());
        }
        else {
            // No '?' in the mailto URL, assume it's the destination address
            toAddress = decode(address);
        }

        // If there is no from address then make a best guess on one
        if (null == fromAddress) {
            // Fallback sender: the TINIOS user, then user.name, then "TINI", joined with the local
            // host name.
            name = TINIOS.getCurrentUserName();
            if (null == name || 0 == name.length()) {
                name = System.getProperty("user.name");
                if (null == name || 0 == name.length())
                    name = "TINI";
            }
            fromAddress = name + '@' + InetAddress.getLocalHost().getHostName();
        }

        // Write the commands that open the message
        try {
            // allowEmpty lets an empty sender still go out as MAIL FROM:<>; recipients pass false,
            // so empty ones send nothing.
            sendAddressCommand("MAIL FROM:", fromAddress, 0, fromAddress.length(), true);
            if (toAddress != null)
                addRecipients(toAddress);
            if (ccAddress != null)
                addRecipients(ccAddress);
            // Bcc addresses only get RCPT TO commands; unlike To and cc, they are never written as
            // a header.
            if (bccAddress != null)
                addRecipients(bccAddress);

            // A 354 reply is required before any message text is written.
            sendCommand("DATA", "354");

            // Write the headers
            printer.print("From: ");
            // Headers go to the printer directly, not through dot stuffing.
            printer.print(fromAddress);
            printer.write(HttpStrings.CRLF, 0, 2);

            if (toAddress != null) {
                printer.print("To: ");
                printer.print(toAddress);
                printer.write(HttpStrings.CRLF, 0, 2);
            }
            if (ccAddress != null) {
                printer.print("cc: ");
                printer.print(ccAddress);
                printer.write(HttpStrings.CRLF, 0, 2);
            }

            if (headers != null)
                printer.print(headers);

            // Created after the headers, with its state at a line start, so a body beginning with
            // '.' is stuffed.
            dataStream = new DotStuffOutputStream(printer, this);

            // If a body is specified then write the blank line too
            if (body != null) {
                // The blank line ends the header block; without a body it is not written here, so
                // the caller's first bytes follow the headers directly.
                printer.write(HttpStrings.CRLF, 0, 2);
                dataStream.writeString(body);
            }

            return dataStream;
        }
        catch (IOException e) {
            // Any failure in the envelope or headers ends the session before the exception is
            // rethrown.
            disconnect();
            throw e;
        }
    }

    /**
     * Returns the URL-escaped part decoded.
     */
    private static String decode(String part) {
        // File may be URL-escaped
        try {
            // A part that decodeURL rejects with IllegalArgumentException is used exactly as
            // written.
            return HttpStrings.decodeURL(part);
        }
        catch (IllegalArgumentException e) {
            // Ignore, just carry on with the original name
            return part;
        }
    }

    /**
     * Adds a series of recipients, separated by commas.
     * @param recipients the list of recipients.
     */
    private void addRecipients(String recipients) throws IOException {
        // Splits on commas, so "a,b" sends RCPT TO:<a> then RCPT TO:<b>; with "a," the index
        // reaches len after "a" and the loop ends without an empty recipient.
        int len = recipients.length();
        int index = 0;
        int nextIndex;
        do {
            nextIndex = recipients.indexOf(',', index);
            if (nextIndex < 0)
                nextIndex = len;
            sendAddressCommand("RCPT TO:",
                               recipients, index, nextIndex, false);
            index = nextIndex + 1;
        } while (index < len);
    }

    /**
     * Extracts the address in "<>" brackets from the given string and
     * constructs the complete command to resolve it.
     * @param cmd the command prefix, e.g. "MAIL FROM:".
     * @param s the string to extract from.
     * @param start the start offset.
     * @param end the end offset.
     * @param allowEmpty if {@code true} allow an empty address.
     */
    private void sendAddressCommand(String cmd, String s,
                                    int start, int end,
                                    boolean allowEmpty) throws IOException {
        // Skip to '<' within this address part
        int index = s.indexOf('<', start);
        int addressEnd;
        // Only a '<' inside this part counts, so "Joe <joe@x>" yields joe@x; with no '>' at all,
        // the address runs to end.
        if (index >= 0 && index < end) {
            start = index + 1;
            addressEnd = s.indexOf('>', start);
            if (addressEnd < 0)
                addressEnd = end;
        }
        else {
            // No brackets, use the address part as is
            addressEnd = end;
        }

        // Now send the command
        if (addressEnd > start)
            sendCommand(cmd + '<' + s.substring(start, addressEnd) + '>', "250");
        else if (allowEmpty)
            sendCommand(cmd + "<>", "250");
    }

    /**
     * Sends a command and reads and verifies the response.
     * @param cmd the command, or {@code null} to only read a reply.
     * @param expected the start of the expected reply, or {@code null}
     *                 if the response shouldn't be checked.
     */
    void sendCommand(final String cmd,
                     final String expected) throws IOException {
        // Each command is flushed at once, since its reply is read straight after.
        if (cmd != null) {
            printer.print(cmd);
            printer.write(HttpStrings.CRLF, 0, 2);
            printer.flush();
        }

        // No need to read reply
        if (null == expected)
            return;

        // Read and check the reply
        String reply;
        // Multi-line replies such as "250-first" followed by "250 last" are read through. Only the
        // final line, whose fourth character is not '-', is compared case-sensitively with the
        // expected prefix.
        do {
            reply = reader.readLine();
            // End of stream, or a line too short to hold a three-digit code, fails the command.
            if (reply == null || reply.length() < 3)
                throw new IOException("Invalid reply: " + reply);

            // Continuation lines have '-' as the 4th character
        } while (reply.length() > 3 && reply.charAt(3) == '-');

        // Verify the reply
        if (!reply.regionMatches(false, 0, expected, 0, expected.length()))
            throw new IOException("Unexpected reply: " + reply);
    }
}
