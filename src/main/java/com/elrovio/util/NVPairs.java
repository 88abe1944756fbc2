package com.elrovio.util;

import com.dalsemi.system.ArrayUtils;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * NVPairs offers an array of name/value pairs.  Multiple values can
 * be attached to a name, similar to Netscape cookies.
 * This class is NOT thread-safe.
 */
public class NVPairs
{
    /**
     * The number of pairs the arrays grow by when they are full.
     */
    private int growBy;
    /**
     * Only indexes below count are in use; slots from count onward are null.
     */
    protected int count = 0;
    protected String[] names;
    /**
     * Each slot holds either a single value or a ValueList when the name has several values.
     */
    protected Object[] values;

    /**
     * The ValueList is a vector holding the multiple values of one name.
     */
    protected static final class ValueList extends Vector
    {
        /**
         * A private subclass, so a Vector stored by a caller as a value is kept as one value and
         * not treated as a list.
         */
        protected ValueList(int size, int growBy)
        {
            super(size, growBy);
        }
    }

    /**
     * Creates an empty name/value pair set with guaranteed space for
     * <i>size</i> pairs.  Never fewer than <i>size</i> pairs may be
     * stored in the map.
     * @param size the number of guaranteed pairs
     */
    public NVPairs(int size)
    {
        // Growth equals size, so capacity goes 4, 8, 12 for size 4.
        this(size, size);
    }

    /**
     * Creates an empty name/value pair set with guaranteed space for
     * <i>size</i> pairs. When more than <i>size</i> pairs are used,
     * room for another <i>growBy</i> pairs is made.
     * @param size the number of guaranteed pairs
     * @param growBy the number of pairs to increase the size by;
     * if 0 or less, then no growth is allowed
     */
    public NVPairs(int size, int growBy)
    {
        // With growBy of 0 or less, adding a new name once the arrays are full throws instead of
        // growing.
        this.growBy = growBy;
        names = new String[size];
        values = new Object[size];
    }

    /**
     * Clears the list of all name/value pairs.
     */
    public void clear()
    {
        // Only used slots are nulled; the arrays keep their length.
        int size = count;
        while (--size >= 0) {
            names[size] = null;
            values[size] = null;
        }
        count = 0;
    }

    /**
     * Grows the backing arrays by the growth increment.
     */
    private void grow()
    {
        // The new length is the old length plus the increment: 4 + 4 = 8.
        String[] namesCopy = new String[names.length + growBy];
        Object[] valuesCopy = new Object[names.length + growBy];
        ArrayUtils.arraycopy(names, 0, namesCopy, 0, names.length);
        ArrayUtils.arraycopy(values, 0, valuesCopy, 0, values.length);
        names = namesCopy;
        values = valuesCopy;
    }

    /**
     * Returns an enumeration of the names contained within this
     * data structure.  The enumeration is backed by the receiver
     * data structure.
     * @return an enumeration over the names
     */
    public Enumeration names()
    {
        // The enumeration reads count and names live, so adding or removing pairs during iteration
        // changes what it returns.
        return count == 0 ? EmptyEnumeration.EMPTY :
            new Enumeration() {
                private int i = 0;
                public boolean hasMoreElements() {
                    return i < count;
                }
                public Object nextElement() {
                    if (i >= count) {
                        throw new NoSuchElementException();
                    }
                    return names[i++];
                }
            };
    }

    /**
     * Returns an enumeration of the values associated with the given
     * name.  If there are not values associated with the name, then
     * an empty enumeration is returned.
     * @return an enumeration of the values associated with "name"
     */
    public Enumeration values(String name)
    {
        int i = indexOf(name);
        if (i < 0 || count == 0) {
            return EmptyEnumeration.EMPTY;
        }
        Object o = values[i];
        return o instanceof ValueList ?
            ((ValueList)o).elements() : new SingleElementEnumeration(o);
    }

    /**
     * Returns the names contained in this object.  A copy of them is made.
     * @return a copy of the names
     */
    public String[] getNames()
    {
        // A copy, so callers cannot change the internal names.
        String[] result = new String[count];
        ArrayUtils.arraycopy(names, 0, result, 0, count);
        return result;
    }

    /**
     * Returns the number of names contained in this object.
     * @return the number of names in the set
     */
    public int size()
    {
        return count;
    }

    /**
     * Tests whether a given name exists.
     * @param name the name to look for
     * @return true if such a name exists
     */
    public boolean containsName(String name)
    {
        return indexOf(name) >= 0;
    }

