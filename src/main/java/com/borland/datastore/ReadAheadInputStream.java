package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to a fixed number of bytes of a stream ahead, so that its length can be checked
 * before it is stored; reset goes back to the first byte, and reading goes on past the read-ahead
 * bytes into the stream.
 */
class ReadAheadInputStream extends InputStream {
  private final byte[] ahead;
  private int aheadCount;
  private int readPos;
  private InputStream in;

  ReadAheadInputStream(int size) {
    ahead = new byte[size];
  }

  /**
   * Takes the stream and reads ahead; returns the number of bytes read ahead, or -1 for an empty
   * stream.
   */
  int setInputStream(InputStream is) throws IOException {
    in = is;
    readPos = 0;
    aheadCount = 0;
    // One read may return fewer bytes than asked; this loop stops only at a full buffer or at end
    // of stream.
    while (aheadCount < ahead.length) {
      int n = in.read(ahead, aheadCount, ahead.length - aheadCount);
      if (n < 0) {
        break;
      }
      aheadCount += n;
    }
    // Returns -1 only when nothing at all was read; a full buffer and a short stream both give the
    // count.
    return aheadCount == 0 ? -1 : aheadCount;
  }

  public void reset() {
    // Goes back over the read-ahead bytes only; bytes read past them from the stream cannot be
    // read again.
    readPos = 0;
  }

  public int available() throws IOException {
    return aheadCount - readPos + (in == null ? 0 : in.available());
  }

  public int read() throws IOException {
    if (readPos < aheadCount) {
      return ahead[readPos++] & 0xFF;
    }
    // in is null until setInputStream.
    return in == null ? -1 : in.read();
  }

  /**
   * Fills len bytes unless the stream ends first.
   */
  public int read(byte[] dst, int offset, int len) throws IOException {
    int done = 0;
    if (readPos < aheadCount) {
      done = Math.min(len, aheadCount - readPos);
      System.arraycopy(ahead, readPos, dst, offset, done);
      readPos += done;
    }
    while (done < len && in != null) {
      int n = in.read(dst, offset + done, len - done);
      if (n < 0) {
        break;
      }
      done += n;
    }
    // Returns -1 only when nothing was read for a positive len; len 0 gives 0.
    return done == 0 && len > 0 ? -1 : done;
  }
}
