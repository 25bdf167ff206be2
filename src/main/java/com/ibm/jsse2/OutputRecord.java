package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordWriter {

    // the writer used to send data
    private TransportOutput sink;
    private int flushedCount;

    // use first record to determine how we must send our response (i.e. cs2.0 or SSLv3) when we
    // receive a request
    private boolean firstRecord;
    protected byte contentType;

    ProtocolVersion version = ProtocolVersion.DEFAULT;
    private ProtocolVersion minVersion = ProtocolVersion.MINIMUM;

    static final Debug debugLog;

    OutputRecord(byte contentType, int initialCapacity) {
        super(initialCapacity);
        firstRecord = true;

        // leave room for the SSL record header in the output buffer
        count = 5;
        this.contentType = contentType;
        flushedCount = count;
    }

    OutputRecord(byte contentType) {
        this(contentType, fragmentLimit(contentType));
    }

    private static int fragmentLimit(byte type) {
        if (type == 21 || type == 20) {
            return 539;
        } else {
            return 16921;
        }
    }

    /**
     * Set the protocol version.
     */
    synchronized void setVersion(ProtocolVersion protocolVersion) {
        version = protocolVersion;
    }

    /**
     * Set the min protocol version.
     */
    synchronized void setMinVersion(ProtocolVersion protocolVersion) {
        minVersion = protocolVersion;
    }

    /**
     * Clear the data in the buffer, retaining only room for the record header.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        count = 5;
        flushedCount = count;
    }

    void setSink(TransportOutput sink) {
        if (!ASSERTIONS_OFF && contentType != 22) {
            throw new AssertionError();
        }
        this.sink = sink;
    }

    /**
     * Flush the last unwritten record.
     */
    void flushRecord() {

        // See if there is anything to send.
        int sendLen = count - flushedCount;
        if (sendLen > 0) {

            // send the record to the transport
            sendToSink(buf, flushedCount, sendLen);
            flushedCount = count;

        }
    }

    private void sendToSink(byte[] buf, int flushedCount, int sendLen) {
        if (debugLog != null && Debug.isOn(strings[6])) {
            try {
                HexDumpEncoder hexDump = new HexDumpEncoder();
                System.out.println(strings[8] + sendLen);
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                hexDump.encodeBuffer(new ByteArrayInputStream(buf, this.flushedCount, sendLen), ostream);
                System.out.println(ostream.toString(strings[7]));
            } catch (IOException ex) {}
        }
        sink.write(buf, this.flushedCount, sendLen);
        this.flushedCount = count; // update flushedCount
    }

    boolean isEmpty() {
        return count == 5;
    }

    /**
     * Determine if this output record is an alert record (content type 21) whose byte at offset 6 equals the
     * specified value.
     */
    boolean isHandshakeType(byte handshakeType) {
        return (count > 6 && contentType == 21 && buf[6] == handshakeType);
    }

    /**
     * Encrypt the current record. The encrypted record is appended to this buffer.
     */
    void encryptRecord(Encryptor encryptor) throws IOException {
        if (contentType == 22) {
            flushRecord(); // sends header flushedCount != count
        }
        if (encryptor.getLength() != 0) {
            // Encrypt the data and prepend SSL record headers.
            write(encryptor.encryptFragment(contentType, buf, 5,
                                            count - 5, false));
        }
    }

    /**
     * Encrypt the payload in the buffer
     */
    void encryptPayload(CipherBox writeCipher) {
        int fragmentSize = count - 5;
        count = 5 + writeCipher.encrypt(buf, 5, fragmentSize, contentType);
    }

    final int availableSpace() {
        return 16384 - (count - 5);
    }

    private void ensureCapacity(int length) {
        if (length > buf.length) {
            buf = Arrays.copyOf(buf, length);
        }
    }

    final byte getContentType() {
        return contentType;
    }

    /**
     * Send the tls record. Encryption of the record should have already been performed.
     */
    void send(OutputStream out, boolean isBuffer, ByteArrayOutputStream pending) throws IOException {

        // if there is nothing to send, just return
        if (count == 5) {
            return;
        }

        // need length of encrypted data
        int length = count - 5;
        if (length < 0) {
            throw new SSLException(strings[5] + length);
        }

        if (debugLog != null && (Debug.isOn(strings[0]) || Debug.isOn(strings[4]))) {
            if (debugLog != null && Debug.isOn(strings[0]) || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName() + strings[3] + version + " "
                                   + PlainDataBuffer.contentTypeName(getContentType()) + strings[2] + length);
            }
        }

        int pendingSize = 0;
        if (firstRecord && isClientHello()) {
            // We are ignoring the msg type (1 byte) and msg length (3 bytes)
            byte[] pseudoMessage = new byte[length - 4];
            System.arraycopy(buf, 9, pseudoMessage, 0,
                             pseudoMessage.length);
            makeServerHello(pseudoMessage);
            // send the cs2.0 serverHello
            sink.flushOutput();

            // flush the handshake record
            flushedCount = 2;
            flushRecord();

            if (debugLog != null && Debug.isOn(strings[0])) {
                System.out.println(Thread.currentThread().getName() + strings[1] + strings[2] + (count - 2));
            }
        } else {
            // it is not a CS2.0 Hello, so add the 5 byte ssl3.0 headers
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;

            buf[3] = (byte) (length >> 8);
            buf[4] = (byte) length;

        }

        firstRecord = false;

        // write the buffer to the appropriate output destination. When not writing into pending,
        // prepend the contents of pending (if any)

        if (isBuffer) {
            writeTo(pending, buf, 0, count, pendingSize);
        } else {
            if (pending != null && pending.size() > 0) {
                pendingSize = pending.size();
                ensureCapacity(count + pendingSize);
                // Create room for the pending data at the beginning of the buffer.
                System.arraycopy(buf, 0, buf, pendingSize, count);
                // The record now begins at pendingSize; put the pending data in front of it.
                System.arraycopy(pending.toByteArray(), 0, buf, 0, pendingSize);
                // Adjust the real message's size to include the pending data.
                count += pendingSize;
                pending.reset();
            }

            writeTo(out, buf, 0, count, pendingSize);

        }

        // for both cases reset the buffer...
        reset();
    }

    void writeTo(OutputStream out, byte[] buf, int start, int length, int pendingSize) throws IOException {

        out.write(buf, start, length);
        out.flush();

        if (debugLog != null && Debug.isOn(strings[10])) {
            try {
                HexDumpEncoder hexDump = new HexDumpEncoder();
                ByteBuffer wrapped = ByteBuffer.wrap(buf, start + pendingSize, length - pendingSize);
                System.out.println(strings[9] + wrapped.remaining());
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                hexDump.encodeBuffer(wrapped, ostream);
                System.out.println(ostream.toString(strings[7]));
            } catch (IOException ex) {}
        }

    }

    /**
     * Determine whether the contents appear to be a clientHello that must be answered with a CS2.0 serverHello.
     */
    private boolean isClientHello() {
        return firstRecord && minVersion == ProtocolVersion.LEGACY && // SSLv2 Hello
               (contentType == 22) && // handshake record
               (buf[5] == 1) && // ClientHello
               (buf[43] == 0); // check if session Id length is 0
    }

    /**
     * Generate the v2.0 ServerHello. This assumes the provided data is large enough to contain the message. The buffer
     * is filled, including the 2 byte cs2.0 header.
     */
    private void makeServerHello(byte[] msgData) throws SSLException {

        int offset = 34; // offset in msgData, start by extracting the sessionID length
        int sessionIDLen = msgData[offset++]; // offset = 35

        offset += sessionIDLen; // offset = 35 + sessionIDLen

        // save the cipherspecs and determine how many suites
        int cipherLen = ((msgData[offset] & 0xff) << 8) + (msgData[offset + 1] & 0xff);
        int cipherSuites = cipherLen / 2;

        offset += 2; // offset = 37 + sessionIDLen
        int padLen = 0;
        count = 11; // the cipher suites start after the fixed header fields
        for (int i = 0; i < cipherSuites; i++) {
            byte cipherVal = msgData[offset++];

            padLen += writeCipherSuite(cipherVal, msgData[offset++]);
        }

        buf[2] = 1;

        // copy the version from the clientHello
        buf[3] = msgData[0];
        buf[4] = msgData[1];

        // write cipherLen value
        buf[5] = (byte) (padLen >>> 8);
        buf[6] = (byte) padLen;

        // no sessionID, so write 0 in 2 bytes
        buf[7] = 0;
        buf[8] = 0;

        // write length of the challenge
        buf[9] = 0;
        buf[10] = 32;

        System.arraycopy(msgData, 2, buf, count, 32);

        count += 32;

        // reset count to add the transmission length header
        count -= 2;

        buf[0] = (byte) (count >>> 8);
        buf[0] |= (byte) 0x80; // set the high order bit
        buf[1] = (byte) count;
        count += 2;
    }

    private static int[] mappedCodes;

    private static int[] mappedLengths;

    private int writeCipherSuite(byte cipherVal1, byte cipherVal2) {
        buf[count++] = 0;
        buf[count++] = cipherVal1;
        buf[count++] = cipherVal2;
        if ((cipherVal2 & 0xff) <= 10 && mappedCodes[cipherVal2] != -1) {
            buf[count++] = (byte) mappedCodes[cipherVal2];
            buf[count++] = 0;
            buf[count++] = (byte) mappedLengths[cipherVal2];
            return 6;
        }
        return 3;
    }

    private static final boolean ASSERTIONS_OFF;
    private static final String[] strings;
    static {
        String[] table = new String[11];
        table[0] = xorString(xorChars(""));
        table[1] = xorString(xorChars(""));
        table[2] = xorString(xorChars(""));
        table[3] = xorString(xorChars(""));
        table[4] = xorString(xorChars(""));
        table[5] = xorString(xorChars(""));
        table[6] = xorString(xorChars(""));
        table[7] = xorString(xorChars(""));
        table[8] = xorString(xorChars(""));
        table[9] = xorString(xorChars(""));
        table[10] = xorString(xorChars(""));
        strings = table;
        ASSERTIONS_OFF = !OutputRecord.class.desiredAssertionStatus();
        debugLog = Debug.getInstance(xorString(xorChars("")));
        mappedCodes = new int[]{-1, -1, -1, 2, 1, 1, 4, 5, -1, 6, 7};
        mappedLengths = new int[]{-1, -1, -1, 0x80, 0x80, 0x80, 0x80, 0x80, -1, 0x40, 0xC0};
    }

    // a single character is masked once more
    private static char[] xorChars(String str) {
        char[] c = str.toCharArray();
        int length;
        do {
            length = c.length;
            if (length != 1) {
                return c;
            }
        } while (length == 0);
        c[0] ^= 2;
        return c;
    }

    private static String xorString(char[] c) {
        int k = 0;
        while (k < c.length) {
            c[k] = (char) (c[k] ^ ("-g<x\u0002".charAt(k % 5)));
            k++;
        }
        return new String(c).intern();
    }
}
