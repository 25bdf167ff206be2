/*
 * Builds the fixed keys, MAC and cipher boxes that the record tests share, and reads back one
 * record's application data through a connection. Every key is a constant byte fill, so an
 * encrypting box and a decrypting box made with the same bulk cipher and version hold the same key
 * and IV and undo each other.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Fixed keys and bulk ciphers for the record tests, and a reader of one record. */
final class TestKeys {

    static final CipherSuite.BulkCipher RC4 = new CipherSuite.BulkCipher("RC4_128", "RC4", 0, false);
    static final CipherSuite.BulkCipher AES_CBC =
            new CipherSuite.BulkCipher("AES_128_CBC", "AES/CBC/NoPadding", 16, true);

    private TestKeys() {
    }

    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A box of the bulk cipher; under TLS 1.0 a block cipher's IV comes from the keys. */
    static CipherBox box(CipherSuite.BulkCipher bulk, ProtocolVersion version, boolean encrypt)
            throws GeneralSecurityException {
        // The key algorithm is picked by identity: only the RC4 constant here gets an RC4 key, and
        // any other bulk cipher but BULK_NULL gets a sixteen-byte AES key.
        SecretKey key = bulk == CipherSuite.BULK_NULL ? null
                : new SecretKeySpec(filled(16, 1), bulk == RC4 ? "RC4" : "AES");
        // An explicit IV is made only for a bulk cipher whose ivSize is not zero under a version
        // below TLS 1.1, filled with the byte 2; otherwise null is passed on to CipherBox.create.
        IvParameterSpec iv = bulk.ivSize != 0 && version.value < ProtocolVersion.TLS11.value
                ? new IvParameterSpec(filled(bulk.ivSize, 2)) : null;
        return CipherBox.create(version, bulk, key, iv, null, encrypt);
    }

    static Encryptor hmacSha256(ProtocolVersion version) throws GeneralSecurityException {
        // A 32-byte key of the byte 3, the same for every call, so the sending and the receiving
        // side compute the same MAC.
        return new Encryptor(version, "HmacSHA256", new SecretKeySpec(filled(32, 3), "HmacSHA256"));
    }

    /** The application data of the next record the connection reads. */
    static byte[] readOne(ConnectionImpl connection) throws Exception {
        PlainDataBuffer plain = new PlainDataBuffer();
        connection.readRecord(plain);
        // Sizes the array from what the buffer holds after one record, so the result is exactly
        // that record's data.
        byte[] data = new byte[plain.available()];
        plain.read(data, 0, data.length);
        return data;
    }
}
