package com.borland.datastore.jdbc;

import java.io.IOException;

/**
 * The stream of a server connection; several data streams travel over it, each under its own
 * stream id.
 */
public interface Stream {

  /**
   * Reads up to len bytes of the data stream streamId into buf at off; returns the count read,
   * or -1 at the end of that stream.
   */
  int read(int streamId, byte[] buf, int off, int len) throws IOException;
}
