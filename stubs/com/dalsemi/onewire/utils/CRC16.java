// Stand-in for the 1-Wire API's CRC16: the 1-Wire CRC-16 (polynomial x^16 + x^15 + x^2 + 1,
// low bit first, seed 0).
package com.dalsemi.onewire.utils;

public class CRC16 {
    private CRC16() { }

    /**
     * Unlike the real CRC16, this one has no overloads that take a seed.
     */
    public static int compute(byte[] data, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
