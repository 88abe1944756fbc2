/*
 * Runs a given servlet for a forward or an include, passing the caller's request and response
 * unchanged. Both go through service, which hands the servlet back to its manager afterwards, even
 * when the servlet throws. A forward is refused once the response is committed; an include never
 * is.
 */
package com.elrovio.tini.http.servlet;

import com.elrovio.tini.http.servlet.loader.ServletClassManager;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A dispatcher to a servlet found by its name; it changes no path.
 */
public class NamedDispatcher implements RequestDispatcher
{
    /** The servlet to dispatch to. */
    private final Servlet servlet;

    /** The manager that the servlet was acquired from, or null. */
    private final ServletClassManager manager;

    /**
     * Creates a dispatcher.
     * @param servlet the servlet to dispatch to
     * @param manager the manager to release the servlet to after service, or null
     */
    public NamedDispatcher(Servlet servlet, ServletClassManager manager)
    {
        this.servlet = servlet;
        this.manager = manager;
    }

    public void forward(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException
    {
        // Checked before the servlet runs, so a refused forward writes nothing.
        if (resp.isCommitted())
            throw new IllegalStateException("Response already committed");
        service(req, resp);
    }

    public void include(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException
    {
        service(req, resp);
    }

    /**
     * Runs the servlet and then releases it from the manager, if there is one.
     */
    protected final void service(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            servlet.service(req, resp);
        }
        finally
        {
            // The servlet is released by the name in its config, so a config must be set whenever
            // a manager is given.
            if (manager != null)
                manager.releaseServlet(servlet.getServletConfig().getServletName());
        }
    }
}
