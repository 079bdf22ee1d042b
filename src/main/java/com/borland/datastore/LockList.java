/*
 * Keeps RowLock entries in a doubly linked list in append order. Each mask holds lock bits in its
 * upper 16 bits and compatibility bits in its lower 16. Conflict checks test one entry's lock bits
 * against others' compatibility bits and skip entries of the same connection. appendLock and
 * unlink change the chain, the find methods look entries up, wakeNextWaiter releases a blocked
 * waiter, and findWaitCycle hands conflicting entries to a LockContext to search for a deadlock.
 */
package com.borland.datastore;

import java.io.PrintWriter;

class LockList {
  RowLock head;
  private RowLock tail;

  /**
   * Prints one line per entry with its lock kind, granted or waiting for the whole list, and both
   * mask halves in hex. For example, mask 0x00030001 prints lock mask 3 and compatible mask 1.
   */
  final void dumpLocks(String s, PrintWriter printwriter, boolean flag) {
    RowLock rowlock = head;
    for (int i = 0; rowlock != null; rowlock = rowlock.next) {
      int j = rowlock.mask;
      String s1 = rowlock.name + " ";
      if (rowlock.hasFlag(572670016)) {
        s1 = s1 + "X_LOCK";
      }
      else {
        s1 = s1 + "S_LOCK";
      }
      // upper 16 bits hold the lock bits, lower 16 bits the compatible bits
      printwriter.println(s1 + "  " + (flag ? "granted" : "waiting") + " lock mask:  "
                          + Integer.toHexString(rowlock.mask >>> 16)
                          + " compatible mask:  "
                          + Integer.toHexString(rowlock.mask & 65535) + "  "
                          + LockContext.describeConnection(rowlock.connection));
    }

  }

