package com.elrovio.tini.http.servlet.loader;

import com.dalsemi.system.classloader.TINIClassLoader;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;

/**
 * A class to manage servlet classes.  This allows servlet classes to be
 * cached and ensures that only one copy of a servlet is loaded at any
 * time while not requiring a copy of the entire HTTP server to be loaded.
 * This is the implementation of {@link ServletClassManager}.
 */
public final class ServletClassManagerImpl extends ServletClassManager
{
    /**
     * One entry per registered name. The loader and servlet are replaced on each reload.
     */
    private static final class ServletEntry
    {
        ServletClassLoader loader;  // The associated loader
        String className;           // Fully qualified class name
        Servlet servlet;            // The servlet instance
        ServletUsage usage;         // For unloading
        /**
         * -1 means never loaded, and is lower than the time of any existing file, so the first
         * check always loads.
         */
        long lastModified = -1;     // The servlet's last modified time
    }

    /**
     * For managing unloading. A servlet becomes eligible for unloading
     * when all active requests finish, i.e. count becomes 0.
     */
    private static final class ServletUsage
    {
        private int count;        // The number of active requests
        private boolean unloading;

        /**
         * Records a request acquiring the servlet. This blocks until
         * unloading stops if it is in progress.
         */
        public synchronized void acquire() throws InterruptedException
        {
            // Loop rather than a single wait, since notifyAll wakes every waiter and the flag must
            // be checked again.
            while (unloading) {
                wait();
            }
            count++;
        }

        /**
         * Records the release of usage. If 0 active requests remain,
         * then 'count' is 0 and this can unload.
         */
        public synchronized void release()
        {
            // The guard keeps count from going negative on a release without a matching acquire.
            if (count > 0) {
                --count;
            }
            if (count == 0) {
                // Wakes an unload waiting in beginUnload.
                notifyAll();
            }
        }

        /**
         * Waits up to the given timeout for 'count' to become 0. This
         * also sets 'unloading'. This should only be called when
         * unloading an entry.
         */
        public synchronized void beginUnload(long timeout)
            throws InterruptedException
        {
            // Do this first so that any new requests block
            unloading = true;
            // Object.wait(0) waits until notified with no limit, so a reload interval of 0 blocks
            // until all requests release.
            if (count > 0) {
                wait(timeout);
            }
        }

        /**
         * Ends the unloading sequence.
         */
        public synchronized void endUnload()
        {
            if (unloading) {
                unloading = false;
                // Lets requests blocked in acquire continue.
                notifyAll();
            }
        }
    }

    private Hashtable servlets = new Hashtable();
    private String classPath; // The class path for the servlets
    /**
     * Shared across callers, so isLoaded reports the last getServlet from any thread.
     */
    private boolean loaded;   // Flag set by getServlet() denoting a load was done
    private long reloadInterval; // If a servlet is to be reloaded, wait this long

    /**
     * Sets the class path for servlets.
     * @param classPath the colon separated class path
     */
    public void setClassPath(String classPath)
    {
        this.classPath = classPath;
    }

    /**
     * Sets the reload interval. If a servlet needs to be reloaded, this
     * is the maximum time to wait for a servlet to complete all active
     * requests. In the event that this expires, then the unloading will
     * take place anyway: there is no exception thrown.
     * @param interval the interval in seconds
     */
    public void setReloadInterval(int interval)
    {
        if (interval < 0) {
            throw new IllegalArgumentException();
        }
        // Seconds to milliseconds in long arithmetic: 30 gives 30000, and large values do not
        // overflow int.
        this.reloadInterval = interval * 1000L;
    }


    /**
     * Registers a servlet name with a class name.
     * @param servletName the name of the servlet
     * @param className the fully qualified class name
     * @exception NullPointerException the servlet name is null
     */
    public void register(String servletName, String className)
    {
        ServletEntry se = new ServletEntry();
        se.className = className;
        se.usage = new ServletUsage();
        // A new entry replaces any earlier one for the same name.
        servlets.put(servletName, se);
    }

