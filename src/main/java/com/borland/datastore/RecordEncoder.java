/*
 * Writes key entries and length-prefixed byte runs into a byte buffer whose key length and header
 * size are fixed at construction. packChunk appends at writePos and advances it, while the static
 * writers fill positions the caller gives; setBuffer and setWritePos let callers swap or rewind
 * the target.
 */
package com.borland.datastore;

class RecordEncoder {
  boolean packed;
  private int headerSize;
  private int writePos;
  private byte[] buffer;
  int limit;
  private int keyLength;

  /**
   * Writes counter then keyOrdinal as big-endian ints, then keyLength key bytes, all contiguous
   * from offset, so one entry takes limit (keyLength + 8) bytes.
   */
  final void writeKeyEntry(byte[] bytes, int counter, int keyOrdinal, byte[] buffer, int offset) {
    buffer[--offset + 1] = (byte) (counter >> 24);
    buffer[++offset + 1] = (byte) (counter >> 16);
    buffer[++offset + 1] = (byte) (counter >> 8);
    buffer[++offset + 1] = (byte) counter;
    buffer[++offset + 1] = (byte) (keyOrdinal >> 24);
    buffer[++offset + 1] = (byte) (keyOrdinal >> 16);
    buffer[++offset + 1] = (byte) (keyOrdinal >> 8);
    buffer[++offset + 1] = (byte) keyOrdinal;
    for (int i = -1, length = keyLength + 1; --length > 0; ) {
      buffer[++offset + 1] = bytes[++i];
    }
  }

  final static void writeLengthPrefixed(byte[] bytes, int length, int size, int prefix, byte[] buffer, int pos) {
    buffer[pos] = (byte) (prefix >> 8);
    buffer[++pos] = (byte) prefix;
    if (prefix > 0) {
      // The tail keeps its relative offset: bytes from index length land length bytes past the
      // two-byte prefix.
      System.arraycopy(bytes, length, buffer, length + ++pos, size - length);
    }
  }

  final static void writeShortPrefixed(byte[] bytes, int prefixLength, byte[] buffer, int pos) {
    buffer[--pos + 1] = (byte) (prefixLength >> 8);
    buffer[++pos + 1] = (byte) prefixLength;
    if (prefixLength > 0) {
      System.arraycopy(bytes, 0, buffer, ++pos + 1, prefixLength);
    }
  }

  final int packChunk(byte[] bytes, int offset, int source, int count) {
    int start = writePos;
    writePos--;

    // count is the number of leading bytes left out, and it must fit the one-byte field written
    // below.
    if (count > 255)
      count = 255;

    if (headerSize != 0) {
      // With a header, the low five bits of the last source byte plus headerSize give a trailing
      // part that is kept; e.g. headerSize 2 and low bits 3 leave at most source - 5 bytes to
      // skip.
      int header = (bytes[offset + source - 1] & 31) + headerSize;
      if (count > source - header) {
        count = source - header;
      }
    }
    else if (count > source) {
      count = source;
    }

    // Layout is a two-byte stored length, a one-byte skipped count, then the stored bytes; e.g.
    // source 10 and count 4 write 0, 6, 4 and six bytes, returning start + 9.
    int count2 = source - count;
    buffer[++writePos] = (byte) (count2 >> 8);
    buffer[++writePos] = (byte) count2;
    buffer[++writePos] = (byte) count;
    if (source > 0) {
      System.arraycopy(bytes, offset + count, buffer, ++writePos, count2);
      return writePos += count2;
    }

    return ++writePos;
  }

  int getWritePos() {
    return writePos;
  }

  byte[] getBuffer() {
    return buffer;
  }

  final void setBuffer(byte[] buffer, int writePos) {
    this.buffer = buffer;
    this.writePos = writePos;
  }

  final void setWritePos(int writePos) {
    this.writePos = writePos;
  }

  RecordEncoder(byte[] buffer, RecordEncoder src) {
    init(buffer, src.keyLength, src.headerSize, src.packed);
  }

  RecordEncoder(int keyLength, int totalLength, boolean useHeader, boolean header32, boolean packed) {
    this(new byte[(totalLength + 3) * 2], keyLength, useHeader, header32, packed);
  }

  private RecordEncoder(byte[] buffer, int keyLength, boolean useHeader, boolean header32, boolean packed) {
    if (useHeader) {
      headerSize = 2 + (header32 ? 4 : 0);
    }

    init(buffer, keyLength, headerSize, packed);
  }

  private void init(byte[] buffer, int keyLength, int headerSize, boolean packed) {
    this.buffer = buffer;
    setWritePos(0);
    limit = keyLength + 8;
    this.keyLength = keyLength;

    this.packed = packed;
    this.headerSize = headerSize;
  }
}
