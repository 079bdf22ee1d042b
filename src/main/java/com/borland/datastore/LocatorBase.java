/*
 * Base for locators over a row set. Positions and internal rows are the same numbers, nothing is
 * maintained, and store updates do nothing. Search values are bound by column ordinal and kept in
 * ordinal order, with the variant array moved in step with the ordinals.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.RowVariant;

abstract class LocatorBase extends DataIndex {
  RowSetImpl rowStore;
  CursorWrapper rowAccess;
  CursorWrapper keyAccess;
  String indexName;
  RowVariant[] sortedVariants;
  int[] sortOrder;
  DataStoreConnection connection;

  public void note(int event) {
    rowStore.handleEvent(event);
  }

  // insertion sort of the bound columns by ordinal
  final void sortByOrdinal() {
    for (int i = 1; i < sortOrder.length; i++) {
      for (int j = i; j > 0 && sortOrder[j] < sortOrder[j - 1]; j--) {
        int ordinal = sortOrder[j];
        sortOrder[j] = sortOrder[j - 1];
        sortOrder[j - 1] = ordinal;
        RowVariant variant = sortedVariants[j];
        sortedVariants[j] = sortedVariants[j - 1];
        sortedVariants[j - 1] = variant;
      }
    }
  }

  /**
   * Arrays are reallocated only when the column count changes. Each slot takes the variant at that
   * column's ordinal, so vars must be indexed by ordinal.
   */
  final void bindColumns(Column[] cols, RowVariant[] vars) {
    if (sortOrder == null || sortOrder.length != cols.length) {
      sortOrder = new int[cols.length];
      sortedVariants = new RowVariant[cols.length];
    }

    for (int i = 0; i < cols.length; ++i) {
      sortOrder[i] = cols[i].getOrdinal();
      sortedVariants[i] = vars[sortOrder[i]];
    }

  }

  /**
   * Example: ordinals 4, 1, 3 end as 1, 3, 4, with their variants reordered the same way.
   */
  public void loadSearchValues(Column[] cols, RowVariant[] vars) {
    bindColumns(cols, vars);
    sortByOrdinal();
  }

  /**
   * rowStore is cleared after detaching, so the locator cannot be used afterwards.
   */
  public void close() {
    rowStore.detach();
    rowStore = null;
  }

  public void updateStore(long row) {
  }

  public void loadStore(long row) {
  }

  public boolean addStore(long row) {
    return false;
  }

  public void deleteStore(long row) {
  }

  public void delete(long row) {
  }

  public boolean isMaintained() {
    return false;
  }

  /**
   * Returns -1 for an empty store.
   */
  public final int lastRow() {
    return rowStore.getRowCount() - 1;
  }

  public int findClosest(long row) {
    return (int) row;
  }

  public int findClosest(long row, int pos) {
    return findClosest(row);
  }

  public long internalRow(int pos) {
    return pos;
  }

  int indexOf(RowSource source) {
    return -1;
  }


  /**
   * Takes the row store from index, so index must already be attached. rowAccess is the store's
   * cursor view and keyAccess its main view.
   */
  LocatorBase(CursorEvent index, int visibleMask, int invisibleMask) {
    super(index, visibleMask, invisibleMask);
    this.rowStore = index.rowStore;
    rowAccess = rowStore.getCursorView();
    keyAccess = rowStore.getMainView();
  }
}
