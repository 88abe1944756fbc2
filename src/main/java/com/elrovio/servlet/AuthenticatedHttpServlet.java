/*
 * Puts an authentication check in front of HttpServlet's normal method dispatch. Every request
 * enters through the final service methods and is handed, with this servlet as the callback
 * object, to the shared Authenticator. It then goes either to the usual doGet, doPost and so on,
 * with a request wrapped to report the user and scheme, or to the matching doUnauthorized method
 * with the status already set from the result. Subclasses supply the realm and passwords through
 * the abstract callbacks and may override the scheme, expiry and property choices.
 */
package com.elrovio.servlet;

import com.elrovio.tini.http.Authenticator;
import com.elrovio.tini.http.servlet.UserRequestWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HttpServlet which is protected by authentication.  This implementation
 * provides all the functionality of HttpServlet, plus the ability
 * to handle unauthenticated requests for each HTTP method.  If the request
 * fails authentication then the "doUnauthorized" methods are called
 * instead of the usual "do" methods.
 */
public abstract class AuthenticatedHttpServlet
                                extends HttpServlet
                                implements Authenticator.AuthCallbacks {
    /** The authenticator instance. */
    private Authenticator authenticator = Authenticator.INSTANCE;

    /**
     * Gets the realm for a request.
     * @param request the request being processed.
     * @return the realm.
     */
    public abstract String getRealm(HttpServletRequest request);

    /**
     * Gets the password for a user in a realm.
     * @param realm the authentication realm.
     * @param username the user's name.
     * @return the password for {@code username} or {@code null} for
     * invalid {@code username}s or {@code realm}s.
     */
    public abstract String getPassword(String realm, String username);

    /**
     * Gets a property.  This implementation returns {@code null}.
     * @param name the name of the property.
     * @param request the request being processed.
     * @return the property's value or {@code null}.
     */
    public String getProperty(String name, HttpServletRequest request) {
        // No properties are offered by default; subclasses override this to return values for the
        // named property per request.
        return null;
    }

    /**
     * Gets the default scheme to use for a request.  This implementation
     * returns "Digest".
     * @param request the request being processed.
     * @return the name of the default scheme.
     */
    public String getDefaultScheme(HttpServletRequest request) {
        // Returns Digest unless overridden; keep the result among the schemes that
        // isSchemeAcceptable accepts.
        return "Digest";
    }

    /**
     * Checks if a scheme is acceptable.  This implementation accepts
     * only "Digest".
     * @param scheme the scheme being checked.
     * @param request the request being processed.
     * @return {@code true} if the specified scheme is acceptable.
     */
    public boolean isSchemeAcceptable(String scheme, HttpServletRequest request) {
        // Case-insensitive, so "digest" and "DIGEST" pass; a null scheme returns false rather than
        // throwing.
        return "Digest".equalsIgnoreCase(scheme);
    }

    /**
     * Checks if the authentication contained in an HttpServletRequest has
     * expired.  This implementation returns {@code false}.
     * @param age the age of the nonce in milliseconds.
     * @param request the request being processed.
     * @return {@code true} if the request contained expired credentials.
     */
    public boolean isAuthExpired(long age, HttpServletRequest request) {
        // Credentials never expire by default, whatever the nonce age.
        return false;
    }

    /**
     * Dispatches a request.  If a request passes authentication then
     * {@link #doGet}, {@link #doHead}, {@link #doPost}, etc are
     * called as normal.  If the authentication fails then the
     * equivalent "doUnauthorized" methods are called instead.
     */
    public final void service(ServletRequest req, ServletResponse resp)
                                throws ServletException, IOException {
        // Final so subclasses cannot bypass authentication; HttpServlet's version casts to the
        // HTTP types and calls the protected service below, which authenticates first.
        super.service(req, resp);
    }

    /**
     * The unauthenticated HTTP method dispatch.  Requests are dispatched
     * to the "doUnauthorized" method for the HTTP method.
     */
    protected void unauthorizedService(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {
        // Mirrors HttpServlet's dispatch for requests that failed authentication. Method names are
        // compared case-sensitively, so a lowercase "get" falls through to the 501 below.
        String method = req.getMethod();

        if ("GET".equals(method))
            doUnauthorizedGet(req, resp);
        else if ("POST".equals(method))
            doUnauthorizedPost(req, resp);
        else if ("HEAD".equals(method))
            doUnauthorizedHead(req, resp);
        else if ("PUT".equals(method))
            doUnauthorizedPut(req, resp);
        else if ("DELETE".equals(method))
            doUnauthorizedDelete(req, resp);
        else if ("OPTIONS".equals(method))
            doUnauthorizedOptions(req, resp);
        else if ("TRACE".equals(method))
            doUnauthorizedTrace(req, resp);
        else {
            // Any method outside the seven listed is answered with 501 Not Implemented.
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
                            "Method " + method + " is not defined in "
                            + "RFC 2616 and is not supported by the "
                            + "Servlet API");
        }
    }

    /**
     * The authenticated HTTP method dispatch.  This simply calls
     * through to the base class's implementation.
     */
    protected void authorizedService(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {
        // super.service with the HTTP types runs HttpServlet's own dispatch to doGet, doHead and
        // the rest; calling this class's service instead would authenticate again and recurse.
        super.service(req, resp);
    }

    /**
     * Dispatches to the authorized and unauthorized methods.
     * This method attempts to authenticate the request.  If the
     * request was authenticated then it is wrapped so that
     * {@link javax.servlet.http.HttpServletRequest#getRemoteUser()} and
     * {@link javax.servlet.http.HttpServletRequest#getAuthType()} return
     * the proper values.  The request is dispatched to
     * {@link #authorizedService} for authenticated requests, and to
     * {@link #unauthorizedService} for all others.
     */
    protected final void service(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {
        // Authenticate first
        HttpServletRequest userReq = this.authenticate(req, resp);

        // If the request was not authenticated then deny access
        if (userReq != null)
            authorizedService(userReq, resp);
        else
            unauthorizedService(req, resp);
    }

    /**
     * Attempts to authenticate the request.  This method passes the
     * request to the authenticator.  If authentication succeeds then
     * a wrapped request is returned containing the username and
     * authentication scheme of the user.  Otherwise the response
     * status is set and {@code null} is returned.
     * @param req the request being processed.
     * @param resp the response being processed.
     * @return the wrapped {@code req} for authorized requests,
     *         or {@code null} if authentication failed.
     */
    private HttpServletRequest authenticate(HttpServletRequest req, HttpServletResponse resp) {
        // The result's type carries the outcome: a String[] means success, an Integer is a status
        // to set, and anything else, including null, counts as 401.
        final Object o = authenticator.authenticate(req, resp, this);

        // Wrapped as an anonymous subclass so getRemoteUser and getAuthType report the
        // authenticated values.
        if (o instanceof String[]) {
            // User authenticated, wrap the request
            return new UserRequestWrapper(req) {
                // Element 0 holds the scheme and element 1 the user name, as read by the two
                // overrides below.
                private final String[] info = (String[]) o;

                public String getRemoteUser() {
                    return this.info[1];
                }

                public String getAuthType() {
                    return this.info[0];
                }
            };
        }

        // The status is set here, before any doUnauthorized method runs, so the empty default
        // handlers leave the response with this status.
        if (o instanceof Integer)
            resp.setStatus(((Integer) o).intValue());
        else
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // null tells service to route the original, unwrapped request to unauthorizedService.
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Unauthenticated methods
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Receives an unauthenticated {@code GET} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedGet(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}

    /**
     * Receives an unauthenticated {@code HEAD} request by delegating to
     * {@link #doUnauthorizedGet} with a wrapped response.
     */
    private void doUnauthorizedHead(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {
        // HEAD reuses the GET handler on a wrapped response; this method is private, so subclasses
        // change HEAD behavior only through doUnauthorizedGet.
        doUnauthorizedGet(req, new BufferingResponse(resp));
    }

    /**
     * Receives an unauthenticated {@code POST} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedPost(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}

    /**
     * Receives an unauthenticated {@code PUT} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedPut(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}

    /**
     * Receives an unauthenticated {@code DELETE} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedDelete(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}

    /**
     * Receives an unauthenticated {@code OPTIONS} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedOptions(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}

    /**
     * Receives an unauthenticated {@code TRACE} request.
     * <p>
     * The default implementation does nothing.
     */
    protected void doUnauthorizedTrace(HttpServletRequest req, HttpServletResponse resp)
                                        throws ServletException, IOException {}
}
