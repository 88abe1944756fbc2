package com.elrovio.tini.http;

import com.dalsemi.system.TINIOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * This is the root of the HTTP server package, a light-weight HTTP server
 * that dispatches connections to a pool of handler threads. This version
 * supports persistent connections and some HTTP 1.1 headers. It also logs
 * requests and server events.
 */
public abstract class HttpServer implements Runnable {
    /**
     * The clock offset in milliseconds.
     */
    // The offset is wall-clock time minus uptime, so time advances with uptime between
    // refreshes. Wall time 1,000,000 at uptime 400 gives an offset of 999,600; at uptime 1,400
    // currentTimeMillis returns 1,001,000.
    private static volatile long clockOffset = System.currentTimeMillis() - TINIOS.uptimeMillis();
    
    /**
     * Returns the current time in milliseconds.
     *
     * @return the current time in milliseconds
     */
    public static long currentTimeMillis() {
        return TINIOS.uptimeMillis() + clockOffset;
    }

    /**
     * Reused for formatting the "Date" header; access is synchronized on it.
     */
    private final Date date = new Date();
    
    /**
     * The last known time zone.
     */
    private String timeZone = TINIOS.getTimeZone();
    
    /**
     * The server information string.
     */
    private static String serverInfo;

    static {
        serverInfo = "Tynamo-TINI/1.0.3";
    }

    /**
     * The bytes of the string "HTTP/1.1".
     */
    static final byte[] HTTP_1_1 = {'H', 'T', 'T', 'P', '/', '1', '.', '1'};

    /**
     * Returns the server image as the name plus version number.
     *
     * @return the server image as the name plus version number
     */
    public String getServerInfo() {
        return serverInfo;
    }
    
    /**
     * Properties for this server.
     */
    Properties properties;
    
    /**
     * The logger for this server.
     */
    protected ServerLogger log;
    
    /**
     * The number of requests logged, in a single-element array that is shared as a context attribute.
     */
    int[] requestCount = new int[1];
    
    /**
     * The MIME type properties.
     */
    private final Properties mimeTypes = new Properties();
    
    /**
     * The hostname; presence of this value indicates that host names should be checked.
     */
    String hostname;
    
    /**
     * The buffer size used to create buffers in handlers.
     */
    int bufferSize;
    
    /**
     * The request timeout in milliseconds.
     */
    private int requestTimeout;
    
    /**
     * The maximum number of handler threads.
     */
    private int maxHandlers;

    /**
     * If shutdown-ability is enabled.
     */
    private boolean shutdownEnabled;
    
    /**
     * The password for shutting down.
     */
    private String shutdownPassword;

    /**
     * The maximum length allowed for the request URI, or -1 for no limit.
     */
    int maxRequestURILength = -1;

    /**
     * If the "Server" header should be sent.
     */
    private boolean sendServerHeader;

    /**
     * The minimum time in milliseconds between the periodic clock refreshes
     * and calls to <code>System.gc</code> done when a handler is released.
     */
    private long minGCInterval;

    /**
     * The uptime of the last periodic clock refresh and garbage collection.
     */
    private volatile long lastGcTime = TINIOS.uptimeMillis();
    
    /**
     * The handler threads; entries are <code>null</code> until created.
     */
    private HandlerThread[] handlers;
    
    /**
     * Handler states.
     */
    private byte[] handlerStates;
    
    /**
     * The number of handlers available.
     */
    private int availableHandlers;

    /**
     * Handler states.
     */
    private static final byte STATE_NEW = 0;
    private static final byte STATE_AVAILABLE = 1;
    private static final byte STATE_BUSY = 2;

    /**
     * This is the object that handles a single connection.
     */
    private static final class HandlerThread extends Thread {
        /**
         * The index of this handler.
         */
        private final int handlerIndex;

        /**
         * The reference to the server.
         */
        private final HttpServer server;

        /**
         * The request that is being processed by this handler.
         */
        private HttpRequest request;

        /**
         * The response that is being processed by this handler.
         */
        private HttpResponse response;

        /**
         * True if the thread should stop.
         */
        private boolean stopped;

        /**
         * The socket being handled. The thread waits until this socket
         * is non-<code>null</code> to start processing an HTTP request.
         */
        private Socket socket;

        /**
         * Constructs a handler.
         *
         * @param server the server to listen to
         * @param index the index of this handler
         */
        HandlerThread(HttpServer server, int index) {
            this.server = server;
            this.handlerIndex = index;
            // The casts mean only a ServletHttpServer can create handlers; any other subclass
            // throws ClassCastException here, on the accept thread.
            this.request = new HttpRequest((ServletHttpServer) server);
            this.response = new HttpResponse((ServletHttpServer) server, request);
        }

