/*
 * Base for per-column codecs that turn Variant values into row bytes and back. attachCursor binds
 * a codec to a Cursor and its RecordBuffer. The read methods then position that buffer and decode
 * from rowBuffer.data at getEnd. Subclasses supply fixedSize and the two abstract field methods,
 * and most other hooks here return neutral defaults. In the shared byte format the top bit marks a
 * null, bit 32 marks a one-byte header with the length in its low five bits, and bit 16 marks a
 * three-byte header with a 16-bit length.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

abstract class BlobCodec
    implements Cloneable {
  boolean flagged;
  int fieldIndex;
  int offset;
  int lengthBytes;
  int keyIndex;
  byte[] buffer;
  int columnIndex;
  Cursor cursor;
  RecordBuffer rowBuffer;
  int valueLength;
  int remaining;
  int dataStart;
  int headerByte;
  int headerSize;
  int tagByte;
  int formatFlags;
  /**
   * Cursor segGen when offset and offsetLimit were last worked out.
   */
  int offsetGen;
  /**
   * Element up to which the offsets of a group were worked out.
   */
  int offsetLimit;
  /**
   * Cursor segGen when the value was last read into the cursor's row variant.
   */
  int valueGen;
  static final int MASK_SIZE_SHORT = 6;
  static final int MASK_SIZE_BYTE = 2;
  static final int MASK_INLINE = 1;
  static final int MASK_NULL_FLAG = 0;
  static final int MASK_COMPRESSED = 3;
  static final int MASK_TYPE = 4;
  static final int MASK_EXTRA = 2;
  static final int MASK_SHORT_LEN = 1;

  /**
   * The format flags, handed on when a column is copied so the copy is encoded the same way.
   */
  int getCodecType() {
    return formatFlags;
  }

  boolean isFlagged() {
    return flagged;
  }

  void setFlagged(boolean flag) {
    flagged = flag;
  }

  /**
   * Widens a freshly packed value of j bytes at i to exactly fixedSize() bytes and returns that
   * size. The body moves to the end, inverted, a new header records the full length, and the gap
   * is filled with -1 bytes. For example, with fixedSize 5 and a 3-byte value that has a one-byte
   * header, the two body bytes move to i+3 and i+4, the header becomes 32|4, and i+1 and i+2
   * become -1.
   */
  final int compressRun(byte[] abyte0, int i, int j) {
    byte byte0 = abyte0[i];
    // a null marker becomes a two-byte escape sequence
    if ( (byte0 & 128) == 128) {
      // 33 is a one-byte header of length 1, so getEncodedLength reports 2 for this escaped null.
      abyte0[i + 1] = (byte) ~abyte0[i];
      abyte0[i] = 33;
      return 2;
    }
    int k = fixedSize();
    int l = k - j;
    // the three-byte form is bit 16 without bit 32; in the one-byte form bit 16 is length
    boolean flag = (byte0 & 48) == 16;
    int i1 = j - (flag ? 3 : 1) + 1;
    int j1 = i + j;
    for (; --i1 > 0; abyte0[j1 + l] = (byte) ~abyte0[j1]) {
      j1--;
    }

    i1 = j1 + l;
    if (k > 32) {
      int k1 = k - 3;
      abyte0[i] = 16;
      if ( (byte0 & 64) == 0) {
        abyte0[i] |= 64;
      }
      i++;
      abyte0[i] = (byte) (k1 >> 8);
      i++;
      abyte0[i] = (byte) (k1 & 255);
    }
    else {
      abyte0[i] = (byte) (32 | k - 1);
      if ( (byte0 & 64) == 0) {
        abyte0[i] |= 64;
      }
    }
    for (i++; i < i1; abyte0[i++] = -1) {
      ;
    }

    return k;
  }

  static final void invertBytes(byte[] abyte0, int i, int j) {
    int k = i + j;
    for (int l = i; l < k; l++) {
      abyte0[l] ^= 255;
    }

  }

  void onFlagChanged(boolean flag) {}

  Locale getLocale() {
    return null;
  }

  boolean hasLocale() {
    return false;
  }

  /**
   * Writes -64 for an assigned null and -128 for an unassigned one, both with the top bit set as
   * readNullFlag expects. When flag bits 1 and 2 are both set, the null gets the same two-byte
   * escape as compressRun.
   */
  final int packNull(byte[] abyte0, int i, Variant variant) {
    if (variant.isAssignedNull()) {
      abyte0[i] = -64;
    }
    else {
      abyte0[i] = -128;
    }
    if ( (formatFlags & 3) == 3) {
      abyte0[i + 1] = (byte) ~abyte0[i];
      abyte0[i] = 33;
      return 2;
    }
    else {
      return 1;
    }
  }

  /**
   * Caches the header in headerByte and its low five bits in valueLength. It returns true only for
   * a non-null value; otherwise it sets the Variant's null kind from bit 64.
   */
  final boolean readNullFlag(int i, Variant variant) {
    int j = headerByte = rowBuffer.readByte(i);
    valueLength = j & 31;
    if ( (j & 128) != 0) {
      if ( (j & 192) == 192) {
        variant.setAssignedNull();
      }
      else {
        variant.setUnassignedNull();
      }
      return false;
    }
    else {
      return true;
    }
  }

  final void setKeyIndex(int i) {
    keyIndex = i;
  }

  BlobStream readBlob(byte[] abyte0, int i, boolean flag) {
    return null;
  }

  void readLength(byte[] abyte0, int i) {}

  final int readLength(int i) {
    readValue(i, null);
    return valueLength;
  }

  int readValue(int i, Variant variant) {
    return -1;
  }

  int copyField(BlobCodec bloccodec, byte[] abyte0, int i, boolean flag,
                byte[] abyte1, int j) {
    return 0;
  }

  int packLong(byte[] abyte0, int i, long l) {
    return 0;
  }

  long getLongValue(int i) {
    return 0L;
  }

  protected Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException cloneNotSupportedException) {
      return null;
    }
  }

  int peekByte(byte[] abyte0, int i) {
    return abyte0[i];
  }

  abstract int unpackField(int i, Variant variant);

  abstract int packField(byte[] abyte0, int i, Variant variant);

  /**
   * Returns the encoded length including the header: 1 for a null, the low five bits plus 1 for a
   * one-byte header, or the big-endian 16-bit length plus 3 for a three-byte header. Anything else
   * falls to Packer. For example, 0x25 gives 5 + 1 = 6.
   */
  int getEncodedLength(byte[] abyte0, int i) {
    byte byte0 = abyte0[i];
    if ( (byte0 & 128) != 0) {
      return 1;
    }
    if ( (byte0 & 32) == 32) {
      return (byte0 & 31) + 1;
    }
    if ( (byte0 & 16) == 16) {
      return ( (abyte0[i + 1] & 255) << 8 | abyte0[i + 2] & 255) + 3;
    }

    return Packer.getBlobHeaderLength(abyte0, i);
  }

  int bindCursorField(int i) {
    columnIndex = i;
    rowBuffer.setPosition(i, 14);
    return getEncodedLength(rowBuffer.data, rowBuffer.getEnd);
  }

  boolean isNullable() {
    return false;
  }

  boolean isVariableLength() {
    return false;
  }

  boolean isCompressed(byte[] abyte0, int i) {
    return false;
  }

  boolean isKeyField() {
    return false;
  }

  abstract int fixedSize();

  /**
   * Sets where the body starts and how many bytes follow, skipping three header bytes when the tag
   * is 16 and one otherwise.
   */
  void parseHeader(byte[] abyte0, int i, int j) {
    tagByte = abyte0[i];
    if (tagByte == 16) {
      dataStart = i + 3;
      remaining = j - 3;
    }
    else {
      dataStart = i + 1;
      remaining = j - 1;
    }
  }

  /**
   * Writes the variant into abyte0 at i through packField, keeps abyte0 as buffer, and parses the
   * header of what was just written.
   */
  int unpackField(byte[] abyte0, int i, Variant variant) {
    buffer = abyte0;
    int j = packField(abyte0, i, variant);
    parseHeader(abyte0, i, j);
    return j;
  }

  final void attachCursor(Cursor cursor1) {
    cursor = cursor1;
    rowBuffer = cursor1.getBuffer();
  }

  void onKeyChanged(int i) {}

  int getSize() {
    return fixedSize();
  }

  boolean isEmpty() {
    return false;
  }

  /**
   * formatFlags starts at 4, so bits 1 and 2, which packField and packNull test, are clear.
   */
  BlobCodec() {
    keyIndex = -99;
    formatFlags = 4;
    fieldIndex = -1;
  }
}
