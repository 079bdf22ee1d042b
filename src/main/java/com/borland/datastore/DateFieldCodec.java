/*
 * Packs and unpacks date column values as ASCII longs. Unless the codec is built with nativeTZ, it
 * subtracts the local time zone offset on write and adds it back on read, so the stored value
 * carries no offset.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DateFieldCodec extends AsciiLongCodec {
  int unpackField(int columnIndex, final Variant var) {
    if (readNullFlag(columnIndex, var)) {
      long value = getLongValue(columnIndex);
      if (!packed) {
        value += Variant.getTimeZoneOffset();
      }
      var.setDate(value);
    }
    return valueLength+1;
  }

  int packField(final byte[] result, int dataOfs, final Variant value) {
    if (value.isNull()) {
      return packNull(result, dataOfs, value);
    }
    final long longVal = value.getAsLong();
    // Stored without the local time zone offset unless nativeTimeZone is set
    final long toWrite;
    if (packed) {
      toWrite = longVal;
    }
    else {
      toWrite = longVal - Variant.getTimeZoneOffset();
    }

    // With formatFlags bit value 1, packAsciiLong is called with false as its last argument, and
    // bit value 2 then hands the span from dataOfs to the returned offset to compressRun. Without
    // bit 1, the true variant is used.
    if ( (formatFlags & 1) != 0) {
      int unpaddedDataOfs = Packer.packAsciiLong(result, dataOfs, toWrite, false);
      if ( (formatFlags & 2) != 0) {
        return compressRun(result, dataOfs, unpaddedDataOfs);
      }
      return unpaddedDataOfs;
    }
    return Packer.packAsciiLong(result, dataOfs, toWrite, true);
  }

  DateFieldCodec(boolean nativeTZ) {
    super();
    packed = nativeTZ;
  }
}
