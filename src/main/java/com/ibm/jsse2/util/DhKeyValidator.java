/*
 * Checks the range of a Diffie-Hellman public value and throws InvalidKeyException when the check
 * fails.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Checks a Diffie-Hellman public value against its group.
 */
public final class DhKeyValidator {

    private DhKeyValidator() {
    }

    /** Refuses a public value y unless 1 &lt; y &lt; p-1. */
    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        BigInteger y = spec.getY();
        // For example, with p = 23, y from 2 to 21 passes, while 0, 1, 22 and anything above are
        // refused, which keeps out the values 1 and p-1.
        BigInteger pMinusOne = spec.getP().subtract(BigInteger.ONE);
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(pMinusOne) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }
    }
}
