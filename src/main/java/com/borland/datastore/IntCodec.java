/*
 * Encodes 32-bit int values in a fixed 4-byte slot. packField and writeInt write the int at an
 * offset, while readInt and unpackField position rowBuffer over 4 bytes and decode them, each
 * returning the width used.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class IntCodec extends BlobCodec {
  int writeInt(byte[] rowBuffer, int offset, int val)
  {
    Packer.packInt(rowBuffer, offset, val);
    return 4;
  }

  /**
   * Performs the same read as unpackField but returns the raw int without a Variant.
   */
  int readInt(int naturalIndex) {
    rowBuffer.setPosition(naturalIndex, 4);
    return Packer.unpackInt(rowBuffer.data, rowBuffer.getEnd);
  }

  int unpackField(int naturalIndex, Variant destColumn) {
    rowBuffer.setPosition(naturalIndex, 4);
    destColumn.setInt(Packer.unpackInt(rowBuffer.data, rowBuffer.getEnd));
    return 4;
  }

  int packField(byte[] rowBuffer, int offset, Variant source) {
    Packer.packInt(rowBuffer, offset, source.getInt());
    return 4;
  }

  int peekByte(byte[] sourceData, int offset) {
    return 0x90;
  }

  int getEncodedLength(byte[] sourceData, int offset) {
    return 4;
  }

  final boolean isKeyField() {
    return true;
  }

  /**
   * The parameter shadows the field, hence this.tagByte. The fixed tag is stored whatever is
   * passed, with 4 data bytes starting at position.
   */
  final void parseHeader(byte[] blob, int position, int tagByte) {
    this.tagByte = 0x90;
    dataStart = position;
    remaining = 4;
  }

  int fixedSize() {
    return 4;
  }
}
