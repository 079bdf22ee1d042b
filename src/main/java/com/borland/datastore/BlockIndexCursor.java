package com.borland.datastore;

class BlockIndexCursor extends BaseCursor
{
  private int index;
  private int offsets[];
  private int limit;
  private int count;

///////////////// Cursor methods

  int getStart() {
    return 0;
  }

  int getIndex()
  {
    return index;
  }

  int getEnd()
  {
    // The last record has no following offset, so its end is the buffer limit passed to setBuffer.
    if (index + 1 < count) {
      return offsets[index + 1];
    }
    else {
      return limit;
    }
  }

  int getLength() {
    // Relies on getEnd still pointing at the start of the current record, as set by next,
    // previous or seekIndex.
    return getEnd() - getEnd;
  }

  int readValue(int i, boolean flag)
  {
    getEnd = offsets[index] + i;
    return scanTerminator(flag);
  }

  int readByte(int i)
  {
    // Resets getEnd to the record start as a side effect, unlike BlockCursor which leaves
    // getEnd alone.
    getEnd = offsets[index];
    return (int)data[getEnd + i] & 0xff;
  }

  void reset() {
  }

  void setPosition(int i, int length) {
    getEnd = offsets[index] + i;
  }

  final void setBuffer(byte abyte0[], int i, int ai[], int j)
  {
    data = abyte0;
    limit = i;
    offsets = ai;
    count = j;

    // If we're given an empty buffer index then don't try to seek to any
    // non-existent record.
    if (ai.length > 0) {
      seekIndex(0);
    }
  }

///////////////// BaseCursor methods

  int getCount() {
    return count;
  }

  final boolean next()
  {
    // Index is pre-incremented, so a failed next leaves it equal to count.
    if (++index < count) {
      getEnd = offsets[index];
      return true;
    }
    else {
      return false;
    }
  }

  boolean previous()
  {
    // Stops at index 0; a successful previous can land on record 0.
    if (--index >= 0) {
      getEnd = offsets[index];
      return true;
    }
    else {
      return false;
    }
  }

  boolean seekIndex(int i)
  {
    // An index equal to count is accepted, so offsets must hold count + 1 entries or this read
    // overflows.
    if (i < 0 || i > count) {
      return false;
    }
    else {
      index = i;
      getEnd = offsets[i];
      return true;
    }
  }
}
