/*
 * Keeps a set of rows in the row set attached at construction and rejects duplicates. insertRow
 * copies all values into rowCache and asks rowStore to insert, raising a duplicate key error when
 * that fails; updateStoreRow writes out the current row and re-inserts the new values, and
 * deleteStoreRow writes at the given position. A single IndexCursor is created lazily by
 * createIndex and closed by release.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

class IndexDefinition extends CursorEvent {
  /**
   * Created on the first createIndex call and shared by later ones until release closes it.
   */
  private IndexCursor index;
  Column columns[];
  int keyCount;

  public void updateProperties(StorageDataSet dataset) {
  }

  /**
   * Clearing the field after close lets a later createIndex build a new cursor instead of
   * returning a closed one.
   */
  void release() {
    if (index != null) {
      index.close();
      index = null;
    }
    super.release();
  }

  public void openData(StorageDataSet dataset, boolean tempTable) {
  }

  /**
   * As in DataHolder, the long key is truncated to int and the returned rowVariants array is the
   * cursor's own.
   */
  final RowVariant[] fetchRow(long key) {
    int k = (int) key;
    rowStore.seekRow(k);
    rowCache.assignVariantOffsets(((Cursor) rowCache).rowVariants);
    return ((Cursor) rowCache).rowVariants;
  }

  final void seekRow(long key) {
    rowStore.seekRow((int) key);
  }

  public final void restoreStoreRow(long pnt) {
  }

  /**
   * Relies on a prior seek having set rowStore.currentRow: only the first keyCount values go into
   * rowCache, the current row is written out the way deleteStoreRow does for a key, and then the
   * full row goes through insertRow, which can raise a duplicate key error.
   */
  public void updateStoreRow(long key, RowVariant[] newRowVar, 
                             Column[] changedColumns) {
    rowCache.writeVariants(newRowVar, 0, keyCount);
    rowStore.writeValueAt(rowStore.currentRow);
    insertRow(null, newRowVar, 2);
  }

  public void emptyStoreRow(long key) {
  }

  public void deleteStoreRow(long key) {
    rowStore.writeValueAt((int) key);
  }

  /**
   * The keyCount argument is unused and all values are copied; a successful insert returns -1
   * rather than a row position.
   */
  public long insertRow(ReadRow storageDataRow, RowVariant[] newRowVar,
      int keyCount) {
    rowCache.writeVariants(newRowVar, 0, newRowVar.length);
    if (rowStore.beginInsert(rowCache, false)) {
      return -1;
    }
    DataStoreException.throwDuplicateKeyError();
    return 0;
  }

  /**
   * The options and maxKeys of the first call fix the cursor; later calls get the same one and
   * their arguments are ignored.
   */
  public DirectIndex createIndex(StorageDataSet dataset, SortDescriptor sort,
                                 RowFilterListener filter,
                                 DataRow startKey, RowVariant[] endKeyVars,
                                 int options, int maxKeys) {
    if (index == null) {
      index = new IndexCursor(this, options, maxKeys);
    }
    return index;
  }

  IndexDefinition(TableOwner owner, Object monitor, Column[] theColumns,
                  int keys, String name, RowSetImpl set) {
    super(owner, name, monitor);
    // keyCount is how many leading values updateStoreRow copies before writing out the current
    // row.
    keyCount = keys;
    columns = theColumns;
    attach2(set);
    initColumns(theColumns);
  }

  public boolean openPersistentIndexes() {
    return false;
  }
}
