/*
 * Reads one TLS record per readRecord call: the five-byte header, then the fragment. The read
 * CipherBox opens the fragment in place, and the read Encryptor checks it against the trailing
 * MAC. Application data is copied into the caller's PlainDataBuffer; an alert or the end of the
 * stream closes the connection. The Encryptor counts records, so they must be read in the order
 * they were sent.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.net.ssl.SSLException;

/**
 * The reading side of a connection: TLS records from an input stream, opened with the read
 * CipherBox and checked with the read MAC.
 */
final class ConnectionImpl {

    private final DataInputStream input;
    private final CipherBox readCipher;
    private final Encryptor readMac;
    private boolean closed;

    ConnectionImpl(InputStream input, CipherBox readCipher, Encryptor readMac) {
        this.input = new DataInputStream(input);
        this.readCipher = readCipher;
        this.readMac = readMac;
    }

    boolean isClosed() {
        return closed;
    }

    /** What the stream has available. */
    int pendingBytes() throws IOException {
        return input.available();
    }

    /**
     * Reads one record, opens it and checks its MAC; application data goes to the buffer, an alert
     * or the end of the stream closes the connection.
     */
    void readRecord(PlainDataBuffer buffer) throws IOException, GeneralSecurityException {
        // read returns -1 only at the end of the stream, which closes quietly and leaves the
        // buffer as it was.
        int contentType = input.read();
        if (contentType < 0) {
            close();
            return;
        }
        // Read only to step past it.
        input.readUnsignedShort(); // the version
        // The length field is unsigned, so a fragment holds 0 to 65535 bytes.
        byte[] fragment = new byte[input.readUnsignedShort()];
        input.readFully(fragment);

        int macLength = readMac.getLength();
        // decrypt leaves the data, followed by the MAC, at the start of the fragment and returns
        // their total. For example, a TLS 1.1 AES record with 5 bytes of data and a 32-byte MAC
        // opens to 37, so length is 5.
        int length = readCipher.decrypt(fragment, 0, fragment.length, macLength, (byte) contentType) - macLength;
        if (length < 0) {
            throw new SSLException("record shorter than its MAC");
        }
        if (macLength != 0) {
            // This call also moves the read sequence number on; with the null MAC there is no call
            // and no count.
            byte[] expected = readMac.encryptFragment((byte) contentType, fragment, 0, length, false);
            byte[] received = new byte[macLength];
            System.arraycopy(fragment, length, received, 0, macLength);
            if (!MessageDigest.isEqual(expected, received)) {
                throw new SSLException("bad record MAC");
            }
        }

        // 21 is an alert and 23 is application data; records of any other content type are
        // checked, then dropped.
        if (contentType == 21) {
            close();
        } else if (contentType == 23) {
            buffer.setData(fragment, 0, length);
        }
    }

    /** Closes the connection and passes the failure on as an SSLException. */
    void handleException(Exception e) throws IOException {
        close();
        if (e instanceof SSLException) {
            throw (SSLException) e;
        }
        throw new SSLException(e);
    }

    void close() throws IOException {
        closed = true;
        input.close();
    }
}
