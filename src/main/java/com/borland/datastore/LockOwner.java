/*
 * Tracks the version last requested through acquire in lastVersion. isOpen is false only at -2,
 * which reset sets. release sets -1, so hasPendingRows is false after it. The row checks treat a
 * block as present unless its blockNumber equals lastVersion, and hasRow also rejects blocks with
 * status bit 8. acquire counts its calls in the inherited counter, which reset sets to -1.
 */
package com.borland.datastore;

class LockOwner
    extends CountingBase {
  private int lastVersion;

  final void reset() {
    lastVersion = -2;
    counter = -1;
  }

  final synchronized void release(LockRequest block, TableOwner tableowner) {
    DataStoreCursor waiter = block.store;
    if (waiter != null) {
      waiter.reset();
    }
    lastVersion = -1;
  }

  synchronized LockRequest acquire(TableOwner tableowner, int i) {
    lastVersion = i;
    counter++;
    return tableowner.lockVersion(i, this);
  }

  boolean hasPendingRows() {
    return lastVersion > -1;
  }

  final void onClose() {}

  synchronized boolean removeRow(LockRequest block) {
    return true;
  }

  boolean hasRow(LockRequest block) {
    if ( (block.statusFlags & 8) != 0) {
      return false;
    }
    else {
      return block.blockNumber != lastVersion;
    }
  }

  boolean isPositioned(CountingBase countingbase, LockRequest block) {
    return block.blockNumber != lastVersion;
  }

  boolean findRow(LockRequest block) {
    return block.blockNumber != lastVersion;
  }

  boolean moveTo(int i) {
    return true;
  }

  boolean isReadOnly() {
    return false;
  }

  boolean isOpen() {
    return lastVersion != -2;
  }
}
