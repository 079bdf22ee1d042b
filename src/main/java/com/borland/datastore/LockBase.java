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

  /**
   * "waiting" while the lock is blocked, "granted" otherwise.
   */
  String getModeName() {
    return Res.bundle.getString(blocked ? 19 : 26);
  }

  /**
   * The user name of the connection that holds or requests the lock.
   */
  String ownerName() {
    DataStoreConnection connection = null;
    // Only RowLock and LockEntry carry a connection; any other subclass gets an empty owner name.
    if (this instanceof RowLock) {
      connection = ((RowLock) this).connection;
    }
    else if (this instanceof LockEntry) {
      connection = ((LockEntry) this).connection;
    }
    return LockContext.describeConnection(connection);
  }

  /**
   * "exclusive" for a request carrying every exclusive lock bit (as LockList.dumpLocks labels it
   * X_LOCK), "shared" otherwise.
   */
  String kindName() {
    // A LockEntry is always shown as shared, whatever its bits.
    return Res.bundle.getString(this instanceof RowLock && ((RowLock) this).hasFlag(572670016)
                                ? 67 : 48);
  }
}
