package com.elrovio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
* An empty Enumeration.
*/
public final class EmptyEnumeration implements Enumeration
{
    /**
    * An empty Enumeration of Objects.
    */
    public final static Enumeration EMPTY = new EmptyEnumeration();



    /**
    * A default and only constructor for a global empty enumeration.
    */
    private EmptyEnumeration()
    {
    }



    /**
    * Returns {@code false}, there's never anything to enumerate.
    */
    @Override
    public boolean hasMoreElements()
    {
        return false;
    }



    /**
    * Throws {@link NoSuchElementException}.
    */
    @Override
    public Object nextElement()
    {
        // Always throws, since there is never an element; callers are expected to check
        // hasMoreElements first.
        throw new NoSuchElementException();
    }
}
