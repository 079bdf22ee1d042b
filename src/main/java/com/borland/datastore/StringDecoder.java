package com.borland.datastore;

/**
 * Decodes what StringEncoder wrote. The bytes of several decode calls (a string spread over
 * pages) are collected until getDecodedString takes the string and starts a new one. A
 * zero-terminated decoder stops at the first zero byte, for fixed-size fields that are
 * zero-filled.
 */
class StringDecoder {
  private final boolean zeroTerminated;
  private byte[] bytes = new byte[64];
  private int count;
  private boolean ended;

  StringDecoder(boolean zeroTerminated) {
    this.zeroTerminated = zeroTerminated;
  }

  void decode(byte[] src, int offset, int len) {
    if (ended) {
      return;
    }
    if (zeroTerminated) {
      for (int i = 0; i < len; i++) {
        if (src[offset + i] == 0) {
          // The zero byte and everything after it are dropped. Later decode calls add nothing
          // until getDecodedString starts a new string.
          len = i;
          ended = true;
          break;
        }
      }
    }
    if (count + len > bytes.length) {
      // The buffer doubles, or grows to exactly what is needed when one call brings more; e.g. 60
      // bytes held plus 10 grows 64 to 128.
      byte[] grown = new byte[Math.max(bytes.length * 2, count + len)];
      System.arraycopy(bytes, 0, grown, 0, count);
      bytes = grown;
    }
    System.arraycopy(src, offset, bytes, count, len);
    count += len;
  }

  String getDecodedString() {
    char[] chars = new char[count];
    int n = 0;
    int i = 0;
    while (i < count) {
      int b = bytes[i++] & 0xFF;
      if (b < 0x80) {
        chars[n++] = (char) b;
      }
      else if (b < 0xE0) {
        // A sequence cut short at the end of the bytes reads its missing bytes as zero instead of
        // failing.
        chars[n++] = (char) (((b & 0x1F) << 6) | (i < count ? bytes[i++] & 0x3F : 0));
      }
      else {
        int b2 = i < count ? bytes[i++] & 0x3F : 0;
        int b3 = i < count ? bytes[i++] & 0x3F : 0;
        chars[n++] = (char) (((b & 0x0F) << 12) | (b2 << 6) | b3);
      }
    }
    // The decoder is ready for the next string, and a zero-terminated one accepts bytes again.
    count = 0;
    ended = false;
    return new String(chars, 0, n);
  }
}
