package com.borland.datastore;

/**
 * Holds the connection, lock, store and file stream of an operation.
 */
class Event {
  DataStoreConnection connection;

  LockContext store;

  RowSetImpl node;

  FileStream file;

  int openCount;

  final void release(){
    // The transaction log is checkpointed before the connection's lock is released.
    connection.txLog.flushIfFull();
    store.unlockConnection(connection, false);
  }
}
