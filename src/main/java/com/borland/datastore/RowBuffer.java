package com.borland.datastore;

/**
 * The log manager of a store: it owns the log files (CachedStore) and serves the connections'
 * log writers (LogCursor) with reading, writing and flushing of log records, addressed by log
 * sequence numbers ((file number << 32) + byte offset). For a commit it keeps a copy of the
 * tail block of the log (CachedStore.prepareRead / commitTx).
 */
class RowBuffer {
  // Held while log blocks are written out (BlockCache).
  final Object writeLock = new Object();
  // The log header: first and last log sequence numbers and counters.
  Listener txInfo = new Listener();

  LockRequest tailBlock;
  byte[] tailData;
  long tailPosition;
  boolean hasTailCopy;
  boolean useAlternateBlock;
  boolean inCurrentStore;
  boolean blockAdvanced;

  /**
   * Lets go of the tail block when its log file is released.
   */
  final void releaseTail() {
    tailBlock = null;
    hasTailCopy = false;
  }

  final long getEndLsn() {
    return txInfo.lastLsn;
  }

  int getState() {
    // PENDING
    return 0;
  }

  long getLength() {
    // PENDING
    return 0L;
  }

  long getLastPosition() {
    // PENDING
    return 0L;
  }

  long lookupLsn(long id) {
    // PENDING
    return 0L;
  }

  void expand() {
    // PENDING
  }

  void release(LogCursor log) {
    // PENDING
  }

  void flush(LogCursor log, long lsn, boolean wait) {
    // PENDING
  }

  long findPreviousRecord(LogCursor log, long lsn) {
    // PENDING
    return 0L;
  }

  long readRecord(LogCursor log, long lsn) {
    // PENDING
    return 0L;
  }

  void writeBlock(LogCursor log, byte[] bytes, int length) {
    // PENDING
  }
}