        /**
         * Processes connections until stopped.
         * Note that the wait method requires synchronization, so this
         * method is synchronized as well. This also means the this
         * object is locked most of the time, which is OK.
         */
        public synchronized void run() {
            while (!stopped) {
                try {
                    // The null check keeps a socket from being missed when setSocket runs before
                    // this thread first reaches wait; wait can also return without a socket, after
                    // requestStop, which is why stopped is checked again.
                    if (this.socket == null) wait();
                    if (!stopped) {
                        try {
                            processConnection();
                        } catch (Exception e) {
                            // Something went wrong, so log it and move on to the next one
                            server.log.logError("HttpServer: Unexpected error while servicing request", e);
                        }
                    }
                } catch (InterruptedException ex) {
                    // Ignore.
                } catch (OutOfMemoryError ex) {
                    // We're out of memory; we can't do much in this situation, besides trying to restore things as well as possible
                    System.gc();

                    // Release the request and clear the response
                    this.request.release();
                    this.response.closeResponse();

                    System.gc();

                    // Try to close the socket before we clear it
                    if (this.socket != null) {
                        try {
                            this.socket.close();
                        } catch (java.io.IOException ignore) {
                        }
                        this.socket = null;
                    }

                    System.gc();
                } finally {
                    // Release the handler
                    server.releaseHandler(handlerIndex);
                }
            }
        }

        /**
         * Stops this thread as soon as possible.
         */
        void requestStop() {
            // The write happens before the lock is taken, so releasing the monitor after notifyAll
            // makes it visible to run, which rereads it once wait returns.
            stopped = true;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Sets the socket to process. This will never be called if the
         * handler is already processing a request, so it does everything
         * synchronized.
         */
        synchronized void setSocket(Socket socket) {
            // run holds this lock except while it waits, so this call can only take effect while
            // the handler is idle in wait or before it first reaches it.
            this.socket = socket;
            notify();
        }

        /**
         * Handles a single HTTP connection.
         */
        private void processConnection() {
            boolean  keepAlive;
            boolean  chunked;
            // Starts at -1 because the InterruptedIOException handler reads it even when parsing
            // never finished.
            int      protocolVersion = -1;

            try {
                /*
                 * Open the streams and extract the input
                 */
                try {
                    request.open(socket);
                    response.attachSocket(socket);
                } catch (java.io.IOException ex) {
                    // We cannot recover
                    return;
                }

                keepAlive = false;
                for (;;) { // Main loop for persistent connection
                    // Re-initialize or clear the request if needed
                    if (keepAlive) {
                        // Request and response are reused for each request on a persistent
                        // connection and are only reset from the second pass on.
                        request.reset();
                        response.recycle();
                    }

                    /*
                     * Read in the request header; exceptions mean bad stuff
                     */
                    HttpHeaderSet reqHeaders;  // The request's headers

                    try {
                        try {
                            request.parseRequest();
                        } catch (java.io.IOException ex) {
                            // InterruptedIOException is a subclass of IOException, so a read
                            // timeout while the request line or headers are being parsed ends here
                            // and the connection closes without the 408 sent by the outer catch.
                            return;
                        }

                        // Check to see if we were requested to shut down
                        if (server.shutdownEnabled && server.shutdownPassword.equals(request.getRequestURI())) {
                            // Shut down
                            server.sendShutdownResponse(response);
                            // sendShutdownResponse has already called shutdown; returning lets the
                            // finally close this socket, and run then sees stopped.
                            return;
                        }

                        reqHeaders = request.headers;

                        // Determine the protocol version
                        // The minor version for HTTP/1.x, otherwise -1; -1 turns persistence off
                        // below.
                        protocolVersion = HttpServer.parseHttpVersion(request.getProtocol());

                        // The Host header is checked only when the request URI was not absolute.
                        // An IOException here comes from sending the 100 interim response.
                        try {
                            // Validate the request headers
                            server.validateRequestHeaders(protocolVersion, reqHeaders,
                                                          !request.absoluteUri, response);
                        } catch (java.io.IOException ex) {
                            // There is no point in sending a response using a broken stream
                            return;
                        }
                    } catch (HttpStatusException ex) {
                        // Send an error and log it
                        response.sendError(ex.getCode(), ex.getMessage());
                        response.flushBuffer();
                        // Only log when we have a request URI
                        if (request.requestUri != null) server.log.logRequest(request, response);
                        return;
                    }

                    // Send the server header if desired
                    if (server.sendServerHeader) response.addHeader("Server", HttpServer.serverInfo);

                    // If we have a 'Transfer-Encoding: chunked' header, then we
                    // disable persistence
                    chunked = "chunked".equalsIgnoreCase(reqHeaders.getHeader("Transfer-Encoding"));
                    // Persistence needs a request body that is not chunked and a recognized
                    // HTTP/1.x version.
                    keepAlive = !chunked && (protocolVersion >= 0) &&
                                HttpServer.isKeepAlive(reqHeaders, protocolVersion);
                    if (keepAlive) {
                        // Requires a content length if we have a body
                        if ((request.getContentLength() < 0) && (0 != request.methodCode)) {
                            // Only 1.1 and later get an explicit close header; for 1.0 closing is
                            // already the default.
                            if (protocolVersion > 0) {
                                // Connection close was not default, so add the 'close' header
                                response.addHeader("Connection", "close");
                            }
                            keepAlive = false;
                        } else {
                            // Add the keep alive header
                            if (protocolVersion == 0) {
                                response.addHeader("Connection", "Keep-Alive");
                            }
                            request.setKeepAlive(true);
                        }
                    }
                    // Add the chunked encoding
                    if (chunked) request.setChunkedInput(response);

                    String dateStr;  // The date as a String

                    // The Date object is shared by all handler threads, so formatting happens
                    // under its lock.
                    synchronized (server.date) {
                        server.date.setTime(HttpServer.currentTimeMillis());
                        dateStr = HttpStrings.formatHttpDate(server.date);
                    }

                    response.addHeader("Date", dateStr);
                    try {
                        /*
                         * What we do here is up to the subclass
                         */
                        server.handleRequest(request, response);
                    } catch (Exception e) {
                        // We may not be able to send an error
                        server.log.logError("HttpServer: Unexpected error from \"" + 
                                            request.getMethod() + ' ' + request.requestUri + '"', e);
                        // Once committed, headers have already gone out, so no error status can be
                        // sent; the return ends persistence after any handler exception.
                        if (!response.committed) {
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                        }
                        server.log.logRequest(request, response);
                        return;
                    } finally {
                        // Always flush
                        response.flushBuffer();
                    }

                    // Persistence needs a known content length unless no body can follow:
                    // a HEAD request, or a 1xx, 204 or 304 status
                    if (keepAlive && (1 != request.methodCode) &&
                        (HttpServletResponse.SC_NO_CONTENT != response.statusCode) &&
                        (HttpServletResponse.SC_NOT_MODIFIED != response.statusCode) &&
                        ((response.statusCode < 100) || (response.statusCode >= 200)) &&
                        (response.contentLength < 0)) {
                        keepAlive = false;
                    }

                    // Logged after the flush so the logged status and length are final.
                    server.log.logRequest(request, response);

                    // Check to see if we should keep going
                    if (!keepAlive) break;
                }
            } catch (InterruptedIOException ex) {
                // Only 1.1 clients with nothing committed get a 408; everyone else just sees the
                // connection close.
                if ((protocolVersion > 0) && !response.committed) {
                    // HTTP 1.1, response wasn't committed, so send a 'Request Timeout' response and then close the connection
                    response.setHeader("Connection", "close");
                    try {
                        response.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
                        response.flushBuffer();
                    } catch (java.io.IOException ignore) {
                    }
                }
            } catch (java.io.IOException ex) {
                // Only log when we have a request URI
                if (request.requestUri != null) server.log.logRequest(request, response);
            } finally {
                // Clean up for next time and close the socket
                request.release();
                response.closeResponse();
                try {
                    socket.close();
                } catch (java.io.IOException ignore) {
                }
                // Clearing the socket makes run wait for the next setSocket instead of processing
                // this one again.
                this.socket = null;
            }
        }
    }

