package com.borland.datastore;

import java.io.PrintWriter;

/**
 * The locks of one resource (a table, or one row of it): the row and read locks held on it, the
 * connections waiting for it and the deadlock search through the contexts they wait on.
 * StoreDispatcher keeps the contexts in a list linked through parent.
 */
class LockContext {
  String name;
  int flags;
  int rowNumber;
  LockContext parent;
  // The connection that created the context and the one that holds its cache lock.
  DataStoreConnection connection;
  DataStoreConnection holder;
  // Granted locks, and the requests waiting for them.
  LockList rowLocks = new LockList();
  LockList readLocks = new LockList();
  int waitCount;
  boolean mutated;
  IndexRef rowHolder;
  StreamIndexView deadlockDetector;
  IndexRef store;
  // RowLock level of a row's context; table contexts have level 1, the directory 4, files 8.
  private static final int ROW_LEVEL = 2;
  // How many waiting connections the deadlock search follows before it gives up.
  private static final int CYCLE_DEPTH = 16;
  // Taken while a connection records what it waits for and searches for a cycle, so of two
  // connections that start waiting on each other the second one finds the cycle.
  private static final Object cycleLock = new Object();

  /**
   * True if this context is the one for the resource name, row and lock flags.
   */
  final boolean matchesRow(String name, int rowNumber, int flags) {
    // The int fields are compared first; this.name must not be null.
    return this.rowNumber == rowNumber && this.flags == flags && this.name.equals(name);
  }

  /**
   * True if this context is the one for the resource of entry (its name, level and row).
   */
  final boolean matchesEntry(RowLock entry) {
    // A RowLock keeps the row number in hits and the context level in level.
    return matchesRow(entry.name, entry.hits, entry.level);
  }

  static String describeConnection(DataStoreConnection connection) {
    return connection == null ? "" : connection.getUserName();
  }

  /**
   * Table and directory contexts; file stream contexts (level 8) and row contexts are not.
   */
  boolean isTransactional() {
    return flags == 1 || flags == 4;
  }

  /**
   * Binds the event to the table or file stream this context guards when its store has the
   * event's id (Event.openCount).
   */
  boolean requestAccess(Event event) {
    // When non-null, rowHolder must be a CursorEvent and deadlockDetector a ColumnWriter, or the
    // casts throw. A table binding is tried before a stream binding.
    if (rowHolder != null && ((CursorEvent) rowHolder).rowStore != null) {
      return rowHolder.isRowInUse(event);
    }
    if (deadlockDetector != null && ((ColumnWriter) deadlockDetector).rowSet != null) {
      return deadlockDetector.matches(event);
    }
    return false;
  }

  /**
   * Takes the cache lock: one connection at a time works on the resource's shared cache. Taking it
   * again while holding it does nothing; an interrupt is swallowed and the wait goes on.
   */
  synchronized void acquireLock(DataStoreConnection connection) {
    // Loops because notifyAll wakes every waiter and only one gets the lock. The holder itself
    // passes straight through.
    while (holder != null && holder != connection) {
      try {
        wait();
      }
      catch (InterruptedException e) {}
    }
    holder = connection;
    // the table's shared store works for the connection that holds it: its rights and its log
    if (rowHolder != null) {
      rowHolder.bindConnection(connection);
    }
  }

  /**
   * Gives up the connection's cache lock unless keep is set. Its granted locks stay until
   * refreshLock (commit, rollback) or releaseConnection (close).
   */
  synchronized void unlockConnection(DataStoreConnection connection, boolean keep) {
    // A call from a connection that does not hold the cache lock changes nothing.
    if (holder == connection && !keep) {
      holder = null;
      notifyAll();
    }
  }

