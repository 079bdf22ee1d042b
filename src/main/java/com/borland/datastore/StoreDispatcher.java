/*
 * Coordinates connections' access to stores through two singly linked lists, both linked through
 * parent with new nodes added at the head: LockContext nodes headed by lockHead, whose structural
 * changes happen under this object's monitor, and registered LogCursor resources headed by
 * resourceHead, guarded by listLock. The row operations obtain an Event through acquireRequest,
 * act on its node and release it. obtainLock finds or creates the context for a request and
 * acquires it outside the monitor, while detachConnection tears down a connection's contexts and
 * unlinks its transaction log.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

class StoreDispatcher {
  private LogCursor resourceHead;
  private LockContext lockHead;
  int lockCount;
  /**
   * Static, so dumps from every dispatcher are serialized and their output does not interleave.
   */
  static Object dumpLock = new Object();
  private Object listLock = new Object(); // * lock synchronizing access to the resource list


  /**
   * Grants the event to the first context whose requestAccess accepts it, binds the owner's table
   * to the connection's transaction log, opens a row cache not yet loaded, and for open counts 2
   * and 3 registers the connection's listeners.
   */
  private final boolean tryGrant(Event event) {
    for (LockContext node = lockHead; node != null; node = node.parent) {
      if (node.requestAccess(event)) {
        event.store = node;
        node.acquireLock(event.connection);
        ((DataStoreCursor) event.node).owner.table = event.connection.txLog;
        Cursor cursor = (Cursor) event.node.navView;
        ColumnWriter cache = cursor.rowCache; // for cache refresh if server dataset
        if (cache != null && !cache.loaded) {
          cache.lockSet = ((DataStoreCursor) event.node).owner;
          cache.ensureOpen();
        }

        if (event.openCount == 2 || event.openCount == 3)
          event.connection.registerListeners();

        return true;
      }
    }

    return false;
  }

  private final Event acquireRequest( DataStoreConnection connection, int openCount, boolean immediate) {
    Event request = new Event();
    request.connection = connection;
    request.openCount = openCount;

    // On refusal the connection prepares once, taking its write lock for open counts 2 and 3 or
    // loading its stream entry otherwise, and one more grant is tried; null means the request
    // stays refused and the caller does nothing.
    if (tryGrant(request)) {
      return request;
    }
    else if (openCount == 2 || openCount == 3)
      connection.acquireWriteLock();
    else {
      connection.loadStreamEntry(openCount, immediate);
    }

    return tryGrant(request) ? request : null;
  }

  private final Event acquire(DataStoreConnection connection, int openCount) {
    // Every caller but releaseRow asks for immediate loading.
    return acquireRequest
        (connection, openCount, true);
  }

  final void setPosition(DataStoreConnection connection, int position, int link) {
    Event r = acquire(connection, position);
    if (r != null) {
      r.node.seekRow(link);
      r.release();
    }
  }

  final void applyValues(DataStoreConnection connection, RecordHeader header) {
    Event r = acquire(connection, header.streamId);
    if (r != null) {
      r.node.applyRow(header);
      r.release();
    }
  }

  final void writeRecordBytes(DataStoreConnection connection, int openCount, byte[] bytes, int offset, int length) {
    if (openCount == 2) {
      connection.closeStreams();
    }

    Event r = acquire(connection, openCount);
    if (r != null) {
      r.node.writeRawRow(bytes, offset, length);
      r.release();
    }
  }

  final void appendBytes(DataStoreConnection connection, int openCount, byte[] bytes, int offset, int length) {
    Event r = acquire(connection, openCount);
    if (r != null) {
      r.node.writeRawRowAndAdvance(bytes, offset, length);
      r.release();
    }
  }

  final void releaseRow(DataStoreConnection connection, int openCount) {
    // Non-immediate; when no grant comes, the node is released through the store manager itself.
    Event r = acquireRequest(connection, openCount, false);
    if (r != null) {
      ((DataStoreConnection) connection.store).storeManager.releaseNode(openCount, r.node, connection.txState);
      r.release();
    } else
      ((DataStoreConnection) connection.store).storeManager.releaseNode(openCount, ((DataStoreConnection) connection.store).storeManager, connection.txState);
  }

  final void writeBlock( DataStoreConnection connection, int openCount, byte[] buffer, int offset, int length, int seek, int linkRes) {
    Event event = acquire(connection, openCount);
    if (event != null) {
      // A null buffer skips the file write, but the segment size is still set.
      if (buffer != null)
        try {
          event.file.seek(seek);
          event.file.write(buffer, offset, length);
        }

        catch (IOException ee) {
          DataSetException.IOException(ee);
        }

      ((StreamIndexView) event.file.ownerRef).setSegmentSize(linkRes);
      event.release();
    }
  }

  final void dumpLocks(PrintWriter f) {
    synchronized (dumpLock) {
      for (LockContext node = lockHead; node != null; node = node.parent) {
        node.dumpLocks(f);
      }
    }
  }

  final boolean printLocks(PrintStream a) {
    synchronized (dumpLock) {
      // Autoflushing writer over the stream; the method always returns true.
      PrintWriter f = new PrintWriter(a, true);
      dumpLocks(f);
      f.flush();
    }

    return true;
  }

  final void registerResource(LogCursor resource) {
    synchronized (listLock) {
      // A resource already on the list is not added twice.
      for (LogCursor node = resourceHead; node != null; node = node.parent) {
        if (node == resource) {
          return;
        }
      }

      resource.parent = resourceHead;
      resourceHead = resource;
    }
  }

  /**
   * True as soon as any registered resource has the bit for level set.
   */
  final boolean hasResource(int level, LogCursor set) {
    synchronized (listLock) {
      for (LogCursor node = resourceHead; node != null; node = node.parent) {
        if (node.isBitSet(level)) {
          return true;
        }
      }

      return false;
    }
  }

  final void releaseConnectionLocks(DataStoreConnection connection) {
    for (LockContext node = lockHead; node != null; node = node.parent) {
      if (node.holder == connection && node.readLocks.head != null) {
        node.releaseCache();
      }
    }
  }

  final void notifyLocks(DataStoreConnection connection, int openCount) {
    for (LockContext node = lockHead; node != null; node = node.parent) {
      // Only contexts where the connection holds a row lock are touched. Transactional ones take
      // the lock, set the mode from the row holder when its rowStore is set or else from the index
      // found by name, and unlock the connection unless openCount is 2; others go to their
      // deadlock detector when its rowSet exists, else to the stream view of that name.
      if (node.getRowLock(connection) != null) {
        if (node.isTransactional()) {
          node.acquireLock(connection);
      
          if (node.rowHolder != null && ((CursorEvent) node.rowHolder).rowStore != null){
            node.setLockMode(connection, node.rowHolder, openCount);
          }
          else {
            IndexRef ref = connection.storeManager.findIndex(node.name);
            if (ref != null)
              node.setLockMode(connection, ref, openCount);
          }
      
          if (openCount != 2) {
            node.unlockConnection(connection, false);
          }
        }
        else if (node.deadlockDetector != null && ((ColumnWriter) node.deadlockDetector).rowSet != null) {
          node.deadlockDetector.onLock(connection, openCount);
        }
        else {
          StreamIndexView view = connection.storeManager.findStreamView(node.name);
          if (view != null)
            view.onLock(connection, openCount);
        }
      }
    }
  }

  final boolean detachConnection(DataStoreConnection connection, boolean rollback) {
    LockContext lockContext = null;
    boolean released = false;
    int offset;
    synchronized (this) {
      LockContext next;
      for (LockContext node = lockHead; node != null; node = next) {
        next = node.parent;
        // the context that precedes the next node in the list
        LockContext kept = node;
        if (node.rowLocks.head != null || node.readLocks.head != null) {
          if (node.releaseConnection(connection, rollback)) {
            released = true;
          }
          else if (node.rowLocks.head == null && node.readLocks.head == null
              && node.connection == connection && node.waitCount == 0) {
            if (lockContext == null) {
              lockHead = node.parent;
              kept = null;
            }
            else {
              if (--lockCount < 0) {
                lockCount = 0;
              }
              lockContext.parent = node.parent;
              kept = lockContext;
            }
          }
        }

        if (node.connection == connection) {
          node.connection = null;
        }

        lockContext = kept;
      }

      connection.closing = false;
      connection.syncing = false;
      // The minimum offset is taken inside the monitor but released through the store manager only
      // after both locks are dropped.
      offset = connection.txLog.takeMinOffset();

      synchronized (listLock) {
      for (LogCursor next2, r = resourceHead, predecessor = null; r != null; ) {
        next2 = r.parent;
        // Only the connection's own transaction log is unlinked, and its parent is cleared so it
        // keeps no reference into the list.
        if (connection.txLog == r) {
          if (r == resourceHead) {
            resourceHead = r.parent;
          }
          else {
            predecessor.parent = r.parent;
          }

          r.parent = null;
          break;
        }
        predecessor = r;
        r = next2;
      }
      }
    }

    if (offset != -1) {
      connection.storeManager.releaseOffset(offset);
    }

    return released;
  }

  final void releaseLocks(DataStoreConnection connection) {
    synchronized (this) {
      for (LockContext node = lockHead; node != null; node = node.parent)
      {
        node.refreshLock(connection);
      }
    }
  }

  final synchronized void assignLock(DataStoreConnection connection, String name, int rowNumber, int flags) {
    LockContext context = findLock(connection, name, rowNumber, flags);
    context.connection = connection;
  }

  /**
   * Walks from the newest context; the first match wins.
   */
  final LockContext findLock(DataStoreConnection connection, String name, int rowNumber, int flags) {
    for (LockContext node = lockHead; node != null; node = node.parent) {
      if (node.matchesRow(name, rowNumber, flags)) {
        return node;
      }
    }

    return null;
  }

  /**
   * obtainLock for a request that must not wait; true when the lock was granted.
   */
  final boolean tryLock(DataStoreConnection connection, RowLock entry) {
    entry.waiting = false;
    return obtainLock(connection, entry, 0) != null;
  }

  /**
   * Locks the stream name in the given mode; wait says whether the request may wait for it.
   */
  final LockContext lock(DataStoreConnection connection, String name, int mode, boolean wait) {
    RowLock entry = new RowLock(name, mode);
    entry.waiting = wait;
    return obtainLock(connection, entry, 0);
  }

  /**
   * Locks the stream name in the given mode for a request of the given id, waiting if need be;
   * release(connection, name, mode, id) gives it up.
   */
  final LockContext lock(DataStoreConnection connection, String name, int mode, int id) {
    RowLock entry = new RowLock(name, mode);
    entry.hits = id;
    entry.waiting = true;
    return obtainLock(connection, entry, 0);
  }

  /**
   * Gives up connection's lock on the context obtainLock made for a request of this name, mode
   * (the context flags) and id (the context row number).
   */
  final void release(DataStoreConnection connection, String name, int mode, int id) {
    LockContext context = findLock(connection, name, id, mode);
    if (context != null) {
      context.unlockConnection(connection, false);
    }
  }

  /**
   * True while a lock context for the name, flags and row number exists.
   */
  final boolean holdsLock(String name, int flags, int rowNumber) {
    return findLock(null, name, rowNumber, flags) != null;
  }

  final boolean holdsLock(DataStoreConnection connection, RowLock entry) {
    LockContext context;

    synchronized (this) {
      for (context = lockHead; context != null; context = context.parent) {
        if (context.matchesEntry(entry)) {
          break;
        }
      }
    }

    // The row-lock lookup runs after the monitor is released.
    return context != null && (context.rowLocks.findLock(connection)) != null;
  }

  final LockContext obtainLock(DataStoreConnection connection, RowLock entry, int singleLevel) {
    LockContext context;

    synchronized (this) {
      for (context = lockHead; context != null; context = context.parent) {
        if (context.matchesEntry(entry)) {
          break;
        }
      }

      if (context == null) {
        // new contexts go to the head of the list
        context = new LockContext();
        context.name = entry.name;
        context.flags = entry.level;
        context.rowNumber = entry.hits;
        context.parent = lockHead;
        lockHead = context;
        ++lockCount;
      }

      context.connection = null;
      // waitCount is raised under the monitor so detachConnection leaves the context linked while
      // this request acquires it.
      context.waitCount++;
    }

    // 0 means the connection's read-lock mask is used.
    if (singleLevel == 0) {
      singleLevel = connection.readLockMaskA;
    }

    LockContext result = context;
    // Acquired outside the monitor, so other calls synchronized on this dispatcher can run
    // meanwhile.
    if (context.acquireRowLock(connection, entry, singleLevel, true) == null) {
      result = null;
    }

    synchronized (this) {
      context.connection = null;
      // Clamped at zero; a failed acquire still gives back its wait and yields null.
      if (--context.waitCount < 0) {
        context.waitCount = 0;
      }
    }

    return result;
  }
}
