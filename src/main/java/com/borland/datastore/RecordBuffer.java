package com.borland.datastore;

/**
 * Base class for readers of encoded record bytes held in a byte array.
 */
abstract class RecordBuffer {
  int getLength;
  int getEnd;
  byte[] data;
  boolean flag;
  /**
   * Position just past the current item, for readers that step from row to row.
   */
  int nextPos;

  /**
   * Returns the end position of the current item.
   */
  abstract int getEnd();

  /**
   * Returns the length of the current item.
   */
  abstract int getLength();

  abstract int readByte(int index);

  abstract int readValue(int offset, boolean longRecord);

  void reset() {

  }

  int getPrefixLength() {
    return 0;
  }

  void release() {

  }

  int getExtra() {
    return 0;
  }

  abstract void setPosition(int init, int flag);

  /**
   * Scans forward from the current position to the next terminator and returns
   * its distance from the current position. The terminator is two zero bytes
   * when record is true, else three zero bytes, in which case the scan stops
   * one byte before them.
   */
  final int scanTerminator(boolean record) {
    // The scan starts one byte past getEnd, so a terminator at getEnd itself is never found.
    int end = getEnd;
    byte[] data = this.data;
    if(record) {
      // scan for two zero bytes
      do {
        end++;
      } while(data[end] != 0 || data[end + 1] != 0);
    }
    else {
      // scan over field value for three zero bytes
      do {
        end++;
      } while(data[end] != 0 || data[end + 1] != 0 || data[end + 2] != 0);
      // Stepping back one byte makes the distance stop one byte short of the three zero bytes.
      end--;
    }
    return end - getEnd;
  }

}
