/*
 * A daemon thread accepts one proxy connection at a time, completes the SOCKS5 handshake and, for
 * port 25, plays an SMTP server that answers every command while recording the session's lines.
 * Each finished session is appended to a shared list; await polls it from the test's thread under
 * the same lock. close ends the serving loop, since accept then fails and the socket reports
 * closed.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a small SMTP listener that accepts every command and keeps the lines of each
 * session, one session at a time. It listens on a free port as a SOCKS5 proxy, so that port 25
 * of this machine need not be free: a server started with {@link #jvmArgs} reaches it for every
 * connection it opens, and only a connection to port 25 gets its SMTP session.
 */
final class SmtpSink implements AutoCloseable
{
    private final ServerSocket server;
    private final List<String> sessions = new ArrayList<>();

    SmtpSink() throws IOException
    {
        // Port 0 asks for any free port; the socket is bound to the loopback address.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    private void serve()
    {
        // After close, accept throws, the catch swallows it, and this check ends the loop.
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                // A 10-second read timeout ends a stalled session with an IOException, and that
                // session is not recorded.
                s.setSoTimeout(10000);
                // A connection to any other port is closed at once without a reply.
                if (!socksConnect(s))
                    continue;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                OutputStream out = s.getOutputStream();
                StringBuilder b = new StringBuilder();
                out.write("220 sink\r\n".getBytes());
                boolean data = false;
                // QUIT ends the session without a reply and is not recorded.
                for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); )
                {
                    b.append(line).append('\n');
                    // A sender address starting "hangup@" is recorded but gets no reply; the
                    // connection then closes.
                    if (line.startsWith("MAIL FROM:<hangup@"))
                        break;
                    // Between DATA and the lone "." line, message lines get no reply; the "." gets
                    // 250 and ends data mode.
                    if (data && !line.equals("."))
                        continue;
                    data = line.equals("DATA");
                    out.write((data ? "354 go\r\n" : "250 ok\r\n").getBytes());
                }
                synchronized (sessions)
                {
                    sessions.add(b.toString());
                }
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    /**
     * The JVM arguments that make localhost a server's mail host and send its connections,
     * to localhost too, through this proxy.
     */
    String[] jvmArgs()
    {
        // An empty socksNonProxyHosts exempts no host, so connections to localhost also go through
        // the proxy.
        return new String[] {"-Dmail.host=localhost", "-DsocksProxyHost=" + server.getInetAddress().getHostAddress(),
            "-DsocksProxyPort=" + server.getLocalPort(), "-DsocksNonProxyHosts="};
    }

    /** Answers the SOCKS5 greeting and CONNECT request; true when it asks for port 25. */
    private static boolean socksConnect(Socket s) throws IOException
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // The greeting is a version byte, a method count and that many method bytes; the reply 5,0
        // selects no authentication.
        in.readUnsignedByte(); // version 5
        in.readFully(new byte[in.readUnsignedByte()]); // its methods
        out.write(new byte[] {5, 0});
        byte[] request = new byte[4];
        in.readFully(request);
        // The fourth request byte is the address type: 1 for a 4-byte IPv4 address, 4 for a
        // 16-byte IPv6 address, otherwise a length byte and a domain name; the port follows in two
        // bytes.
        in.readFully(new byte[request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte()]);
        if (in.readUnsignedShort() != 25)
            return false;
        // The reply gives version 5, success, a reserved byte and the IPv4 type, then a zero
        // address and port.
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return true;
    }

    /** Waits for a session that holds the text and returns its lines. */
    String await(String text) throws InterruptedException
    {
        // Polls up to 200 times at 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++)
        {
            synchronized (sessions)
            {
                for (String s : sessions)
                    if (s.contains(text))
                        return s;
            }
            Thread.sleep(50);
        }
        synchronized (sessions)
        {
            // fail throws, so the return below it is never reached.
            fail("no mail with '" + text + "' in " + sessions);
        }
        return null;
    }

    public void close() throws IOException
    {
        server.close();
    }
}
