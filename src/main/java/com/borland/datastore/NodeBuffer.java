package com.borland.datastore;

/**
 * Reads record bytes directly from the byte array of a buffer.
 */
class NodeBuffer extends RecordBuffer {
  private RowBuffer owner;
  private int end;
  int getSentinel() {
    return -1;
  }

  int getEnd() {
    return end;
  }

  int getLength() {
    return getEnd() - getEnd;
  }

  int readByte(int i) {
    // Resets the start position to 0, so a later getLength counts from the array start.
    getEnd = 0;
    return data[i]&255;
  }

  int readValue(int position, boolean value) {
    getEnd = position;
    return scanTerminator(value);
  }

  final void setPosition(int begin, int end) {
    getEnd = begin;
  }

  NodeBuffer(RowBuffer buffer, LogCursor owner) {
    this.owner = buffer;
    // Reads the record the log manager loaded (recordBuffer) in place; no copy is made. rowBytes
    // holds the record being written.
    data = owner.recordBuffer;
  }
}
