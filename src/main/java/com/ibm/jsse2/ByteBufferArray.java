/*
 * Moves bytes between one ByteBuffer and a slice of a ByteBuffer array, and records each buffer's
 * starting position and limit so callers can count what moved and roll it back. The constructor's
 * argument order sets the direction. With the array first, the single buffer is the destination
 * (transferToTarget). With the single buffer first, the array buffers are filled (readInto).
 * Transfers narrow limits to copy exact chunks, and resetLimits restores the limits captured at
 * construction.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ByteBufferArray
{
  ByteBuffer buffer;
  ByteBuffer[] buffers;
  private int offset;
  private int count;
  private int initialPosition;
  private int initialLimit;
  /**
   * Indexed by absolute array position, so slots before offset stay zero.
   */
  private int[] initialPositions;
  private int[] initialLimits;
  /**
   * Computed once at construction and not updated by later transfers.
   */
  private int totalRemaining = 0;
  /**
   * True when the single buffer is written; decides which side init rejects as read-only.
   */
  private boolean targetWritable;
  private static final String[] strings;
  
  ByteBufferArray(ByteBuffer[] buffers, int offset, int length, ByteBuffer buffer)
  {
    this.targetWritable = true;
    init(buffer, buffers, offset, length);
  }

  ByteBufferArray(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    this.targetWritable = false;
    init(buffer, buffers, offset, length);
  }

  private void init(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    if ((buffer == null) || (buffers == null)) {
      throw new IllegalArgumentException(strings[1]);
    }
    // Comparing offset with buffers.length - length avoids overflow in offset + length; e.g. 4
    // buffers, offset 2, length 3 gives 2 > 1 and is rejected.
    if ((offset < 0) || (length < 0) || (offset > buffers.length - length)) {
      throw new IndexOutOfBoundsException();
    }
    if ((this.targetWritable) && (buffer.isReadOnly())) {
      throw new ReadOnlyBufferException();
    }
    this.initialPosition = buffer.position();
    this.initialLimit = buffer.limit();
    this.initialPositions = new int[buffers.length];
    this.initialLimits = new int[buffers.length];
    for (int i = offset; i < offset + length; i++)
    {
      if (buffers[i] == null) {
        throw new IllegalArgumentException(strings[0] + i + strings[2]);
      }
      if ((!this.targetWritable) && (buffers[i].isReadOnly())) {
        throw new ReadOnlyBufferException();
      }
      this.totalRemaining += buffers[i].remaining();
      this.initialPositions[i] = buffers[i].position();
      this.initialLimits[i] = buffers[i].limit();
    }
    this.buffer = buffer;
    this.buffers = buffers;
    this.offset = offset;
    this.count = length;
  }

  /**
   * Each source's limit is cut to position + chunk so put copies exactly chunk bytes; e.g. length
   * 10 over sources with 6 and 8 remaining copies 6 then 4, leaving the second limit shortened
   * until resetLimits. put throws BufferOverflowException if the target lacks room.
   */
  void transferToTarget(int length)
  {
    for (int i = this.offset; (i < this.offset + this.count) && (length > 0); i++)
    {
      int chunk = Math.min(this.buffers[i].remaining(), length);
      this.buffers[i].limit(this.buffers[i].position() + chunk);
      this.buffer.put(this.buffers[i]);
      length -= chunk;
    }
  }
  
  /**
   * Source's limit moves to position + chunk at each step, so across steps it ends at its original
   * value; the assertion holds only when the slice has room for all of source.
   */
  void readInto(ByteBuffer source)
  {
    int remaining = source.remaining();
    for (int i = this.offset; (i < this.offset + this.count) && (remaining > 0); i++)
    {
      int chunk = Math.min(this.buffers[i].remaining(), remaining);
      source.limit(source.position() + chunk);
      this.buffers[i].put(source);
      remaining -= chunk;
    }
    assert source.remaining() == 0;
  }
  
  int getRemaining()
  {
    return this.totalRemaining;
  }

  int getBytesWritten()
  {
    return this.buffer.position() - this.initialPosition;
  }

  int countTransferred()
  {
    int transferred = 0;
    for (int i = this.offset; i < this.offset + this.count; i++) {
      transferred += this.buffers[i].position() - this.initialPositions[i];
    }
    return transferred;
  }

  /**
   * Undoes the movement of a transfer but not its limit changes.
   */
  void resetPositions()
  {
    this.buffer.position(this.initialPosition);
    for (int i = this.offset; i < this.offset + this.count; i++) {
      this.buffers[i].position(this.initialPositions[i]);
    }
  }

  void resetLimits()
  {
    this.buffer.limit(this.initialLimit);
    for (int i = this.offset; i < this.offset + this.count; i++) {
      this.buffers[i].limit(this.initialLimits[i]);
    }
  }

  static
  {
    // decode the obfuscated string table
    String[] encoded = { "", "", "" };
    String[] decArray = new String[3];
    for (int index = 0; index < encoded.length; index++) {
      char[] characterArray = encoded[index].toCharArray();
      int position = 0;
      while (position < characterArray.length) {
        int key;
        switch (position % 5) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 100;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 40;
          break;
        }
        characterArray[position] = (char) (characterArray[position] ^ key);
        position++;
      }
      decArray[index] = new String(characterArray).intern();
    }

    strings = decArray;
  }
}
