/*
 * Packs longs with Packer's reversible ASCII format and reads them back through a ten-byte window.
 * The encoded length is the header's low five bits plus two, so low bits 6 mean 8 bytes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongCodec
    extends BlobCodec {
  int unpackField(int i, Variant variant) {
    variant.setLong(getLongValue(i));
    return (rowBuffer.data[rowBuffer.getEnd] & 31) + 2;
  }

  long getLongValue(int i) {
    rowBuffer.setPosition(i, fixedSize());
    return Packer.unpackAsciiLong(rowBuffer.data, rowBuffer.getEnd);
  }

  int packField(byte[] abyte0, int i, Variant variant) {
    long l = variant.getLong();
    return Packer.packAsciiLongReversible(abyte0, i, l);
  }

  int getEncodedLength(byte[] abyte0, int i) {
    return (abyte0[i] & 31) + 2;
  }

  int fixedSize() {
    return 10;
  }
}
