package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongCodec
    extends BlobCodec {
  int unpackField(int i, Variant variant) {
    return 0;
  }

  long getLongValue(int i) {
    return 0L;
  }

  int packField(byte[] abyte0, int i, Variant variant) {
    long l = variant.getLong();
    return Packer.packAsciiLongReversible(abyte0, 0, l);
  }

  int getEncodedLength(byte[] abyte0, int i) {
    // Two bytes are counted beyond the low five bits of the header.
    return (abyte0[i] & 31) + 2;
  }

  int fixedSize() {
    return 10;
  }
}
