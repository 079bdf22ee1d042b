package com.borland.datastore;

import java.io.PrintWriter;

/**
 * The locks of one resource (a table, or one row of it): the row and read locks held on it, the
 * connections waiting for it and the deadlock search through the contexts they wait on.
 * StoreDispatcher keeps the contexts in a list linked through parent.
 */
class LockContext {
  String name;
  int flags;
  int rowNumber;
  LockContext parent;
  // The connection that created the context and the one that holds its cache lock.
  DataStoreConnection connection;
  DataStoreConnection holder;
  // Granted locks, and the requests waiting for them.
  LockList rowLocks = new LockList();
  LockList readLocks = new LockList();
  int waitCount;
  boolean mutated;
  IndexRef rowHolder;
  StreamIndexView deadlockDetector;
  IndexRef store;

  /**
   * True if this context is the one for the resource name, row and lock flags.
   */
  final boolean matchesRow(String name, int rowNumber, int flags) {
    return this.rowNumber == rowNumber && this.flags == flags && this.name.equals(name);
  }

  /**
   * True if this context is the one for the resource of entry (its name, level and row).
   */
  final boolean matchesEntry(RowLock entry) {
    return matchesRow(entry.name, entry.hits, entry.level);
  }

  static String describeConnection(DataStoreConnection connection) {
    return connection == null ? "" : connection.getUserName();
  }

  boolean isTransactional() {
    // PENDING
    return false;
  }

  boolean requestAccess(Event event) {
    // PENDING
    return false;
  }

  void acquireLock(DataStoreConnection connection) {
    // PENDING
  }

  void unlockConnection(DataStoreConnection connection, boolean keep) {
    // PENDING
  }

  RowLock acquireRowLock(DataStoreConnection connection, RowLock state, int mask, boolean save) {
    // PENDING
    DataStoreException.throwStoreOperationUnsupported();
    return null;
  }

  /**
   * The lock the connection holds here, or null.
   */
  final RowLock getRowLock(DataStoreConnection connection) {
    return rowLocks.findLock(connection);
  }

  void lockRow(DataStoreConnection connection, StreamDataHandle table, long row, boolean nomask,
               boolean wait) {
    // PENDING
  }

  void setLockMode(DataStoreConnection connection, IndexRef ref, int openCount) {
    // PENDING
  }

  void refreshLock(DataStoreConnection connection) {
    // PENDING
  }

  void releaseCache() {
    // PENDING
  }

  boolean releaseConnection(DataStoreConnection connection, boolean rollback) {
    // PENDING
    return false;
  }

  void register(DataStoreConnection connection) {
    // PENDING
  }

  void unregister(DataStoreConnection connection, boolean rollback) {
    // PENDING
  }

  void setActive(DataStoreConnection connection, boolean active) {
    // PENDING
  }

  /**
   * The cycle of waiting connections through this context that leads back to connection, or null.
   */
  DeadlockInfo findCycleThrough(DataStoreConnection connection, LockContext start, RowLock request,
                                int depth, RowLock holder) {
    // PENDING
    return null;
  }

  final void dumpLocks(PrintWriter out) {
    rowLocks.dumpLocks(name, out, true);
    readLocks.dumpLocks(name, out, false);
  }
}
