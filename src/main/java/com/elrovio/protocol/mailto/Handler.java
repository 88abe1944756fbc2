/*
 * Maps mailto: URLs to a new MailtoConnection for each open, through one shared handler instance.
 */
package com.elrovio.protocol.mailto;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The stream handler for mailto: URLs; it opens a {@link MailtoConnection}.
 */
public final class Handler extends URLStreamHandler {
    /** The shared handler. */
    public static final Handler instance = new Handler();

    /**
     * Opens a connection to the given mailto: URL.
     * @param url the URL.
     */
    protected URLConnection openConnection(URL url) {
        // A fresh connection every time; nothing is kept between calls.
        return new MailtoConnection(url);
    }
}
