package com.borland.datastore;

/**
 * Abstract owner of cached blocks. A cache block (LockRequest.store) points at the cursor that
 * uses it; the cache asks that cursor whether the block may be dropped, stolen or shared.
 * LockChain combines the answers of several owners, CountingBase answers for one.
 */
abstract class DataStoreCursor {
  ContextHolder owner;
  String name;
  // Taken by each block allocated for this cursor; checkStorage compares it again later.
  int version;

  abstract boolean isOpen();

  abstract boolean isReadOnly();

  abstract boolean moveTo(int position);

  abstract boolean removeRow(LockRequest block);

  abstract boolean hasPendingRows();

  abstract boolean findRow(LockRequest block);

  abstract void reset();

  abstract boolean hasRow(LockRequest block);

  abstract boolean isPositioned(CountingBase store, LockRequest block);

  /**
   * The owner a block gets when countingbase asks for it while this cursor holds it.
   */
  abstract DataStoreCursor openCursor(CountingBase store, LockRequest block);

  /**
   * True while the cursor is still at the version a block was taken under.
   */
  boolean hasVersion(int contextVersion) {
    // Only equality counts: any change of version, up or down, makes blocks taken under the old
    // value fail the check.
    return version == contextVersion;
  }
}
