/*
 * Starts the web server from the command line: it loads the properties file named by the single
 * argument, registers a URL handler factory that serves the mailto protocol with Handler.instance,
 * then runs a ServletHttpServer built from those properties on a new thread.
 */
package com.elrovio.tini.http;

import com.elrovio.protocol.mailto.Handler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Properties;

/**
 * The entry point.
 */
public class Main
{
    private Main() { }

    public static void main(String[] args)
        throws java.io.IOException
    {
        // A wrong argument count and a missing file both exit with status 0.
        if (args.length != 1)
        {
            System.out.println("Usage: Main <webserver.props file>");
            System.exit(0);
        }

        Properties props = new Properties();
        try
        {
            FileInputStream fis = new FileInputStream(args[0]);
            // Read errors other than a missing file propagate out of main.
            props.load(fis);
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
            }
        }
        catch (FileNotFoundException e)
        {
            System.err.println(
                "HttpServer: Properties file '" + args[0] + "' not found.");
            System.exit(0);
        }

        // The factory can be set only once per JVM; a second call throws an Error.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
        {
            /**
             * Fetch the handler for the given protocol.
             */
            public URLStreamHandler createURLStreamHandler(String protocol)
            {
                if ("mailto".equalsIgnoreCase(protocol))
                {
                    return Handler.instance;
                }
                else
                {
                    // Returning null lets URL fall back to its default handler for other
                    // protocols.
                    return null;
                }
            }
        });

        System.out.println("Starting web server...");

        // main returns once the thread starts; the server keeps running on it.
        new Thread(new ServletHttpServer(props)).start();
    }
}
