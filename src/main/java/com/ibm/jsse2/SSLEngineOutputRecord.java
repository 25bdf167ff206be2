package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class SSLEngineOutputRecord extends OutputRecord {

    // A channel writer to use to write data.
    private ChannelWriter channel;

    private ConnectionContext context;

    // has the engine written data that it still needs to flush, if handshake is completing.
    private boolean flushNeeded = false;

    SSLEngineOutputRecord(byte contentType, ConnectionContext context) {
        super(contentType, initialCapacity(contentType));
        channel = context.channelWriter;
        this.context = context;
    }

    /**
     * Get the initial buffer capacity based on the content type.
     * @param contentType record contentType.
     */
    private static int initialCapacity(byte contentType) {
        switch (contentType) {
            case 20:
            case 21:
                return 539;
            case 22:
                return 16921;
            case 23:
                return 0;
            default:
                throw new RuntimeException(strings2[4] + contentType);
        }
    }

    void setFlushNeeded() {
        flushNeeded = true;
    }

    /**
     * Clear the flushNeeded condition.
     */
    @Override
    public void flush() throws IOException {
        flushNeeded = false;
    }

    boolean getFlushNeeded() {
        return flushNeeded;
    }

    /**
     * Encrypt the data prepending SSL headers and append the encrypted record to the destination.
     */
    private void encryptInto(Encryptor encryptor, ByteBuffer destination) throws IOException {
        if (encryptor.getLength() != 0) {
            byte[] encrRec = encryptor.encryptFragment(getContentType(), destination, false);
            destination.limit(destination.limit() + encrRec.length);
            destination.put(encrRec);
        } else {
            destination.position(destination.limit());
        }
    }

    void writePayload(CipherBox writeCipher, ByteBuffer buffer) {
        writeCipher.encryptBuffer(buffer, contentType);
    }

    @Override
    void writeTo(OutputStream out, byte[] buf, int start, int length, int pendingSize) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(buf, 0, length);
        buffer.flip();
        channel.write(buffer);
    }

    /**
     * Flush the current record to the channel writer. Precondition is that the message as already been encrypted.
     */
    void sendNonAppData(Encryptor encrypt, CipherBox writeCipher) throws IOException {

        switch (getContentType()) {
            case 22:
            case 20:
            case 21:
                break;
            default:
                throw new RuntimeException(strings2[5]);
        }

        if (!isEmpty()) {
            encryptRecord(encrypt);
            encryptPayload(writeCipher);

            send(null, false, null);
        }
    }

    /**
     * Flush the current application record to the channel writer. Precondition is that the current message as not been
     * encrypted yet, and has record headers.
     */
    void sendAppData(ByteBufferArray set, Encryptor encrypt, CipherBox writeCipher) throws IOException {

        if (!ASSERTIONS_DISABLED && getContentType() != 23) {
            throw new AssertionError();
        }

        // nothing to send
        if (set.getRemaining() == 0) {
            return;
        }
        int remaining;
        if (context.needsSplit(writeCipher, version)) {
            sendRecord(set, encrypt, writeCipher, 1);
            set.resetLimits();
            remaining = Math.min(set.getRemaining(), 15846);
        } else {
            remaining = Math.min(set.getRemaining(), 16384);
        }

        if (remaining > 0) {
            sendRecord(set, encrypt, writeCipher, remaining);
        }
    }

    /**
     * Send a single record given a buffer that has data in the middle. This assumes that if we need to split the record,
     * this has already been done.
     */
    void sendRecord(ByteBufferArray set, Encryptor encrypt, CipherBox writeCipher, int remaining) throws IOException {
        ByteBuffer buffer = set.buffer;
        int origInPos = buffer.position();
        int origInLim = buffer.limit();

        // reserve space for the record header.
        buffer.position(origInPos + 5);
        // transfer the data over
        set.transferToTarget(remaining);

        buffer.limit(buffer.position());
        buffer.position(origInPos + 5);

        // encrypt the buffer contents and MAC the contents
        encryptInto(encrypt, buffer);
        buffer.limit(buffer.position());
        buffer.position(origInPos + 5);

        writePayload(writeCipher, buffer);

        if (debugLog != null && (Debug.isOn(strings2[1]) || Debug.isOn(strings2[3]))) {
            if (debugLog != null && Debug.isOn(strings2[1]) || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName() + strings2[0] + version + " "
                                   + PlainDataBuffer.contentTypeName(getContentType()) + strings2[2] + remaining);
            }
        }

        int length = buffer.limit() - (origInPos + 5);
        buffer.put(origInPos, getContentType());
        buffer.put(origInPos + 1, version.major);
        buffer.put(origInPos + 2, version.minor);
        buffer.put(origInPos + 3, (byte) (length >> 8));
        buffer.put(origInPos + 4, (byte) length);

        buffer.limit(origInLim);
    }

    static final boolean ASSERTIONS_DISABLED;

    private static final String[] strings2;
    static {
        String[] table = new String[6];
        table[0] = xorString2("".toCharArray());
        table[1] = xorString2("".toCharArray());
        table[2] = xorString2("".toCharArray());
        table[3] = xorString2("".toCharArray());
        table[4] = xorString2("".toCharArray());
        strings2 = table;
        ASSERTIONS_DISABLED = !SSLEngineOutputRecord.class.desiredAssertionStatus();
    }

    private static String xorString2(char[] i) {
        int k = 0;
        while (k < i.length) {
            i[k] = (char) (i[k] ^ ("t!L.P".charAt(k % 5)));
            k++;
        }
        return new String(i).intern();
    }
}
