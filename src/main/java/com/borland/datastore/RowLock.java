/*
 * Holds a lock-list entry with its name, level and connection, the packed lock and compatibility
 * mask, and the prev and next links that LockList maintains. cloneFresh returns a copy that is
 * unlinked and has mask 0, while copyEntry returns a plain clone. The FreeStreamDeleter
 * constructor builds the fixed "sys.DIR" entry at level 4.
 */
package com.borland.datastore;

class RowLock
    extends LockBase {
  int hits;
  int mask;
  RowLock prev;
  RowLock next;
  boolean granted;
  boolean waiting;
  int level;
  /**
   * Connection that holds or requests the lock.
   */
  DataStoreConnection connection;

  public String toString() {
    Res.bundle.getString(blocked ? 19 : 26);
    return Res.bundle.format(38,
        new String[] {
        ownerName(),
        kindName(),
        name,
        Integer.toHexString(mask)
    });
  }

  final boolean hasFlag(int i) {
    return (mask & i) == i;
  }

  LockBase copyEntry() {
    try {
      return (LockBase) clone();
    }
    catch (CloneNotSupportedException clonenotsupportedexception) {
      return null;
    }
  }

  RowLock cloneFresh() {
    try {
      RowLock rowlock = (RowLock) clone();
      rowlock.next = null;
      rowlock.prev = null;
      rowlock.mask = 0;
      return rowlock;
    }
    catch (CloneNotSupportedException clonenotsupportedexception) {
      return null;
    }
  }

  RowLock(RowLock rowlock) {
    name = rowlock.name;
    level = rowlock.level;
  }

  RowLock(FreeStreamDeleter freestreamdeleter) {
    name = "sys.DIR";
    level = 4;
  }

  RowLock(String s, int i) {
    name = s;
    level = i;
  }
}
