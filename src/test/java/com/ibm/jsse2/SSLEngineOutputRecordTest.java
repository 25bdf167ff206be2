package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.AES_CBC;
import static com.ibm.jsse2.TestKeys.box;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SSLEngineOutputRecordTest {

    private final ByteArrayOutputStream channel = new ByteArrayOutputStream();
    private final ConnectionContext context = new ConnectionContext(record -> {
        byte[] bytes = new byte[record.remaining()];
        record.get(bytes);
        channel.write(bytes, 0, bytes.length);
    });

    private static ByteBuffer[] helloWorld() {
        return new ByteBuffer[] {ByteBuffer.wrap("hello ".getBytes(StandardCharsets.US_ASCII)),
                ByteBuffer.wrap("world".getBytes(StandardCharsets.US_ASCII))};
    }

    @Test
    void writesApplicationDataFromBuffersAsRecords() throws Exception {
        ByteBuffer target = ByteBuffer.allocate(100);
        ByteBufferArray set = new ByteBufferArray(helloWorld(), 0, 2, target);
        SSLEngineOutputRecord record = new SSLEngineOutputRecord((byte) 23, context);
        record.sendAppData(set, new Encryptor(), CipherBox.NULL_BOX);
        target.flip();
        byte[] written = new byte[target.remaining()];
        target.get(written);
        assertArrayEquals("\u0017\u0003\u0003\u0000\u000bhello world".getBytes(StandardCharsets.US_ASCII), written);
        assertEquals(11, set.countTransferred());
    }

    @Test
    void splitsApplicationDataOneAndTheRestForABlockCipherUnderTls10() throws Exception {
        ProtocolVersion version = ProtocolVersion.TLS10;
        ByteBuffer target = ByteBuffer.allocate(200);
        SSLEngineOutputRecord record = new SSLEngineOutputRecord((byte) 23, context);
        record.setVersion(version);
        record.sendAppData(new ByteBufferArray(helloWorld(), 0, 2, target), TestKeys.hmacSha256(version),
                box(AES_CBC, version, true));
        target.flip();
        byte[] written = new byte[target.remaining()];
        target.get(written);

        ConnectionImpl connection = new ConnectionImpl(new ByteArrayInputStream(written),
                box(AES_CBC, version, false), TestKeys.hmacSha256(version));
        assertArrayEquals("h".getBytes(StandardCharsets.US_ASCII), TestKeys.readOne(connection));
        assertArrayEquals("ello world".getBytes(StandardCharsets.US_ASCII), TestKeys.readOne(connection));
    }

    @Test
    void sendsOtherRecordsToTheChannelWriter() throws Exception {
        SSLEngineOutputRecord alert = new SSLEngineOutputRecord((byte) 21, context);
        alert.sendNonAppData(new Encryptor(), CipherBox.NULL_BOX); // empty: nothing sent
        alert.write(new byte[] {1, 0}, 0, 2);
        alert.sendNonAppData(new Encryptor(), CipherBox.NULL_BOX);

        RecordingSink sink = new RecordingSink();
        SSLEngineOutputRecord handshake = new SSLEngineOutputRecord((byte) 22, context);
        handshake.setSink(sink);
        handshake.write(new byte[] {20, 0, 0, 0}, 0, 4);
        handshake.sendNonAppData(new Encryptor(), CipherBox.NULL_BOX);

        assertArrayEquals(new byte[] {21, 3, 3, 0, 2, 1, 0, 22, 3, 3, 0, 4, 20, 0, 0, 0}, channel.toByteArray());
        assertArrayEquals(new byte[] {20, 0, 0, 0}, sink.received.toByteArray());
    }

    @Test
    void anotherContentTypeIsRefused() {
        assertThrows(RuntimeException.class, () -> new SSLEngineOutputRecord((byte) 24, context));
        SSLEngineOutputRecord data = new SSLEngineOutputRecord((byte) 23, context);
        assertThrows(RuntimeException.class, () -> data.sendNonAppData(new Encryptor(), CipherBox.NULL_BOX));
    }
}
