/*
 * Splits an HTML string once into alternating text and variable pieces, then writes it as often as
 * needed with the current values filled in. parse looks for a # pair around a name made of
 * letters, digits or underscores. Values are set by name and kept between outputs. output prints
 * the text pieces and the values of the name pieces, leaving out names that have no value.
 */
package com.elrovio.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTML template with variables written <code>#name#</code>, a name
 * being letters, digits and underscores. Any other <code>#</code> is
 * text, so a CSS colour such as <code>#f0f0f0</code> stays as it is.
 */
public final class Template
{
    /**
     * The template in pieces: text at even indexes, variable names at
     * odd indexes.
     */
    private final Vector pieces = new Vector();

    /** The variable names, each once, in the order they first appear. */
    private final Vector names = new Vector();

    /** The values set, by name. */
    private final Hashtable values = new Hashtable();

    private Template() {}

    /**
     * Parses the given HTML into a template.
     */
    public static Template parse(String html)
    {
        Template t = new Template();
        int len = html.length();
        int start = 0;  // Start of the current text
        int i = 0;
        // For example, "a #x# b" gives the pieces "a ", "x" and " b". In "#f0f0f0;" a ';' follows
        // the name, so the # stays text and the scan moves on one character.
        while ((i = html.indexOf('#', i)) >= 0) {
            int j = i + 1;
            while (j < len && (Character.isLetterOrDigit(html.charAt(j)) || html.charAt(j) == '_')) {
                j++;
            }
            // An empty name, as in ##, or a run that hits the end or any other character, is not a
            // variable.
            if (j > i + 1 && j < len && html.charAt(j) == '#') {
                String name = html.substring(i + 1, j);
                t.pieces.addElement(html.substring(start, i));
                t.pieces.addElement(name);
                if (!t.names.contains(name)) {
                    t.names.addElement(name);
                }
                // Text resumes after the closing #, and the search continues from there, so that #
                // can't open another variable.
                start = i = j + 1;
            } else {
                // Just text
                i++;
            }
        }
        // The last text is always added, even when empty, so pieces always has an odd size and
        // ends with text.
        t.pieces.addElement(html.substring(start));
        return t;
    }

    /**
     * Returns the variable names, each once, in the order they first
     * appear.
     */
    public Enumeration names()
    {
        return names.elements();
    }

    /**
     * Sets the value of a variable; a null value writes nothing.
     */
    public void set(String name, String value)
    {
        if (value == null) {
            // Removed instead of stored, since Hashtable holds no null values; output then writes
            // nothing for that name.
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    /**
     * Writes the template, each variable replaced by its value, to the
     * response's output stream.
     */
    public void output(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        ServletOutputStream out = res.getOutputStream();
        int n = pieces.size();
        for (int i = 0; i < n; i++) {
            Object piece = pieces.elementAt(i);
            // Odd indexes hold names, and each is replaced by its value.
            if ((i & 1) != 0) {
                piece = values.get(piece);
            }
            if (piece != null) {
                out.print((String)piece);
            }
        }
    }
}