    /**
     * The socket to use.
     */
    private ServerSocket serverSocket;

    /**
     * Server is closed.
     */
    private volatile boolean closed;

    /**
     * The main loop -- listen for requests and dispatch to handler threads.
     */
    public final void run() {
        // Set up the backlog
        int       backlog = getIntProperty("server.backlog", -1);
        // loadProperties has already replaced missing, unparsable or out-of-range port and backlog
        // values, so parseInt here does not throw for these keys.
        int       port = getIntProperty("server.port", 80);

        // Set up the server socket
        try {
            // A backlog of 0 or -1 uses the ServerSocket default.
            if (backlog > 0) {
                serverSocket = new ServerSocket(port, backlog);
            } else {
                // No backlog, or the backlog parameter was bad
                serverSocket = new ServerSocket(port);
            }
        } catch (java.io.IOException ex) {
            log.logError("Error starting server", ex);
            System.out.println("HttpServer: Error starting server: " + ex);
            return;
        }
        log.logMessage("Server started on port " + port);

        // Display some information
        if (shutdownEnabled) System.out.println("HttpServer: Shutdown password is '" + shutdownPassword + "'.");
        System.out.print("HttpServer: Server started on port ");
        System.out.print(port);
        System.out.println('.');
        // Main accept/dispatch loop
        while (!closed) {
            Socket s = null;

            // kill closes the server socket, so accept throws, the catch runs, and the loop ends
            // on closed.
            try {
                // Wait for a request
                s = serverSocket.accept();

                // Use a timeout so that a connection doesn't sit for long periods of time
                s.setSoTimeout(requestTimeout);

                // Get an available handler
                HandlerThread h = getAvailableHandler();
                // A null handler comes back only after the server was closed; the loop then ends.
                if (h != null) h.setSocket(s);
            } catch (java.io.IOException ignore) {
                // Close the socket if it isn't null
                if (s != null) {
                    try {
                        s.close();
                    } catch (java.io.IOException ignore2) {
                    }
                }
            }
        }
    }

