/*
 * Wraps a DirectIndex so that each operation that reads or changes rows runs between
 * lock.beginOperation and lock.releaseLock. Plain getters such as getData, the masks, the sort and
 * the filter listener pass straight through. prepareInsert, lastRow, findClosest(long) and
 * internalRow also hold the connection's monitor around the lock. uniqueCheck and markStatus
 * release in a finally block, so the lock is given back even when the wrapped index throws.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

class TransactionalDirectIndex extends DirectIndex {
  private CursorEvent storeIndex;
  private IndexRef listener;
  private DataStoreConnection connection;
  /**
   * Every row operation is delegated to this index.
   */
  private DirectIndex index;
  private RowLock rowFilter;
  private LockContext generation;
  /**
   * Brackets each delegated row operation.
   */
  private StreamDataHandle lock;
  private StoreDispatcher paging;

  /**
   * Always reports a non-inverted index.
   */
  public boolean isInverted() {
    return false;
  }

  public final MatrixData getData() {
    return index.getData();
  }

  public void note(int event) {
    index.note(event);
  }

  /**
   * Flushes the transaction log only when it is full. markStatus calls it while still holding the
   * operation lock.
   */
  private final void syncConnection() {
    connection.txLog.flushIfFull();
  }

  public final DirectIndex getIndex() {
    return index;
  }

  public RowFilterListener getRowFilterListener() {
    return index.getRowFilterListener();
  }

  public int getInvisibleMask() {
    return index.getInvisibleMask();
  }

  public int getVisibleMask() {
    return index.getVisibleMask();
  }

  public SortDescriptor getSort() {
    return index.getSort();
  }

  public long getInternalRow() {
    return index.getInternalRow();
  }

  public boolean hasRowFilterListener(RowFilterListener filterListener) {
    return index.hasRowFilterListener(filterListener);
  }

  public void dropIndex() {
    lock.beginOperation();
    index.dropIndex();
    lock.releaseLock();
  }

  public boolean isIndexMaintained() {
    return index.isIndexMaintained();
  }

  public void setInsertPos(int pos) {
    lock.beginOperation();
    index.setInsertPos(pos);
    lock.releaseLock();
  }

  public boolean markForUpdate(RowVariant[] vars) {
    lock.beginOperation();
    boolean result = index.markForUpdate(vars);
    lock.releaseLock();
    return result;
  }

  /**
   * A failed unique check still releases the lock through finally.
   */
  public void uniqueCheck(long native_row, RowVariant[] vars, boolean pendingRow) {
    lock.beginOperation();
    try {
      index.uniqueCheck(native_row, vars, pendingRow);
    } finally {
      lock.releaseLock();
    }
  }

  public void prepareDelete() {
    lock.beginOperation();
    index.prepareDelete();
    lock.releaseLock();
  }

  public void prepareUpdate() {
    lock.beginOperation();
    index.prepareUpdate();
    lock.releaseLock();
  }

  public void prepareUpdate(long row) {
    lock.beginOperation();
    index.prepareUpdate(row);
    lock.releaseLock();
  }

  /**
   * The connection monitor is taken outside the operation lock, the same nesting used by lastRow,
   * findClosest(long) and internalRow.
   */
  public void prepareInsert() {
    synchronized (connection) {
      lock.beginOperation();
      index.prepareInsert();
      lock.releaseLock();
    }
  }

  public void resetPendingDeletes(boolean flag) {
    lock.beginOperation();
    index.resetPendingDeletes(flag);
    lock.releaseLock();
  }

  public boolean resetPendingDelete(long row, boolean pendingRow) {
    lock.beginOperation();
    boolean result = index.resetPendingDelete(row, pendingRow);
    lock.releaseLock();
    return result;
  }

  public void resetPending(boolean flag) {
    lock.beginOperation();
    index.resetPending(flag);
    lock.releaseLock();
  }

  public boolean resetPending(long row, boolean flag) {
    lock.beginOperation();
    boolean result = index.resetPending(row, flag);
    lock.releaseLock();
    return result;
  }

  /**
   * The status change and the log flush both happen inside the operation, and the finally block
   * releases the lock even if the flush fails.
   */
  public void markStatus(int row, int status, boolean flag) {
    lock.beginOperation();
    try {
      index.markStatus(row, status, flag);
      syncConnection();
    } finally {
      lock.releaseLock();
    }
  }

  public void sort() {
    lock.beginOperation();
    index.sort();
    lock.releaseLock();
  }

  /**
   * Returns the wrapped index's result unchanged, as the other locate form does.
   */
  public int locate(int startRow, Column[] cols, RowVariant[] vars, int options) {
    lock.beginOperation();
    int result = index.locate(startRow, cols, vars, options);
    lock.releaseLock();
    return result;
  }

  public int locate(int startRow, int options) {
    lock.beginOperation();
    int result = index.locate(startRow, options);
    lock.releaseLock();
    return result;
  }

  public void loadSearchValues(Column[] cols, RowVariant[] vars) {
    lock.beginOperation();
    index.loadSearchValues(cols, vars);
    lock.releaseLock();
  }

  public void close() {
    lock.beginOperation();
    index.close();
    lock.releaseLock();
  }

  public void updateStore(long row) {
    lock.beginOperation();
    index.updateStore(row);
    lock.releaseLock();
  }

  public void loadStore(long row) {
    lock.beginOperation();
    index.loadStore(row);
    lock.releaseLock();
  }

  public boolean addStore(long row) {
    lock.beginOperation();
    boolean result = index.addStore(row);
    lock.releaseLock();
    return result;
  }

  public void deleteStore(long row) {
    lock.beginOperation();
    index.deleteStore(row);
    lock.releaseLock();
  }

  public void delete(long row) {
    lock.beginOperation();
    index.delete(row);
    lock.releaseLock();
  }

  public boolean isMaintained() {
    return index.isMaintained();
  }

  /**
   * The row count is read while both the connection monitor and the operation lock are held.
   */
  public int lastRow() {
    synchronized (connection) {
      lock.beginOperation();
      int result = index.lastRow();
      lock.releaseLock();
      return result;
    }
  }

  public int findClosest(long row) {
    synchronized (connection) {
      lock.beginOperation();
      int result = index.findClosest(row);
      lock.releaseLock();
      return result;
    }
  }

  /**
   * Unlike the one-argument form, this one does not take the connection monitor.
   */
  public int findClosest(long row, int pos) {
    lock.beginOperation();
    int result = index.findClosest(row, pos);
    lock.releaseLock();
    return result;
  }

  public long internalRow(int pos) {
    synchronized (connection) {
      lock.beginOperation();
      long result = index.internalRow(pos);
      lock.releaseLock();
      return result;
    }
  }

  /**
   * Keeps the connection's store dispatcher as paging; the other arguments are stored as given.
   */
  TransactionalDirectIndex(DataStoreConnection connection, StreamDataHandle lock, IndexRef listener, CursorEvent storeIndex, DirectIndex index, RowLock rowFilter) {
    this.storeIndex = storeIndex;
    this.lock = lock;
    this.listener = listener;
    this.connection = connection;
    this.index = index;
    paging = connection.store.dispatcher;
    this.rowFilter = rowFilter;
  }
}
