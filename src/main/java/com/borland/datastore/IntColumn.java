/*
 * Encodes int values with Packer's ASCII int format and reads them back from the cursor's row
 * buffer. Flag bit 1 selects the form that compressRun can widen to five bytes when bit 2 is also
 * set; with bit 1 clear the other packAsciiInt form is used.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class IntColumn
    extends BlobCodec {
  long getLongValue(int i) {
    int j = rowBuffer.readByte(i) & 31;
    rowBuffer.setPosition(i, j + 1);
    return Packer.unpackAsciiInt(rowBuffer.data, rowBuffer.getEnd);
  }

  int unpackField(int i, Variant variant) {
    if (readNullFlag(i, variant)) {
      rowBuffer.setPosition(i, valueLength + 1);
      int j = Packer.unpackAsciiInt(rowBuffer.data, rowBuffer.getEnd);
      variant.setInt(j);
    }
    return valueLength + 1;
  }

  /**
   * Re-encodes a value taken from another column's bytes. A null byte is copied as is, and any
   * other value is unpacked and packed again, then widened by compressRun when flag bit 2 is set.
   * Returns the bytes written to abyte1.
   */
  int copyField(BlobCodec bloccodec, byte[] abyte0, int i, boolean flag,
                byte[] abyte1, int j) {
    int l;
    if ( (abyte0[i] & 128) == 128) {
      abyte1[j] = abyte0[i];
      l = 1;
    }
    else {
      int k = Packer.unpackAsciiInt(abyte0, i);
      l = Packer.packAsciiInt(abyte1, j, k, false);
    }
    if ( (formatFlags & 2) != 0) {
      return compressRun(abyte1, j, l);
    }
    else {
      return l;
    }
  }

  int packField(byte[] abyte0, int i, Variant variant) {
    int j;
    if (variant.isNull()) {
      j = packNull(abyte0, i, variant);
    }
    else if ( (formatFlags & 1) != 0) {
      j = Packer.packAsciiInt(abyte0, i, variant.getInt(), false);
      if ( (formatFlags & 2) != 0) {
        j = compressRun(abyte0, i, j);
      }
    }
    else {
      j = Packer.packAsciiInt(abyte0, i, variant.getInt(), true);
    }
    return j;
  }

  int getEncodedLength(byte[] abyte0, int i) {
    return (abyte0[i] & 31) + 1;
  }

  int fixedSize() {
    return 5;
  }
}
