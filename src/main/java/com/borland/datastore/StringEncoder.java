package com.borland.datastore;

import java.io.InputStream;

/**
 * Encodes strings for rows and log records (UTF-8, with the zero char as two bytes so that an
 * encoded string never holds a zero byte). The last encoded string stays in the buffer and can be
 * read back as a stream, for values too long for the row.
 */
class StringEncoder extends InputStream {
  byte[] buffer = new byte[64];
  private int count;
  private int readPos;

  /**
   * Encodes s. If dst is given and the bytes fit in max bytes at offset, they are written there
   * (and with zeroFill the rest of the max bytes is cleared) and false is returned. Otherwise the
   * bytes are only in buffer, from offset 0, and true is returned.
   */
  boolean encode(String s, byte[] dst, int offset, int max, boolean zeroFill) {
    int len = s.length();
    // A char takes at most three bytes, so three times the length always fits; e.g. 30 chars need
    // at most 90 bytes.
    if (buffer.length < len * 3) {
      buffer = new byte[len * 3];
    }
    int n = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      // The zero char is outside this range and takes the two-byte branch (0xC0 0x80), so no zero
      // byte is ever written.
      if (c >= 0x0001 && c <= 0x007F) {
        buffer[n++] = (byte) c;
      }
      else if (c <= 0x07FF) {
        buffer[n++] = (byte) (0xC0 | (c >> 6));
        buffer[n++] = (byte) (0x80 | (c & 0x3F));
      }
      else {
        buffer[n++] = (byte) (0xE0 | (c >> 12));
        buffer[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        buffer[n++] = (byte) (0x80 | (c & 0x3F));
      }
    }
    // readPos goes back to 0, so stream reads start at the new string.
    count = n;
    readPos = 0;
    // When the bytes do not fit, dst is left untouched and the caller reads them from buffer or as
    // a stream.
    if (dst == null || n > max) {
      return true;
    }
    System.arraycopy(buffer, 0, dst, offset, n);
    if (zeroFill) {
      // Only the rest of the max bytes is cleared; bytes past offset + max are left as they were.
      for (int i = offset + n; i < offset + max; i++) {
        dst[i] = 0;
      }
    }
    return false;
  }

  /**
   * Length in bytes of the last encoded string.
   */
  int _available() {
    return count;
  }

  /**
   * Copies the first len bytes of the last encoded string to dst.
   */
  void _read(byte[] dst, int offset, int len) {
    // This ignores readPos and always copies from the start of the string.
    System.arraycopy(buffer, 0, dst, offset, len);
  }

  /**
   * The last encoded string in an array of its own length.
   */
  byte[] getBytes() {
    byte[] bytes = new byte[count];
    System.arraycopy(buffer, 0, bytes, 0, count);
    return bytes;
  }

  public int available() {
    return count - readPos;
  }

  public int read() {
    if (readPos >= count) {
      return -1;
    }
    return buffer[readPos++] & 0xFF;
  }

  public int read(byte[] dst, int offset, int len) {
    if (readPos >= count) {
      return -1;
    }
    // A read asking for more than is left gets only what is left; the next read returns -1.
    if (len > count - readPos) {
      len = count - readPos;
    }
    System.arraycopy(buffer, readPos, dst, offset, len);
    readPos += len;
    return len;
  }

  public synchronized void reset() {
    readPos = 0;
  }
}
