package com.borland.datastore;

/**
 * The header of the log anchor and of the log files (CachedStore.packHeader/unpackHeader):
 * log sequence numbers, counters, state and the two comments.
 */
class Listener {
  int state;
  int blockSize;
  boolean damaged;
  /**
   * Raised by one on every anchor write (RowBuffer.writeAnchor).
   */
  long sequence;
  long firstLsn;
  long lastLsn;
  long backstoreLsn;
  long forwardstoreLsn;
  int generator;
  int txSequence;
  int storeCount;
  int txCount;
  int logFormat;
  int changeCount;
  boolean hasComments;
  String comment;
  String comment2;
}
