// Stand-in for the board runtime's BitPort class, a CPU port pin such as the status LED's.
// There is no pin here: each port keeps its bit, in this JVM, for the life of the JVM.
package com.dalsemi.system;

import java.util.HashMap;
import java.util.Map;

/**
 * Each read gives back only what set or clear last stored for that port number, or 0 before
 * either; every BitPort with the same number shares that bit, and nothing outside this JVM ever
 * changes it.
 */
public class BitPort {
    /** The bit of each port, by port number. */
    private static final Map<Byte, Integer> bits = new HashMap<>();

    private final byte port;

    public BitPort(byte port) {
        this.port = port;
    }

    /**
     * Returns the port's bit, 0 or 1.
     */
    public int read() {
        synchronized (bits) {
            return bits.getOrDefault(port, 0);
        }
    }

    public void set() {
        synchronized (bits) {
            bits.put(port, 1);
        }
    }

    public void clear() {
        synchronized (bits) {
            bits.put(port, 0);
        }
    }
}
