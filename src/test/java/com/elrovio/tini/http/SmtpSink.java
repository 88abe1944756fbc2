package com.elrovio.tini.http;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a small SMTP listener on this machine's port 25 (the tests run as root) that
 * accepts every command and keeps the lines of each session, one session at a time.
 */
final class SmtpSink implements AutoCloseable
{
    private final ServerSocket server;
    private final List<String> sessions = new ArrayList<>();

    SmtpSink() throws IOException
    {
        server = new ServerSocket(25, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    private void serve()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                OutputStream out = s.getOutputStream();
                StringBuilder b = new StringBuilder();
                out.write("220 sink\r\n".getBytes());
                boolean data = false;
                for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); )
                {
                    b.append(line).append('\n');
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

    /** Waits for a session that holds the text and returns its lines. */
    String await(String text) throws InterruptedException
    {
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
            fail("no mail with '" + text + "' in " + sessions);
        }
        return null;
    }

    public void close() throws IOException
    {
        server.close();
    }
}
