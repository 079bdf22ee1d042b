package com.borland.datastore;

abstract class BlobStore
    extends CountingBase {

  BlobStore next;

  boolean pinned;
  /**
   * Set while the store is closed after a failed open.
   */
  boolean forceClose;
  int offset, length;
  TableOwner owner;
  byte state;
  int pageIndex;
  /**
   * Segment of the block a new block copy was taken from.
   */
  BlobStore source;
  abstract boolean isOpen();

  abstract String describe();

  abstract boolean isAvailableFor(LockRequest isAddBlob);

  abstract boolean lockFor(LockRequest request);

  abstract void bindRecord(LockRequest request);

  abstract void releaseRecord(LockRequest request);

  /**
   * A new store starts with pageIndex -1, outside any valid index, and state 4.
   */
  BlobStore() {
    pageIndex = -1;
    state = 4;
  }

}