    /**
     * Gets an available handler, waiting until one becomes available.
     *
     * @return an available handler, or <code>null</code> if the server was closed
     */
    private HandlerThread getAvailableHandler() {
        // Wait until a thread becomes available
        for(;;) {
            // First search for a thread that isn't doing anything
            for (int i = maxHandlers; --i >= 0;) {
                // Only the accept thread calls this, so states are set to BUSY without a lock; a
                // handler stores AVAILABLE before its synchronized increment, so after the wait
                // below this thread sees that store.
                switch (handlerStates[i]) {
                    // Threads are created lazily, one per slot on first use, so at most
                    // maxHandlers ever exist; new byte arrays start at 0, which is STATE_NEW.
                    case STATE_NEW:
                        // This was a new thread, so create and start it, and then use it
                        handlers[i] = new HandlerThread(this, i);
                        handlers[i].start();
                        // Fall through
                    case STATE_AVAILABLE:
                        handlerStates[i] = STATE_BUSY;
                        synchronized (handlers) {
                            // One fewer handler is available
                            availableHandlers--;
                        }
                        // We've got a handler, so use it
                        return handlers[i];
                }
            }

            // All the handlers are busy, so wait for one to be released
            synchronized (handlers) {
                // The counter, not the state array, decides when to rescan; releaseHandler raises
                // it and notifies, and kill sets closed and notifies all.
                while ((availableHandlers == 0) && !closed) {
                    try {
                        handlers.wait();
                    } catch (java.lang.InterruptedException ignore) {
                    }
                }
            }

            if (closed) return null;
        }
    }

    /**
     * Sets a handler's state to available.
     *
     * @param index the index of the handler
     */
    private void releaseHandler(int index) {
        handlerStates[index] = STATE_AVAILABLE;

        // Call gc if it is sufficient time since we last called gc.
        final long currentTime = TINIOS.uptimeMillis();
        gc: {
            // The unsynchronized test is cheap; the second test under the lock lets only one of
            // several releasing handlers refresh per interval. With a 30,000 ms interval and the
            // last refresh at uptime 100,000, a release at 125,000 skips and one at 131,000 runs.
            if (!closed && currentTime - lastGcTime >= minGCInterval) {
                synchronized (this) {
                   if (currentTime - lastGcTime < minGCInterval) {
                       break gc;
                   }
                   lastGcTime = currentTime;
                }

                // Runs outside the lock; refreshClock takes the same monitor only for the time
                // zone check.
                refreshClock();
                System.gc();
            }
        }

        synchronized (handlers) {
            availableHandlers++;
            // Only the accept thread waits on this monitor, so waking one waiter is enough.
            handlers.notify();
        }
    }

    /**
     * This method is available to applications that want more frequent time
     * updates with this server. Refresh the clock, rotate the logs, and/or
     * take any other actions as necessary. Note that this function is also
     * called periodically by the framework itself, so the user need not normally
     * call it.
     */
    protected void refreshClock() {
        boolean timeZoneChanged = false;

        // Set the clock
        clockOffset = System.currentTimeMillis() - TINIOS.uptimeMillis();

        // Update the default time zone in case the user changed it;
        // the logger is told whether it changed.
        synchronized (this) {
            String currTz = TINIOS.getTimeZone();

            if (!timeZone.equals(currTz)) {
                timeZone = currTz;
                // Changes the VM-wide default so later zone-dependent formatting in this VM
                // follows the new zone.
                TimeZone.setDefault(TimeZone.getTimeZone(currTz));
                timeZoneChanged = true;
            }
        }

        // Called on every refresh; the flag tells the logger only whether the zone changed.
        log.rotateLogs(timeZoneChanged);
    }

    /**
     * This method allows subclasses to do extra work when the server shuts down.
     */
    protected void onShutdown() {
    }

