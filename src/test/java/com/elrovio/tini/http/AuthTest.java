/*
 * Starts one server with three mappings of Protected that differ only in init params, then sends
 * hand-built Authorization headers and checks for 200, a 401 with a fresh challenge, or 400. The
 * helpers compute Digest answers as a client would, from MD5 hashes of user, realm, password,
 * nonce, counter and uri, so a test can alter one field and see how the server reacts. Protected's
 * overrides are the hooks the server consults: realm, password lookup, accepted and offered
 * schemes, and nonce expiry.
 */
package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrovio.servlet.AuthenticatedHttpServlet;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Authentication: a subclass of AuthenticatedHttpServlet with Digest by default and Basic
 * where it accepts it; the Basic and Digest checks of Authenticator.
 */
public class AuthTest
{
    /** The user's servlet, written from AuthenticatedHttpServlet's documentation. */
    public static class Protected extends AuthenticatedHttpServlet
    {
        public String getRealm(HttpServletRequest req)
        {
            return "test";
        }

        public String getPassword(String realm, String username)
        {
            // Only this realm and user have a password; anything else gets null, which the
            // unknown-user case relies on.
            return "test".equals(realm) && "alice".equals(username) ? "secret" : null;
        }

        public boolean isSchemeAcceptable(String scheme, HttpServletRequest req)
        {
            // Basic is added only on the mapping with the basic param; the digest mapping is
            // expected to refuse it.
            return super.isSchemeAcceptable(scheme, req)
                || getInitParameter("basic") != null && "Basic".equalsIgnoreCase(scheme);
        }

        public String getDefaultScheme(HttpServletRequest req)
        {
            return getInitParameter("basic") != null ? "Basic" : "Digest";
        }

