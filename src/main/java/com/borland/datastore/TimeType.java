/*
 * Stores times as ASCII-packed longs; without packed, Variant's time zone offset is subtracted on
 * write and added back on read, so values round-trip. Format bit 1 chooses the unsigned-style
 * packing and bit 2 adds run compression.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class TimeType
    extends AsciiLongCodec {

  int unpackField(int keyOffset, Variant var) {
    if (readNullFlag(keyOffset, var)) {
      long expVal = getLongValue(keyOffset);
      if (!packed) {
        expVal += Variant.getTimeZoneOffset();
      }
      var.setTime(expVal);
    }

    // The same count is returned whether or not the value was null, using the length readNullFlag
    // left in valueLength.
    return valueLength + 1;
  }

  int packField(byte[] buf, int offset, Variant var) {
    if (var.isNull()) {
      return packNull(buf, offset, var);
    }
    long expVal = var.getAsLong();
    if (!packed) {
      expVal -= Variant.getTimeZoneOffset();
    }

    if ( (formatFlags & 1) != 0) {
      int len = Packer.packAsciiLong(buf, offset, expVal, false);

      return
          ( (formatFlags & 2) == 0) ? len
          : compressRun(buf, offset, len);
    }
    return Packer.packAsciiLong(buf, offset, expVal, true);
  }

  TimeType(boolean packed) {
    super();
    this.packed = packed;
  }
}
