/*
 * Parses a template, sets its variables and renders it into a fake response, checking which '#'
 * runs count as names and which stay text.
 */
package com.elrovio.servlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Template's rules: #name# variables, other '#' as text, a name used twice.
 */
public class TemplateTest
{
    @Test
    public void variablesAndLiteralHashes() throws Exception
    {
        Template t = Template.parse("#x#: #f0f0f0; ## #y_1#,#x##x# #a-b# end#");
        assertEquals("[x, y_1]", Collections.list(t.names()).toString());

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { bytes.write(b); }
        };
        // The proxy answers every call with the stream, so getOutputStream hands back the fake
        // one.
        HttpServletResponse res = (HttpServletResponse)Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
            (proxy, method, args) -> out);
        t.set("x", "1");
        t.set("y_1", "2");
        // Setting null makes y_1 print nothing, and a name used twice, as in #x##x#, prints its
        // value both times, giving "11".
        t.set("y_1", null);
        t.output(null, res);
        assertEquals("1: #f0f0f0; ## ,11 #a-b# end#", bytes.toString("ISO-8859-1"));
    }
}
