/*
 * Wraps a file stream so that each operation runs under the connection's monitor and inside a
 * table lock. ensureSegment obtains a lock context when needed and acquires it, then the inherited
 * operation runs, then releaseState unlocks the connection. write also marks the slot granted and
 * flushes the transaction log when it is full. DataSetExceptions from locking and flushing are
 * rethrown as IOException carrying the same message.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class StoreFileStream extends FileStream {
  RowLock slot;
  private ContextHolder rowBuffer;
  private LockContext cursorState;

  private final void flushConnection() throws IOException {
    try {
      connection.txLog.flushIfFull();
    }
    catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  private final void releaseState() {
    cursorState.unlockConnection(connection, false);
  }

  // a new lock context is only obtained when the high bits of the flags change
  private final void ensureSegment(int flags) throws IOException {
    int mask = slot.mask;
    if (((flags | mask) & -65536) != (mask & -65536)) {
      try {
        cursorState = connection.store.dispatcher.obtainLock(connection, slot, flags);
        cursorState.deadlockDetector = streamView;
      }
      catch (DataSetException e) {
        throw new IOException(e.getMessage());
      }
    }

    cursorState.acquireLock(connection);
    rowBuffer.table = connection.txLog;
  }

  /**
   * Uses its own fixed flag value rather than the connection's open flags.
   */
  public void write(byte[] data, int offset, int length) throws IOException {
    synchronized (connection) {
      ensureSegment(134758721);
      slot.granted = true;
      super.write(data, offset, length);
      releaseState();
      flushConnection();
    }
  }

  public void reset() throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      super.reset();
      releaseState();
    }
  }

  public void close() throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      super.close();
      releaseState();
    }
  }

  public int available() throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      int available = super.available();
      releaseState();
      return available;
    }
  }

  public long skip(long count) throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      long skipped = super.skip(count);
      releaseState();
      return skipped;
    }
  }

  public int read(byte[] data, int offset, int length) throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      int read = super.read(data, offset, length);
      releaseState();
      return read;
    }
  }

  public int read(byte[] data) throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      int read = super.read(data);
      releaseState();
      return read;
    }
  }

  public int read() throws IOException {
    synchronized (connection) {
      ensureSegment(connection.openFlags);
      int read = super.read();
      releaseState();
      return read;
    }
  }

  /**
   * Obtains and releases a lock context once, so cursorState exists before any stream operation.
   * An IOException raised here is passed to DataSetException.IOException.
   */
  public StoreFileStream(DataStoreConnection connection, StreamIndexView view) {
    super(connection, view);
    slot = new RowLock(view.tableName, 8);
    rowBuffer = view.lockSet;

    try {
      ensureSegment(connection.openFlags);
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }

    cursorState.deadlockDetector = view;
    releaseState();
  }
}
