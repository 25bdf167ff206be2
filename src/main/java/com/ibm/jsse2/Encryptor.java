/*
 * Computes record MACs with a JCA Mac. Each call feeds in the eight-byte sequence number, a
 * five-byte header and the data, then finishes the Mac and moves the sequence on by one. A sending
 * and a reading instance with the same key and version stay in step only if they take the same
 * records in the same order. ConnectionImpl checks records with it, and OutputRecord.encryptRecord
 * receives it.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of the records sent or read under one set of keys: the TLS HMAC over the sequence number,
 * the content type, the version, the length and the data.
 */
final class Encryptor {

    private final ProtocolVersion version;
    private final Mac mac;
    /**
     * Starts at zero for each instance and is never reset.
     */
    private final SequenceNumber sequence = new SequenceNumber();

    /** The null MAC that a connection starts with. */
    Encryptor() {
        this.version = null;
        this.mac = null;
    }

    Encryptor(ProtocolVersion version, String algorithm, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.version = version;
        this.mac = Mac.getInstance(algorithm);
        this.mac.init(key);
    }

    /** The size of the MAC, 0 for the null MAC. */
    int getLength() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * The MAC of {@code length} bytes of {@code buf} at {@code offset}. Every caller passes
     * {@code simulated} as false; nothing rests on it.
     */
    byte[] encryptFragment(byte contentType, byte[] buf, int offset, int length, boolean simulated) {
        // For example, 5 bytes of type 23 under TLS 1.1 take the sequence bytes, then {23, 3, 2,
        // 0, 5}, then the data.
        updateHeader(contentType, length);
        mac.update(buf, offset, length);
        return finish();
    }

    /** The MAC of the buffer's remaining bytes; leaves its position at its limit. */
    byte[] encryptFragment(byte contentType, ByteBuffer buffer, boolean simulated) {
        updateHeader(contentType, buffer.remaining());
        // update(ByteBuffer) consumes the buffer up to its limit.
        mac.update(buffer);
        return finish();
    }

    private void updateHeader(byte contentType, int length) {
        mac.update(sequence.getBytes());
        // The length goes in as two bytes, high byte first, so only its low 16 bits count.
        mac.update(new byte[] {contentType, version.major, version.minor, (byte) (length >> 8), (byte) length});
    }

    private byte[] finish() {
        // The sequence bytes were already taken, so incrementing before doFinal does not change
        // this MAC; doFinal also resets the Mac for the next record.
        sequence.increment();
        return mac.doFinal();
    }
}
