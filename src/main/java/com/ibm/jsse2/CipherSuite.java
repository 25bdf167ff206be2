/*
 * Describes each bulk cipher once: its JCE transformation, its IV size and its explicit-IV flag.
 * Whether this runtime can build the cipher is worked out when the BulkCipher is made.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Cipher suite parts: the bulk ciphers that protect records.
 */
final class CipherSuite {

    /** No bulk cipher: records go out as they are. */
    static final BulkCipher BULK_NULL = new BulkCipher("NULL", null, 0, false);

    private CipherSuite() {
    }

    /**
     * A bulk cipher: its JCE transformation, the size of its IV and whether its records carry an
     * explicit IV from TLS 1.1 on (true for block ciphers).
     */
    static final class BulkCipher {
        private final String name;
        final String transformation;
        final int ivSize;
        final boolean explicitIv;
        /** True when this runtime can make the cipher. */
        final boolean allowed;

        BulkCipher(String name, String transformation, int ivSize, boolean explicitIv) {
            this.name = name;
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.explicitIv = explicitIv;
            // Probes the JCE once, at construction; a null transformation skips the probe, so
            // BULK_NULL is always allowed.
            this.allowed = transformation == null || available(transformation);
        }

        /**
         * Any GeneralSecurityException from the lookup, such as an unknown algorithm or padding,
         * counts as not available; the Cipher that was made is dropped.
         */
        private static boolean available(String transformation) {
            try {
                CryptoFactory.getCipher(transformation);
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        /**
         * The name is what the tests print beside the version in their failure messages.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
