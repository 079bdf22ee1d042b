package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Encodes and decodes long values with the ascii long format of Packer.
 */
class AsciiLongCodec extends BlobCodec {
  boolean packed;

  int readInto(int offset, Variant value) {
    if(hasValue(offset, value)) {
      value.setLong(readLong(offset));
    }
    return length + 1;
  }

  long readLong(int offset) {
    record.setPosition(offset, length + 1);
    return Packer.unpackAsciiLong(((RecordBuffer)record).data, ((RecordBuffer)record).getEnd);
  }

  int copyValue(BlobCodec intr, byte[] src, int index, boolean up, byte[] dst, int off) {
    // a byte with the high bit set is copied as it is
    byte b = src[index];
    int len;
    // A byte with the high bit set is copied unchanged instead of being repacked.
    if((b&0x80) == 128) {
      dst[off] = (byte)b;
      len = 1;
    }
    else {
      len = Packer.packAsciiLong(dst, off, Packer.unpackAsciiLong(src, index), false);
    }
    if((flags&2) != 0) {
      return encodeFlags(dst, off, len);
    }
    return len;
  }

  int writeValue(byte[] data, int index, Variant value) {
    if(value.isNull()) {
      return writeNull(data, index, value);
    }
    if((flags&1) != 0) {
      // With flag bit 1 the exact long is written and its length kept; otherwise the value is
      // converted with getAsLong.
      length = Packer.packAsciiLong(data, index, value.getLong(), false);
      if((flags&2) != 0) {
        return encodeFlags(data, index, length);
      }
      return length;
    }
    return Packer.packAsciiLong(data, index, value.getAsLong(), true);
  }

  int valueLength(byte[] data, int offset) {
    // The low five bits hold the byte count after the first one; 0x03 gives a value 4 bytes long.
    return (data[offset]&0x1f) + 1;
  }

  int getMaxSize() {
    return 9;
  }

}
