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
  private int[] initialPositions;
  private int[] initialLimits;
  private int totalRemaining = 0;
  private boolean targetWritable;
  private static final String[] strings;
  
  ByteBufferArray(ByteBuffer[] buffers, int paramInt1, int paramInt2, ByteBuffer buffer)
  {
    this.targetWritable = true;
    init(buffer, buffers, paramInt1, paramInt2);
  }

  ByteBufferArray(ByteBuffer buffer, ByteBuffer[] buffers, int paramInt1, int paramInt2)
  {
    this.targetWritable = false;
    init(buffer, buffers, paramInt1, paramInt2);
  }

  private void init(ByteBuffer buffer, ByteBuffer[] buffers, int paramInt1, int paramInt2)
  {
    if ((buffer == null) || (buffers == null)) {
      throw new IllegalArgumentException(strings[1]);
    }
    if ((paramInt1 < 0) || (paramInt2 < 0) || (paramInt1 > buffers.length - paramInt2)) {
      throw new IndexOutOfBoundsException();
    }
    if ((this.targetWritable) && (buffer.isReadOnly())) {
      throw new ReadOnlyBufferException();
    }
    this.initialPosition = buffer.position();
    this.initialLimit = buffer.limit();
    this.initialPositions = new int[buffers.length];
    this.initialLimits = new int[buffers.length];
    for (int i = paramInt1; i < paramInt1 + paramInt2; i++)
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
    this.offset = paramInt1;
    this.count = paramInt2;
  }

  void transferToTarget(int paramInt)
  {
    for (int i = this.offset; (i < this.offset + this.count) && (paramInt > 0); i++)
    {
      int j = Math.min(this.buffers[i].remaining(), paramInt);
      this.buffers[i].limit(this.buffers[i].position() + j);
      this.buffer.put(this.buffers[i]);
      paramInt -= j;
    }
  }
  
  void readInto(ByteBuffer paramByteBuffer)
  {
    int i = paramByteBuffer.remaining();
    for (int j = this.offset; (j < this.offset + this.count) && (i > 0); j++)
    {
      int k = Math.min(this.buffers[j].remaining(), i);
      paramByteBuffer.limit(paramByteBuffer.position() + k);
      this.buffers[j].put(paramByteBuffer);
      i -= k;
    }
    assert paramByteBuffer.remaining() == 0;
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
    int i = 0;
    for (int j = this.offset; j < this.offset + this.count; j++) {
      i += this.buffers[j].position() - this.initialPositions[j];
    }
    return i;
  }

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
