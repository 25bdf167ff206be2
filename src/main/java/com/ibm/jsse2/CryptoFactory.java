/*
 * Hands out JCA engines through the plain getInstance calls in the default provider order, so
 * every lookup passes through one place. Each call makes a new object. CipherSuite.BulkCipher uses
 * getCipher to probe whether a transformation exists. A missing algorithm surfaces as
 * NoSuchAlgorithmException, or as NoSuchPaddingException for an unknown cipher padding.
 */
package com.ibm.jsse2;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

/**
 * Where the provider gets its JCA engines.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }
}
