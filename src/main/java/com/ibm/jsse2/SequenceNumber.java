/*
 * Counts records from zero for one Encryptor, which feeds getBytes into each MAC, then calls
 * increment.
 */
package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records sent or read under one set of keys.
 */
final class SequenceNumber {

    private long value;

    /** The number as 8 bytes, big-endian. */
    byte[] getBytes() {
        byte[] bytes = new byte[8];
        // Fills from the last byte upward: a value of 258 gives six zeros, then 1, then 2.
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (value >>> shift);
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
