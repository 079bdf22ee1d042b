package com.borland.datastore;

/**
 * A single block owner with its counters: the base of BlobStore, LockOwner and RowSetImpl.
 */
abstract class CountingBase extends DataStoreCursor {
  int id;
  int counter;
  int modCount;
  int refCount;
  int position;
  int pageCount;
  int readCount;
  int writeCount;

  /**
   * A single owner becomes a one-node chain; the chain then decides whether the asking store
   * takes the block over or shares it.
   */
  DataStoreCursor openCursor(CountingBase store, LockRequest block) {
    // Each call builds a new one-node chain around this owner, and nothing of that chain is kept
    // here.
    return new LockChain(this).openCursor(store, block);
  }
}