    /**
     * Load the server's properties. These values are used throughout.
     * Warning messages will be written to the log.
     *
     * @param props the properties to load
     */
    private void loadProperties(Properties props) {
        System.out.println("HttpServer: Processing server properties...");
        log.logMessage("Processing server properties");

        // Set port
        int port = readIntProperty(props, "server.port", 80);
        // Only the property string is repaired; run reads the port back from it.
        if ((port < 0) || (port > 65535)) {
            props.put("server.port", Integer.toString(80));
            log.logMessage("server.port: Port must be in [0,65535]");
        }

        // Set buffer size
        bufferSize = readIntProperty(props, "server.bufferSize", 512);
        if (bufferSize < 2) {
            bufferSize = 512;
            props.put("server.bufferSize", Integer.toString(512));
            log.logMessage("server.bufferSize: Value must be > 1");
        }

        // Set request timeout
        requestTimeout = readIntProperty(props, "server.requestTimeout", 10);
        if (requestTimeout < 0) {
            requestTimeout = 10;
            props.put("server.requestTimeout", Integer.toString(10));
            log.logMessage("server.requestTimeout: Value must be >= 0");
        }
        // Seconds to milliseconds: 10 becomes 10,000.
        requestTimeout *= 1000; // Convert to ms

        // Set the number of handler threads
        maxHandlers = readIntProperty(props, "server.maxHandlers", 4);
        // At least one handler is required because the handler arrays are sized by this value.
        if (maxHandlers < 1) {
            maxHandlers = 4;
            props.put("server.maxHandlers", Integer.toString(4));
            log.logMessage("server.maxHandlers: Value must be >= 1");
        }
        
        // Set the backlog, -1 for default
        int backlog = readIntProperty(props, "server.backlog", -1);
        // 0 and -1 are kept; both make run use the default backlog.
        if ((backlog < 0) && (backlog != -1)) {
            props.put("server.backlog", Integer.toString(-1));
        }

        // See if shutdown-ability is enabled
        shutdownEnabled = readBooleanProperty(props, "server.shutdownEnabled", false);
        
        // Set the minimum interval between calls to System.gc
        minGCInterval = readIntProperty(props, "server.minGCInterval", 30) * 1000L;
        // The product is computed in long; this test catches both 0 and negative settings. 30
        // becomes 30,000 ms.
        if (minGCInterval <= 0) {
            minGCInterval = 30 * 1000L;
            props.put("server.minGCInterval", Integer.toString(30));
            log.logMessage("server.minGCInterval: Value must be > 0");
        }

        // Read the maximum request URI length, -1 for no limit
        maxRequestURILength =
                readIntProperty(props, "server.maxRequestURILength", -1);
        if (maxRequestURILength < -1) {
            maxRequestURILength = -1;
            props.put("server.maxRequestURILength", "-1");
        }

        // See if the "Server" header should be sent
        sendServerHeader = readBooleanProperty(props, "server.sendServerHeader", false);
        
        // Set the root directory
        String rootDir = props.getProperty("server.rootDir");
        if (rootDir != null) {
            // Check that the root exists
            if (!new File(rootDir).isDirectory()) {
                log.logMessage("server.rootDir: " + "Directory '" + rootDir + "' does not exist");
            }
        } else {
            // A missing root directory only produces a warning; startup continues.
            props.put("server.rootDir", "/http-root");
            if (!new File("/http-root").isDirectory()) {
                String warning = "Directory '" + "/http-root" + "' does not exist";
                log.logMessage("Warning: " + warning);
                System.err.println("HttpServer: Warning: " + warning);
            }
        }

        // Set the default welcome file
        if (props.getProperty("server.welcomeFile") == null) {
            props.put("server.welcomeFile", "index.html");
        }
        
        // Get the host name, if present
        this.hostname = props.getProperty("server.hostname");
        
        // Load the MIME types if given
        String mimeTypesFile = props.getProperty("server.mimeTypesFile");
        if (mimeTypesFile != null) {
            try {
                FileInputStream fin = new FileInputStream(mimeTypesFile);
                // Keys must include the dot and be lowercase, since getContentTypeFor looks up a
                // lowercased suffix such as ".html".
                try {
                    mimeTypes.load(fin);
                } finally {
                    try {
                        fin.close();
                    } catch (java.io.IOException ignore) {
                    }
                }
            } catch (java.io.IOException ex) {
                log.logError("Error loading MIME type properties file '" + mimeTypesFile + "': ", ex);
            }
        }
    }

