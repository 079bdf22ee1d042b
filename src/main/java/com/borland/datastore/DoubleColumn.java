/*
 * Packs double column values into a row buffer and reads them back, using 9 bytes per field: one
 * flag byte and an 8-byte value. Bit 1 of formatFlags selects the packDouble variant called with
 * true, and bit 2 additionally passes the packed or copied bytes through compressRun.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DoubleColumn extends BlobCodec
{
  int fixedSize() {
    return 9;
  }

  int copyField(BlobCodec blobcodec, byte ai[], int i, boolean flag, byte ai1[], int j) {
    // Copies an 8-byte padded value; compressRun is applied only when bit 2 is set.
    int k = Packer.copyPaddedField(ai, i, ai1, j, 8);
    if((formatFlags & 2) != 0)
      return compressRun(ai1, j, k);
    else
      return k;
  }

  int packField(byte buffer[], int position, Variant v) {
    if(v.isNull())
      return packNull(buffer, position, v);
    if((formatFlags & 1) != 0) {
      int len = Packer.packDouble(buffer, position, v.getDouble(), true);
      if((formatFlags & 2) != 0)
        return compressRun(buffer, position, len);
      return len;
    }
    else
      return Packer.packDouble(buffer, position, v.getDouble(), false);
  }

  int unpackField(int offset, Variant v) {
    // A value is decoded only when readNullFlag returns true; either way the field consumes
    // valueLength + 1 bytes.
    if(readNullFlag(offset, v)) {
      rowBuffer.setPosition(offset, valueLength + 1);
      v.setDouble(Packer.unpackDouble(rowBuffer.data, rowBuffer.getEnd));
    }
    return valueLength + 1;
  }
}