    /**
     * Loads a servlet. The given servlet name must have been registered
     * using {@link #register}.
     * @param servletName the name of the servlet
     * @param acquire <code>true</code> to signal that this reference has
     * been acquired and not to unload it until the reference is released
     * with {@link #releaseServlet}; <code>false</code> if reference is
     * released implicitly, e.g. does not use the servlet
     * @return the servlet, or null if it was not registered
     * @exception ClassNotFoundException the class could not be found
     */
    public synchronized Servlet getServlet(String servletName, boolean acquire)
        throws ClassNotFoundException, InstantiationException,
               IllegalAccessException
    {
        ServletEntry se = (ServletEntry)servlets.get(servletName);
        if (se == null) {
            return null;
        }
        // The loader takes the class path current at creation; later setClassPath calls affect
        // only loaders made after that.
        if (se.loader == null) {
            // Create the class loader the first time
            se.loader = new ServletClassLoader(classPath);
        }

        // If the servlet class file is newer than the loaded one
        // then unload it and reload it
        File f = se.loader.getClassFile(se.className);
        // f is null when the class is not on the class path. The class is then found through
        // findServletClass only.
        if (f != null && f.lastModified() > se.lastModified) {
            // Don't unload if the servlet hasn't been loaded yet
            if (se.lastModified >= 0) {
                // A loader can define a class name only once, so a fresh loader is needed after
                // unloading the old one.
                unloadEntry(se);
                se.loader = new ServletClassLoader(classPath);
            }
            // Passing true records the class, so later findServletClass calls on this loader
            // return it.
            se.servlet = (Servlet)se.loader.loadServletClass(
                    f, se.className, true).newInstance();
            se.lastModified = f.lastModified();
            loaded = true;
        } else {
            Class clazz = se.loader.findServletClass(se.className);
            if (se.servlet == null) {
                se.servlet = (Servlet)clazz.newInstance();
                if (f != null) {
                    se.lastModified = f.lastModified();
                }
                loaded = true;
            } else {
                loaded = false;
            }
        }

        // Every unload finishes under this same lock, so unloading is false here and acquire does
        // not block.
        if (acquire) {
            try {
                se.usage.acquire();
            } catch (InterruptedException e) {
            }
        }
        return se.servlet;
    }

    /**
     * Checks if a servlet was loaded with the last {@link #getServlet}.
     * @return <code>true</code> if a servlet was loaded, <code>false</code>
     * if the existing one was used or there was no servlet and none was
     * loaded
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Releases a servlet reference, making it unloadable once all
     * other references are released.
     * @param servletName the name of the servlet
     */
    public void releaseServlet(String servletName)
    {
        ServletEntry se = (ServletEntry)servlets.get(servletName);
        if (se != null) {
            // Not synchronized on the manager, so a release can reach the usage object while an
            // unload holding the manager lock waits in beginUnload.
            se.usage.release();
        }
    }

    private void unloadEntry(ServletEntry entry)
    {
        if (entry.servlet == null) {
            return;
        }
        try {
            // After the interval, or on interrupt, unloading goes ahead even if requests are still
            // active.
            entry.usage.beginUnload(reloadInterval);
        } catch (InterruptedException e) {
        }
        entry.servlet.destroy();
        entry.servlet = null;
        // The servlet is destroyed before its loader's classes are unloaded.
        TINIClassLoader.unloadClasses(entry.loader);
        entry.usage.endUnload();
    }

    /**
     * Unloads a servlet <em>and</em> its class loader.
     * This waits, up to the reload interval, until the servlet is no
     * longer referenced. Do this using the registered name.
     */
    public synchronized void unloadServlet(String servletName)
    {
        ServletEntry entry = (ServletEntry)servlets.get(servletName);
        if (entry != null) {
            unloadEntry(entry);
            // Clearing the loader makes the next getServlet create a new one, and clearing the
            // time makes it load the class file again.
            entry.loader = null;
            entry.lastModified = -1;
        }
    }

    /**
     * Unloads all servlets and their class loaders.
     */
    public synchronized void unloadAll()
    {
        Enumeration e = servlets.elements();
        while (e.hasMoreElements()) {
            unloadEntry((ServletEntry)e.nextElement());
        }
        // Entries are removed as well, so names must be registered again before use.
        servlets.clear();
    }
}