    /**
     * Convenience function to retrieve an integer, inserting defaults for undefined values.
     * When the value is defined, but invalid, a warning message is written to the log.
     *
     * @param props the properties to retrieve from
     * @param propName the name of the property
     * @param defaultValue the value to return if the value is undefined
     * @return integer up to its range specified by Integer.parseInt
     */
    int readIntProperty(Properties props, String propName, int defaultValue) {
        // Defaults are written back so getIntProperty and the verbose listing see the values
        // actually in effect.
        String str = props.getProperty(propName);

        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                props.put(propName, Integer.toString(defaultValue));
                log.logMessage(propName + ": Invalid number");
                return defaultValue;
            }
        } else {
            // There was no property
            props.put(propName, Integer.toString(defaultValue));
            return defaultValue;
        }
    }

    /**
     * Convenience function to retrieve a boolean, inserting defaults for undefined values.
     *
     * @param props the properties to retrieve from
     * @param propName the name of the property
     * @param defaultValue the value to return if the value is undefined
     * @return <code>true</code> if the value is "true"
     */
    static boolean readBooleanProperty(Properties props, String propName, boolean defaultValue) {
        String str = props.getProperty(propName);

        if (str != null) {
            // Any defined value other than "true", ignoring case, is false and is not written
            // back.
            return "true".equalsIgnoreCase(str);
        } else {
            // There was no property
            props.put(propName, defaultValue ? "true" : "false");
            return defaultValue;
        }
    }
    
    /**
     * Sets the shutdown password if enabled. This also writes the password
     * to the password file if specified.
     */
    private void writeShutdownPassword() {
        // Set the password
        shutdownPassword = "/" + HttpStrings.createLongId();

        // Write the password to the password file
        String passFile = properties.getProperty("server.shutdownPasswordFile");
        if (passFile != null) {
            try {
                PrintStream out = new PrintStream(new FileOutputStream(passFile));
                // The password starts with "/", so it is exactly the request URI a client must
                // send to trigger shutdown.
                out.println(shutdownPassword);
                out.flush();
                out.close();
            } catch (java.io.IOException ex) {
                log.logError("Error writing shutdown password to '" + passFile + "': ", ex);
            }
        }
    }

    /**
     * Retrieves a property from the current properties if it exists.
     *
     * @param key the key for the property
     * @return the property, or <code>null</code> if not found
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Convenience function to retrieve an integer, with defaults for undefined values.
     *
     * @param propName the name of the property
     * @param defaultValue the value to return if the value is undefined
     * @return integer up to its range specified by Integer.parseInt
     */
    public int getIntProperty(String propName, int defaultValue) {
        String str = properties.getProperty(propName);
        // Unlike readIntProperty, this throws NumberFormatException for unparsable values of keys
        // not normalized by loadProperties.
        return (str == null) ? defaultValue : Integer.parseInt(str);
    }
    
    /**
     * Looks up the file's content type, returning "application/octet-stream" if it
     * has no extension or if the extension is unknown.
     * 
     * @param name the name of the file
     * @return the content type, or "application/octet-stream" if it can't be determined
     */
    public String getContentTypeFor(String name) {
        int posn = name.lastIndexOf('.');
        if (posn >= 0) {
            // The suffix keeps its dot and is lowercased: "Photo.JPG" looks up ".jpg", and
            // "a.tar.gz" looks up ".gz".
            String t = mimeTypes.getProperty(name.substring(posn).toLowerCase());
            if (t != null) {
                return t;
            }
        }
        
        // Fallback value
        return "application/octet-stream";
    }

    /**
     * Constructs a server with a given set of properties.
     * <code>server.verbose</code> -- if <code>"true"</code>, then the properties will be written
     * to the server's log, or to <code>System.out</code> if there is none
     *
     * @param props the server properties
     */
    protected HttpServer(Properties props) {
        if (props == null) {
            props = new Properties();
        }

        // Set the properties
        this.properties = props;

        // Create the log
        log = new ServerLogger(this);

        // Display some informative stuff
        log.logMessage(serverInfo);
        log.logMessage("http://www.server.example/");
        log.logMessage("(c) 2002-2005 Example Author");
        System.out.println(serverInfo);
        System.out.println("http://www.server.example/");
        System.out.println("(c) 2002-2005 Example Author");

        // Is the server licensed for commercial use?
        String licenceStr = props.getProperty("tynamo.licence");
        // The licence entry is removed so the verbose listing and getProperty never expose it.
        if (licenceStr != null) {
            // Don't reveal the licence
            props.remove("tynamo.licence");

            // See if it's valid
            int bar = licenceStr.lastIndexOf('|');

            if (bar >= 0) {
                StringBuffer buf = new StringBuffer();
                // Split at the last '|': "A|B" becomes "Licensed to: A (B)". A value without '|'
                // is treated as unlicensed.
                buf.append("Licensed to: ").append(licenceStr.substring(0, bar))
                   .append(" (").append(licenceStr.substring(bar + 1)).append(')');
                licenceStr = buf.toString();
                System.out.println(licenceStr);
                log.logMessage(licenceStr);

                // serverInfo is static, so each constructed server appends another suffix.
                serverInfo += " (Commercial)";
            } else {
                licenceStr = null;
            }
        }
        if (licenceStr == null) {
            licenceStr = "Not licensed for commercial use.";
            System.out.println(licenceStr);
            log.logMessage(licenceStr);

            serverInfo += " (Non-commercial)";
        }

        // Process the server properties
        loadProperties(this.properties);
        // Set up the shutdown password if needed
        if (shutdownEnabled) writeShutdownPassword();

        // Initialize handlers
        handlers = new HandlerThread[maxHandlers];
        // maxHandlers is known only after loadProperties, so the handler arrays are sized here;
        // every slot starts as STATE_NEW and available.
        handlerStates = new byte[maxHandlers]; // All entries are 0 by default
        availableHandlers = handlers.length;

        // If the server is verbose, list the properties
        if ("true".equalsIgnoreCase(props.getProperty("server.verbose"))) {
            // Write the properties to either the server log or System.out
            if (log.serverLog != null) {
                props.list(log.serverLog);
            } else {
                props.list(System.out);
            }
        }
    }

    /**
     * Sends the server shutdown message. It calls <code>shutdown</code> when complete.
     *
     * @param response the response to send new data to
     */
    private void sendShutdownResponse(HttpResponse response) {
        // Return the notice
        try {
            // Send the text message in super quick format
            response.addHeader("Expires", "0");
            response.setContentType("text/html");
            response.setContentLength(HttpServer.SHUTDOWN_PAGE.length());
            OutputStream outStream = response.getBodyStream();
            HttpStrings.print(outStream, HttpServer.SHUTDOWN_PAGE);
            outStream.flush();
        } catch (java.io.IOException ignore) {
        }
        // Shutdown goes ahead even if the page could not be written; it runs on the handler thread
        // that served this request.
        shutdown();
    }

    /**
     * The shutdown message page.
     */
    private static final String SHUTDOWN_PAGE =
            "<html><head><title>Shutdown</title></head><body><h1>Server shutdown.</h1></body></html>";

    /**
     * Attempts to perform a relatively clean shutdown.
     */
    public final void shutdown() {
        // Shut things down. There shouldn't be any good reason not to kill the server loop.
        kill();
        // kill runs first so no new connections are dispatched while subclasses clean up; the log
        // is closed last so the final message is still written.
        onShutdown();

        // Game over
        System.out.println("HttpServer: Server shutdown.");
        log.logMessage("Server shutdown");
        log.close();
    }

    /**
     * Kill the server dead.
     * @see #shutdown
     */
    public final void kill() {
        // closed is set before the socket is closed, so the accept loop sees it when accept
        // throws.
        closed = true;
        try {
            serverSocket.close();
        } catch (java.io.IOException ignore) {
        }

        // Trigger notifications
        synchronized (handlers) {
            // Wakes the accept thread if it is waiting for a handler, so getAvailableHandler can
            // return null.
            handlers.notifyAll();
        }

        // Stop all the handlers
        for (int i = handlers.length; --i >= 0;) {
            // Only handlers that were started exist; they are asked to stop, not waited on.
            if (handlers[i] != null) handlers[i].requestStop();
        }
    }
    
    /**
     * Handles a request that has been received by this server.
     * 
     * @param req the request
     * @param resp the response
     * @exception IOException thrown for whatever reason; if the response is not yet
     *            committed, an error is sent to the client using
     *            {@link com.elrovio.tini.http.HttpResponse#sendError}
     */
    protected abstract void handleRequest(HttpRequest req, HttpResponse resp)
            throws java.io.IOException;

    /**
     * Detect if we have a persistent connection.
     *
     * @param reqHeaders the request headers; if the server is talking to an HTTP/1.0 client,
     *                   then the "Connection" values other than "Keep-Alive" are removed
     * @param protocolVersion the minor protocol version
     * @return <code>true</code> if this is a keep alive connection
     * @see #parseHttpVersion
     */
    private static boolean isKeepAlive(HttpHeaderSet reqHeaders, int protocolVersion) {
        boolean keepAlive;

        // Detect persistence
        String connType = reqHeaders.getHeader("Connection");

        if (null != connType) {
            // HTTP/1.0 closes by default and persists only on an explicit Keep-Alive. "Keep-Alive,
            // TE" keeps the connection and removes the value "TE".
            if (protocolVersion == 0) {
                // HTTP 1.0, so look for 'Keep-Alive'
                keepAlive = false;

                if (connType.indexOf(',') >= 0) {
                    StringTokenizer connTypes = new StringTokenizer(connType, ", \t");

                    while (connTypes.hasMoreTokens()) {
                        String cType = connTypes.nextToken();
                        if ("Keep-Alive".equalsIgnoreCase(cType)) {
                            // What we were looking for
                            keepAlive = true;
                        } else {
                            // Remove the header value whose value is not "Keep-Alive"
                            reqHeaders.removeValue(cType);
                        }
                    }
                } else if ("Keep-Alive".equalsIgnoreCase(connType)) {
                    // Less complex version
                    keepAlive = true;
                } else {
                    reqHeaders.removeValue(connType);
                }
            } else {
                // HTTP 1.1 or greater, so look for 'close'
                keepAlive = true;

                // HTTP/1.1 persists by default unless a close token appears: "TE, close" gives
                // false.
                if (connType.indexOf(',') >= 0) {
                    StringTokenizer connTypes = new StringTokenizer(connType, ", \t");

                    while ((connTypes.hasMoreTokens()) && keepAlive) {
                        if ("close".equalsIgnoreCase(connTypes.nextToken())) {
                            // What we were looking for
                            keepAlive = false;
                        }
                    }
                } else if ("close".equalsIgnoreCase(connType)) {
                    // Less complex version
                    keepAlive = false;
                }
            }
        } else {
            // No connection given, so for HTTP 1.1, still assume a keep-alive
            keepAlive = (protocolVersion > 0);
        }
        return keepAlive;
    }
    
    /**
     * Checks to see if the given host is valid according to the server's
     * hostname. If the hostname or the host value is <code>null</code> then
     * nothing is checked.
     * 
     * @param requestHost the host name the request header contains, or its
     *                        absolute URI equivalent
     * @exception HttpStatusException <code>Host</code> field invalid
     */
    void checkHost(String requestHost) throws HttpStatusException {
        if ((hostname != null) && (requestHost != null)) {
            // Remove the port number if it's there, and check it against the server socket's port
            int posn = requestHost.indexOf(':');
            if (posn >= 0) {
                String portStr = requestHost.substring(posn + 1);
                requestHost = requestHost.substring(0, posn);
                // Check for a port mismatch
                boolean portMismatch = true;

                try {
                    // portMismatch starts true, so a port that does not parse counts as a
                    // mismatch; "host:8080" passes only if the socket listens on 8080.
                    portMismatch = serverSocket.getLocalPort() != Integer.parseInt(portStr);
                } catch(NumberFormatException ignore) {
                }
                if (portMismatch) {
                    throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Port in host does not match request.");
                }
            }
            // Now check the host names
            if (!requestHost.equalsIgnoreCase(hostname)) {
                throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Invalid host.");
            }
        }
    }
    
    /**
     * Checks the host and also provides support for some other headers.
     * 
     * @param protocolVersion the minor protocol version, as returned by {@link #parseHttpVersion}
     * @param reqHeaders the request headers to validate
     * @param checkHostHeader <code>true</code> to check the "Host" header with {@link #checkHost}
     * @param resp the response stream to send <code>100 (Continue)</code> to
     * @exception HttpStatusException the fields in the given headers were unacceptable
     * @exception IOException an error occurred when sending the interim response
     */
    private void validateRequestHeaders(int protocolVersion, HttpHeaderSet reqHeaders,
                                        boolean checkHostHeader, HttpResponse resp)
            throws HttpStatusException, java.io.IOException {
        String reqHead;  // The request header

        // Check the host value, which is required in HTTP 1.1 requests
        reqHead = reqHeaders.getHeader("Host");
        // A configured hostname is enforced for any version when a Host header is present; the 1.1
        // rule below also requires one.
        if (checkHostHeader) checkHost(reqHead);

        if (protocolVersion > 0) {
            // The client must use a specific host value. If it does not, then it is an unacceptable request
            if (reqHead == null) {
                throw new HttpStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing 'Host' header.");
            }
            // Support the 100 continue status
            String expectValue = reqHeaders.getHeader("Expect");
            // An empty Expect header is ignored.
            if ((expectValue != null) && (expectValue.length() > 0)) {
                if (!"100-continue".equalsIgnoreCase(expectValue)) {
                    // Looks like something not supported
                    throw new HttpStatusException(HttpServletResponse.SC_EXPECTATION_FAILED,
                                                  "This server provides only limited support for the 'Expect' header.");
                } else {
                    // The interim 100 goes out before the handler reads the body; a write failure
                    // propagates as IOException.
                    resp.sendInterim(HttpServletResponse.SC_CONTINUE);
                }
            }
            // Check the transfer encoding
            reqHead = reqHeaders.getHeader("Transfer-Encoding");
            // Only a single value of chunked or identity is accepted; a list such as "gzip,
            // chunked" gets 501.
            if ((reqHead != null) && !"chunked".equalsIgnoreCase(reqHead) &&
                !"identity".equalsIgnoreCase(reqHead)) {
                // Looks like something not supported
                throw new HttpStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED,
                                              "Unimplemented transfer encoding: " + reqHead);
            }
        }
        // Content encoding doesn't depend on the protocol version
        reqHead = reqHeaders.getHeader("Content-Encoding");
        // Checked for every version, and any value other than identity gets 415.
        if ((reqHead != null) && !"identity".equalsIgnoreCase(reqHead)) {
            // We can only handle identity
            throw new HttpStatusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                                          "Unsupported content encoding: " + reqHead);
        }
    }

    /**
     * Parses a protocol string of the form "HTTP/major.minor".
     *
     * @return the minor version if the major version is 1, otherwise -1
     * @see #validateRequestHeaders
     */
    private static int parseHttpVersion(String protocol) {
        int posn,
            posn2;
        int maj,
            min;  // Major, minor

        if ((posn = protocol.indexOf('/')) >= 0) {
            // Without a dot posn2 is -1, so the major loop never runs, maj stays -1 and the result
            // is -1.
            posn2 = protocol.indexOf('.', posn + 1);

            // Check the major version
            maj = -1;

            for (int i = posn + 1; i < posn2; i++) {
                char ch = protocol.charAt(i);

                if ((ch >= '0') && (ch <= '9')) {
                    // maj stays -1 when there are no digits, so "HTTP/.1" gives -1.
                    if (maj < 0) maj = 0;
                    maj = maj * 10 + (ch - '0');
                } else {
                    return -1;
                }
            }
            if (maj == 1) {
                // Read the minor version
                min = -1;

                for (int i = posn2 + 1; i < protocol.length(); i++) {
                    char ch = protocol.charAt(i);

                    if ((ch >= '0') && (ch <= '9')) {
                        if (min < 0) min = 0;
                        min = min * 10 + (ch - '0');
                    } else {
                        return -1;
                    }
                }
                // "HTTP/1.1" gives 1, "HTTP/1.0" gives 0, "HTTP/1." gives -1 and "HTTP/2.0" gives
                // -1.
                return min;
            }
        }
        return -1;
    }
}
