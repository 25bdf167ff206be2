/*
 * Checks CipherBox on its own. It covers sealing and opening in place over arrays, heap buffers
 * and direct buffers, and the sizes that padding and explicit IVs give. It also covers the refusal
 * of bad padding under TLS and SSLv3, canFitRecord, and the refusal of a cipher the runtime cannot
 * make. TestKeys.box builds a sealing box when its last argument is true and an opening box when
 * it is false.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestKeys.AES_CBC;
import static com.ibm.jsse2.TestKeys.RC4;
import static com.ibm.jsse2.TestKeys.box;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class CipherBoxTest {

    /**
     * DATA is 11 bytes, short of one AES block; DATA_27 is 27 bytes, which padding brings to
     * exactly two blocks.
     */
    private static final byte[] DATA = "eleven byte".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA_27 = "twenty-seven bytes of data!".getBytes(StandardCharsets.US_ASCII);

    @Test
    void sealsAndOpensFragmentsAsArraysAndBuffers() throws Exception {
        roundTrip(CipherSuite.BULK_NULL, ProtocolVersion.TLS11);
        roundTrip(RC4, ProtocolVersion.DEFAULT);
        roundTrip(AES_CBC, ProtocolVersion.TLS10);
        roundTrip(AES_CBC, ProtocolVersion.TLS11);
    }

    /** Two records as arrays, then one in a heap and one in a direct buffer, through the same pair of boxes. */
    private static void roundTrip(CipherSuite.BulkCipher bulk, ProtocolVersion version) throws Exception {
        CipherBox sealer = box(bulk, version, true);
        CipherBox opener = box(bulk, version, false);
        String what = bulk + " " + version;
        // Two passes check that a sealer and an opener carry their state from one record to the
        // next and stay in step.
        for (int i = 0; i < 2; i++) {
            byte[] buf = Arrays.copyOf(DATA, 64);
            int length = sealer.encrypt(buf, 0, DATA.length, (byte) 23);
            // A null box leaves the bytes as they were, and any other cipher changes them.
            assertEquals(sealer.isNull(), Arrays.equals(DATA, Arrays.copyOf(buf, DATA.length)), what);
            // macLength is 0 here, so the returned length is the plaintext alone, left at offset
            // 0.
            assertEquals(DATA.length, opener.decrypt(buf, 0, length, 0, (byte) 23), what);
            assertArrayEquals(DATA, Arrays.copyOf(buf, DATA.length), what);
        }
        for (ByteBuffer buf : new ByteBuffer[] {ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64)}) {
            buf.put(DATA).flip();
            int length = sealer.encryptBuffer(buf, (byte) 23);
            // encryptBuffer returns the sealed length and leaves the position at its end; flip
            // then hands the sealed bytes to the opener.
            assertEquals(length, buf.position(), what);
            buf.flip();
            assertEquals(DATA.length, opener.decryptBuffer(buf, 0, (byte) 23), what);
            byte[] opened = new byte[DATA.length];
            // An absolute get, since after opening the data sits at index 0.
            buf.get(0, opened);
            assertArrayEquals(DATA, opened, what);
        }
    }

    @Test
    void blockCiphersAddPaddingAndAnExplicitIvFromTls11() throws Exception {
        byte[] buf = Arrays.copyOf(DATA, 64);
        // Under TLS 1.0, 11 bytes plus the padding-length byte round up to one 16-byte block. TLS
        // 1.1 adds a 16-byte IV block, giving 32. RC4 leaves the length as it is.
        assertEquals(16, box(AES_CBC, ProtocolVersion.TLS10, true).encrypt(buf, 0, DATA.length, (byte) 23));
        assertEquals(32, box(AES_CBC, ProtocolVersion.TLS11, true).encrypt(buf, 0, DATA.length, (byte) 23));
        assertEquals(DATA.length, box(RC4, ProtocolVersion.TLS11, true).encrypt(buf, 0, DATA.length, (byte) 23));
    }

    @Test
    void alteredPaddingIsRefused() throws Exception {
        // flipping a bit of the block before the last flips the same bit of the last plaintext block
        byte[] buf = Arrays.copyOf(DATA, 64);
        int length = box(AES_CBC, ProtocolVersion.TLS11, true).encrypt(buf, 0, DATA.length, (byte) 23);
        byte[] altered = buf.clone();
        // length - 17 = 15, the last byte of the IV block, which lines up with the padding-length
        // byte; 11 bytes of data, 4 of padding and 1 length byte make 16.
        altered[length - 17] ^= 1; // the padding length byte: 4 becomes 5
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.TLS11, false).decrypt(altered, 0, length, 0, (byte) 23));
        // The same altered bytes go through the ByteBuffer path.
        ByteBuffer alteredBuffer = ByteBuffer.wrap(altered, 0, length);
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.TLS11, false).decryptBuffer(alteredBuffer, 0, (byte) 23));

        // buf is still the unaltered record; 4 ^ 0x40 = 68, more than the 16-byte block.
        buf[length - 17] ^= 0x40; // a padding length past the fragment
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.TLS11, false).decrypt(buf, 0, length, 0, (byte) 23));
    }

    @Test
    void paddingLeavesRoomForTheMac() throws Exception {
        byte[] buf = Arrays.copyOf(DATA, 64);
        // The TLS 1.0 record is 16 bytes; once the 5 bytes of padding are removed, 11 remain,
        // fewer than the 20-byte MAC asked for.
        int length = box(AES_CBC, ProtocolVersion.TLS10, true).encrypt(buf, 0, DATA.length, (byte) 23);
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.TLS10, false).decrypt(buf, 0, length, 20, (byte) 23));
    }

    @Test
    void sslv3ChecksOnlyThePaddingLength() throws Exception {
        // 27 bytes of data and 5 of padding: a padding byte of the second block, then its length byte
        byte[] content = sealed(ProtocolVersion.MINIMUM);
        // Byte 12 of the first block lines up with byte 28 overall, which is a padding byte. SSLv3
        // does not read the padding contents, so 27 bytes still come out, while TLS 1.0 refuses
        // the record.
        content[12] ^= 1;
        assertEquals(27, box(AES_CBC, ProtocolVersion.MINIMUM, false).decrypt(content, 0, 32, 0, (byte) 23));
        byte[] tls = sealed(ProtocolVersion.TLS10);
        tls[12] ^= 1;
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.TLS10, false).decrypt(tls, 0, 32, 0, (byte) 23));

        byte[] length = sealed(ProtocolVersion.MINIMUM);
        length[15] ^= 0x10; // padding length 20, more than a block
        assertThrows(BadPaddingException.class,
                () -> box(AES_CBC, ProtocolVersion.MINIMUM, false).decrypt(length, 0, 32, 0, (byte) 23));
    }

    private static byte[] sealed(ProtocolVersion version) throws Exception {
        byte[] buf = Arrays.copyOf(DATA_27, 32);
        assertEquals(32, box(AES_CBC, version, true).encrypt(buf, 0, DATA_27.length, (byte) 23));
        return buf;
    }

    @Test
    void canFitRecordAnswersFromTheBlockSize() throws Exception {
        CipherBox tls11 = box(AES_CBC, ProtocolVersion.TLS11, false);
        // The second argument must be whole 16-byte blocks that hold the first argument and, under
        // TLS 1.1, one more block for the IV; 48 = 16 + 32 does.
        assertTrue(tls11.canFitRecord(20, 48));
        assertFalse(tls11.canFitRecord(20, 32)); // no room for the explicit IV
        assertFalse(tls11.canFitRecord(20, 50)); // not whole blocks
        assertTrue(box(AES_CBC, ProtocolVersion.TLS10, false).canFitRecord(20, 32));
        CipherBox stream = box(RC4, ProtocolVersion.TLS11, false);
        // A stream cipher needs only as many bytes as the first argument.
        assertTrue(stream.canFitRecord(20, 20));
        assertFalse(stream.canFitRecord(20, 19));
    }

    @Test
    void aCipherThisRuntimeCannotMakeIsRefused() {
        CipherSuite.BulkCipher missing = new CipherSuite.BulkCipher("NONE", "NoSuchCipher/CBC/NoPadding", 16, true);
        // allowed is worked out at construction, and box then fails with NoSuchAlgorithmException
        // when asked to build the cipher.
        assertFalse(missing.allowed);
        assertThrows(NoSuchAlgorithmException.class, () -> box(missing, ProtocolVersion.TLS11, true));
    }
}
