/*
 * Stand-in for the runtime's com.ibm.security.util.BitArray, which no registry serves: the bits of a
 * DER BIT STRING, first bit in the high bit of the first byte.
 */
package com.ibm.security.util;

public final class BitArray {

    private final byte[] bits;

    BitArray(byte[] bits) {
        this.bits = bits.clone();
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
