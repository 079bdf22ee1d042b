package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Encodes and decodes boolean values in one byte, or as a two byte code when
 * flag bit 2 is set. Bit 0x80 of the byte marks a null, 0x40 the value true or
 * an assigned null.
 */
class BooleanCodec extends BlobCodec {
  int unpackField(int offset, Variant value) {
    int b = rowBuffer.readByte(offset);
    if((formatFlags&2) != 0) {
      int c = rowBuffer.readByte(offset+1);
      b = c == 0 ? 0xc0 : c == 1 ? 0x80 : c == 2 ? 0x60 : 0x20;
    }
    if((b&0x80) != 0) {
      // 0xC0 marks an assigned null; 0x80 alone, an unassigned one.
      if((b&0xc0) == 192) {
        value.setAssignedNull();
      }
      else {
        value.setUnassignedNull();
      }
    }
    else {
      value.setBoolean((b&0x40) != 0);
    }
    return fixedSize();
  }

  int packField(byte[] data, int index, Variant value) {
    if(value.isNull()) {
      data[index] = (byte)Packer.getNullFlag(value);
    }
    else {
      // Bit 0x20 is set on every non-null byte; 0x60 stores true and 0x20 false.
      data[index] = (byte)(0x20|(value.getBoolean() ? 64 : 0));
    }
    // with flag bit 2 set, store the two byte code
    if((formatFlags&2) != 0) {
      return writeFlagCode(data, index, data[index]);
    }
    else {
      return 1;
    }
  }

  private final int writeFlagCode(byte[] data, int index, byte flags) {
    // The code byte 33 is followed by 0 for an assigned null, 1 for another null, 2 for true and 3
    // for false.
    data[index] = 33;
    if((flags&0x80) == 128) {
      if(flags == (byte)192) {
        data[index+1] = 0;
      }
      else {
        data[index+1] = 1;
      }
    }
    else if((flags&0x40) != 0) {
      data[index+1] = 2;
    }
    else {
      data[index+1] = 3;
    }
    return 2;
  }

  int getEncodedLength(byte[] data, int offset) {
    if((formatFlags&2) != 0) {
      return 2;
    }
    else {
      return 1;
    }
  }

  int fixedSize() {
    if((formatFlags&2) != 0) {
      return 2;
    }
    else {
      return 1;
    }
  }

  int copyField(BlobCodec intr, byte[] src, int index, boolean up, byte[] dst, int off) {
    byte b = src[index];
    // With flag bit 2 the stored byte is rewritten as the two byte code instead of being copied.
    if((formatFlags&2) != 0) {
      return writeFlagCode(dst, off, b);
    }
    else {
      dst[off] = b;
      return 1;
    }
  }
}
