package com.elrovio.tini.http.servlet.loader;

import javax.servlet.Servlet;

/**
 * A class to manage servlet classes.  This allows servlet classes to be
 * cached and ensures that only one copy of a servlet is loaded at any
 * time while not requiring a copy of the entire HTTP server to be loaded.
 */
public abstract class ServletClassManager
{
    /**
     * Gets an instance of a servlet class manager.
     * @return an instance on success, null if one could not be created
     */
    public static ServletClassManager getInstance()
    {
        // Returns null if the implementation cannot be found or instantiated, so callers must
        // check the result.
        ServletClassManager manager = null;
        try {
            // Loading the implementation by name leaves this class without a compile-time
            // reference to it. Each call creates a new instance with its own registry, not a
            // shared one.
            manager = (ServletClassManager)Class.forName(
                "com.elrovio.tini.http.servlet.loader.ServletClassManagerImpl").newInstance();
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        // The exceptions above are swallowed; null is the only sign of failure.
        return manager;
    }

    /**
     * Sets the class path for servlets.
     * @param classPath the colon separated class path
     */
    public abstract void setClassPath(String classPath);

    /**
     * Sets the reload interval. If a servlet needs to be reloaded, this
     * is the maximum time to wait for a servlet to complete all active
     * requests. In the event that this expires, then the unloading will
     * take place anyway: there is no exception thrown.
     * @param interval the interval in seconds
     */
    public abstract void setReloadInterval(int interval);


    /**
     * Registers a servlet name with a class name.
     * @param servletName the name of the servlet
     * @param className the fully qualified class name
     * @exception NullPointerException the servlet name is null
     */
    public abstract void register(String servletName, String className);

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
    public abstract Servlet getServlet(String servletName, boolean acquire)
        throws ClassNotFoundException, InstantiationException,
               IllegalAccessException;

    /**
     * Checks if a servlet was loaded with the last {@link #getServlet}.
     * @return <code>true</code> if a servlet was loaded, <code>false</code>
     * if the existing one was used or there was no servlet and none was
     * loaded
     */
    public abstract boolean isLoaded();

    /**
     * Releases a servlet reference, making it unloadable once all
     * other references are released.
     * @param servletName the name of the servlet
     */
    public abstract void releaseServlet(String servletName);

    /**
     * Unloads a servlet <em>and</em> its class loader.
     * This waits, up to the reload interval, until the servlet is no
     * longer referenced. Do this using the registered name.
     */
    public abstract void unloadServlet(String servletName);

    /**
     * Unloads all servlets and their class loaders.
     */
    public abstract void unloadAll();
}
