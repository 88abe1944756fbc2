/*
 * Holds what a servlet is given at init: the context, the servlet's name, and init parameters
 * parsed once from a single string. Lookups read the parsed pairs. When no string is given, every
 * name gives null and the name list is empty.
 */
package com.elrovio.tini.http.servlet;

import com.elrovio.util.EmptyEnumeration;
import com.elrovio.util.NVPairs;
import com.elrovio.util.NameValueParser;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet's configuration: its name, its context and its init parameters.
 */
public final class ServletConfigImpl implements ServletConfig
{
    /** The servlet context. */
    private final ServletContext context;

    /** The servlet name. */
    private final String servletName;

    /** The init parameters, or null if there are none. */
    private NVPairs initParams;

    /**
     * Creates a configuration.
     * @param context the servlet context
     * @param servletName the name of the servlet
     * @param initParams name=value pairs separated by commas, or null for none
     */
    public ServletConfigImpl(ServletContext context, String servletName, String initParams)
    {
        this.context = context;
        this.servletName = servletName;
        if (initParams != null)
        {
            // The field is set before parsing because the callback adds to it: "a=1,b=2" adds a
            // with 1 and b with 2.
            this.initParams = new NVPairs(2);
            new NameValueParser('=', ',')
            {
                public void handlePair(final String name, final String value)
                {
                    ServletConfigImpl.this.initParams.addValue(name, value);
                }
            }.parse(initParams);
        }
    }

    public String getInitParameter(String name)
    {
        // No parameter string was given, so no name has a value.
        if (initParams == null)
            return null;
        return (String)initParams.getValue(name);
    }

    public Enumeration getInitParameterNames()
    {
        // Returns an empty enumeration instead of null, so callers can loop without checking
        // first.
        if (initParams == null)
            return EmptyEnumeration.EMPTY;
        return initParams.names();
    }

    public ServletContext getServletContext()
    {
        return context;
    }

    public String getServletName()
    {
        return servletName;
    }
}
