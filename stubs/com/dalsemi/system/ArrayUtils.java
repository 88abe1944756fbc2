// Stand-in for the board runtime's ArrayUtils class: the array helpers, on the JVM's own.
package com.dalsemi.system;

import java.util.Arrays;

public class ArrayUtils {
    private ArrayUtils() { }

    /**
     * Returns true when a[aOff..aOff+len) equals b[bOff..bOff+len).
     */
    public static boolean arrayComp(byte[] a, int aOff, byte[] b, int bOff, int len) {
        return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Fills a[from..to) with v; to is an end index, not a length.
     */
    public static void arrayFill(byte[] a, int from, int to, byte v) {
        Arrays.fill(a, from, to, v);
    }
}
