/*
 * Encodes a short in a fixed 2-byte slot. packField writes the Variant's short at an offset, and
 * unpackField positions rowBuffer over 2 bytes to read it back. peekByte and parseHeader report
 * one fixed tag regardless of the data.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongColumn extends BlobCodec {
  int unpackField(int offset, Variant dest) {
    rowBuffer.setPosition(offset, 2);
    dest.setShort(Packer.unpackShort(rowBuffer.data, rowBuffer.getEnd));
    return 2;
  }

  int packField(byte[] rowData, int offset, Variant source) {
    Packer.packShort(rowData, offset, source.getShort());
    return 2;
  }

  int peekByte(byte[] sourceData, int offset) {
    return 144;
  }

  int getEncodedLength(byte[] sourceData, int offset) {
    return 2;
  }

  final boolean isKeyField() {
    return true;
  }

  /**
   * Ignores blob and tag, treating every header as the fixed tag with 2 data bytes starting at
   * position.
   */
  final void parseHeader(byte[] blob, int position, int tag) {
    tagByte = 144;
    dataStart = position;
    remaining = 2;
  }

  int fixedSize() {
    return 2;
  }
}
