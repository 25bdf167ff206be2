/*
 * Writes records with OutputRecord under HMAC-SHA256 and no cipher, then reads them back through
 * ConnectionImpl. The cases are application data followed by an alert, an empty stream, and
 * records with a damaged MAC or length field.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class ConnectionImplTest {

    private static final ProtocolVersion VERSION = ProtocolVersion.DEFAULT;
    private static final byte[] TEXT = "application data".getBytes(StandardCharsets.US_ASCII);

    /** Records with HMAC-SHA256 and no cipher, as OutputRecord writes them. */
    private static byte[] records(byte[]... typeAndData) throws Exception {
        // One Encryptor serves all the records, so their MACs use sequence numbers 0, 1 and so on,
        // just as the reader's fresh Encryptor expects.
        Encryptor mac = TestKeys.hmacSha256(VERSION);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (byte[] record : typeAndData) {
            // The first byte of each array is the content type and the rest is the data.
            OutputRecord out = new OutputRecord(record[0]);
            out.write(record, 1, record.length - 1);
            out.encryptRecord(mac);
            out.encryptPayload(CipherBox.NULL_BOX);
            out.send(wire, false, null);
        }
        return wire.toByteArray();
    }

    private static ConnectionImpl reader(byte[] wire) throws Exception {
        return new ConnectionImpl(new ByteArrayInputStream(wire), CipherBox.NULL_BOX, TestKeys.hmacSha256(VERSION));
    }

    @Test
    void readsApplicationDataUntilAnAlertClosesTheConnection() throws Exception {
        byte[] data = new byte[TEXT.length + 1];
        data[0] = 23;
        System.arraycopy(TEXT, 0, data, 1, TEXT.length);
        // A type-23 record with the text, followed by a two-byte alert record.
        ConnectionImpl connection = reader(records(data, new byte[] {21, 1, 0}));
        assertArrayEquals(TEXT, TestKeys.readOne(connection));
        assertFalse(connection.isClosed());
        PlainDataBuffer plain = new PlainDataBuffer();
        // The alert closes the connection and puts nothing in the buffer.
        connection.readRecord(plain);
        assertTrue(connection.isClosed());
        assertFalse(plain.hasData());
    }

    @Test
    void theEndOfTheStreamClosesTheConnection() throws Exception {
        // An empty stream gives -1 at once, which closes the connection without an exception.
        ConnectionImpl connection = reader(new byte[0]);
        connection.readRecord(new PlainDataBuffer());
        assertTrue(connection.isClosed());
    }

    @Test
    void aRecordWhoseMacWasAlteredIsRefused() throws Exception {
        byte[] wire = records(new byte[] {23, 'x'});
        // The last byte belongs to the MAC, so the comparison fails.
        wire[wire.length - 1] ^= 1;
        assertThrows(SSLException.class, () -> reader(wire).readRecord(new PlainDataBuffer()));
        byte[] shorter = records(new byte[] {23, 'x'});
        // Byte 4 is the low byte of the length field. The record has 1 data byte and a 32-byte
        // MAC, so a 20-byte fragment opens to -12 and is refused before any MAC check.
        shorter[4] = 20; // a fragment shorter than its MAC
        assertThrows(SSLException.class, () -> reader(shorter).readRecord(new PlainDataBuffer()));
    }
}
