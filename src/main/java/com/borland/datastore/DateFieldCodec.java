package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DateFieldCodec extends AsciiLongCodec {
  /**
   * Adds back the time zone offset writeValue subtracts, unless nativeTimeZone is set. Returns the
   * field length plus one.
   */
  int readInto(int columnIndex, final Variant var) {
    if (isNotNull(columnIndex, var)) {
      long value = readLong(columnIndex);
      if (!nativeTimeZone) {
        value += Variant.getTimeZoneOffset();
      }
      var.setDate(value);
    }
    return dataLength+1;
  }

  int writeValue(final byte[] result, int dataOfs, final Variant value) {
    if (value.isNull()) {
      return writeNull(result, dataOfs, value);
    }
    final long longVal = value.getAsLong();
    // Stored without the local time zone offset unless nativeTimeZone is set
    final long toWrite;
    if (nativeTimeZone) {
      toWrite = longVal;
    }
    else {
      toWrite = longVal - Variant.getTimeZoneOffset();
    }

    // Flag bit 1 selects the other packing mode, and only then does bit 2 pad the value.
    if ( (flags & 1) != 0) {
      int unpaddedDataOfs = Packer.packAsciiLong(result, dataOfs, toWrite, false);
      if ( (flags & 2) != 0) {
        return padValue(result, dataOfs, unpaddedDataOfs);
      }
      return unpaddedDataOfs;
    }
    return Packer.packAsciiLong(result, dataOfs, toWrite, true);
  }

  DateFieldCodec(boolean nativeTZ) {
    super();
    nativeTimeZone = nativeTZ;
  }
}