  /**
   * Grants the connection mask here and returns its entry: state itself when it is free (mask 0),
   * otherwise a fresh copy of it. A connection that already holds a lock here has it widened: the
   * lock bits of both, the compatible bits both allow. While another connection holds a lock
   * whose compatible bits lack a requested lock bit, the request waits in readLocks, up to the
   * connection's lock wait time. A wait that would close a cycle of waiting connections throws
   * the deadlock error (6028) at once; a wait that runs out throws the lock timeout (6024). Every
   * request may wait: neither save nor state.waiting changes that.
   */
  RowLock acquireRowLock(DataStoreConnection connection, RowLock state, int mask, boolean save) {
    RowLock request = null;
    long deadline = 0L;
    // a lock taken for a connection's work starts its transaction, as openStream does
    if (connection.txState != null && !connection.readOnlyTx) {
      connection.beginTx();
    }
    try {
      for (;;) {
        synchronized (this) {
          RowLock entry = rowLocks.findLock(connection);
          int wanted = mask;
          if (entry != null) {
            // High 16 bits are lock bits and are joined; low 16 bits are compatible bits and are
            // intersected. For example, held 0x00010003 and asked 0x00020001 give 0x00030001.
            wanted = ((entry.mask | mask) & 0xffff0000) | (entry.mask & mask & 0xffff);
          }
          // The widened mask is checked, so an upgrade waits for the other holders just as a new
          // request does.
          RowLock conflict = rowLocks.findIncompatible(connection, wanted);
          if (conflict == null) {
            // A queued request leaves readLocks before the grant, so wakeNextWaiter does not
            // consider it.
            if (request != null) {
              readLocks.unlink(request);
              request = null;
            }
            if (entry == null) {
              // A state whose mask is already set is cloned, so this grant does not overwrite it.
              entry = state.mask == 0 ? state : state.cloneFresh();
              entry.connection = connection;
              rowLocks.appendLock(entry, wanted);
            }
            else {
              entry.mask = wanted;
            }
            entry.blocked = false;
            // a grant may leave room for the next waiter
            readLocks.wakeNextWaiter(rowLocks);
            return entry;
          }
          // The deadline is fixed at the first conflict only; later passes measure against it.
          if (request == null) {
            deadline = System.currentTimeMillis() + connection.lockWaitTime;
          }
          else if (System.currentTimeMillis() >= deadline) {
            // request is cleared first, so the finally block does not unlink it a second time.
            readLocks.unlink(request);
            request = null;
            throwLockTimeout(connection, conflict);
          }
          if (request == null) {
            request = state.cloneFresh();
            request.connection = connection;
            // Queued with the widened mask, the same one the conflict check used.
            readLocks.appendLock(request, wanted);
          }
          // Set again on every pass, so a wake that came before the wait still leads to another
          // check.
          request.blocked = true;
        }
        // The cycle search runs once per request; later wakeups of the same request skip it.
        if (connection.pendingRequest != request) {
          // The search takes context monitors one inside another, so it runs under cycleLock alone.
          DeadlockInfo cycle;
          synchronized (cycleLock) {
            connection.pendingRequest = request;
            connection.streamHandle = this;
            synchronized (this) {
              cycle = rowLocks.findWaitCycle(connection, this, request, CYCLE_DEPTH, this);
            }
          }
          if (cycle != null) {
            TxException e = new TxException(6028, cycle.toString());
            e.table = connection.store == null ? null : connection.store.lockManager;
            e.name = name;
            e.mode = flags;
            throw e;
          }
        }
        // wakeNextWaiter clears blocked under the request's monitor before it notifies
        synchronized (request) {
          // With left at 0 or below the wait is skipped, and the next pass throws the timeout if
          // the conflict remains.
          long left = deadline - System.currentTimeMillis();
          if (request.blocked && left > 0L) {
            try {
              request.wait(left);
            }
            catch (InterruptedException e) {}
          }
        }
      }
    }
    finally {
      synchronized (cycleLock) {
        // Only a wait record that points at this context is cleared.
        if (connection.pendingRequest != null && connection.streamHandle == this) {
          connection.pendingRequest = null;
          connection.streamHandle = null;
        }
      }
      // Still set only when a deadlock or another exception left the loop; a grant or timeout has
      // already cleared it.
      if (request != null) {
        synchronized (this) {
          readLocks.unlink(request);
        }
      }
    }
  }

  /**
   * Lock timeout (6024): message 41 for a row, 62 for a table or stream. The fields name the lock
   * waited for; having a message, QueryEngine rethrows it rather than waiting again.
   */
  private final void throwLockTimeout(DataStoreConnection connection, RowLock conflict) {
    String user = describeConnection(connection);
    String owner = describeConnection(conflict.connection);
    // At ROW_LEVEL the message also carries the row number as its fourth argument.
    TxException e = new TxException(6024, flags == ROW_LEVEL
        ? Res.bundle.format(41, new String[] {user, name, owner, Integer.toString(rowNumber)})
        : Res.bundle.format(62, user, name, owner));
    e.table = connection.store == null ? null : connection.store.lockManager;
    e.name = name;
    e.mode = flags;
    throw e;
  }

  /**
   * The lock the connection holds here, or null.
   */
  final RowLock getRowLock(DataStoreConnection connection) {
    return rowLocks.findLock(connection);
  }

