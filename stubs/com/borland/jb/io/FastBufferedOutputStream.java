// Stand-in for the outside package com.borland.jb.io: an unsynchronized buffered output stream.
// When closeOut is set, close() also closes the stream it writes to.
package com.borland.jb.io;

import java.io.IOException;
import java.io.OutputStream;

public class FastBufferedOutputStream extends OutputStream {
  private final OutputStream out;
  private final byte[] buffer;
  private final boolean closeOut;
  private int count;

  public FastBufferedOutputStream(OutputStream out, int size, boolean closeOut) {
    this.out = out;
    this.buffer = new byte[size];
    this.closeOut = closeOut;
  }

  private void flushBuffer() throws IOException {
    if (count > 0) {
      out.write(buffer, 0, count);
      count = 0;
    }
  }

  public void write(int b) throws IOException {
    if (count == buffer.length) {
      flushBuffer();
    }
    buffer[count++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (len >= buffer.length) {
      flushBuffer();
      out.write(b, off, len);
      return;
    }
    if (len > buffer.length - count) {
      flushBuffer();
    }
    System.arraycopy(b, off, buffer, count, len);
    count += len;
  }

  public void flush() throws IOException {
    flushBuffer();
    out.flush();
  }

  public void close() throws IOException {
    flush();
    if (closeOut) {
      out.close();
    }
  }
}
