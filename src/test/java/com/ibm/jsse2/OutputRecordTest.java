/*
 * Checks OutputRecord from writing through to sending. It covers the framing, MAC and sealing of
 * an application-data record, which ConnectionImpl then reads back. It also covers how send
 * handles pending bytes and buffering, and handshake bytes reaching a TransportOutput. Finally, it
 * checks the SSL 2.0 form of a first ClientHello when the minimum version is LEGACY.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.AES_CBC;
import static com.ibm.jsse2.TestKeys.box;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OutputRecordTest {

    private static final byte[] TEXT = "hello".getBytes(StandardCharsets.US_ASCII);

    @Test
    void framesMacsAndSealsARecord() throws Exception {
        ProtocolVersion version = ProtocolVersion.TLS11;
        // Content type 23, with the version set to TLS 1.1 so the header carries 3, 2.
        OutputRecord record = new OutputRecord((byte) 23);
        record.setVersion(version);
        record.write(TEXT, 0, TEXT.length);
        record.encryptRecord(TestKeys.hmacSha256(version));
        record.encryptPayload(box(AES_CBC, version, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.send(wire, false, null);

        byte[] sent = wire.toByteArray();
        // explicit IV, then 5 bytes of data, 32 of MAC and padding to whole blocks
        assertArrayEquals(new byte[] {23, 3, 2, 0, 64}, Arrays.copyOf(sent, 5));
        // Five header bytes plus 64 of fragment: 5 + 32 + 1 padding-length byte round up to 48,
        // and the IV block adds 16.
        assertEquals(5 + 64, sent.length);
        // Sending empties the record.
        assertTrue(record.isEmpty());

        ConnectionImpl connection = new ConnectionImpl(new ByteArrayInputStream(sent),
                box(AES_CBC, version, false), TestKeys.hmacSha256(version));
        assertArrayEquals(TEXT, TestKeys.readOne(connection));
    }

    @Test
    void sendPutsPendingBytesInFrontOrBuffersTheRecord() throws Exception {
        // Without setVersion the header carries 3, 3, and with no MAC or cipher set the data goes
        // out as written.
        byte[] plainRecord = {23, 3, 3, 0, 5, 'h', 'e', 'l', 'l', 'o'};
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        pending.write(new byte[] {9, 9}, 0, 2);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputRecord record = new OutputRecord((byte) 23);
        record.write(TEXT, 0, TEXT.length);
        // The pending bytes go out ahead of the record, and pending is emptied.
        record.send(wire, false, pending);
        assertArrayEquals(new byte[] {9, 9, 23, 3, 3, 0, 5, 'h', 'e', 'l', 'l', 'o'}, wire.toByteArray());
        assertEquals(0, pending.size());

        record.write(TEXT, 0, TEXT.length);
        // true keeps the record in pending instead of writing it, so wire stays at 12 bytes.
        record.send(wire, true, pending);
        assertArrayEquals(plainRecord, pending.toByteArray());
        assertEquals(12, wire.size());

        record.send(wire, false, null); // nothing written: nothing sent
        assertEquals(12, wire.size());
    }

    @Test
    void handshakeBytesGoToTheTransportOnce() throws Exception {
        RecordingSink sink = new RecordingSink();
        OutputRecord record = new OutputRecord((byte) 22);
        record.setSink(sink);
        record.write(TEXT, 0, TEXT.length);
        record.encryptRecord(new Encryptor());
        // The assertion shows the five bytes reach the sink exactly once.
        record.flushRecord();
        assertArrayEquals(TEXT, sink.received.toByteArray());
    }

    @Test
    void firstClientHelloGoesOutInTheSsl2FormWhenSsl2HelloIsEnabled() throws Exception {
        byte[] random = TestKeys.filled(32, 7);
        byte[] suites = {0x00, 0x0A, 0x00, 0x2F, 0x00, 0x04};
        RecordingSink sink = new RecordingSink();
        OutputRecord record = new OutputRecord((byte) 22);
        // LEGACY as the minimum allows the SSL 2.0 form, and the empty session id leaves the hello
        // in that form, unlike the next test.
        record.setMinVersion(ProtocolVersion.LEGACY);
        record.setSink(sink);
        writeClientHello(record, random, new byte[0], suites);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.send(wire, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {(byte) 0x80, 56, 1, 3, 3, 0, 15, 0, 0, 0, 32}, 0, 11);
        expected.write(new byte[] {0, 0x00, 0x0A, 7, 0, (byte) 0xC0}, 0, 6); // DES_192_EDE3_CBC_WITH_MD5
        expected.write(new byte[] {0, 0x00, 0x2F}, 0, 3); // no SSL 2.0 kind
        expected.write(new byte[] {0, 0x00, 0x04, 1, 0, (byte) 0x80}, 0, 6); // RC4_128_WITH_MD5
        expected.write(random, 0, 32);
        assertArrayEquals(expected.toByteArray(), wire.toByteArray());
        // There is one flush, and the sink receives the record without its two-byte header.
        assertEquals(1, sink.flushes);
        byte[] body = expected.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(body, 2, body.length), sink.received.toByteArray());
    }

    @Test
    void aClientHelloWithASessionIdKeepsTheRecordHeader() throws Exception {
        OutputRecord record = new OutputRecord((byte) 22);
        record.setMinVersion(ProtocolVersion.LEGACY);
        record.setSink(new RecordingSink());
        writeClientHello(record, new byte[32], new byte[] {1, 2}, new byte[] {0x00, 0x0A});
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.send(wire, false, null);
        // 43 body bytes plus the 4-byte handshake header give the 47 in an ordinary TLS record
        // header.
        assertArrayEquals(new byte[] {22, 3, 3, 0, 47}, Arrays.copyOf(wire.toByteArray(), 5));
    }

    private static void writeClientHello(OutputRecord record, byte[] random, byte[] sessionId, byte[] suites) {
        // Counts the version, random, session-id length and bytes, suite length and list, and
        // compression. With no session id and six suite bytes this gives 2 + 32 + 1 + 0 + 2 + 6 +
        // 2 = 45. The length goes into one byte, so the body must stay below 256.
        int bodyLength = 2 + 32 + 1 + sessionId.length + 2 + suites.length + 2;
        // Handshake type 1 and a three-byte length, then version 3, 3.
        record.write(new byte[] {1, 0, 0, (byte) bodyLength, 3, 3}, 0, 6);
        record.write(random, 0, 32);
        record.write(sessionId.length);
        record.write(sessionId, 0, sessionId.length);
        record.write(new byte[] {0, (byte) suites.length}, 0, 2);
        record.write(suites, 0, suites.length);
        record.write(new byte[] {1, 0}, 0, 2);
    }
}
