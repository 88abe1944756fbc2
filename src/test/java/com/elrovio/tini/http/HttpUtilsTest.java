package com.elrovio.tini.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.junit.Test;

/**
 * javax.servlet.http.HttpUtils from a servlet: getRequestURL, parseQueryString, parsePostData.
 */
public class HttpUtilsTest
{
    public static class Utils extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The rebuilt URL keeps the path encoded as sent, here a%20b.
            resp.getOutputStream().print(HttpUtils.getRequestURL(req) + " "
                + show(HttpUtils.parseQueryString(req.getQueryString())));
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            resp.getOutputStream().print(show(HttpUtils.parsePostData(req.getContentLength(),
                                                                      req.getInputStream())));
        }
    }

    /**
     * Hashtable order is unspecified, so the copy into a TreeMap sorts by name. Each value is cast
     * to String[] and wrapped as a List to get a readable toString.
     */
    static String show(Hashtable<?, ?> h)
    {
        TreeMap<Object, Object> m = new TreeMap<>();
        h.forEach((k, v) -> m.put(k, Arrays.asList((String[]) v)));
        return m.toString();
    }

    @Test
    public void fromAServlet() throws Exception
    {
        Properties servlets = new Properties();
        servlets.setProperty("utils.mapping", "/u/*");
        servlets.setProperty("utils.class", Utils.class.getName());
        TestServer s = TestServer.start(new Properties(), servlets);
        try
        {
            String url = "http://localhost:" + s.port + "/u/a%20b";
            // The repeated x collects 1 and then A (from %41), in order. z without "=" gets an
            // empty string, which prints as [].
            TestServer.Response r = s.request("GET /u/a%20b?x=1&y=a+b&x=%41&z HTTP/1.1\r\nHost: localhost:"
                + s.port + "\r\nConnection: close\r\n\r\n");
            assertEquals(url + " {x=[1, A], y=[a b], z=[]}", r.body);
            // An absolute URI names the host; the port is the one the request came in on
            r = s.request("GET " + url + "?q HTTP/1.0\r\n\r\n");
            assertEquals(url + " {q=[]}", r.body);
            // The host name comes from the Host header, but its port 80 is replaced by the port
            // the request came in on.
            r = s.request("GET /u?q HTTP/1.0\r\nHost: example:80\r\n\r\n");
            assertEquals("http://example:" + s.port + "/u {q=[]}", r.body);

            // Content-Length 21 is exactly the length of the body that follows, and parsePostData
            // reads that many bytes.
            r = s.request("POST /u HTTP/1.0\r\nContent-Length: 21\r\n\r\np=1&q=two+words&p=%26");
            assertEquals("{p=[1, &], q=[two words]}", r.body);
        }
        finally
        {
            s.stop();
        }
    }

    @Test
    public void parsingRules()
    {
        // Empty pairs between "&&" are skipped, a bare "=" gives an empty name, and only the first
        // "=" splits, so a gets "=b".
        assertEquals("{}", show(HttpUtils.parseQueryString("")));
        assertEquals("{=[], a=[=b]}", show(HttpUtils.parseQueryString("&a==b&&=")));
        // A length of 0 reads nothing, so a null stream still gives an empty table.
        assertEquals("{}", show(HttpUtils.parsePostData(0, null)));
        // Both null and malformed escapes, even a lone "%", throw IllegalArgumentException.
        for (String bad : new String[] {null, "a=%4", "a=%zz", "%"})
        {
            try
            {
                HttpUtils.parseQueryString(bad);
                fail(bad);
            }
            catch (IllegalArgumentException e)
            {
                // expected
            }
        }
    }
}
