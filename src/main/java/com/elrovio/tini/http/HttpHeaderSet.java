/*
 * Stores HTTP header name/value pairs on top of NVPairs, matching names without regard to case.
 * Each slot in values holds either one String or a ValueList of repeated values for the same name.
 * appendToLast extends the most recently added value, and write emits every pair as "Name: value"
 * CRLF lines in insertion order.
 */
package com.elrovio.tini.http;

import com.elrovio.util.NVPairs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A set of headers.
 */
public final class HttpHeaderSet extends NVPairs
{
    /** Creates a new instance. */
    public HttpHeaderSet(int capacity)
    {
	super(capacity);
    }

    /**
     * Returns the index of a given name, ignoring case.
     */
    protected int indexOf(String name)
    {
	// Replaces exact matching with a case-insensitive comparison; a null name throws
	// NullPointerException, though only when count is above zero.
	for (int i = 0; i < count; i++) {
	    if (name.equalsIgnoreCase(names[i]))
		return i;
	}
	return -1;
    }

    /**
     * Returns the header for the given name.
     */
    public String getHeader(String name)
    {
	return (String)getValue(name);
    }

    /**
     * Appends some text to the last value.
     */
    public boolean appendToLast(String value)
    {
	// Returns false and stores nothing when the set is empty. Otherwise the text is joined with
	// one space to the last pair's value, or to the last element of its ValueList: "text/html;"
	// plus "charset=x" becomes "text/html; charset=x".
	if (count <= 0)
	    return false;

	Object o = values[count - 1];

	if (o instanceof ValueList) {
	    Vector l = (ValueList)o;
	    String s = (String)l.lastElement() + ' ' + value;
	    l.setElementAt(s, l.size() - 1);
	} else {
	    values[count - 1] = (String)o + ' ' + value;
	}

	return true;
    }

    /**
     * Writes these pairs to the given output stream.
     */
    public void write(OutputStream out) throws IOException
    {
	for (int i = 0; i < count; i++) {
	    Object o = values[i];
	    // A ValueList gives one line per element with the name repeated each time, so repeated
	    // headers go out separately rather than being merged.
	    if (o instanceof ValueList) {
		Vector vl = (ValueList)o;
		int n = vl.size();
		for (int j = 0; j < n; j++) {
		    HttpStrings.print(out, names[i]);
		    out.write(HttpStrings.COLON_SPACE, 0, 2);
		    HttpStrings.print(out, (String)vl.elementAt(j));
		    out.write(HttpStrings.CRLF, 0, 2);
		}
	    } else {
		HttpStrings.print(out, names[i]);
		out.write(HttpStrings.COLON_SPACE, 0, 2);
		HttpStrings.print(out, (String)o);
		out.write(HttpStrings.CRLF, 0, 2);
	    }
	}
    }
}
