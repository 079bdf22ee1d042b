/*
 * Static accessors that let other code read a ServerConnection's DataStoreConnection and
 * connection Stream, read or set its JXAServer, and forward an exception to its handleError.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.javax.sql.JXAServer;

import java.io.IOException;

/**
 * This class allows the jdbc package to get access
 * to certain internally visible methods.
 */
public class JdbcHelp {
  /**
   * Any IOException thrown by handleError passes straight to the caller.
   */
  public final static void connectionError(ServerConnection c, Exception ex) throws IOException {
    c.handleError(ex);
  }
  public final static DataStoreConnection getCon(ServerConnection c) {
    return c.dataStoreConnection;
  }
  public final static Stream getConStream(ServerConnection c) {
    return c.connectionStream;
  }
  public final static void setJXAServer(ServerConnection stmt,JXAServer proxy) {
    stmt.jxaServer = proxy;
  }
  public final static JXAServer getJXAServer(ServerConnection stmt) {
    return stmt.jxaServer;
  }
}
