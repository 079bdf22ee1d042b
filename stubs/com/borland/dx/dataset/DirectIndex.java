// Stand-in for the outside package com.borland.dx.dataset: one order of a storage's rows. Positions
// 0..lastRow() map to internal row ids. The maintenance hooks a storage calls while it changes rows
// (prepare..., ...Store) do nothing unless an index keeps entries of its own.
package com.borland.dx.dataset;

public abstract class DirectIndex {
  public DirectIndex() {
  }

  public abstract MatrixData getData();

  /** Position of the last row, -1 when there is none. */
  public abstract int lastRow();

  public abstract long internalRow(int position);

  /** Position of the given internal row, or of the row nearest to where it would be. */
  public abstract int findClosest(long internalRow);

  public int findClosest(long internalRow, int goalPosition) {
    return findClosest(internalRow);
  }

  public abstract long getInternalRow();

  public abstract SortDescriptor getSort();

  public abstract RowFilterListener getRowFilterListener();

  public abstract boolean hasRowFilterListener(RowFilterListener listener);

  public abstract int getVisibleMask();

  public abstract int getInvisibleMask();

  public boolean isInverted() {
    SortDescriptor sort = getSort();
    return sort != null && sort.isDescending();
  }

  public boolean isMaintained() {
    return false;
  }

  public boolean isIndexMaintained() {
    return isMaintained();
  }

  public void note(int event) {
  }

  public void sort() {
  }

  public void close() {
  }

  public void dropIndex() {
    close();
  }

  public void setInsertPos(int position) {
  }

  public void prepareInsert() {
  }

  public void prepareUpdate() {
  }

  public void prepareUpdate(long internalRow) {
    prepareUpdate();
  }

  public void prepareDelete() {
  }

  public boolean addStore(long internalRow) {
    return false;
  }

  public void loadStore(long internalRow) {
  }

  public void updateStore(long internalRow) {
  }

  public void deleteStore(long internalRow) {
  }

  public void delete(long internalRow) {
    deleteStore(internalRow);
  }

  /** True when a change of these values moves the row in this index. */
  public boolean markForUpdate(RowVariant[] values) {
    return false;
  }

  public void uniqueCheck(long internalRow, RowVariant[] values, boolean pendingRow) {
  }

  public void markStatus(int position, int status, boolean on) {
  }

  public void resetPending(boolean resolved) {
  }

  public boolean resetPending(long internalRow, boolean resolved) {
    return false;
  }

  public void resetPendingDeletes(boolean resolved) {
  }

  public boolean resetPendingDelete(long internalRow, boolean resolved) {
    return false;
  }

  public void loadSearchValues(Column[] columns, RowVariant[] values) {
  }

  /** Position of the first row from startRow on that matches the loaded search values, or -1. */
  public int locate(int startRow, int options) {
    return -1;
  }

  public int locate(int startRow, Column[] columns, RowVariant[] values, int options) {
    loadSearchValues(columns, values);
    return locate(startRow, options);
  }
}
