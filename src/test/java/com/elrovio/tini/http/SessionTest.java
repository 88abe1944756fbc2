package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Cookies and sessions.
 */
public class SessionTest
{
    /** Lists its cookies, counts in its session, and encodes the URL "u". */
    public static class Sess extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            StringBuilder b = new StringBuilder();
            Cookie[] cs = req.getCookies();
            for (int i = 0; cs != null && i < cs.length; i++)
                b.append(cs[i].getName()).append('=').append(cs[i].getValue()).append(',')
                    .append(cs[i].getVersion()).append(',').append(cs[i].getPath()).append(',')
                    .append(cs[i].getDomain()).append(';');
            // getSession(false) returns null when there is no session, so only a request with
            // "create" starts one.
            HttpSession s = req.getSession(req.getParameter("create") != null);
            if (s == null)
                b.append("none");
            else
            {
                Integer n = (Integer)s.getAttribute("n");
                // Counts the requests this session has seen, starting at 1 on creation.
                s.setAttribute("n", n = (n == null) ? 1 : n + 1);
                b.append("n=").append(n).append(req.isRequestedSessionIdFromCookie() ? " cookie" : "")
                    .append(req.isRequestedSessionIdFromURL() ? " url" : "");
                if (req.getParameter("end") != null)
                    s.invalidate();
            }
            if (req.getParameter("u") != null)
                b.append(' ').append(resp.encodeURL(req.getParameter("u")));
            if (req.getParameter("r") != null)
            {
                // The redirect leaves out the body built so far.
                resp.sendRedirect(resp.encodeRedirectURL(req.getParameter("r")));
                return;
            }
            resp.getWriter().print(b);
        }
    }

    static TestServer start(String timeout) throws IOException
    {
        Properties props = new Properties();
        // The tests treat the value as seconds: "1" is sent as Max-Age=1 and has expired after 1.1
        // s.
        props.setProperty("servlet.sessionTimeout", timeout);
        Properties sp = new Properties();
        sp.setProperty("s.mapping", "/s/*");
        sp.setProperty("s.class", Sess.class.getName());
        return TestServer.start(props, sp);
    }

    /** Creates a session and returns its ID. */
    static String create(TestServer s, String cookieAttributes) throws IOException
    {
        TestServer.Response r = s.get("/s/a?create=1");
        assertEquals("n=1", r.body);
        // Takes the ID between "JSESSIONID=" and the first ';', then checks the whole header, so
        // the attributes must come in exactly this order.
        String id = r.header("Set-Cookie").replaceAll("^JSESSIONID=([^;]*);.*", "$1");
        assertEquals("JSESSIONID=" + id + cookieAttributes, r.header("Set-Cookie"));
        return id;
    }

    static String get(TestServer s, String path, String cookie) throws IOException
    {
        return s.request("GET " + path + " HTTP/1.0\r\n"
            + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").body;
    }

    @Test
    public void cookiesAndSessions() throws Exception
    {
        TestServer s = start("1");
        try
        {
            String id = create(s, ";Max-Age=1;Version=1;Path=/s");
            // JSESSIONID is listed like any other cookie, both at version 0 with no path or
            // domain, and the session is found through the cookie.
            assertEquals("JSESSIONID=" + id + ",0,null,null;x=1,0,null,null;n=2 cookie",
                get(s, "/s/a", "JSESSIONID=" + id + "; x=1"));
            assertEquals("n=3 url", get(s, "/s/a;jsessionid=" + id, null));
            // The ID rides as a path parameter on the /s segment; $Version=1 makes the cookie
            // version 1, and $Path binds to the cookie before it.
            assertEquals("a=b,1,/s,null;n=4 url",
                get(s, "/s;jsessionid=" + id + "/b", "$Version=1; a=b; $Path=/s"));
            // end invalidates after counting, so the same ID then finds no session.
            assertEquals("n=5 url", get(s, "/s/a;jsessionid=" + id + "?end=1", null));
            assertEquals("none", get(s, "/s/a;jsessionid=" + id, null));

            id = create(s, ";Max-Age=1;Version=1;Path=/s");
            // Sleeps past the 1-second timeout.
            Thread.sleep(1100);
            assertEquals("none", get(s, "/s/a;jsessionid=" + id, null));
        }
        finally
        {
            s.stop();
        }
        // Never, and some 35 days: past an int of milliseconds
        for (String timeout : new String[] { "-1", "3000000" })
        {
            s = start(timeout);
            try
            {
                // -1 sends no Max-Age; 3000000 s is about 34.7 days, or 3e9 ms, above the int
                // limit of 2147483647.
                String id = create(s, (timeout.equals("-1") ? "" : ";Max-Age=" + timeout) + ";Version=1;Path=/s");
                assertEquals("n=2 url", get(s, "/s/a;jsessionid=" + id, null));
            }
            finally
            {
                s.stop();
            }
        }
    }

    @Test
    public void cookieParsing() throws Exception
    {
        TestServer s = start("300");
        try
        {
            // Quoted values keep ';' and an escaped quote, spaces around '=' and ';' are dropped,
            // ',' also separates cookies, and $Domain binds to b.
            assertEquals("a=x;y\"z,1,/p,null;b=plain,1,null,.d.org;c=3,1,null,null;none",
                get(s, "/s", "$Version=\"1\"; a=\"x;y\\\"z\"; $Path=\"/p\"; b = plain ;"
                    + " $Domain=\".d.org\", c=3"));
            // A $Path before any cookie applies to all that follow; with no $Version they stay at
            // 0.
            assertEquals("a=1,0,/x,null;b=2,0,/x,null;none",
                get(s, "/s", "$Path=/x; a=1,b=2"));
            // The comma inside quotes stays part of the value.
            assertEquals("a=q,r,0,null,null;b=2,0,null,d;none",
                get(s, "/s", "a = \"q,r\" , b=2 ;$Domain=d"));
        }
        finally
        {
            s.stop();
        }
    }

    @Test
    public void urlRewriting() throws Exception
    {
        TestServer s = start("300");
        try
        {
            // With no session, encodeURL returns the URL unchanged.
            assertEquals("none /x?a=1", get(s, "/s?u=" + URLEncoder.encode("/x?a=1", "UTF-8"), null));
            String id = create(s, ";Max-Age=300;Version=1;Path=/s");
            String[][] cases = {
                { "/x", "/x;jsessionid=" + id },
                { "/x?a=1;b", "/x;jsessionid=" + id + "?a=1;b" },
                { "/x;jsessionid=" + id + "?a", "/x;jsessionid=" + id + "?a" },
                { "/x;jsessionid=old/y", "/x;jsessionid=" + id + "/y" },
                { "/x;jsessionid=old?a", "/x;jsessionid=" + id + "?a" },
                { "/x;jsessionid=old", "/x;jsessionid=" + id },
            };
            // The regex masks the counter, which grows with each request; each case expects
            // ;jsessionid before the query, replacing an old ID while keeping what follows it.
            for (String[] c : cases)
                assertEquals(c[0], "n=2 url " + c[1], get(s, "/s;jsessionid=" + id + "?u="
                    + URLEncoder.encode(c[0], "UTF-8"), null).replaceAll("n=\\d+", "n=2"));
            // The usual redirect
            TestServer.Response r = s.request("GET /s;jsessionid=" + id + "?r=/x HTTP/1.0\r\nHost: h\r\n\r\n");
            assertEquals(302, r.status);
            // The Location is made absolute from the Host header and carries the ID.
            assertEquals("http://h/x;jsessionid=" + id, r.header("Location"));
        }
        finally
        {
            s.stop();
        }
    }
}
