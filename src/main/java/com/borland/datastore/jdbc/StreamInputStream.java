/*
 * Presents one stream id of a Stream as an InputStream. Bulk reads pass the id and buffer range to
 * Stream.read, single-byte read always throws IOException, and reset does nothing.
 */
package com.borland.datastore.jdbc;

import java.io.IOException;
import java.io.InputStream;

/*package*/ class StreamInputStream extends InputStream {
  @Override
  public void reset() throws IOException {}

  public int read(byte buf[], int off, int len) throws IOException {
    return stream.read(streamId, buf, off, len);
  }

  @Override
  public int read() throws IOException {
    throw new IOException();
  }

  private Stream stream;
  private int streamId;

  /*package*/ StreamInputStream(Stream s, int sid) {
    stream = s;
    streamId = sid;
  }
}