  /**
   * Locks a row of this table in a context of its own (same name, level ROW_LEVEL, row number as
   * the context row number): reads (nomask) in the connection's default read mask, writes
   * exclusively. Write locks are marked granted and kept until commit or rollback. Below
   * repeatable read (isolation 4) a read lock the connection did not hold before is given up again
   * at once, so a read only waits for a writer to finish. Without wait, a conflict throws 6026
   * with the row, for the caller to wait for it and retry (SqlHelp.lockRow).
   */
  void lockRow(DataStoreConnection connection, StreamDataHandle table, long row, boolean nomask,
               boolean wait) {
    StoreDispatcher manager = connection.store.lockManager;
    // Writes ask for the same exclusive bits that kindName labels exclusive.
    int mask = nomask ? connection.readLockMaskA : 572670016;
    RowLock request = new RowLock(name, ROW_LEVEL);
    // The row number goes into hits, which matchesEntry compares with the context row number.
    request.hits = (int) row;
    // Checked before the lock is taken, so held tells whether this is the connection's first lock
    // on the row.
    boolean held = manager.holdsLock(connection, request);
    // The no-wait check sees only an existing row context; with none, obtainLock goes ahead.
    if (!wait) {
      LockContext context = manager.findLock(connection, name, (int) row, ROW_LEVEL);
      if (context != null) {
        boolean conflict;
        synchronized (context) {
          conflict = context.rowLocks.findIncompatible(connection, mask) != null;
        }
        if (conflict) {
          TxException e = new TxException(6026, null);
          e.rowStream = table;
          e.rowNum = row;
          e.rowMode = nomask;
          throw e;
        }
      }
    }
    LockContext context = manager.obtainLock(connection, request, mask);
    if (!nomask) {
      context.getRowLock(connection).granted = true;
    }
    else if (!held && connection.txIsolation < 4) {
      // The new read lock is given up at once, and pendingLevel is not counted for it.
      context.refreshLock(connection);
      return;
    }
    if (!held) {
      // Counts only rows whose lock this connection takes for the first time and keeps.
      table.pendingLevel++;
    }
  }

  /**
   * Passes a lock event (1 to 4, as StreamIndexView.onLock takes them) to the table's stores.
   */
  void setLockMode(DataStoreConnection connection, IndexRef ref, int openCount) {
    ref.noteRow(openCount);
  }

  /**
   * Commit and rollback: gives up every lock the connection holds here and wakes the next waiter
   * that now fits.
   */
  synchronized void refreshLock(DataStoreConnection connection) {
    // Waiters are woken only when locks were actually removed.
    if (rowLocks.findLock(connection) != null) {
      rowLocks.removeConnection(connection);
      readLocks.wakeNextWaiter(rowLocks);
    }
  }

  /**
   * Frees the cache lock whoever holds it.
   */
  synchronized void releaseCache() {
    holder = null;
    notifyAll();
  }

  /**
   * A closing connection gives up its locks and its cache lock here. True if it held a lock.
   */
  synchronized boolean releaseConnection(DataStoreConnection connection, boolean rollback) {
    boolean released = rowLocks.findLock(connection) != null;
    if (released) {
      rowLocks.removeConnection(connection);
      readLocks.wakeNextWaiter(rowLocks);
    }
    if (holder == connection) {
      holder = null;
      notifyAll();
    }
    return released;
  }

  /**
   * Makes the connection the context's owner, so detaching it may drop the context once empty.
   */
  synchronized void register(DataStoreConnection connection) {
    this.connection = connection;
  }

  synchronized void unregister(DataStoreConnection connection, boolean rollback) {
    // An unregister from another connection leaves the owner in place.
    if (this.connection == connection) {
      this.connection = null;
    }
  }

  /**
   * The end of a section (active false) gives up the connection's cache lock; the start takes
   * nothing, each operation takes the cache lock itself.
   */
  void setActive(DataStoreConnection connection, boolean active) {
    if (!active) {
      unlockConnection(connection, false);
    }
  }

  /**
   * The cycle of waiting connections through this context that leads back to connection, or null.
   */
  DeadlockInfo findCycleThrough(DataStoreConnection connection, LockContext start, RowLock request,
                                int depth, RowLock holder) {
    DataStoreConnection owner = holder.connection;
    // The chain has come back to the asking connection, which closes the cycle.
    if (owner == connection) {
      return new DeadlockInfo(request, holder);
    }
    // what the holder's connection waits for, as acquireRowLock records it
    RowLock next = owner == null ? null : owner.pendingRequest;
    LockContext context = owner == null ? null : owner.streamHandle;
    // A holder that does not wait cannot be part of a cycle.
    if (next == null || context == null) {
      return null;
    }
    DeadlockInfo cause;
    synchronized (context) {
      cause = context.rowLocks.findWaitCycle(connection, start, next, depth, context);
    }
    // A found cycle is extended by this hop, so the report lists every wait along it.
    return cause == null ? null : new DeadlockInfo(request, holder, cause);
  }

  final void dumpLocks(PrintWriter out) {
    rowLocks.dumpLocks(name, out, true);
    readLocks.dumpLocks(name, out, false);
  }
}