  /**
   * Logs s only when the connection's entry is the head and its mask has every bit of the checked
   * pattern, so s is written at most once.
   */
  final synchronized void logConnectionLocks(DataStoreConnection
                                             dataStoreConnection, String s) {
    for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
      if (rowlock.connection != dataStoreConnection) {
        continue;
      }
      if (rowlock != head) {
        continue;
      }
      if ( (rowlock.mask & 572653568) != 572653568) {
        continue;
      }
      dataStoreConnection.txLog.logStringValue(s);
    }

  }

  /**
   * Wakes the first entry that either meets an empty locklist or has no incompatible entry in it,
   * clearing blocked and notifying under the entry's monitor. Only one entry is woken per call.
   */
  final void wakeNextWaiter(LockList locklist) {
    for (Object obj = head; obj != null; obj = ( (RowLock) obj).next) {
      if (locklist.head != null &&
          locklist.findIncompatible(( (RowLock) obj).connection,
                                    ( (RowLock) obj).mask) != null) {
        continue;
      }
      synchronized (obj) {
        ( (RowLock) obj).blocked = false;
        obj.notify();
      }
      return;
    }

  }

  final void removeConnection(DataStoreConnection dataStoreConnection) {
    RowLock nextLock;
    for (RowLock rowlock = head; rowlock != null; rowlock = nextLock) {
      // unlink clears the links, so remember the successor first
      nextLock = rowlock.next;
      if (rowlock.connection == dataStoreConnection) {
        unlink(rowlock);
      }
    }

  }

  /**
   * After removal the links, mask and granted flag are cleared, so the entry can be appended
   * again.
   */
  final void unlink(RowLock rowlock) {
    if (rowlock == head) {
      head = rowlock.next;
      if (head == null) {
        tail = null;
      }
      else {
        head.prev = null;
      }
    }
    else if (tail == rowlock) {
      tail = rowlock.prev;
      if (tail == null) {
        head = null;
      }
      tail.next = null;
    }
    else {
      rowlock.next.prev = rowlock.prev;
      rowlock.prev.next = rowlock.next;
    }
    rowlock.next = null;
    rowlock.prev = null;
    rowlock.mask = 0;
    rowlock.granted = false;
  }

  /**
   * Returns the entry of the same connection with exactly mask i, or appends rowlock with mask i
   * and returns it.
   */
  final RowLock findOrAddLock(RowLock rowlock, int i) {
    RowLock rowlock1;
    for (rowlock1 = head;
         rowlock1 != null && (rowlock1.connection != rowlock.connection ||
                              rowlock1.mask != i); rowlock1 = rowlock1.next) {
      ;
    }
    if (rowlock1 == null) {
      RowLock rowlock2 = rowlock;
      rowlock1 = rowlock2;
      appendLock(rowlock, i);
    }
    return rowlock1;
  }

  final void appendLock(RowLock rowlock, int i) {
    // An entry taken again after unlink still holds its old link: the new tail ends the list.
    rowlock.next = null;
    if (tail != null) {
      tail.next = rowlock;
      rowlock.prev = tail;
      tail = rowlock;
    }
    else {
      tail = rowlock;
      head = rowlock;
    }
    rowlock.mask = i;
  }

  /**
   * Returns the first entry of another connection whose mask lacks any requested lock bit (i >>>
   * 16). For example, a request of 0x00020000 is blocked by a foreign entry 0x00010001, since
   * 0x00010001 & 2 is 0.
   */
  final RowLock findIncompatible(DataStoreConnection dataStoreConnection,
                                 int i) {
    if (head == null) {
      return null;
    }
    int j = i >>> 16;
    for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
      if ( (rowlock.mask & j) != j &&
          rowlock.connection != dataStoreConnection) {
        return rowlock;
      }
    }

    return null;
  }

  /**
   * True only for a non-empty list where every entry's full mask lies within the low 16 bits of i,
   * so an entry with upper bits set always fails.
   */
  final boolean isCompatible(DataStoreConnection dataStoreConnection, int i) {
    int j = i & 65535;
    if (head != null) {
      for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
        if ( (rowlock.mask & j & 65535) != rowlock.mask) {
          return false;
        }
      }

      return true;
    }
    else {
      return false;
    }
  }

  final boolean canGrant(LockList locklist, boolean flag) {
    return true;
  }

  final boolean isGrantable() {
    return true;
  }

  private final RowLock findSameConnectionLock(RowLock rowlock) {
    if (rowlock.mask != 0) {
      return rowlock;
    }
    for (RowLock rowlock1 = head; rowlock1 != null; rowlock1 = rowlock1.next) {
      if (rowlock1.connection == rowlock.connection) {
        return rowlock1;
      }
    }

    return rowlock;
  }

  /**
   * An entry with a non-zero mask is returned as is. Otherwise the first entry of the same
   * connection is returned, or null if there is none.
   */
  final RowLock findHolder(DataStoreConnection dataStoreConnection,
                           RowLock rowlock) {
    if (rowlock.mask != 0) {
      return rowlock;
    }
    for (RowLock rowlock1 = head; rowlock1 != null; rowlock1 = rowlock1.next) {
      if (rowlock.connection == rowlock1.connection) {
        return rowlock1;
      }
    }

    return null;
  }

  /**
   * Depth-limited search: i drops by one per level and the search stops below zero. Each foreign
   * entry that conflicts with rowlock's lock bits goes to findCycleThrough, and the first cycle
   * found is returned.
   */
  final DeadlockInfo findWaitCycle(DataStoreConnection dataStoreConnection,
                                     LockContext lockcontext,
                                     RowLock rowlock, int i,
                                     LockContext lockcontext1) {
    RowLock rowlock1 = head;
    int j = rowlock.mask >>> 16;
    if (--i < 0) {
      return null;
    }
    for (; rowlock1 != null; rowlock1 = rowlock1.next) {
      if ( (rowlock1.mask & j) == j) {
        continue;
      }
      if (rowlock.connection == rowlock1.connection) {
        continue;
      }
      DeadlockInfo deadlockresult = lockcontext1.findCycleThrough(
          dataStoreConnection, lockcontext, rowlock, i, rowlock1);
      if (deadlockresult != null) {
        return deadlockresult;
      }
    }

    return null;
  }

  final RowLock findLock(DataStoreConnection dataStoreConnection) {
    for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
      if (rowlock.connection == dataStoreConnection) {
        return rowlock;
      }
    }

    return null;
  }

  final RowLock findGrantedLock(DataStoreConnection dataStoreConnection) {
    for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
      if (rowlock.connection == dataStoreConnection && rowlock.granted) {
        return rowlock;
      }
    }

    return null;
  }

  final RowLock findLockAtLeast(DataStoreConnection dataStoreConnection,
                                int i) {
    for (RowLock rowlock = head; rowlock != null; rowlock = rowlock.next) {
      if (rowlock.connection == dataStoreConnection && rowlock.mask >= i) {
        return rowlock;
      }
    }

    return null;
  }

}