    /**
     * Returns the name stored at the given index.
     * @param index the given index
     * @return the name at the given index
     * @exception IndexOutOfBoundsException if index >= count
     */
    public String getName(int index)
    {
        // Only the upper bound is checked; a negative index fails on the array access instead.
        if (index >= count) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return names[index];
    }

    /**
     * Returns the first value associated with the name at the given index.
     * @param index the given index
     * @return the value associated with the name at that index
     * @exception IndexOutOfBoundsException if index >= count
     */
    public Object getValue(int index)
    {
        if (index >= count) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        Object o = values[index];
        return o instanceof ValueList ? ((ValueList)o).elementAt(0) : o;
    }

    /**
     * Returns the index at which a given name is found.
     * @param name the name to look for
     * @return the index, or -1 if it is not found
     */
    protected int indexOf(String name)
    {
        for (int i = 0; i < count; i++) {
            // Matching is case-sensitive, and a null name throws NullPointerException once any
            // pair exists.
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the values associated with a given name, in the order in
     * which they were added.
     * @param name the name to which values are associated
     * @return all values associated with that name, including the first;
     * null if there is no value associated
     */
    public Object[] getValues(String name)
    {
        if (count == 0) {
            return null;
        }
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        Object values = this.values[i];
        if (values instanceof ValueList) {
            ValueList vl = (ValueList)values;
            Object[] valueArray = new Object[vl.size()];
            // Copied so callers cannot change the stored list.
            vl.copyInto(valueArray);
            return valueArray;
        }
        return new Object[] { values };
    }

    /**
     * Returns the first value associated with a given name.
     * @param name the name to which the values are associated
     * @return the first value associated with the name, or null
     * if no value is associated
     */
    public Object getValue(String name)
    {
        int i = indexOf(name);
        if (i >= 0) {
            Object value = values[i];
            return value instanceof ValueList ?
                ((ValueList)value).elementAt(0) : value;
        }
        return null;
    }

    /**
     * Adds a value to an existing name.  If the given name does not
     * exist, then the name is added with the value.  If value is null,
     * then a null pointer exception is raised.  If the name has more
     * than one value associated with it, this stores values in a Vector.
     * @param name the name to add a value to
     * @param value the new value
     * @exception NullPointerException if value is null
     */
    public void addValue(String name, Object value)
    {
        if (value == null) {
            throw new NullPointerException();
        }
        int i = indexOf(name);
        if (i >= 0) {
            Object values = this.values[i];
            if (values instanceof ValueList) {
                ((ValueList)values).addElement(value);
            } else {
                // A second value turns the single value into a list holding both, in insertion
                // order.
                Vector v = new ValueList(2, 1);
                v.addElement(values);
                v.addElement(value);
                this.values[i] = v;
            }
        } else {
            // The arrays grow only when a new name is added, not when a value joins an existing
            // name.
            if (count == names.length) {
                grow();
            }
            names[count] = name;
            values[count++] = value;
        }
    }

    /**
     * Sets the value associated with a given name. If name exists,
     * then all values associated with that name are replaced by the
     * given value.  If the name does not exist, it is added.  If value
     * is null, then a null pointer exception is raised.
     * @param name the name to associate the value with
     * @param value the new value to assign
     * @exception NullPointerException if value is null
     */
    public void setValue(String name, Object value)
    {
        if (value == null) {
            throw new NullPointerException();
        }
        int i = indexOf(name);
        if (i >= 0) {
            // Replaces the whole ValueList with the single value, dropping any extra values.
            values[i] = value;
        } else {
            addValue(name, value);
        }
    }

    /**
     * Removes a given name and all values associated with it.  If the
     * name has more than one value associated with it, then the first
     * value assigned is returned.
     * @param name the name to remove
     * @return the first value that was removed, or null if the name
     * does not exist
     */
    public Object removeValue(String name)
    {
        int i = indexOf(name);
        if (i >= 0) {
            Object o = values[i];
            if (o instanceof ValueList) {
                o = ((ValueList)o).elementAt(0);
            }
            // Shifting keeps insertion order: removing index 1 of 5 moves the 3 following pairs
            // down.
            if (i < count - 1) {
                // Shift down
                ArrayUtils.arraycopy(names, i + 1, names, i, count - i - 1);
                ArrayUtils.arraycopy(values, i + 1, values, i, count - i - 1);
            }
            // Clears the vacated last slot so it holds no reference.
            values[count - 1] = names[count - 1] = null;
            --count;
            return o;
        }
        return null;
    }
}
