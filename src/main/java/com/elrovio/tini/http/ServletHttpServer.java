package com.elrovio.tini.http;

import com.elrovio.servlet.DefaultServlet;
import com.elrovio.tini.http.servlet.NamedDispatcher;
import com.elrovio.tini.http.servlet.ServletConfigImpl;
import com.elrovio.tini.http.servlet.ServletRequestDispatcher;
import com.elrovio.tini.http.servlet.loader.ServletClassManager;
import com.elrovio.util.EmptyEnumeration;
import com.elrovio.util.NVPairs;
import com.elrovio.util.NameValueParser;
import com.elrovio.util.PropertiesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

public class ServletHttpServer extends HttpServer
        implements ServletContext
{
    /** The servlet properties. */
    private Properties servletProperties;

    /** Servlets, either already created or class names. */
    private Hashtable servlets;

    /** Servlet loader/unloader. */
    private ServletClassManager servletLoader;

    /** The location of the document root. */
    private String rootDir;

    /** Exact mappings. */
    private Hashtable exactMappings;

    /** Prefix mappings. */
    private Hashtable prefixMappings;

    /** Extension mappings. */
    private Hashtable extensionMappings;

    /** The default servlet. */
    private Object defaultServlet;

    /** The context initialization parameters. */
    private NVPairs contextParams;

    /** The context attributes. */
    private NVPairs attributes;

    /** The session table. */
    private Hashtable sessions;

    /** The default session timeout, in seconds. */
    private int sessionTimeout;

    /** The servlet properties file. */
    private String propsFile;

    /**
     * Creates a servlet HTTP server with the given set of properties.
     */
    public ServletHttpServer( final Properties properties )
    {
        this( properties, null );
    }

    /**
     * Creates a servlet HTTP server with the given set of properties and
     * servlet properties.
     */
    public ServletHttpServer( final Properties properties,
        final Properties servletProps )
    {
        super( properties );
        final Properties props = super.properties;
        servlets = new Hashtable();
        // Must run before the servlet properties are loaded. It sets propsFile, which is read when
        // no servlet properties are passed, and servletLoader, which servlets are registered with.
        configure( props );
        rootDir = getProperty( "server.rootDir" );

        attributes = new NVPairs( 2 );
        // Pass all our server properties to the servlets
        attributes.addValue( "com.elrovio.http.serverProps",
            new PropertiesMap( props ) );
        // Set the temporary directory attribute if one is configured
        String dir;
        if( (dir = props.getProperty( "servlet.tempdir" )) != null )
        {
            File tempDir = new File( dir );
            // The attribute is set only for an existing directory.
            if( !tempDir.isDirectory() )
                log( "servlet.tempdir: Not a directory" );
            else
                attributes.addValue( "javax.servlet.context.tempdir", tempDir );
        }

        // Additional attributes
        attributes.addValue( "com.elrovio.http.startTime",
            new Long( currentTimeMillis() ) );
        attributes.addValue( "com.elrovio.http.requestCount", requestCount );

        // Now process the servlet properties
        try
        {
            loadServletProperties( servletProps );
        }
        catch( FileNotFoundException e )
        {
            log( "Servlet properties file not found" );
        }
        catch( IOException e )
        {
            log( "Error loading servlet properties:", e );
        }

        // If no default-servlet was set then make our own
        if( defaultServlet == null )
        {
            // Used only when no "/" mapping named a default. An init failure is logged and not
            // rethrown.
            defaultServlet = new DefaultServlet();
            try
            {
                ((Servlet)defaultServlet).init( new ServletConfigImpl( this,
                    defaultServlet.getClass().getName(), null ) );
            }
            catch( ServletException e )
            {
                log( "Error initializing default default-servlet:", e );
            }
        }
    }

    /**
     * Loads all the servlet properties.
     * @throws FileNotFoundException if <TT>props</TT> is null and the properties
     *   file specified could not be located
     * @throws IOException if there was an error loading the properties
     */
    private void loadServletProperties( Properties props )
        throws FileNotFoundException, IOException
    {
        System.out.println( "ServletHttpServer: Processing servlet properties..." );
        log( "Processing servlet properties" );
        if( props == null )
        {
            props = new Properties();
            // An unset or missing file leaves propsFile null
            if( propsFile == null )
                throw new FileNotFoundException( "servlet.propsFile" );
            InputStream in = new FileInputStream( propsFile );
            try
            {
                props.load( in );
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {
                }
            }
        }
        // Must be set before the loop, because registerServlet reads ".loadOnStartup" from it
        // while registering.
        servletProperties = props;
        final Enumeration propNames = props.propertyNames();
        while( propNames.hasMoreElements() )
        {
            final String propName = (String)propNames.nextElement();
            // Properties of interest are of the form:
            // something.mapping=[path pattern]
            if( !propName.endsWith( ".mapping" ) )
                continue;
            // Key "files.static.mapping" gives servlet name "files.static"; 8 is the length of
            // ".mapping".
            final String pattern = props.getProperty( propName );
            // The servlet name may include periods
            final String servletName = propName.substring( 0,
                propName.length()-8/* remove ".mapping" */ );

            // Get the servlet's class name
            String className = props.getProperty( servletName.concat( ".aliasFor" ) );
            // ".aliasFor" takes precedence over ".class", and a name with neither is skipped.
            // Properties enumerate in no fixed order, so when two entries share a pattern, which
            // one keeps it is not fixed.
            if( className != null )
                registerServlet( pattern, servletName, className, true );
            else if( (className = props.getProperty(
                servletName.concat( ".class" ) )) != null )
            {
                if( servletLoader != null )
                    servletLoader.register( servletName, className );
                registerServlet( pattern, servletName, className, false );
            }
        }
    }

    /**
     * Registers a servlet class name or servlet instance.
     * @param pattern the mapping pattern
     * @param servletName the full name of the servlet entry
     * @param value the values to register. Either an alias or a class name.
     * @param isAlias true if the value is an alias, false if it's a class name
     */
    private void registerServlet( final String pattern,
        final String servletName, final String value, final boolean isAlias )
    {
        // Don't do duplicates
        if( servlets.containsKey( servletName ) )
            return;

        if( !isAlias )
        {
            servlets.put( servletName, value ); // Store the class

            // Immediately load the servlet if so desired
            final String loadOnStartup = servletProperties.getProperty(
                servletName.concat( ".loadOnStartup" ) );
            // With load-on-startup the instance itself is mapped, not the name (the name with a
            // loader, which must be asked on every lookup). If loading fails, the pattern stays
            // unmapped.
            if( "true".equalsIgnoreCase( loadOnStartup ) )
            {
                try
                {
                    Servlet servlet = loadServlet( servletName, false );
                    if( servlet != null )
                        mapServlet( pattern, (servletLoader == null) ? servlet : servletName );
                }
                catch( ServletException e )
                {
                    // Do nothing, the servlet threw an exception during
                    // init, which has already been logged.
                }
            }
            else
                mapServlet( pattern, servletName );
        }
        else    // Just alias it
        {
            AliasEntry alias = new AliasEntry( value );
            servlets.put( servletName, alias );
            // The AliasEntry itself is mapped, so lookups resolve its target each time instead of
            // caching an instance.
            mapServlet( pattern, alias );
        }
    }

    /**
     * Maps a pattern to either an {@link AliasEntry} or String which
     * represents a servlet, or a Servlet instance.
     * @param pattern the pattern
     * @param servlet the mapping value
     */
    private void mapServlet( String pattern, final Object servlet )
    {
        if( pattern.length() == 0 )
            return;
        final Hashtable map;
        if( pattern.length() > 0 && pattern.charAt( 0 ) == '/' )
        {
            if( pattern.endsWith( "/*" ) ) // Prefix pattern
            {
                if( prefixMappings == null )
                    prefixMappings = new Hashtable();
                map = prefixMappings;
                pattern = pattern.substring( 0, pattern.length()-2 );
            }
            else
            {
                if( pattern.length() == 1 ) // Default pattern
                {
                    // Only the first "/" mapping becomes the default. The constructor builds a
                    // DefaultServlet only when none was mapped.
                    if( defaultServlet == null )
                        defaultServlet = servlet;
                    return;
                }
                if( exactMappings == null ) // Exact pattern
                    exactMappings = new Hashtable();
                map = exactMappings;
            }
        }
        else if( pattern.startsWith( "*." ) ) // Extension mapping pattern
        {
            if( extensionMappings == null )
                extensionMappings = new Hashtable();
            map = extensionMappings;
            pattern = pattern.substring( 2 );
        }
        else    // Anything else should be an exact pattern
        {
            if( exactMappings == null )
                exactMappings = new Hashtable();
            map = exactMappings;
        }

        // The first servlet mapped to a pattern keeps it; later ones are ignored.
        if( !map.containsKey( pattern ) )
            map.put( pattern, servlet );
    }

    /**
     * Loads, and initializes if needed, the named servlet.
     */
    private Servlet loadServlet( String servletName, final boolean acquire )
        throws ServletException
    {
        final Servlet servlet;
        final boolean initNeeded;
        try
        {
            if( servletLoader == null ) // No servlet loader
            {
                Object obj;
                synchronized( servlets )
                {
                    obj = servlets.get( servletName );
                }
                if( obj instanceof Servlet ) // It's already loaded, return it
                    return (Servlet)obj;

                // Handle aliases
                // Keep resolving alias map until we reach a dead-end or a
                // class name
                if( obj instanceof AliasEntry )
                {
                    // Follows alias targets until it reaches an instance, a class name or nothing.
                    // A target equal to the starting name ends the walk with null.
                    do
                    {
                        String newName = ((AliasEntry)obj).target;
                        // Aliased to itself, return null to avoid infinite loop
                        if( servletName.equals( newName ) )
                        {
                            log( new StringBuffer()
                                .append( "Alias loop detected for '" )
                                .append( servletName ).append( "'" ).toString() );
                            return null;
                        }
                        synchronized( servlets )
                        {
                            obj = servlets.get( newName );
                        }
                        if( obj instanceof Servlet )
                            return (Servlet)obj;
                        if( obj instanceof String )
                        {
                            // Continue with the servlet that holds the class name
                            servletName = newName;
                            break;
                        }
                    }
                    while( obj != null );
                    if( !(obj instanceof String) )
                        return null; // Dead-end
                }

                // An unknown name leaves obj null, and Class.forName then throws
                // NullPointerException, which the handler below turns into a null result with
                // nothing logged. The class needs an accessible no-argument constructor.
                servlet = (Servlet)Class.forName( (String)obj ).newInstance();
                initNeeded = true;
            }
            else    // There is a loader
            {
                // Thread safety
                synchronized( servletLoader )
                {
                    // With a loader, instances are never stored in servlets, so every lookup asks
                    // the loader, and its isLoaded() result decides whether init runs here.
                    servlet = servletLoader.getServlet( servletName, acquire );
                    initNeeded = servletLoader.isLoaded();
                }
            }
        }
        catch( NullPointerException e )
        {
            return null;
        }
        catch( ClassNotFoundException e )
        {
            log( new StringBuffer()
                .append( "Could not load servlet class for '" )
                .append( servletName ).append( "':" ).toString(), e );
            return null;
        }
        catch( InstantiationException e )
        {
            log( new StringBuffer()
                .append( "Error constructing servlet '" )
                .append( servletName ).append( "':" ).toString(), e );
            return null;
        }
        catch( IllegalAccessException e )
        {
            log( new StringBuffer()
                .append( "Error constructing servlet '" )
                .append( servletName ).append( "':" ).toString(), e );
            return null;
        }
        catch( ExceptionInInitializerError e )
        {
            // ExceptionInInitializerError is an Error, so it needs its own handler. getException()
            // gives the exception thrown by the static initializer.
            log( new StringBuffer()
                .append( "Error statically initializing servlet '" )
                .append( servletName ).append( "':" ).toString(),
                e.getException() );
            return null;
        }
        catch( ClassCastException e )
        {
            log( new StringBuffer()
                .append( "Servlet '" ).append( servletName )
                .append( "' does not implement javax.servlet.Servlet" )
                .toString() );
            return null;
        }
        catch( Exception e ) // Any other construction error
        {
            log( new StringBuffer()
                .append( "Error constructing servlet '" )
                .append( servletName ).append( "':" ).toString(), e );
            return null;
        }

        if( initNeeded )
        {
            try
            {
                // After alias resolution servletName is the entry that holds the class name. Init
                // parameters are read, and the instance stored, under that name, so aliases share
                // the target's single instance.
                final String initParams = servletProperties.getProperty(
                    servletName.concat( ".initParams" ) );
                servlet.init( new ServletConfigImpl( this, servletName,
                    initParams ) );

                // Now store the servlet instance only for non-reloaders
                if( servletLoader == null )
                {
                    synchronized( servlets )
                    {
                        servlets.put( servletName, servlet );
                    }
                }
            }
            catch( UnavailableException e )
            {
                // This handler must stay before the ServletException one. Its rethrow is not
                // caught by that sibling handler and goes to the caller.
                log( new StringBuffer()
                    .append( "Servlet '" ).append( servletName )
                    .append( "' unavailable:" ).toString(), e );
                throw e;
            }
            catch( ServletException e )
            {
                StringBuffer msg = new StringBuffer();
                msg.append( "Error initializing servlet '" )
                    .append( servletName ).append( '\'' );
                if( e.getMessage() != null )
                    msg.append( ": " ).append( e.getMessage() );

                // When a root cause exists it is logged in place of the wrapping exception.
                if( e.getRootCause() != null )
                    log( msg.toString(), e.getRootCause() );
                else
                    log( msg.toString(), e );
                throw e;
            }
        }
        return servlet;
    }

    /**
     * Configures the server.
     */
    private void configure( final Properties properties )
    {
        // Remember the servlet properties file if it exists
        String propsFile = properties.getProperty( "servlet.propsFile" );
        if( propsFile != null )
        {
            // Must be a valid file
            if( !new File( propsFile ).isFile() )
                log( "servlet.propsFile: File not found" );
            else
                this.propsFile = propsFile;
        }

        // Set the session timeout, -1 = never timeout
        sessionTimeout = readIntProperty( properties,
            "servlet.sessionTimeout", 300 );
        // Values below -1 are clamped to -1 and written back, so the properties show the timeout
        // actually used.
        if( sessionTimeout < -1 )
        {
            sessionTimeout = -1;
            properties.put( "servlet.sessionTimeout", "-1" );
        }

        // Set the context parameters
        String params;
        if( (params = properties.getProperty( "servlet.contextParams" )) != null )
        {
            contextParams = new NVPairs( 2 );
            // Parse the name=value pairs separated by commas
            new NameValueParser( '=', ',' )
            {
                public void handlePair( final String name, final String value )
                {
                    contextParams.addValue( name, value );
                }
            }.parse( params );
        }

        // Get a class loader for the servlets
        if( readBooleanProperty( properties, "servlet.reloadingEnabled", false ) )
        {
            servletLoader = ServletClassManager.getInstance();
            // getInstance may return null, which leaves reloading off.
            if( servletLoader != null )
            {
                servletLoader.setReloadInterval(
                    readIntProperty( properties, "servlet.maxTimeBeforeDestroy",
                    20 ) );
                servletLoader.setClassPath( properties.getProperty( "servlet.classpath" ) );
            }
        }
    }

    /**
     * Logs a server message.
     * @param message the message to log
     */
    public void log( final String message )
    {
        log.logMessage( message );
    }

    /**
     * Logs a server error message.
     * @param message the error message to log
     * @param t the Throwable to log
     */
    public void log( final String message, final Throwable t )
    {
        log.logError( message, t );
    }

    /**
     * Handles the request by dispatching it to the correct servlet.
     */
    protected void handleRequest( HttpRequest request, HttpResponse response )
        throws IOException
    {
        String path = request.requestPath;
        // Remove path parameters (anything between a ';' and a '/')
        int semicolon, slash = 0;
        // A ';' with a later '/' drops the text up to that slash, so "/a;p=1/b" becomes "/a/b". A
        // ';' with no later '/' cuts the path there, so "/a/b;x" becomes "/a/b".
        while( (semicolon = path.indexOf( ';', slash )) >= 0 )
        {
            slash = path.indexOf( '/', semicolon+1 );
            if( slash >= 0 )
            {
                path = path.substring( 0, semicolon ).concat(
                    path.substring( slash ) );
                slash = semicolon+1;
            }
            else
            {
                path = path.substring( 0, semicolon );
                break;
            }
        }

        try
        {
            // Decoding comes after parameter removal, so an encoded ';' stays part of the path. On
            // a malformed escape the path is used undecoded.
            path = HttpStrings.decodeURL( path );
        }
        catch( IllegalArgumentException e )
        {
            // Ignore errors
        }

        // Find the servlet. If there is none then send a 404 response, and
        // return
        final Servlet servlet = findServlet( path, request.pathParts );
        if( servlet == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        try
        {
            // Service the request
            try
            {
                try
                {
                    // Thread safety
                    if( servlet instanceof SingleThreadModel )
                    {
                        // Locking on the instance lets a SingleThreadModel servlet serve one
                        // request at a time; other requests for it wait.
                        synchronized( servlet )
                        {
                            servlet.service( request, response );
                        }
                    }
                    else
                        servlet.service( request, response );
                }
                finally // Release the servlet from the loader
                {
                    // In a finally block so every service call is paired with a release, even when
                    // service throws.
                    if( servletLoader != null )
                    {
                        servletLoader.releaseServlet(
                            servlet.getServletConfig().getServletName() );
                    }
                }
            }
            catch( UnavailableException e )
            {
                // The servlet is temporarily or permanently unavailable
                final int timeLimit = e.getUnavailableSeconds();
                // Positive seconds mean temporarily unavailable: the client gets a 503 with
                // Retry-After, and the servlet stays in place. Zero or less is treated as
                // permanent.
                if( timeLimit > 0 ) // Some time in the future
                {
                    if( !response.committed )
                    {
                        response.addIntHeader( "Retry-After", timeLimit );
                        response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
                    }
                }
                else
                {
                    if( !response.committed )
                    {
                        response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE ); // Must buffer this send
                        // Flushed now so the 503 is written before the servlet is unloaded or
                        // destroyed.
                        response.flushBuffer();
                    }
                    if( servletLoader != null )
                    {
                        servletLoader.unloadServlet(
                            servlet.getServletConfig().getServletName() );
                    }
                    else
                    {
                        // Replace the servlet instance by its class name and
                        // destroy it
                        recordServletClass( servlet );
                        // The class name was put back first, so a later load by name creates and
                        // initializes a new instance.
                        servlet.destroy();
                    }
                }
            }
            catch( ServletException e )
            {
                final String message = e.getMessage();
                // The error page is sent only if nothing has been committed; the log entry below
                // is written either way.
                if( !response.committed )
                {
                    String error;
                    final Throwable rootCause = e.getRootCause();
                    if( (message != null) && (rootCause != null) )
                    {
                        error = new StringBuffer()
                            .append( "Message: \"" ).append( message )
                            .append( "\"; Cause: " )
                            .append( rootCause.toString() )
                            .toString();
                    }
                    else if( message != null )
                    {
                        error = message;
                    }
                    else if( rootCause != null )
                    {
                        error = rootCause.toString();
                    }
                    else
                    {
                        error = "No message.";
                    }
                    response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuffer()
                        .append( "Servlet error: " ).append( error )
                        .toString() );
                }

                // Also want to log this error
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append( "ServletException" );
                if( message != null )
                    errorMsg.append( '(' ).append( message ).append( ')' );
                errorMsg.append( " with request path '" )
                    .append( request.getRequestURI() );
                if( request.getQueryString() != null )
                    errorMsg.append( '?' ).append( request.getQueryString() );
                errorMsg.append( '\'' );

                if( e.getRootCause() != null )
                    log( errorMsg.toString(), e.getRootCause() );
                else
                    log( errorMsg.toString() );
            }
        }
        finally
        {
            try // Now send the response
            {
                // Always runs, even after a servlet error. A failed flush is dropped because the
                // request is over.
                response.flushBuffer();
            }
            catch( IOException e )
            {
            }
        }
    }

    protected void refreshClock()
    {
        super.refreshClock();
        if( sessions != null )
        {
            synchronized( sessions )
            {
                long now = currentTimeMillis();
                // Look for any sessions that have expired and remove them
                for( Enumeration keys = sessions.keys();
                    keys.hasMoreElements(); )
                {
                    final String key = (String)keys.nextElement();
                    final SimpleSession session =
                        (SimpleSession)sessions.get( key );
                    final long timeout = session.getMaxInactiveInterval();
                    // timeout is in seconds and is widened to long before "* 1000", so large
                    // values don't overflow. With a last access at t ms and a timeout of 300, the
                    // session is removed on the first refresh at or after t+300000. A negative
                    // timeout never expires.
                    if( (timeout < 0) ||        // No timeout
                        ((session.getLastAccessedTime() + (timeout * 1000)) >
                            now) )
                    {
                        continue;
                    }

                    // Invalidate and remove this session
                    try
                    {
                        session.invalidate();
                    }
                    catch( IllegalStateException e )
                    {
                        // Already invalidated
                    }
                    sessions.remove( key );
                }
            }
        }
    }

    protected void onShutdown()
    {
        super.onShutdown();
        if( servletLoader != null )
            servletLoader.unloadAll();
        else
        {
            synchronized( servlets )
            {
                // Call destroy() on all the servlet instances
                for( Enumeration values = servlets.elements();
                    values.hasMoreElements(); )
                {
                    final Object servlet = values.nextElement();
                    // Only instances are destroyed; class names and alias entries are skipped.
                    if( servlet instanceof Servlet )
                        ((Servlet)servlet).destroy();
                }
                servlets.clear();
            }
        }
    }

    /**
     * Creates a session.
     */
    SimpleSession createSession()
    {
        final SimpleSession session = new SimpleSession( sessionTimeout );
        // sessions is created lazily under this lock; findSession checks it under the same lock.
        synchronized( this )
        {
            if( sessions == null )
                sessions = new Hashtable();
        }
        synchronized( sessions )
        {
            sessions.put( session.getId(), session );
        }
        return session;
    }

    /**
     * Finds a session.
     * @return the requested session or null
     */
    SimpleSession findSession( String id )
    {
        SimpleSession session;
        synchronized( this )
        {
            if( sessions == null )
                return null;
        }
        synchronized( sessions )
        {
            session = (SimpleSession)sessions.get( id );
        }
        return session;
    }

    /**
     * Finds the servlet mapped to the given path.
     * @param path the full path used to find the servlet
     * @param parts the path parts array, at least length 2 for Strings. The
     *  first is set to the servlet path (the part of <TT>path</TT> used to
     *  find the servlet) and the second the path info (the part of
     *  <TT>path</TT> after the servlet path)
     * @return the servlet
     */
    private Servlet findServlet( final String path, final String[] parts )
    {
        Servlet servlet;
        String servletPath;

        // Try the different types of mappings.
        servletPath = path;
        if( (servlet = findServletIn( path, exactMappings )) == null )
        {
            // Must be at least one character, so this is safe
            final int lastCharAt = path.length()-1;
            if( '/' != path.charAt( lastCharAt ) )
                servlet = findServletIn( path, prefixMappings );
            // Note the lastSlashAt value (i) so that the extension mapping
            // algorithm knows whether a mapping was found before
            // the last slash (or if there is no slash, the code will think
            // it was found before the slash, which is good).
            if( servlet == null )
            {
                int i = path.lastIndexOf( '/', lastCharAt );
                final int lastSlashAt = i;
                while( i >= 0 )
                {
                    final String matchPath = path.substring( 0, i );
                    if( (servlet = findServletIn( matchPath, prefixMappings )) != null )
                    {
                        servletPath = matchPath;
                        parts[1] = path.substring( i ); // Path info
                        break;
                    }
                    i = path.lastIndexOf( '/', i-1 );
                }

                if( servlet == null )
                {
                    servletPath = path;
                    // Finally, try for the "*.whatever"
                    final int lastPeriodAt = path.lastIndexOf( '.' );
                    // Only a period in the last segment counts. "/a.b/c" has its period before the
                    // last slash, so no extension lookup is made, while "/x/y.jsp" looks up "jsp".
                    // With no slash, lastSlashAt is -1, so any period counts.
                    if( lastPeriodAt > lastSlashAt )
                    {
                        servlet = findServletIn(
                            path.substring( lastPeriodAt+1 ),
                            extensionMappings );
                        if( servlet != null )
                            parts[1] = null;
                    }

                    // Then try for the default servlet or fail
                    if( servlet == null )
                    {
                        // Runs under this server's monitor so a class-name default is swapped for
                        // its instance only once, and only when there is no loader. An alias
                        // default is never replaced and is resolved on every use. A failed load
                        // returns null, which handleRequest turns into a 404.
                        synchronized( this )
                        {
                            if( defaultServlet instanceof Servlet )
                                servlet = (Servlet)defaultServlet;
                            else
                            {
                                String servletName;
                                if( defaultServlet instanceof AliasEntry )
                                    servletName = ((AliasEntry)defaultServlet).target;
                                else
                                    servletName = (String)defaultServlet;
                                try
                                {
                                    servlet = loadServlet( servletName, true );
                                    if( !(defaultServlet instanceof AliasEntry) )
                                    {
                                        if( servletLoader == null )
                                            defaultServlet = servlet;
                                    }
                                }
                                catch( ServletException e )
                                {
                                    // Do nothing, errors already logged
                                }
                            }
                            // The default servlet gets the whole path as servlet path and no path
                            // info.
                            parts[0] = path;
                            parts[1] = null;
                            return servlet;
                        }
                    }
                }
            }
            else
                parts[1] = null;
            parts[0] = servletPath;
        }
        else
        {
            parts[0] = servletPath;
            parts[1] = null;
        }
        return servlet;
    }

    /**
     * Finds a servlet mapped by the given pattern in the given table.
     * If the servlet is found, it is loaded.
     * @param pattern the pattern used to look up the servlet
     * @param table the table indexed with patterns to look in
     * @return the servlet or null if there wasn't one or there was a problem
     *  loading the servlet
     */
    private Servlet findServletIn( final String pattern, final Hashtable table )
    {
        if( table == null )
            return null;
        synchronized( this )
        {
            String servletName;
            // Without a loader, a table miss leaves servletName null, and loadServlet returns null
            // through its NullPointerException handler.
            Object obj = table.get( pattern );
            if( obj instanceof Servlet )
                return (Servlet)obj;
            if( obj instanceof AliasEntry )
                servletName = ((AliasEntry)obj).target;
            else
                servletName = (String)obj;
            try
            {
                Servlet servlet = loadServlet( servletName, true );
                // Only class-name entries are replaced by their instance, and only without a
                // loader. Alias entries and loader-managed servlets go through loadServlet on
                // every lookup.
                if( (servlet != null) &&
                    !(obj instanceof AliasEntry) &&
                    (servletLoader == null) )
                {
                    table.put( pattern, servlet );
                }
                return servlet;
            }
            catch( ServletException e )
            {
                return null;
            }
        }
    }

    /**
     * Records the servlet's class name in the servlets table, and its name
     * in the mappings that hold the instance.
     */
    private void recordServletClass( final Servlet servlet )
    {
        synchronized( servlets )
        {
            final String servletName =
                servlet.getServletConfig().getServletName();
            final String className = servletProperties.getProperty(
                servletName.concat( ".class" ) );
            servlets.put( servletName, className );
        }
        // The mappings that hold the instance get its name back, so that they load it anew
        synchronized( this )
        {
            final String servletName = servlet.getServletConfig().getServletName();
            final Hashtable[] tables =
                { exactMappings, prefixMappings, extensionMappings };
            for( int i = 0; i < tables.length; i++ )
            {
                if( tables[i] == null )
                    continue;
                for( Enumeration keys = tables[i].keys(); keys.hasMoreElements(); )
                {
                    final Object key = keys.nextElement();
                    if( tables[i].get( key ) == servlet )
                        tables[i].put( key, servletName );
                }
            }
            if( defaultServlet == servlet )
                defaultServlet = servletName;
        }
    }

    // Methods for implementing the ServletContext interface

    /**
     * Only returns this servlet context.
     */
    public ServletContext getContext( String path )
    {
        // Always returns this server; there is a single context.
        return this;
    }

    /**
     * Returns the major servlet spec supported.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    /**
     * Returns the minor servlet spec supported.
     */
    public int getMinorVersion()
    {
        return 2;
    }

    /**
     * Returns the mime type for the given file name by calling
     * {@link #getContentTypeFor(String)}.
     */
    public String getMimeType( String file )
    {
        return getContentTypeFor( file );
    }

    /**
     * Returns a URL to the named resource. The resource must begin with a
     * '/'.
     */
    public URL getResource( String path )
        throws MalformedURLException
    {
        // Require a valid path
        if( (path == null) || (path.length() == 0) || (path.charAt( 0 ) != '/') )
            throw new MalformedURLException( "Path must start with a '/'" );

        // Return null if the file doesn't exist
        if( (path = getRealPath( path )) == null )
            return null;
        // Only regular files give a URL; directories return null even though getRealPath accepts
        // them.
        if( new File( path ).isFile() )
            return new URL( "file", null, path );
        return null;
    }

    /**
     * Returns a stream to the resource found via getResource(String), or null.
     * The resource must begin with a '/'.
     */
    public InputStream getResourceAsStream( String path )
    {
        try
        {
            URL resource = getResource( path );
            if( resource == null )
                return null;
            // MalformedURLException is an IOException, so a path without a leading '/' also
            // returns null.
            return resource.openStream();
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * Returns a dispatcher for the given path.
     */
    public RequestDispatcher getRequestDispatcher( String path )
    {
        // Must begin with '/'
        if( (path.length() == 0) || (path.charAt( 0 ) != '/') )
            return null;

        String query;
        // Pull out the query parts
        int at;
        // Splits at the first '?' and then cuts at the first ';'. "/a;x/b?q=1" gives path "/a" and
        // query "q=1". Unlike handleRequest, no URL decoding is done here.
        if( (at = path.indexOf( '?' )) >= 0 )
        {
            query = path.substring( at+1 );
            path = path.substring( 0, at );
        }
        else
            query = null;
        // Remove path parameters (anything from the first ';')
        if( (at = path.indexOf( ';' )) >= 0 )
            path = path.substring( 0, at );

        final String[] parts = new String[2];
        final Servlet servlet = findServlet( path, parts );
        if( servlet != null )
        {
            return new ServletRequestDispatcher( servlet, servletLoader, path,
                query, "", parts );
        }
        return null;
    }

    /**
     * Returns a dispatcher to the named servlet.
     */
    public synchronized RequestDispatcher getNamedDispatcher( String servletName )
    {
        Servlet servlet;
        String path = servletProperties.getProperty( servletName.concat( ".mapping" ) );
        if( (path != null) && (path.length() != 0) )
            servlet = findServlet( path, new String[2] );
        else
        {
            try
            {
                servlet = loadServlet( servletName, true );
            }
            catch( ServletException e )
            {
                return null; // Errors were already logged by loadServlet()
            }
        }
        if( servlet != null )
            return new NamedDispatcher( servlet, servletLoader );
        return null;
    }

    /**
     * Returns the real path for the resource. If the resource does not exist
     * then this returns null.
     */
    public String getRealPath( String path )
    {
        // Any ".." segment is rejected before the path is resolved under rootDir.
        if( hasParentReference( path ) )
            return null;
        File resource = new File( rootDir, path );
        if( !resource.isFile() && !resource.isDirectory() )
            return null;
        return resource.getPath();
    }

    /**
     * Tests whether any segment of the given path refers to a parent
     * directory.
     */
    private static boolean hasParentReference( final String path )
    {
        if( path == null )
            return false;
        // Splits on '/' and the platform separator. "a/../b" and "/x/.." are rejected, but "a..b"
        // is not.
        final StringTokenizer tokens =
            new StringTokenizer( path, "/".concat( File.separator ) );
        while( tokens.hasMoreTokens() )
        {
            if( "..".equals( tokens.nextToken() ) )
                return true;
        }
        return false;
    }

    /**
     * Returns the named attribute.
     */
    public synchronized Object getAttribute( String name )
    {
        if( attributes == null )
            return null;
        return attributes.getValue( name );
    }

    /**
     * Returns the attribute names.
     */
    public synchronized Enumeration getAttributeNames()
    {
        if( attributes == null )
            return EmptyEnumeration.EMPTY;
        return attributes.names();
    }

    /**
     * Sets the named attribute.
     */
    public synchronized void setAttribute( String name, Object object )
    {
        // attributes is recreated if it is ever null.
        if( attributes == null )
            attributes = new NVPairs( 2 );
        attributes.setValue( name, object );
    }

    /**
     * Removes the named attribute.
     */
    public synchronized void removeAttribute( String name )
    {
        if( attributes != null )
            attributes.removeValue( name );
    }

    /**
     * Gets a context initialization parameter value.
     * @param name the name of the parameter
     * @return the value of the parameter or null if it doesn't exist
     */
    public String getInitParameter( String name )
    {
        if( contextParams == null )
            return null;
        return (String)contextParams.getValue( name );
    }

    /**
     * Enumerates the context parameters.
     */
    public Enumeration getInitParameterNames()
    {
        if( contextParams == null )
            return EmptyEnumeration.EMPTY;
        return contextParams.names();
    }

    /**
     * Always returns null; servlets can't be reached through this method.
     */
    public Servlet getServlet( String name )
        throws ServletException
    {
        return null;
    }

    public Enumeration getServletNames()
    {
        return EmptyEnumeration.EMPTY;
    }

    public Enumeration getServlets()
    {
        return EmptyEnumeration.EMPTY;
    }

    public void log( Exception exception, String msg )
    {
        // Arguments are swapped to match log(String, Throwable).
        log( msg, exception );
    }

    /**
     * An alias entry.
     */
    private static final class AliasEntry
    {
        /**
         * The name of the aliased servlet.
         */
        String target;

        /**
         * Creates the AliasEntry.
         */
        AliasEntry( final String name )
        {
            // A separate type lets alias values be told apart from class-name Strings in servlets
            // and in the mapping tables.
            target = name;
        }
    }
}
