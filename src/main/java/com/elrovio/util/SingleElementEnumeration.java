package com.elrovio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * SingleElementEnumeration does what its name suggests. It hold onto
 * a single element, allowing it to be accessed once like an Enumeration.
 */
public final class SingleElementEnumeration implements Enumeration
{
    /**
     * null marks the enumeration as used up, so a null element can never be returned.
     */
    private Object value;

    /**
     * Creates a single element enumeration. If the value is null,
     * then this enumeration has no elements.
     * @param value the single element
     */
    public SingleElementEnumeration(Object value)
    {
        this.value = value;
    }

    /**
     * Checks if there is still an element.
     */
    public boolean hasMoreElements()
    {
        return value != null;
    }

    /**
     * Gets the next (i.e. stored) element. After it has been retrieved,
     * this enumeration is used up.
     */
    public Object nextElement()
    {
        if (value == null) {
            throw new NoSuchElementException();
        }
        Object value = this.value;
        // Clearing the field makes the enumeration one-shot.
        this.value = null;
        return value;
    }
}
