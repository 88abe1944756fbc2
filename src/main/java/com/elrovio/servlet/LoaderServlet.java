/*
 * Serves each request by loading the servlet class named in the first path-info segment and
 * running it for that single request. The class is loaded through a new ServletClassLoader, then
 * instantiated, initialised, given the request and destroyed, and finally every class that loader
 * brought in is unloaded. The inner servlet sees a rewritten request: LoaderServlet's own mount
 * becomes part of the context path, the class name becomes the servlet path, and the rest of the
 * path becomes the path info. A missing path or class gives 404, and a class that is not a Servlet
 * gives 403.
 */
package com.elrovio.servlet;

import com.dalsemi.system.classloader.TINIClassLoader;
import com.elrovio.tini.http.servlet.ServletConfigImpl;
import com.elrovio.tini.http.servlet.UserRequestWrapper;
import com.elrovio.tini.http.servlet.loader.ServletClassLoader;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the servlet class named by the first path segment and runs it
 * for this request.
 */
public class LoaderServlet extends HttpServlet
{
    /** The class path. */
    private String classPath;

    public void init() throws ServletException
    {
	// Null when the init parameter is absent; the value is handed unchanged to every per-request
	// loader.
	classPath = getInitParameter("classpath");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	// POST is handled exactly like GET.
	doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	String subPathInfo, pathInfo;
	String className;

	pathInfo = req.getPathInfo();
	if (pathInfo == null) {
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	// The search starts at index 1 to skip the leading slash: "/Foo/a/b" gives className "Foo" and
	// subPathInfo "/a/b", while "/Foo" gives "Foo" and null.
	int slashIndex = pathInfo.indexOf('/', 1);
	if (slashIndex >= 0) {
	    subPathInfo = pathInfo.substring(slashIndex);
	    className = pathInfo.substring(1, slashIndex);
	} else {
	    subPathInfo = null;
	    className = pathInfo.substring(1);
	}

	// A new loader is built for every request, and the finally block below unloads its classes, so
	// no class it loaded outlives the request.
	ServletClassLoader loader = new ServletClassLoader(classPath);

	Class c;
	// A null file sends the lookup to findServletClass; otherwise the class is loaded from that
	// file, and a ClassNotFoundException from either route gives 404.
	File file = loader.getClassFile(className);
	try {
	    if (file == null) {
		c = loader.findServletClass(className);
	    } else {
		c = loader.loadServletClass(file, className, true);
	    }
	} catch (ClassNotFoundException e) {
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}

	// Everything after loading sits in this try, so unloading also runs on the 403 return and on
	// every exception.
	try { // Mechanism to unload loader classes

	    // Make sure it's of the correct type
	    if (!Servlet.class.isAssignableFrom(c)) {
		resp.sendError(HttpServletResponse.SC_FORBIDDEN,
		    "Not a servlet");
		return;
	    }

	    Servlet servlet;

	    try {
		servlet = (Servlet)c.newInstance();
		servlet.init(
		    new ServletConfigImpl(super.getServletContext(),
			className, null));
		try {
		    servlet.service(new PathServletRequest(req, "/" + className,
				    subPathInfo),
			resp);
		} finally {
		    // Runs even when service throws, so each per-request instance is always destroyed once
		    // init has succeeded.
		    servlet.destroy();
		}

	    } catch (ServletException e) {
		throw e;
	    } catch (IOException e) {
		throw e;
	    } catch (RuntimeException e) {
		throw e;
	    } catch (Exception e) {
		// ServletException, IOException and unchecked exceptions pass through unchanged; any other
		// checked exception, such as one from newInstance, is wrapped in a ServletException.
		throw new ServletException(e);
	    }

	} finally {
	    // Now unload the classes loaded by the loader
	    TINIClassLoader.unloadClasses(loader);
	}
    }

    //
    //
    // Inner classes
    //
    //

    /**
     * This is our very own request class that treats the original path
     * differently.
     */
    private static class PathServletRequest extends UserRequestWrapper
    {
	/** The request. */
	private HttpServletRequest request;

	/** The servlet path. */
	private String servletPath;

	/** The path info. */
	private String pathInfo;

	/** Creates a new instance. */
	PathServletRequest(HttpServletRequest req,
			   String servletPath, String pathInfo)
	{
	    super(req);
	    this.request = req;
	    this.servletPath = servletPath;
	    this.pathInfo = pathInfo;
	}

	public String getContextPath ()
	{
	    // With context "/app", LoaderServlet at "/load" and path info "/Foo/x", the inner servlet
	    // sees context "/app/load", servlet path "/Foo" and path info "/x".
	    return request.getContextPath() + request.getServletPath();
	}

	public String getServletPath()
	{
	    return servletPath;
	}

	public String getPathInfo()
	{
	    return pathInfo;
	}

	public String getPathTranslated()
	{
	    // With no sub-path there is nothing to translate; otherwise the shortened path info is
	    // mapped through getRealPath.
	    if (pathInfo == null)
		return null;
	    return getRealPath(pathInfo);
	}
    }
}
