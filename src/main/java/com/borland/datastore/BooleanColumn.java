/*
 * Encodes a column value as a 64-bit long in a fixed 8-byte slot: packField writes the Variant's
 * long at the given offset, and unpackField positions rowBuffer over the same 8 bytes and reads it
 * back.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class BooleanColumn extends BlobCodec {
  int unpackField(int offset, Variant dest) {
    rowBuffer.setPosition(offset, 8);
    dest.setLong(Packer.unpackLong(rowBuffer.data, rowBuffer.getEnd));
    return 8;
  }

  int packField(byte[] rowData, int offset, Variant source) {
    Packer.packLong(rowData, offset, source.getLong());
    return 8;
  }

  /**
   * Reports the same fixed tag whatever the source bytes hold.
   */
  int peekByte(byte[] sourceData, int offset) {
    return 144;
  }

  int getEncodedLength(byte[] sourceData, int offset) {
    return 8;
  }

  final boolean isKeyField() {
    return true;
  }

  /**
   * Ignores blob and tag, so every header is read as that fixed tag followed by exactly 8 data
   * bytes starting at position.
   */
  final void parseHeader(byte[] blob, int position, int tag) {
    tagByte = 144;
    dataStart = position;
    remaining = 8;
  }

  int fixedSize() {
    return 8;
  }
}
