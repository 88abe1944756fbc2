package com.elrovio.util;

import com.dalsemi.system.ArrayUtils;

/**
 * Assembles a sequence of bytes into a byte array.
 */
public final class ByteBuilder
{
    private byte[] data;
    private int length;
    private int growBy;

    /**
     * Creates a byte builder.
     * @param initialSize the initial size
     * @param growBy the number of bytes to increase the size by
     */
    public ByteBuilder(int initialSize, int growBy)
    {
        // A growBy of 0 still works, since ensureCapacity always grows to at least the requested
        // size.
        this.growBy = growBy;
        this.data = new byte[initialSize];
    }

    /**
     * Gets a reference to the backing buffer. Use {@link #getLength}
     * to find the number of bytes that are set.
     * @return a reference to the backing buffer
     */
    public byte[] getData()
    {
        // The array is replaced on growth, so a reference taken earlier goes stale after appends
        // past its size.
        return data;
    }

    /**
     * Gets the index of the given byte. If more than one instance is
     * present, only the first index is returned.
     * @param q the byte to look for
     * @return the index of the given byte, or -1 if it is not found
     */
    public int indexOf(byte q)
    {
        byte[] data = this.data;
        int len = this.length;
        for (int i = 0; i < len; i++) {
            if (data[i] == q) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the number of bytes that are set.
     * @return the length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Sets the length. If the new length exceeds the size of the
     * backing buffer, the buffer is grown.
     * @param length the new length
     */
    public void setLength(int length)
    {
        // Shrinking keeps the buffer and the bytes past the new length.
        if (length > data.length) {
            ensureCapacity(length);
        }
        this.length = length;
    }

    /**
     * Ensures that a given capacity is available.
     */
    private void ensureCapacity(int cap)
    {
        // Grows by growBy or to the request, whichever is larger: length 16, growBy 8, request 20
        // gives 24, request 30 gives 30.
        int newCap = data.length + growBy;
        if (cap > newCap) {  // May request more than newCap
            newCap = cap;
        }
        byte[] newData = new byte[newCap];
        // Only the set bytes are copied; bytes exposed by setLength past the old length are zero.
        ArrayUtils.arraycopy(data, 0, newData, 0, length);
        data = newData;
    }

    /**
     * Appends a byte. If this exceeds the backing buffer's size, it
     * is grown by the specified amount.
     * @param b the byte to append
     */
    public void append(byte b)
    {
        int newLen = length + 1;
        if (newLen > data.length) {
            ensureCapacity(newLen);
        }
        data[length++] = b;
    }

    /**
     * Gets this byte array as a string.
     * @return the string, with the builder's length number of chars
     */
    public String toString()
    {
        // This constructor uses 0 as the high byte of each char, so each byte maps to one char
        // with no charset decoding.
        return new String(data, 0, 0, length);
    }
}
