/*
 * Dispatches to the servlet mapped to a path and makes the request look the way that path implies.
 * A forward wraps the request in ForwardedRequest, which reports this dispatcher's URI, context
 * path, servlet path, path info and query. An include keeps the caller's paths, sets the include
 * attributes while the servlet runs, and restores the earlier values afterwards. Both wrappers put
 * the query's parameters ahead of the request's own, and service releases the servlet to its
 * manager when it is done.
 */
package com.elrovio.tini.http.servlet;

import com.elrovio.tini.http.servlet.loader.ServletClassManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * A dispatcher to the servlet mapped to a path. A forward runs the servlet
 * with the path elements and query of this dispatcher; an include runs it
 * with the javax.servlet.include.* request attributes set. Either way the
 * query's parameters come ahead of the request's own.
 */
public final class ServletRequestDispatcher extends NamedDispatcher
{
    /** The names of the include attributes, in the order of their values. */
    private static final String[] INCLUDE_ATTRIBUTES = {
        "javax.servlet.include.request_uri",
        "javax.servlet.include.context_path",
        "javax.servlet.include.servlet_path",
        "javax.servlet.include.path_info",
        "javax.servlet.include.query_string"
    };

    /** The path, relative to the context. */
    private final String path;

    /** The query string, or null. */
    private final String query;

    /** The context path. */
    private final String contextPath;

    /** The servlet path and the path info. */
    private final String[] parts;

    /**
     * Creates a dispatcher.
     * @param servlet the servlet mapped to the path
     * @param manager the manager to release the servlet to after service, or null
     * @param path the path, without its query
     * @param query the query string, or null
     * @param contextPath the context path
     * @param parts the servlet path and the path info that the mapping gave
     */
    public ServletRequestDispatcher(Servlet servlet, ServletClassManager manager,
        String path, String query, String contextPath, String[] parts)
    {
        super(servlet, manager);
        this.path = path;
        this.query = query;
        this.contextPath = contextPath;
        this.parts = parts;
    }

    public void forward(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException
    {
        if (resp.isCommitted())
            throw new IllegalStateException("Response already committed");
        // The forwarded request also merges the query's parameters, because ForwardedRequest
        // extends QueryRequest.
        service(new ForwardedRequest((HttpServletRequest)req), resp);
    }

    public void include(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException
    {
        // Take contextPath /app, path /a/b.jsp, parts /a and /b.jsp, and query x=1. These give
        // request_uri /app/a/b.jsp, context_path /app, servlet_path /a, path_info /b.jsp and
        // query_string x=1. A null part or query removes its attribute.
        final String[] values = { contextPath + path, contextPath, parts[0], parts[1], query };
        // Earlier values are saved so that a nested include can restore the attributes of the
        // outer one.
        final Object[] saved = new Object[values.length];
        for (int i = 0; i < values.length; i++)
        {
            saved[i] = req.getAttribute(INCLUDE_ATTRIBUTES[i]);
            // Set on the caller's request itself, which the wrapper passes attribute calls to, so
            // the included servlet sees them.
            setAttribute(req, INCLUDE_ATTRIBUTES[i], values[i]);
        }
        try
        {
            service(new QueryRequest((HttpServletRequest)req), resp);
        }
        finally
        {
            // Restored in finally so the attributes come back even when the servlet throws; a null
            // saved value removes the attribute.
            for (int i = 0; i < values.length; i++)
                setAttribute(req, INCLUDE_ATTRIBUTES[i], saved[i]);
        }
    }

    /**
     * Sets an attribute, or removes it for a null value.
     */
    private static void setAttribute(ServletRequest req, String name, Object value)
    {
        if (value == null)
            req.removeAttribute(name);
        else
            req.setAttribute(name, value);
    }

    /**
     * The request with the query's parameters ahead of the request's own.
     */
    private class QueryRequest extends UserRequestWrapper
    {
        /** The query's parameters, each a String[]. */
        private final Hashtable queryParams;

        QueryRequest(HttpServletRequest req)
        {
            super(req);
            // Parsed once per wrapper, so once per dispatch. HttpUtils decodes the query into
            // String[] values keyed by name.
            queryParams = (query == null) ? new Hashtable() : HttpUtils.parseQueryString(query);
        }

        public String getParameter(String name)
        {
            final String[] values = getParameterValues(name);
            // The first value, which comes from the query whenever the query names the parameter.
            return (values == null) ? null : values[0];
        }

        public String[] getParameterValues(String name)
        {
            final String[] own = (String[])queryParams.get(name);
            final String[] rest = super.getParameterValues(name);
            if (own == null)
                return rest;
            if (rest == null)
                return own;
            // Query values come first: query a=1 and request a=2 give {1, 2}.
            final String[] all = new String[own.length + rest.length];
            System.arraycopy(own, 0, all, 0, own.length);
            System.arraycopy(rest, 0, all, own.length, rest.length);
            return all;
        }

        public Enumeration getParameterNames()
        {
            final Vector names = new Vector();
            // Query names come first, then each of the request's names not already listed, so
            // every name appears once.
            for (Enumeration e = queryParams.keys(); e.hasMoreElements(); )
                names.addElement(e.nextElement());
            for (Enumeration e = super.getParameterNames(); e.hasMoreElements(); )
            {
                final Object name = e.nextElement();
                if (!names.contains(name))
                    names.addElement(name);
            }
            return names.elements();
        }
    }

    /**
     * The request as the forwarded-to servlet sees it: the path elements and
     * the query are this dispatcher's.
     */
    private final class ForwardedRequest extends QueryRequest
    {
        ForwardedRequest(HttpServletRequest req)
        {
            super(req);
        }

        public String getRequestURI()
        {
            return contextPath + path;
        }

        public String getContextPath()
        {
            return contextPath;
        }

        public String getServletPath()
        {
            return parts[0];
        }

        public String getPathInfo()
        {
            return parts[1];
        }

        public String getPathTranslated()
        {
            // Translated through the wrapped request's getRealPath. With no path info there is no
            // translated path.
            return (parts[1] == null) ? null : getRealPath(parts[1]);
        }

        public String getQueryString()
        {
            return query;
        }

        /** A relative path is taken from the forwarded-to path. */
        public RequestDispatcher getRequestDispatcher(String target)
        {
            // A relative target is resolved against this dispatcher's directory: path /a/b.jsp and
            // target c.jsp give /a/c.jsp. A path with no / leaves the target as it is.
            return super.getRequestDispatcher(target.startsWith("/") ? target
                : path.substring(0, path.lastIndexOf('/') + 1) + target);
        }
    }
}
