/*
 * Checks the Authorization header of a request against the Basic or Digest scheme. When the header
 * is missing or fails, it sets a WWW-Authenticate challenge on the response. authenticate finds
 * the scheme token and asks the AuthCallbacks whether that scheme is allowed, then hands the rest
 * of the header to authenticateBasic or authenticateDigest. Those methods look up the password
 * through the callbacks and call sendChallenge on failure. Digest nonces are built by makeNonce
 * from the current time and a random secret fixed when INSTANCE is created, and validateNonce
 * recomputes that digest, so only nonces made by this instance pass. The digest object and the
 * nonce buffer are shared by every caller of INSTANCE and are used only while holding the digest's
 * lock.
 */
package com.elrovio.tini.http;

import com.dalsemi.system.Security;
import com.elrovio.util.Base64Decoder;
import com.elrovio.util.Md5Digest;
import com.elrovio.util.NameValueParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>This handles HTTP authentication.  Only &quot;Basic&quot; and
 * &quot;Digest&quot; scheme authentication is supported.  Callbacks
 * are arranged by an implementation of {@link AuthCallbacks}, which
 * is supplied on a call to {@link #authenticate}.</p>
 *
 * <p>The following properties are read from
 * {@link AuthCallbacks#getProperty(String,HttpServletRequest) getProperty}:</p>
 * <ul>
 * <li><b>domain</b> - String list of URIs under the protection space
 * <li><b>opaque</b> - String of data to be returned by client (but optional)
 * </ul>
 *
 * <p>Note that for &quot;Digest&quot; authentication the nonce count is not
 * tracked, so the same request and the same &quot;Authorization&quot; header
 * are accepted again until the nonce expires.</p>
 *
 * <p>Once authentication is done, the &quot;remoteUser&quot; and &quot;authType&quot;
 * properties are set in the given request.</p>
 *
 * @see HttpServletRequest
 * @see HttpServletResponse
 */
public final class Authenticator
{

  /** The hexadecimal digits. */
  private static final byte[] HEX_DIGITS =
  {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
  };

  /** Integer for HTTP_BAD_REQUEST. */
  private static final Integer badRequest = new Integer (HttpServletResponse.SC_BAD_REQUEST);

  /** The instance of Authenticator to use. */
  public static final Authenticator INSTANCE = new Authenticator ();


  /** The &lt;time, ':', random secret&gt; nonce buffer. */
  private byte[] nonceBuffer;

  /** The message digest used to hash the authentication information. */
  private Md5Digest digest;


  /* Disallow instantiation by other classes. */
  private Authenticator ()
  {
    // One Md5Digest is shared by makeNonce and validateNonce; both lock on it, so their updates
    // from concurrent requests never interleave.
    digest = new Md5Digest ();

    // Initialize the nonce buffer
    nonceBuffer = new byte[16 + 1 + 8];
    // The nonce buffer holds 16 hex digits of time at 0-15, a colon at 16 and 8 hex digits of this
    // secret at 17-24; the secret part is written only here, so every nonce is tied to this
    // instance.
    int secret = Security.getRandom ();
    int j;

    // Writes the secret most significant nibble first: j = 7 takes shift 0, the lowest nibble,
    // into index 24, and j = 0 takes shift 28 into index 17.
    j = 8;
    while (--j >= 0)
      nonceBuffer[16 + 1 + j] = HEX_DIGITS[(secret >> ((7 - j) * 4)) & 0x0f];
    // Only the time digits at 0-15 are rewritten later, by makeNonce; validateNonce reads the
    // colon and secret from 16-24.
    nonceBuffer[16] = ':';
  }


  /**
   * Authenticates a request.  If the request is authenticated then the
   * &quot;remoteUser&quot; and &quot;authType&quot; in the request are
   * updated based on the authentication information given.  No other fields
   * are changed.
   *
   * @return Array of the authType and remoteUser strings if authenticated,
   *    an Integer status code for a bad request, or null otherwise
   */
  public Object authenticate (HttpServletRequest req,
                              HttpServletResponse res,
                              AuthCallbacks cb)
  {
    String authHeader = req.getHeader ("Authorization");

    // A missing header is the usual first request: the scheme to challenge with comes from the
    // callbacks, and null tells the caller that no user was authenticated.
    if (authHeader == null)
    {
      // Send a challenge using the default scheme
      sendChallenge (cb.getDefaultScheme (req), cb, req, res, false);
      return null;
    }

    int authLen = authHeader.length ();
    int i;
    char c;

    // Find the LWS that separates the authentication scheme and the
    // actual authorization data
    i = 0;
    // Scans to the first space or tab, so i ends as the scheme's length, or as authLen when the
    // header has no whitespace at all.
    while (i < authLen)
    {
      c = authHeader.charAt (i);
      if (c == ' ' || c == '\t')
        break;
      i++;
    }

    // Detect "Basic" and "Digest" schemes written in any case
    // Return if the scheme couldn't be recognized
    boolean basic;

    // The scheme must be exactly five or six characters and match case-insensitively, so "basic"
    // passes but "Basics" or any other scheme returns null with no challenge sent.
    if ((i == 5 && authHeader.regionMatches (true, 0, "Basic", 0, 5)) ||
        (i == 6 && authHeader.regionMatches (true, 0, "Digest", 0, 6)))
    {
      basic = (i == 5);
      // The callbacks see the scheme as the client spelled it, for example "DIGEST"; a refusal
      // returns null without a challenge.
      if (!cb.isSchemeAcceptable (authHeader.substring (0, i), req))
        return null;
    }
    else
      return null;

    // Advance to beginning of the actual data
    while (++i < authLen)
    {
      // Skips any further spaces or tabs: for "Basic  abc" the index moves from 5 to 7, the 'a';
      // for a bare "Basic" the loop leaves i at 6, which the clamp below turns back into 5.
      c = authHeader.charAt (i);
      if (c != ' ' && c != '\t')
        break;  // Not LWS
    }
    // A scheme without any data leaves the index past the end
    if (i > authLen)
      i = authLen;

    // Handle different authentication schemes separately
    if (basic)
      return authenticateBasic (authHeader, i, cb, req, res);
    else
      return authenticateDigest (authHeader, i, cb, req, res);
  }

  /**
   * Authenticates the Basic scheme.
   *
   * @return Array of new HttpServletRequest authType and remoteUser
   *    field strings, or null if the request could not be authenticated
   */
  private String[] authenticateBasic (String data, int start,
                                      AuthCallbacks cb,
                                      HttpServletRequest req,
                                      HttpServletResponse res)
  {
    // Everything after the scheme is Base64-decoded, and the decoded text is split as
    // username:password; a null result falls through to a new challenge.
    data = Base64Decoder.decode (data.substring (start));

    if (data != null)
    {
      int index;

      // Splits at the first colon, so the username can't contain one but the password can: "u:a:b"
      // gives user "u" and password "a:b".
      if ((index = data.indexOf (':')) >= 0)
      {
        String username, password;

        username = data.substring (0, index);
        password = data.substring (index + 1);

        // A null from getPassword, meaning an unknown user, never equals a String, so it also ends
        // in a challenge.
        if (password.equals (cb.getPassword (cb.getRealm (req), username)))
        {
          // Only this package's HttpRequest gets its authType and remoteUser fields set; other
          // request types learn the result only from the returned array.
          if (req instanceof HttpRequest)
          {
            ((HttpRequest) req).authType = "Basic";
            ((HttpRequest) req).remoteUser = username;
          }

          return new String[]
          {
            "Basic", username
          };
        }
      }
    }

    // Every failed Basic attempt, undecodable data included, sends a Basic challenge whatever the
    // default scheme is.
    sendChallenge ("Basic", cb, req, res, false);

    return null;
  }

  /**
   * Sends the attribute-value pairs for the WWW-Authenticate header.
   * Essentially this calls setHeader() with a string of attribute-value
   * pairs.
   * <ul>
   * <li><b>realm</b> - The realm directive (this value is required)
   * <li><b>domain</b> - A quoted, spaced list of URIs (such as directories) where the
   *     same authentication information is required.  Only applicable to Digest scheme.
   * <li><b>nonce</b> - A string made from the current time.  Only applicable
   *     to Digest scheme.
   * <li><b>opaque</b> - A string to be returned unchanged by the client.
   *     Only applicable to Digest scheme.
   * <li><b>stale</b> - Added as &quot;true&quot; when the nonce has expired.
   *     Only applicable to Digest scheme.
   * </ul>
   */
  private void sendChallenge (String scheme, AuthCallbacks cb,
                              HttpServletRequest req,
                              HttpServletResponse res, boolean stale)
  {
    // A null realm becomes an empty quoted string; a non-null one goes through
    // HttpStrings.escapeQuoted before it is put between quotes.
    String realm = cb.getRealm (req);

    realm = (realm == null) ? "" : HttpStrings.escapeQuoted (realm);

    // Schemes are matched case-insensitively here; any other scheme, including a null default from
    // the callbacks, leaves the response without a WWW-Authenticate header.
    if ("Basic".equalsIgnoreCase (scheme))
      // Create the realm
      res.setHeader ("WWW-Authenticate", "Basic realm=\"" + realm + '"');
    else if ("Digest".equalsIgnoreCase (scheme))
    {
      // The domain and opaque values go between quotes as getProperty returns them, and each
      // challenge carries a nonce for the current time, so the nonce's age can later be read back
      // from it.
      StringBuffer hdr = new StringBuffer ();
      String opaque, domain;

      // Create the realm
      hdr.append ("Digest realm=\"").append (realm).append ('"');
      // Append the domain if it exists
      if ((domain = cb.getProperty ("domain", req)) != null)
        hdr.append (",domain=\"").append (domain).append ('"');
      // Create the nonce string
      hdr.append (",nonce=\"").append (makeNonce (System.currentTimeMillis ())).append ('"');
      // Append the opaque value if it exists
      if ((opaque = cb.getProperty ("opaque", req)) != null)
        hdr.append (",opaque=\"").append (opaque).append ('"');
      // Append the stale indicator
      if (stale)
        hdr.append (",stale=true");
      // Add the qop directive
      hdr.append (",qop=\"auth\"");

      // Only qop "auth" is offered, matching authenticateDigest, which rejects any other qop.
      res.setHeader ("WWW-Authenticate", hdr.toString ());
    }
  }

  /**
   * Makes the nonce for the given time in milliseconds.
   */
  private String makeNonce (long t)
  {
    String nonce;
    int i;

    // The lock covers both the buffer and the digest, because two threads building nonces at once
    // would otherwise overwrite each other's time digits before hashing.
    synchronized (digest)
    {
      i = 16;
      // Writes the time as 16 lowercase hex digits, most significant first: for t = 0x1234, index
      // 15 gets '4' (shift 0), index 12 gets '1' (shift 12), and indexes 0-11 get '0'.
      while (--i >= 0)
        nonceBuffer[i] = HEX_DIGITS[(int) (t >> ((15 - i) << 2)) & 0x0f];
      // Hashes all 25 bytes, that is time, colon and secret; the nonce is the 16 time digits
      // followed by the digest's hex string, which validateNonce expects to be 32 characters.
      digest.update (nonceBuffer, 0, 16 + 1 + 8);
      nonce = (new String (nonceBuffer, 0, 16)).concat (digest.toHexString ());
    }

    return nonce;
  }

  /**
   * Parses the time in milliseconds from the first 16 nonce bytes, which
   * are the hexadecimal time.
   */
  private long parseNonceTime (String nonce)
  {
    long t = 0;
    int i;

    i = 16;
    // Reverses makeNonce: character i adds its hex value shifted left by 4 × (15 - i) bits, so
    // "0000000000001234" gives 0x1234; it is called only after validateNonce has accepted the
    // nonce.
    while (--i >= 0)
      t += ((long) Character.digit (nonce.charAt (i), 16)) << ((15 - i) << 2);

    return t;
  }

  /**
   * Validates the nonce string.  It needs to meet the following
   * specifications:
   * <ol>
   * <li>The nonce string must be 48 characters long.
   * <li>The last 32 characters must be a message digest of the first 16
   *     characters and an internal secret.
   * </ol>
   */
  private boolean validateNonce (String nonce)
  {
    boolean valid = true;

    // Any length other than 48 fails at once, before the digest is touched.
    if (nonce.length () != 16 + 32)
      valid = false;
    else
    {
      synchronized (digest)
      {
        // Rehashes the client's 16 time digits with the colon and secret from nonceBuffer[16..24],
        // the part makeNonce never rewrites, so a changed timestamp or a nonce made with another
        // secret gives a different hex string.
        digest.update (nonce.substring (0, 16).getBytes (), 0, 16);
        digest.update (nonceBuffer, 16, 1 + 8);
        valid = digest.toHexString ().equals (nonce.substring (16));
      }
    }

    return valid;
  }

  /**
   * Authenticates the Digest scheme.
   *
   * @return Array of new HttpServletRequest authType and remoteUser
   *    field strings, an Integer status code for a bad request, or null
   *    if the request could not be authenticated
   */
  private Object authenticateDigest (String data, int start,
                                     AuthCallbacks cb,
                                     HttpServletRequest req,
                                     HttpServletResponse res)
  {
    // Parse the digest and get the parameters
    DigestParams params = new DigestParams ();
    // Fills the DigestParams fields; a directive that is absent leaves its field null, and the
    // checks below treat that as a bad request.
    params.parseRange (data, start, data.length (), true);

    // Check the parameters for validity -- they must exist if
    // their directive says they should (refer to RFC2617 in Sect. 3.3)
    if (params.username == null ||
        params.realm == null ||
        params.nonce == null ||
        params.uri == null ||
        params.response == null)
      return badRequest;

    // With qop present, only "auth" is accepted, and cnonce and nc become required; without qop
    // the response is checked in the form that uses neither.
    if (params.qop != null)
    {
      if (!"auth".equals (params.qop) ||
          params.cnonce == null ||
          params.nc == null)
        return badRequest;
    }

    // HA1 first holds the plain password from getPassword and is later replaced with
    // MD5(username:realm:password); the realm must equal getRealm exactly, case included, and a
    // null realm from the callbacks never matches.
    String HA1 = null;

    // If the realm isn't the one for the requested resource, there is no
    // password for the user or the nonce is invalid, then deny access.
    if (params.realm.equals (cb.getRealm (req)) &&
        (HA1 = cb.getPassword (params.realm, params.username)) != null &&
        validateNonce (params.nonce))
    {
      // Create the checksums
      StringBuffer sb = new StringBuffer ();
      String HA2 = null;

      // Message integrity check isn't required
      sb.append (req.getMethod ()).append (':').append (params.uri);
      // HA2 = MD5(method:uri), using the uri directive the client hashed rather than the request
      // URI; the two are compared only after the response matches.
      HA2 = Md5Digest.digestHex (sb.toString ().getBytes ());

      sb.setLength (0);
      HA1 = Md5Digest.digestHex (sb.append (params.username).append (':').append (
          params.realm).append (':').append (HA1).toString ().getBytes ());

      sb.setLength (0);
      // The expected response is MD5(HA1:nonce:nc:cnonce:auth:HA2) with qop, or MD5(HA1:nonce:HA2)
      // without it; nc is used as sent and not compared with any earlier count.
      sb.append (HA1).append (':').append (params.nonce);
      if (params.qop != null)
        sb.append (':').append (params.nc).append (':').append (params.cnonce).append (':').append ("auth");
      sb.append (':').append (HA2);

      // HA2 now holds the expected response, so the comparison below is against the full hash, not
      // MD5(method:uri).
      HA2 = Md5Digest.digestHex (sb.toString ().getBytes ());

      // Verify that the client didn't alter anything
      if (params.response.equals (HA2))
      {
        // Access granted, now check the URI
        boolean valid = true;

        // Check that the URIs match
        String checkUri = req.getRequestURI ();
        // The uri directive must be the request URI plus "?" and the query when there is one, for
        // example /a?b=1 for a request to /a with query b=1; any difference, even with a correct
        // response, gives the 400 result rather than a challenge.
        if (req.getQueryString () != null)
          checkUri += '?' + req.getQueryString (); // Due to Digest specification

        if (!checkUri.equals (params.uri))
          return badRequest;

        // Check validity of the nonce
        if (cb.isAuthExpired (System.currentTimeMillis () - parseNonceTime (params.nonce), req))
          valid = false;

        // If the data is valid then the user has been authenticated
        if (valid)
        {
          // Access granted and user authorized
          if (req instanceof HttpRequest)
          {
            ((HttpRequest) req).remoteUser = params.username;
            ((HttpRequest) req).authType = "Digest";
          }
          // The pair is {authType, remoteUser}, in the same order as the Basic branch returns.
          return new String[]
          {
            "Digest", params.username
          };
        }

        // Send a different challenge if the nonce needs to be refreshed
        sendChallenge ("Digest", cb, req, res, true);

        // A nonce that isAuthExpired judged too old, with an otherwise correct response, gets a
        // challenge marked stale=true, so the client can repeat the request with the new nonce.
        return null;
      }
    }

    // We can't authenticate the user, so throw out a challenge
    sendChallenge ("Digest", cb, req, res, false);

    // Reached for a wrong realm, an unknown user, a forged or malformed nonce, or a response that
    // doesn't match; this challenge is not marked stale.
    return null;
  }


  //-------------------------------------------------------------------------
  //  Private Classes
  //-------------------------------------------------------------------------


  /**
   * Class used to parse and store digest parameters when using Digest scheme
   * authentication.
   */
  private final static class DigestParams extends NameValueParser
  {
    /** Name directive. */
    String username;

    /** Realm directive. */
    String realm;

    /** Nonce directive. */
    String nonce;

    /** URI directive. */
    String uri;

    /** QOP directive. */
    String qop;

    /** CNonce directive. */
    String cnonce;

    /** Nonce count. */
    String nc;

    /** Response directive. */
    String response;


    /**
     * Passes '=' and ',' to NameValueParser, the characters that split each name=value directive
     * in a Digest header and separate the directives from one another.
     */
    DigestParams ()
    {
      super ('=', ',');
    }


    /**
     * Gets all of the Digest parameters.
     */
    public void handlePair (String name, String value)
    {
      // Names are matched case-sensitively, and other directives such as algorithm are ignored; if
      // a name arrives twice, the later value replaces the earlier one.
      if ("username".equals (name))
        username = value;
      else if ("realm".equals (name))
        realm = value;
      else if ("nonce".equals (name))
        nonce = value;
      else if ("uri".equals (name))
        uri = value;
      else if ("qop".equals (name))
        qop = value;
      else if ("cnonce".equals (name))
        cnonce = value;
      else if ("nc".equals (name))
        nc = value;
      else if ("response".equals (name))
        response = value;
    }

  }  // End of DigestParams class


  //-------------------------------------------------------------------------
  //  Callback Interface
  //-------------------------------------------------------------------------


  /**
   * These are the callback methods for the {@link Authenticator#authenticate(
   * HttpServletRequest,HttpServletResponse,AuthCallbacks)} method.
   */
  public interface AuthCallbacks
  {

    /**
     * Gets the default scheme for authentication.  This is
     * used when there is no &quot;Authorization&quot; header
     * present in the request.  This should be one of &quot;Basic&quot;
     * or &quot;Digest&quot;.
     */
    String getDefaultScheme (HttpServletRequest req);

    /**
     * Returns true if the authentication scheme is acceptable for
     * authentication.  The following schemes are recognised:
     * <ul>
     * <li>Basic
     * <li>Digest
     * </ul>
     * The scheme is passed as written in the request header.
     *
     * @param scheme  The authentication scheme
     * @param req  The original request, presumably for the resource
     *    being requested of the server
     * @return True if the scheme is acceptable, false otherwise
     */
    boolean isSchemeAcceptable (String scheme, HttpServletRequest req);

    /**
     * Returns the appropriate property value for the given property key.
     * These properties are as follows:
     * <ul>
     * <li><b>domain</b>: The quoted, spaced list of domains for the
     *     Digest challenge.
     * <li><b>opaque</b>: The opaque string for the Digest challenge.
     * </ul>
     *
     * @param key  The property key
     * @param req  The original request, presumably for the resource
     *    being requested of the server
     * @return The String representation of the property value corresponding to
     *    the given property key and request, or null if the property
     *    key is unsupported or no value for the property exists using the
     *    given request
     */
    String getProperty (String key, HttpServletRequest req);

    /**
     * Given a realm and a username, this returns the password according
     * to the given realm.
     *
     * @param realm  The realm, on which the password depends
     * @param username  The name of the user as can be found on the &quot;Authorization&quot; header
     * @return The password associated with the given username and realm, or
     *    null if the user can't be found
     */
    String getPassword (String realm, String username);

    /**
     * Gets the realm for the given resource request.
     *
     * @param req  The request for a resource on the server
     * @return The realm as a String
     */
    String getRealm (HttpServletRequest req);

    /**
     * Returns true if the authentication has expired, false otherwise.
     * This is only applicable for &quot;Digest&quot; authentication,
     * where the age of the nonce is checked.
     *
     * @param age  Age of nonce in milliseconds since it was created
     * @param req  HttpServletRequest
     * @return True if the authentication has expired, false otherwise
     */
    boolean isAuthExpired (long age, HttpServletRequest req);
  }

}  // End of Authenticator class
