/*
 * Keeps every byte written to it in one buffer and counts flush calls, so a test can check exactly
 * what a record layer handed on.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/** A TransportOutput that keeps what it is given. */
final class RecordingSink implements TransportOutput {

    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    int flushes;

    @Override
    public void write(byte[] buf, int offset, int length) {
        received.write(buf, offset, length);
    }

    @Override
    public void flushOutput() {
        flushes++;
    }
}
