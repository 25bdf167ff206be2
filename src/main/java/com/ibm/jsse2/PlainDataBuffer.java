/*
 * Holds a copy of one record's plaintext with a read position. ConnectionImpl calls setData, the
 * application drains the data with read, and available shows what is left.
 */
package com.ibm.jsse2;

/**
 * The decrypted application data of the last record read, waiting for the application.
 */
final class PlainDataBuffer {

    private byte[] data = new byte[0];
    private int position;

    /** Takes the application data of a record, in place of what is left. */
    void setData(byte[] source, int offset, int length) {
        // Takes a copy, so the caller's fragment may be reused; any unread bytes of the previous
        // record are dropped.
        data = new byte[length];
        System.arraycopy(source, offset, data, 0, length);
        position = 0;
    }

    boolean hasData() {
        return available() > 0;
    }

    int available() {
        return data.length - position;
    }

    int read(byte[] target, int offset, int length) {
        // Takes what is there, up to length: with 16 bytes left, a read of 10 returns 10 and
        // leaves 6, and reading an empty buffer returns 0.
        int n = Math.min(length, available());
        System.arraycopy(data, position, target, offset, n);
        position += n;
        return n;
    }

    /** The name of a record's content type, for debug lines. */
    static String contentTypeName(byte contentType) {
        // Any other value falls back to its signed decimal form.
        switch (contentType) {
            case 20:
                return "change_cipher_spec";
            case 21:
                return "alert";
            case 22:
                return "handshake";
            case 23:
                return "application_data";
            default:
                return Integer.toString(contentType);
        }
    }
}
