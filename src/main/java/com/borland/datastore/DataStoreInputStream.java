/*
 * Runs every blob stream operation (reset, close, available, skip and the three reads) inside the
 * connection's monitor, between lockAndSync and an unlock in a finally block. The row lock key is
 * made on first use from the owning cursor's name. The lock context is obtained from the store's
 * lock manager once; later calls re-acquire the row lock only when the connection's open flags
 * carry high bits the key's mask lacks.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class DataStoreInputStream extends BlobStreamImpl {
    private RowLock cursorKey;
    private LockContext lockHandle;

    /**
     * A DataSetException from the lock manager is rethrown as an IOException with only its
     * message, so InputStream callers see nothing but IOException.
     */
    private final void lockAndSync() throws IOException {
      if(this.cursorKey==null)
      {
          this.cursorKey =
              new RowLock(((DataStoreCursor)ownerRef.rowSet).name, 1);
      }

      // Only bits above the low 16 count: with mask 0x10000 and openFlags 0x30000 the or is
      // 0x30000, which differs, so the lock is re-acquired; with openFlags 0x10000 the step is
      // skipped.
      int i = this.cursorKey.mask;
      // acquire the lock when no lock context exists yet or the connection's lock flags are not
      // yet covered by the key.
      if(this.lockHandle == null || ((this.connection.openFlags | i) &
          ~0xffff) != ((i) & ~0xffff))
      {
          try
          {
          if (this.lockHandle == null)
          {
              this.lockHandle =
                  ((this.connection).store).lockManager.obtainLock(this.connection,
                  this.cursorKey,
                  this.connection.openFlags);
          }
          else
          {
              this.cursorKey = this.lockHandle.acquireRowLock(this.connection,
                  this.cursorKey,
                  this.connection.openFlags, true);
          }

      }
      catch(DataSetException ex) {throw new IOException(ex.getMessage());}
      }
      // This runs on every call, even when no new lock was needed, and is paired with the
      // unlockConnection in unlock.
      this.lockHandle.acquireLock(this.connection);

    }

    /**
     * Relies on lockAndSync having set lockHandle first; the public methods always call them in
     * that order.
     */
    private final void unlock() {
      this.lockHandle.unlockConnection(this.connection, false);
    }

    public void reset() throws IOException
    {
        // The lock, the operation and the unlock all run inside one synchronized block. Unlock
        // runs even when the operation throws.
        synchronized(this.connection)
        {
            lockAndSync();
            try { super.reset(); } finally { unlock(); }
        }
    }

    public void close() throws IOException
    {
        synchronized(this.connection)
        {
            lockAndSync();
            try { super.close(); } finally { unlock(); }
        }
    }

    public int available() throws IOException
    {

        synchronized(this.connection)
        {
            lockAndSync();
            try { return super.available(); } finally { unlock(); }
        }
    }

    public long skip(long l1) throws IOException
    {
        synchronized(this.connection)
        {
            lockAndSync();
            try { return super.skip(l1); } finally { unlock(); }
        }
    }

    public int read(byte buf[], int off, int len) throws IOException
    {
        synchronized(this.connection)
        {
            lockAndSync();
            try { return super.read(buf, off, len); } finally { unlock(); }
        }
    }

    public int read(byte buf[]) throws IOException
    {
        synchronized(this.connection)
        {
            lockAndSync();
            try { return super.read(buf); } finally { unlock(); }
        }
    }

    public int read() throws IOException
    {
        synchronized(this.connection)
        {
            lockAndSync();
            try { return super.read(); } finally { unlock(); }
        }
    }

    void initialize(StreamWriter instance, long startPage,
        int offset, int len) {
    super.initialize(instance, startPage, offset, len);
  }

    /**
     * Only the connection is taken from the given blob; cursorKey and lockHandle stay null until
     * the first stream operation.
     */
    public DataStoreInputStream(BlobStreamImpl blob)
    {
        connection=blob.connection;
    }
}
