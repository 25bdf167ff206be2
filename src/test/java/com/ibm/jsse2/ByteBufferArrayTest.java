/*
 * Exercises ByteBufferArray in both directions. It gathers a slice of source buffers into one
 * target and scatters one source across a slice of buffers. It also checks what the constructors
 * refuse: null, out-of-range and read-only buffers.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteBufferArrayTest {

    private static ByteBuffer ascii(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void gathersIntoTheTargetCountsAndRestores() {
        // Offset 1 and length 2 leave out "skip", so 3 + 4 = 7 bytes remain.
        ByteBuffer[] sources = {ascii("skip"), ascii("abc"), ascii("defg")};
        ByteBuffer target = ByteBuffer.allocate(10);
        ByteBufferArray set = new ByteBufferArray(sources, 1, 2, target);
        assertEquals(7, set.getRemaining());
        // Five bytes are asked for: all of "abc" and the first two bytes of "defg".
        set.transferToTarget(5);
        assertArrayEquals("abcde".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(target.array(), 5));
        assertEquals(5, set.countTransferred());
        assertEquals(5, set.getBytesWritten());
        // The buffer outside the slice is never touched.
        assertEquals(0, sources[0].position());

        // After both resets, the sources and the target are back where they started and the count
        // is zero again.
        set.resetLimits();
        set.resetPositions();
        assertEquals(4, sources[2].limit());
        assertEquals(0, sources[2].position());
        assertEquals(0, target.position());
        assertEquals(0, set.countTransferred());
    }

    @Test
    void scattersASourceIntoItsBuffers() {
        ByteBuffer[] buffers = {ByteBuffer.allocate(3), ByteBuffer.allocate(10)};
        ByteBuffer source = ascii("abcdefg");
        // The buffer of capacity 3 fills first, and the remaining 4 bytes go to the second buffer.
        ByteBufferArray set = new ByteBufferArray(source, buffers, 0, 2);
        set.readInto(source);
        assertEquals(7, set.countTransferred());
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), buffers[0].array());
        assertEquals(4, buffers[1].position());
        assertEquals('g', buffers[1].get(3));
    }

    @Test
    void nullAndReadOnlyBuffersAreRefused() {
        ByteBuffer target = ByteBuffer.allocate(8);
        // A null element, a null target and a slice past the end of the array are each refused at
        // construction.
        assertThrows(IllegalArgumentException.class, () -> new ByteBufferArray(new ByteBuffer[] {null}, 0, 1, target));
        assertThrows(IllegalArgumentException.class, () -> new ByteBufferArray(new ByteBuffer[1], 0, 1, null));
        assertThrows(IndexOutOfBoundsException.class, () -> new ByteBufferArray(new ByteBuffer[1], 1, 1, target));
        ByteBuffer[] readOnly = {ascii("ab").asReadOnlyBuffer()};
        // A read-only target, or read-only buffers to scatter into, are refused because bytes
        // would be written into them.
        assertThrows(ReadOnlyBufferException.class,
                () -> new ByteBufferArray(readOnly, 0, 1, target.asReadOnlyBuffer()));
        assertThrows(ReadOnlyBufferException.class, () -> new ByteBufferArray(target, readOnly, 0, 1));
        // read-only sources may be gathered from
        new ByteBufferArray(readOnly, 0, 1, target).transferToTarget(2);
        assertEquals(2, target.position());
    }
}
