/*
 * Packs long column values with Packer's ascii long routines and reads them back from rowBuffer.
 * formatFlags bit 1 selects which packAsciiLong form packField writes, and bit 2 makes packField
 * and copyField pass their output through compressRun.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Encodes and decodes long values with the ascii long format of Packer.
 */
class AsciiLongCodec extends BlobCodec {
  boolean packed;

  int unpackField(int offset, Variant value) {
    if(readNullFlag(offset, value)) {
      value.setLong(getLongValue(offset));
    }
    return valueLength + 1;
  }

  long getLongValue(int offset) {
    rowBuffer.setPosition(offset, valueLength + 1);
    return Packer.unpackAsciiLong(rowBuffer.data, rowBuffer.getEnd);
  }

  int copyField(BlobCodec intr, byte[] src, int index, boolean up, byte[] dst, int off) {
    // a byte with the high bit set is copied as it is
    byte b = src[index];
    int len;
    if((b&0x80) == 128) {
      dst[off] = b;
      len = 1;
    }
    else {
      // Any other first byte is decoded and packed again, giving the same form that packField
      // writes when flag bit 1 is set.
      len = Packer.packAsciiLong(dst, off, Packer.unpackAsciiLong(src, index), false);
    }
    if((formatFlags&2) != 0) {
      return compressRun(dst, off, len);
    }
    return len;
  }

  int packField(byte[] data, int index, Variant value) {
    if(value.isNull()) {
      return packNull(data, index, value);
    }
    if((formatFlags&1) != 0) {
      valueLength = Packer.packAsciiLong(data, index, value.getLong(), false);
      if((formatFlags&2) != 0) {
        return compressRun(data, index, valueLength);
      }
      return valueLength;
    }
    return Packer.packAsciiLong(data, index, value.getAsLong(), true);
  }

  int getEncodedLength(byte[] data, int offset) {
    // The low five bits of the first byte plus one, so a first byte of 0x23 gives 3 + 1 = 4.
    return (data[offset]&0x1f) + 1;
  }

  int fixedSize() {
    return 9;
  }

}
