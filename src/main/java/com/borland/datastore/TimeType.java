package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class TimeType
    extends DateTimeType {

  int readInto(int keyOffset, Variant var) {
    if (readHeader(keyOffset, var)) {
      long expVal = readLong(keyOffset);
      // Unpacked times are stored as UTC and shifted back to local time on read.
      if (!packed) {
        expVal += Variant.getTimeZoneOffset();
      }
      var.setTime(expVal);
    }

    // Returns length + 1 even for null, where readHeader's length is expected to be 0.
    return length + 1;
  }

  int writeValue(byte[] buf, int offset, Variant var) {
    if (var.isNull()) {
      return writeNull(buf, offset, var);
    }
    long expVal = var.getAsLong();
    if (!packed) {
      expVal -= Variant.getTimeZoneOffset();
    }

    // In key form, flag bit 1 uses the unsigned packing so keys keep their order, and flag bit 2
    // makes it descending.
    if ( (flags & 1) != 0) {
      int len = Packer.packAsciiLong(buf, offset, expVal, false);

      return
          ( (flags & 2) == 0) ? len
          : applyDescending(buf, offset, len);
    }
    return Packer.packAsciiLong(buf, offset, expVal, true);
  }

  TimeType(boolean packed) {
    super();
    this.packed = packed;
  }
}
