package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.javax.sql.JXAServer;

import java.io.IOException;

/**
 * The server side of a remote connection: the store connection it works on, the stream to its
 * client and the XA server proxy. JdbcHelp gives other packages access to these members.
 */
public class ServerConnection {
  DataStoreConnection dataStoreConnection;
  Stream connectionStream;
  JXAServer jxaServer;

  /**
   * Passes an error of this connection on as an IOException; one that already is an IOException
   * goes on unchanged.
   */
  void handleError(Exception ex) throws IOException {
    // An IOException is rethrown as it is, so the caller sees the original failure. Anything else
    // is wrapped with its message and kept as the cause.
    if (ex instanceof IOException)
      throw (IOException) ex;
    throw new IOException(ex.getMessage(), ex);
  }
}
