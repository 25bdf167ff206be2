/*
 * Runs one application-data record through the whole path. Keys are generated, then an
 * OutputRecord is filled, given a MAC by an Encryptor, sealed with a CipherBox and sent into a
 * byte stream. A ConnectionImpl built on the same keys then reads it back into a PlainDataBuffer.
 * Each side gets its own CipherBox and Encryptor, so both sequence numbers start at zero.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Seals the text given on the command line into an application-data record with AES/CBC and
 * HMAC-SHA256 under TLS 1.1, prints the record in hex, then reads it back and prints the text.
 */
public final class RecordExample {

    public static void main(String[] args) throws Exception {
        byte[] text = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
        ProtocolVersion version = ProtocolVersion.TLS11;
        // A 16-byte IV with the explicit-IV flag set, so under TLS 1.1 each sealed record starts
        // with an IV block of its own.
        CipherSuite.BulkCipher aes = new CipherSuite.BulkCipher("AES_128_CBC", "AES/CBC/NoPadding", 16, true);
        SecureRandom random = new SecureRandom();
        KeyGenerator aesKeys = KeyGenerator.getInstance("AES");
        aesKeys.init(128, random);
        SecretKey cipherKey = aesKeys.generateKey();
        SecretKey macKey = KeyGenerator.getInstance("HmacSHA256").generateKey();

        OutputRecord record = new OutputRecord((byte) 23);
        record.setVersion(version);
        record.write(text, 0, text.length);
        // The MAC is added before the cipher, so the sealed payload holds the data, then the MAC,
        // then the padding.
        record.encryptRecord(new Encryptor(version, "HmacSHA256", macKey));
        record.encryptPayload(CipherBox.create(version, aes, cipherKey, null, random, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.send(wire, false, null);
        System.out.println("record: " + HexFormat.of().formatHex(wire.toByteArray()));

        // false asks for an opening box, and the new Encryptor with the same key counts from zero,
        // matching the sender's single record.
        ConnectionImpl connection = new ConnectionImpl(new ByteArrayInputStream(wire.toByteArray()),
                CipherBox.create(version, aes, cipherKey, null, random, false),
                new Encryptor(version, "HmacSHA256", macKey));
        PlainDataBuffer plain = new PlainDataBuffer();
        connection.readRecord(plain);
        byte[] opened = new byte[plain.available()];
        plain.read(opened, 0, opened.length);
        System.out.println("text: " + new String(opened, StandardCharsets.UTF_8));
    }
}
