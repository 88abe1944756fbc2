/*
 * Each instance holds either an in-JVM server or a child process, plus the port; start and launch
 * return only once the port accepts connections, so requests can follow at once. request opens a
 * Connection per call, sends the raw text byte for byte and parses one reply into a Response, so
 * tests can hand-build any request. stop must be called, usually in finally, to end the server
 * thread or the process.
 */
package com.elrovio.tini.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: runs a ServletHttpServer on a free port, in this JVM or as the
 * README start does (Main in a JVM of its own), and speaks HTTP to it over sockets.
 */
public final class TestServer
{
    /** The server, when it runs in this JVM. */
    public final ServletHttpServer server;

    /** The JVM that runs Main, when it runs in one of its own. */
    public final Process process;

    /** The port it listens on. */
    public final int port;

    private TestServer(ServletHttpServer server, Process process, int port)
    {
        this.server = server;
        this.process = process;
        this.port = port;
    }

    /** Returns a port that is free now. */
    public static int freePort() throws IOException
    {
        // The socket is closed on return, releasing the port for the server to bind.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Starts a server in this JVM with the given properties (server.port is set
     * here) and the servlet properties, or null to read servlet.propsFile.
     */
    public static TestServer start(Properties props, Properties servletProps) throws IOException
    {
        int port = freePort();
        // Writes into the caller's Properties, so the chosen port can be read back from them.
        props.setProperty("server.port", Integer.toString(port));
        ServletHttpServer server = new ServletHttpServer(props, servletProps);
        // The server runs on its own thread; this method returns only after awaitPort succeeds.
        new Thread(server).start();
        awaitPort(port);
        return new TestServer(server, null, port);
    }

    /**
     * Starts Main in a JVM of its own, as the README does, from the given working
     * directory with the given settings file (whose server.port must be port);
     * jvmArgs go before the class name, e.g. "-Dmail.host=localhost". Its output
     * goes to the file main.out in that directory.
     */
    public static TestServer launch(File dir, int port, String propsFile, String... jvmArgs)
        throws IOException
    {
        ProcessBuilder pb = command(dir, jvmArgs, propsFile);
        // Output, with standard error merged in by command, goes to main.out.
        pb.redirectOutput(new File(dir, "main.out"));
        Process p = pb.start();
        awaitPort(port);
        return new TestServer(null, p, port);
    }

    /** Runs Main in a JVM of its own and returns its output once it ends. */
    public static String exec(File dir, String[] jvmArgs, String... args)
        throws IOException, InterruptedException
    {
        Process p = command(dir, jvmArgs, args).start();
        // Reads until the child closes its output and only then waits, so the child never blocks
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        p.waitFor();
        return out;
    }

    private static ProcessBuilder command(File dir, String[] jvmArgs, String... args)
    {
        List<String> cmd = new ArrayList<>();
        // The same Java runtime and class path as the tests, so Main and its dependencies resolve
        // as in this JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String a : jvmArgs)
            cmd.add(a);
        cmd.add(Main.class.getName());
        for (String a : args)
            cmd.add(a);
        // Merging standard error gives exec and main.out both streams in one.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    private static void awaitPort(int port) throws IOException
    {
        // Up to 200 attempts 50 ms apart, about 10 seconds plus connect time; a connection that
        // opens shows the server listens and is closed at once.
        for (int i = 0; i < 200; i++)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ie)
                {
                    // Interruption becomes an IOException, so callers handle one exception type.
                    throw new IOException(ie);
                }
            }
        }
        throw new IOException("server did not start on port " + port);
    }

    /** Stops the server. */
    public void stop() throws InterruptedException
    {
        // start sets only server and launch sets only process.
        if (server != null)
            server.shutdown();
        if (process != null)
        {
            // Waiting for the exit ensures main.out is complete before callers read it.
            process.destroy();
            process.waitFor();
        }
    }

    /** Opens a connection to the server. */
    public Connection connect() throws IOException
    {
        return new Connection(new Socket("127.0.0.1", port));
    }

    /** Sends one raw request on a connection of its own and reads one response. */
    public Response request(String raw) throws IOException
    {
        try (Connection c = connect())
        {
            c.send(raw);
            // The raw text tells read whether this was HEAD, whose response has no body even with
            // a Content-Length.
            return c.read(raw.startsWith("HEAD "));
        }
    }

    /** Sends a GET for the path with HTTP/1.0 and reads the response. */
    public Response get(String path) throws IOException
    {
        return request("GET " + path + " HTTP/1.0\r\n\r\n");
    }

    /** A connection to the server on which several requests may go. */
    public static final class Connection implements AutoCloseable
    {
        public final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            // Reads fail after 10 seconds instead of hanging a test.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        public void send(String raw) throws IOException
        {
            // ISO-8859-1 writes each char below 256 as one byte.
            out.write(raw.getBytes("ISO-8859-1"));
            out.flush();
        }

        /** Reads one response; a HEAD response has no body. */
        public Response read(boolean head) throws IOException
        {
            Response r = new Response();
            r.statusLine = readLine();
            // null when the server closes without sending anything.
            if (r.statusLine == null)
                return null;
            // The second space-separated token, e.g. 404 in "HTTP/1.0 404 Not Found".
            r.status = Integer.parseInt(r.statusLine.split(" ")[1]);
            for (String line; (line = readLine()) != null && line.length() > 0; )
                r.headers.add(line);
            String cl = r.header("Content-Length");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HEAD, 304, 204 and 1xx responses carry no body, so nothing is read.
            if (head || r.status == 304 || r.status == 204 || r.status < 200)
                ;
            else if (cl != null)
            {
                // Reads exactly Content-Length bytes, or fewer if the stream ends, leaving later
                // bytes for the next response on the same connection.
                int n = Integer.parseInt(cl.trim());
                for (int i = 0, b; i < n && (b = in.read()) >= 0; i++)
                    body.write(b);
            }
            else
                for (int b; (b = in.read()) >= 0; )
                    body.write(b);
            r.body = body.toString("ISO-8859-1");
            return r;
        }

        /** Reads whatever the server sends until it closes the connection. */
        public String readAll() throws IOException
        {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; )
                all.write(b);
            return all.toString("ISO-8859-1");
        }

        private String readLine() throws IOException
        {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n')
                if (c != '\r')
                    b.append((char)c);
            // Drops carriage returns and stops at a line feed; null only at end of stream with
            // nothing read, so a last line without a newline still comes back.
            return (c < 0 && b.length() == 0) ? null : b.toString();
        }

        public void close() throws IOException
        {
            socket.close();
        }
    }

    /** A response: its status, header lines and body. */
    public static final class Response
    {
        public String statusLine;
        public int status;
        public final List<String> headers = new ArrayList<>();
        public String body;

        /** Returns the first value of the named header, or null. */
        public String header(String name)
        {
            for (String h : headers)
            {
                // Compares the text before the first colon case-insensitively and trims the value
                // after it.
                int colon = h.indexOf(':');
                if (h.substring(0, colon).equalsIgnoreCase(name))
                    return h.substring(colon + 1).trim();
            }
            return null;
        }

        public String toString()
        {
            // Lays out the status line, headers, a blank line and the body, for use in assertion
            // messages.
            return statusLine + "\n" + String.join("\n", headers) + "\n\n" + body;
        }
    }
}
