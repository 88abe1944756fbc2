/*
 * Implements HttpServletRequest by passing every call unchanged to one wrapped request, so a
 * subclass can change a few answers and inherit the rest. Attributes, session, body and headers
 * all stay those of the wrapped request. Setting an attribute through the wrapper sets it on the
 * wrapped request, and reading the body through the wrapper consumes the same body.
 */
package com.elrovio.tini.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request that hands every call to the wrapped request. Subclasses
 * override the calls that they answer themselves.
 */
public class UserRequestWrapper implements HttpServletRequest
{
    /** The wrapped request. */
    private final HttpServletRequest request;

    /**
     * Wraps the given request.
     * @param request the request to hand the calls to
     */
    public UserRequestWrapper(HttpServletRequest request)
    {
        // Kept for the wrapper's whole life; every method below uses it.
        this.request = request;
    }

    public Object getAttribute(String name)
    {
        return request.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        return request.getAttributeNames();
    }

    public String getCharacterEncoding()
    {
        return request.getCharacterEncoding();
    }

    public int getContentLength()
    {
        return request.getContentLength();
    }

    public String getContentType()
    {
        return request.getContentType();
    }

    /**
     * The same stream the wrapped request gives, so bytes read through either are gone for the
     * other.
     */
    public ServletInputStream getInputStream() throws IOException
    {
        return request.getInputStream();
    }

    public Locale getLocale()
    {
        return request.getLocale();
    }

    public Enumeration getLocales()
    {
        return request.getLocales();
    }

    public String getParameter(String name)
    {
        // Answered by the wrapped request directly, not through getParameterValues. A subclass
        // that changes parameter values must override this too, as QueryRequest does.
        return request.getParameter(name);
    }

    public Enumeration getParameterNames()
    {
        // Also independent of getParameterValues, so a subclass that merges parameters overrides
        // it as well.
        return request.getParameterNames();
    }

    public String[] getParameterValues(String name)
    {
        return request.getParameterValues(name);
    }

    public String getProtocol()
    {
        return request.getProtocol();
    }

    public BufferedReader getReader() throws IOException
    {
        return request.getReader();
    }

    public String getRealPath(String path)
    {
        return request.getRealPath(path);
    }

    public String getRemoteAddr()
    {
        return request.getRemoteAddr();
    }

    public String getRemoteHost()
    {
        return request.getRemoteHost();
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // The path goes to the wrapped request unchanged, so a relative path is resolved however
        // that request resolves it. ForwardedRequest makes it absolute before calling here.
        return request.getRequestDispatcher(path);
    }

    public String getScheme()
    {
        return request.getScheme();
    }

    public String getServerName()
    {
        return request.getServerName();
    }

    public int getServerPort()
    {
        return request.getServerPort();
    }

    public boolean isSecure()
    {
        return request.isSecure();
    }

    public void removeAttribute(String name)
    {
        request.removeAttribute(name);
    }

    /**
     * Writes through to the wrapped request, so the attribute outlives the wrapper.
     */
    public void setAttribute(String name, Object o)
    {
        request.setAttribute(name, o);
    }

    public String getAuthType()
    {
        return request.getAuthType();
    }

    public String getContextPath()
    {
        return request.getContextPath();
    }

    public Cookie[] getCookies()
    {
        return request.getCookies();
    }

    public long getDateHeader(String name)
    {
        return request.getDateHeader(name);
    }

    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    public Enumeration getHeaderNames()
    {
        return request.getHeaderNames();
    }

    public Enumeration getHeaders(String name)
    {
        return request.getHeaders(name);
    }

    public int getIntHeader(String name)
    {
        return request.getIntHeader(name);
    }

    public String getMethod()
    {
        return request.getMethod();
    }

    public String getPathInfo()
    {
        // The path methods report the wrapped request's paths unless a subclass overrides them, as
        // ForwardedRequest does.
        return request.getPathInfo();
    }

    public String getPathTranslated()
    {
        return request.getPathTranslated();
    }

    public String getQueryString()
    {
        return request.getQueryString();
    }

    public String getRemoteUser()
    {
        return request.getRemoteUser();
    }

    public String getRequestURI()
    {
        return request.getRequestURI();
    }

    public String getRequestedSessionId()
    {
        return request.getRequestedSessionId();
    }

    public String getServletPath()
    {
        return request.getServletPath();
    }

    public HttpSession getSession()
    {
        return request.getSession();
    }

    public HttpSession getSession(boolean create)
    {
        return request.getSession(create);
    }

    public java.security.Principal getUserPrincipal()
    {
        return request.getUserPrincipal();
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return request.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return request.isRequestedSessionIdFromURL();
    }

    /**
     * The older spelling of isRequestedSessionIdFromURL. The interface declares both, so both are
     * passed on.
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        return request.isRequestedSessionIdFromUrl();
    }

    public boolean isRequestedSessionIdValid()
    {
        return request.isRequestedSessionIdValid();
    }

    public boolean isUserInRole(String role)
    {
        return request.isUserInRole(role);
    }
}
