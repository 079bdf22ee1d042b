package com.borland.datastore;

/**
 * Common part of lock entries (LockEntry) and lock requests (RowLock): the locked resource's
 * name, a detail text and whether the lock is blocked.
 */
abstract class LockBase implements Cloneable {
  String name;
  String detail;
  boolean blocked;

  /**
   * A detached copy, as DeadlockInfo keeps it; null if cloning is not supported.
   */
  LockBase copy() {
    try {
      return (LockBase) clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }

  String getResourceName() {
    return name;
  }

  String getModeName() {
    // PENDING: lock mode text
    return "";
  }

  String ownerName() {
    // PENDING: owning connection text
    return "";
  }

  String kindName() {
    // PENDING: lock kind text
    return "";
  }
}