        public boolean isAuthExpired(long age, HttpServletRequest req)
        {
            // With the expired param every nonce counts as expired, whatever its age.
            return getInitParameter("expired") != null;
        }

        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The body is the user and scheme the request was authenticated with, which is what
            // the tests compare.
            resp.getOutputStream().print(req.getRemoteUser() + " " + req.getAuthType());
        }
    }

    static TestServer s;
    static File transferLog;

    @BeforeClass
    public static void start() throws Exception
    {
        transferLog = File.createTempFile("auth", ".log");
        Properties props = new Properties();
        props.setProperty("server.log.transferLogFile", transferLog.getPath());
        Properties servlets = new Properties();
        // A null second entry means no initParams property for that mapping.
        String[][] entries = {{"digest", null}, {"basic", "basic=1"}, {"expired", "expired=1"}};
        for (String[] e : entries)
        {
            servlets.setProperty(e[0] + ".mapping", "/" + e[0]);
            servlets.setProperty(e[0] + ".class", Protected.class.getName());
            if (e[1] != null)
                servlets.setProperty(e[0] + ".initParams", e[1]);
        }
        s = TestServer.start(props, servlets);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s.stop();
        transferLog.delete();
    }

    static TestServer.Response get(String path, String authorization) throws IOException
    {
        return s.request("GET " + path + " HTTP/1.0\r\n"
            + (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n");
    }

    static String md5(String s) throws Exception
    {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
        // Signum 1 keeps the digest positive, and the zero padding keeps leading zero bytes, so
        // the result is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** Gets a challenge for the path and returns its nonce. */
    static String nonce(String path) throws Exception
    {
        String challenge = get(path, null).header("WWW-Authenticate");
        // The nonce must be exactly 48 lowercase hex digits.
        Matcher m = Pattern.compile("nonce=\"([0-9a-f]{48})\"").matcher(challenge);
        assertTrue(challenge, m.find());
        return m.group(1);
    }

    /** Answers the nonce for the uri with the password. */
    static String digest(String nonce, String uri, String password) throws Exception
    {
        // HA1 is MD5 of user:realm:password, HA2 of GET:uri, and the answer MD5 of
        // HA1:nonce:nc:cnonce:qop:HA2, with nc and cnonce fixed.
        String response = md5(md5("alice:test:" + password) + ":" + nonce + ":00000001:c0ffee:auth:"
            + md5("GET:" + uri));
        return "Digest username=\"alice\", realm=\"test\", nonce=\"" + nonce + "\", uri=\"" + uri
            + "\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + "\"";
    }

    static String basic(String credentials)
    {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    public void rightCredentialsReachDoGet() throws Exception
    {
        TestServer.Response r = get("/digest", null);
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate"), r.header("WWW-Authenticate")
            .matches("Digest realm=\"test\",nonce=\"[0-9a-f]{48}\",qop=\"auth\""));
        // The uri in the answer carries the query, so it matches the request line exactly.
        r = get("/digest?x=1", digest(nonce("/digest"), "/digest?x=1", "secret"));
        assertEquals(200, r.status);
        assertEquals("alice Digest", r.body);

        assertEquals("Basic realm=\"test\"", get("/basic", null).header("WWW-Authenticate"));
        r = get("/basic", basic("alice:secret"));
        assertEquals(200, r.status);
        assertEquals("alice Basic", r.body);
        String log = LogTest.awaitText(transferLog, "\"GET /basic HTTP/1.0\" 200");
        // The transfer log records the authenticated user in the field after the client address.
        assertTrue(log, log.contains("127.0.0.1 - alice ["));
    }

    @Test
    public void basicAndDigestChecks() throws Exception
    {
        // Wrong Basic credentials, or none that decode: a new challenge
        for (String a : new String[] {basic("alice:wrong"), basic("bob:secret"), basic("alice"),
                                      "Basic !!!!", "Basic"})
        {
            // Cases: wrong password, unknown user, no colon, text that is not Base64, and no
            // credentials at all; each gets the Basic challenge again.
            TestServer.Response r = get("/basic", a);
            assertEquals(a, 401, r.status);
            assertEquals("Basic realm=\"test\"", r.header("WWW-Authenticate"));
        }
        // The scheme name is matched ignoring case, and a second space before the credentials is
        // tolerated.
        assertEquals("alice Basic", get("/basic", "basic  " + basic("alice:secret").substring(6)).body);
        // Basic where only Digest is accepted, and an unknown scheme, are not authenticated
        assertEquals(401, get("/digest", basic("alice:secret")).status);
        // Like Basic on this mapping, an unknown scheme gets 401 rather than 400.
        assertEquals(401, get("/digest", "Bearer abc").status);

        // A wrong Digest password, a nonce that is not the server's, another realm
        String nonce = nonce("/digest");
        TestServer.Response r = get("/digest", digest(nonce, "/digest", "wrong"));
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate").startsWith("Digest realm=\"test\",nonce="));
        // Changes only the last hex digit, so the forged nonce has the right form and differs by a
        // single digit.
        String forged = nonce.substring(0, 47) + (nonce.endsWith("0") ? "1" : "0");
        assertEquals(401, get("/digest", digest(forged, "/digest", "secret")).status);
        String right = digest(nonce, "/digest", "secret");
        assertEquals(401, get("/digest", right.replace("realm=\"test\"", "realm=\"x\"")).status);
        // The answer checks out but names another uri; a missing or wrong directive
        assertEquals(400, get("/digest?y", right).status);
        // A correct answer for another uri, a missing uri or cnonce, and the unsupported qop
        // auth-int are all answered with 400, not a new challenge.
        assertEquals(400, get("/digest", right.replaceAll(", uri=\"[^\"]*\"", "")).status);
        assertEquals(400, get("/digest", right.replace("cnonce=", "x=")).status);
        assertEquals(400, get("/digest", right.replace("qop=auth", "qop=auth-int")).status);
        // Without qop the answer is H(HA1:nonce:HA2); values need no quotes
        String noQop = "Digest username=alice,realm=test,nonce=" + nonce + ",uri=\"/digest\","
            + "response=" + md5(md5("alice:test:secret") + ":" + nonce + ":" + md5("GET:/digest"));
        // Without qop the nc and cnonce fields are left out, and unquoted values are accepted.
        assertEquals("alice Digest", get("/digest", noQop).body);

        // An expired nonce: a new challenge with stale=true; a wrong answer gets none
        r = get("/expired", digest(nonce("/expired"), "/expired", "secret"));
        // The right password with an expired nonce gets stale=true, telling the client to retry
        // with a new nonce; a wrong password gets a challenge without stale.
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate"), r.header("WWW-Authenticate").contains(",stale=true,"));
        r = get("/expired", digest(nonce("/expired"), "/expired", "wrong"));
        assertTrue(r.header("WWW-Authenticate"), !r.header("WWW-Authenticate").contains("stale"));
    }
}
