package com.borland.datastore.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Character data as the byte stream a JDBC caller asks for. Code 256 gives an ascii stream, one
 * byte per character; code 512 gives a unicode stream, two bytes per character, high byte first.
 * A string is converted at once. A stored stream is taken as one byte per character and is
 * converted while it is read.
 */
class ConvStream extends InputStream {

  private int code;
  private InputStream in;
  // true when each byte read from in becomes a two-byte character
  private boolean widen;
  // the low byte of a widened character still to be returned, or -1
  private int pending = -1;

  /**
   * The encoding, when one is given, turns the string into the bytes of an ascii stream;
   * without one each character gives its low byte.
   */
  ConvStream(int code, String s, String encoding) throws IOException {
    this.code = code;
    if (code == 512)
      in = new ByteArrayInputStream(s.getBytes("UTF-16BE"));
    else
      in = new ByteArrayInputStream(s.getBytes(encoding == null ? "ISO-8859-1" : encoding));
  }

  ConvStream(int code, InputStream in) {
    this.code = code;
    this.in = in;
    widen = code == 512;
  }

  public int read() throws IOException {
    if (pending >= 0) {
      int b = pending;
      pending = -1;
      return b;
    }
    int b = in.read();
    if (b < 0 || !widen)
      return b;
    // the high byte of a character from a one-byte source is 0
    pending = b;
    return 0;
  }

  public void close() throws IOException {
    in.close();
  }

  /**
   * Reads the rest of the converted stream and returns it as characters again.
   */
  String convertToString() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    // The inherited bulk read goes through read(), so widening applies here too. The loop ends at
    // -1.
    while ((n = read(buf, 0, buf.length)) > 0)
      out.write(buf, 0, n);
    // With code 512 the byte pairs decode as UTF-16BE; otherwise each byte becomes one character.
    return out.toString(code == 512 ? "UTF-16BE" : "ISO-8859-1");
  }
}
