/*
 * Encodes timestamps as an outer header, an ASCII-packed millisecond value with its own header,
 * and an optional four-byte nanosecond int. The outer header holds the payload length in its low
 * five bits, plus 0x20 and the 0x40 bit copied from the inner header. Readers find the nanos by
 * subtracting the inner length from the outer one.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class TimestampType
    extends AsciiLongCodec {

  int unpackField(int keyOffset, Variant var) {
    if (readNullFlag(keyOffset, var)) {
      int keySize = valueLength;
      keyOffset++;
      readNullFlag(keyOffset, var);
      int expSize = valueLength;
      long expVal = getLongValue(keyOffset);
      keyOffset += valueLength + 1;
      // Bytes left after the inner header and millis: an outer length of 13 with an inner length
      // of 8 gives 13 - 8 - 1 = 4, so nanos are read; any other remainder leaves nanos at 0.
      expSize = keySize - expSize - 1;
      int nanos = 0;
      if (expSize == 4) {
        rowBuffer.setPosition(keyOffset, expSize);
        nanos = Packer.unpackInt(rowBuffer.data, rowBuffer.getEnd);
      }
      if (!packed) {
        expVal += Variant.getTimeZoneOffset();
      }
      var.setTimestamp(expVal, nanos);
      return keySize + 1;
    }
    return 1;
  }

  int copyField(BlobCodec otherType,
                     byte[] src, int ofs,
                     boolean desc, byte[] dst, int pos) {
    int len;
    int start = pos;
    if ( (src[ofs] & 0x80) == 0x80) {
      dst[pos] = src[ofs];
      len = 1;
    }
    else {
      // outer header
      int en = src[ofs] & 0x1f;
      dst[pos] = src[ofs];
      ofs++;
      pos++;
      // header of the packed milliseconds
      int tn = src[ofs] & 0x1f;
      en = en - tn -1;
      long dayVal =
      Packer.unpackAsciiLong(src, ofs);
      int day = Packer.packAsciiLong(dst, pos, dayVal, false);
      len = day + pos;
      ofs += (tn + 1);
      // nanoseconds, present only when four bytes remain
      long timeVal = 0;
      if (en == 4) {
        timeVal = Packer.unpackInt(src, ofs);
      }
      // The copy always writes four nanosecond bytes, zero when the source had none, so copied
      // values can grow by four bytes.
      Packer.packInt(dst, len, (int) timeVal);
      len += 4;

      dst[start] = (byte) ((len - start - 1) | 0x20 |
                     (dst[start + 1] & 0x40));
      len = len - start;
    }

    return
        ( (formatFlags & 2) == 0) ? len
        : compressRun(dst, start, len);
  }

  int packField(byte[] buf, int offset, Variant var) {
    if (var.isNull()) {
      return packNull(buf, offset, var);
    }

    int start = offset++;
    long expVal = var.getAsLong();
    if (!packed) {
      expVal -= Variant.getTimeZoneOffset();
    }

    offset += Packer.packAsciiLong(buf, offset, expVal,
                          ( (formatFlags & 1) == 0));
    int nanos = var.getTimestamp().getNanos();
    // Nanos are written when non-zero, or always under format bit 1, which keeps that format's
    // length fixed.
    if (nanos != 0 || (formatFlags & 1) != 0) {
      Packer.packInt(buf, offset, nanos);
      offset += 4;
    }

    buf[start] = (byte) ((offset - start - 1) | 0x20 |
                         (buf[start + 1] & 0x40));

    // Compression needs both format bits 1 and 2 here, while copyField checks bit 2 alone.
    return
        ( (formatFlags & 3) != 3) ? offset - start
        : compressRun(buf, start, offset - start);
  }

  int fixedSize() { return 15; }

  TimestampType(boolean packed) {
    super();
    this.packed = packed;
  }
}
