/*
 * Stores BigDecimal values in a fixed-width packed form whose byte length, precision and scale are
 * set in the constructor. packField truncates a value to the column scale and writes it, copyField
 * re-encodes a value read from another codec's bytes, and unpackField decodes it. Flag bit 1
 * chooses the packing mode and bit 2 adds run compression.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

class DecimalCodec extends BlobCodec {
  int byteLength, precision, scale;

  private final void throwPackError() {
    DataStoreException.throwBigDecimalPrecisionError(precision);
  }

  /**
   * A value that cannot be repacked within this codec's precision raises the precision error.
   */
  int copyField(BlobCodec sourceCodec, byte[] sourceData, int sourceOffset,
                boolean compress, byte[] rowData, int offset) {
    byte tag = sourceData[sourceOffset];
    int len;
    if ((tag & 0x80) == 0x80) {
      // high bit set: the value is the tag byte alone
      rowData[offset] = tag;
      len = 1;
    }
    else {
      BigDecimal value = Packer.unpackBigDecimal(sourceData, sourceOffset);
      len = Packer.packBigDecimal(rowData, offset, value, byteLength, precision, scale, false);
      if (len < 0)
        throwPackError();
    }
    if ( (formatFlags & 2) != 0)
      return compressRun(rowData, offset, len);
    return len;
  }

  int unpackField(int offset, Variant dest) {
    // The value is decoded only when readNullFlag returns true, but the returned width is
    // valueLength + 1 in both cases.
    if (readNullFlag(offset, dest)) {
      rowBuffer.setPosition(offset, valueLength + 1);
      dest.setBigDecimal(Packer.unpackBigDecimal(rowBuffer.data, rowBuffer.getEnd));
    }
    return valueLength + 1;
  }

  int packField(byte[] rowData, int offset, Variant source) {
    int len;
    if (source.isNull()) {
      len = packNull(rowData, offset, source);
    }
    else {
      BigDecimal value = source.getBigDecimal();
      // ROUND_DOWN truncates toward zero: with scale 2, 1.239 becomes 1.23 and -1.239 becomes
      // -1.23.
      if (value.scale() != scale)
        value = value.setScale(scale, BigDecimal.ROUND_DOWN);

      if ((formatFlags & 1) != 0) {
        len = Packer.packBigDecimal(rowData, offset, value, byteLength, precision, scale, false);
        if (len < 0)
          throwPackError();
        if ( (formatFlags & 2) != 0)
          return compressRun(rowData, offset, len);
        return len;
      }

      len = Packer.packBigDecimal(rowData, offset, value, byteLength, precision, scale, true);
      if (len < 0)
        throwPackError();
    }
    return len;
  }

  int fixedSize() {
    return byteLength;
  }

  /**
   * Precision outside 0..72 becomes 72, which gives 7200 / 241 + 3 = 32 bytes. A smaller numBytes
   * of at least 3 caps the precision: numBytes 10 gives (10 - 2) * 24 / 10 = 19 digits. A negative
   * scale becomes 2, and scale is capped at 127.
   */
  DecimalCodec(int maxPrecision, int dataScale, int numBytes) {
    int expectedBytes;
    int newPrecision;
    int newByteLength;

    if (maxPrecision < 0 || maxPrecision > 72)
      maxPrecision = 72;
    expectedBytes = maxPrecision * 100 / 241 + 1 + 2;
    // a smaller byte count lowers the precision to what fits into it
    if (numBytes >= 3 && numBytes < expectedBytes) {
      newPrecision = (numBytes - 2) * 24 / 10;
      newByteLength = numBytes;
    }
    else {
      newPrecision = maxPrecision;
      newByteLength = expectedBytes;
    }

    if (dataScale < 0)
      dataScale = 2;
    else if (dataScale > 127)
      dataScale = 127;

    precision = newPrecision;
    scale = dataScale;
    byteLength = newByteLength;
  }
}
