/*
 * Takes a handshake record's bytes through write, with flushOutput called after them.
 */
package com.ibm.jsse2;

/**
 * Where a handshake record sends its handshake bytes; the record's owner hands it in.
 */
interface TransportOutput {

    void write(byte[] buf, int offset, int length);

    void flushOutput();
}
