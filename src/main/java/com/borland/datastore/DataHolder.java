/*
 * Adapts a TableOwner's row set into a dx Store and StoreInternals so a StorageDataSet can read it
 * in place. Reads go to rowStore: fetchRow and seekRow position it by key, and fetchVariant
 * delegates to getVariant, while each index request gets a new IndexLocator over this holder.
 * Insert, delete, empty, open and property updates call throwUnsupported, restructuring is
 * refused, updates, restores and column changes do nothing, and isReadOnly reports true for every
 * table. Locale and the open monitor come from storage.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class DataHolder extends CursorEvent implements StoreInternals, Store {

  StoreLink link;
  int currentRow = -1;

  /**
   * The owner's row set goes to the superclass constructor and is attached here; rowCache is then
   * taken as rowStore's cursor view, which fetchRow casts to Cursor, so it has to be assigned
   * before any fetch.
   */
  DataHolder(TableOwner owner) {
    super(owner, null, owner.getRowSet());
    attach2(owner.getRowSet());
    rowCache = rowStore.getCursorView();
  }

//------------------------------------------------- Start Implementing StoreInternals API
  public final boolean exists(StorageDataSet dataset) {
    // Reports no dataset as existing, whatever is passed.
    return false;
  }

  public void delete(StorageDataSet dataset) {
    throwUnsupported();
  }

  public void rename(String oldName, String newName) {
    throwUnsupported();
  }

  /**
   * Ignores every argument and returns a fresh IndexLocator over this holder on each call; nothing
   * is cached.
   */
  public DirectIndex createIndex(StorageDataSet dataset, SortDescriptor sort,
                                 RowFilterListener filter,
                                 DataRow startKey, RowVariant[] endKeyVars,
                                 int options, int maxKeys) {
    return new IndexLocator(this);
  }
//------------------------------------------------- End Implementing StoreInternals API

//------------------------------------------------- Start Implementing Store API
  final void fetchVariant(DataSet set, long key, int column, Variant value) {
    // The dataset argument is unused; key and column go straight to getVariant.
    getVariant(key, column, value);
  }

  /**
   * Narrows the key to int, so keys above Integer.MAX_VALUE wrap: 4294967297L seeks row 1. After
   * the seek, rowCache assigns variant offsets into the Cursor's rowVariants, and that same array
   * is returned rather than a copy, so the next fetch reuses it.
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

  /**
   * Writes of single values are dropped without error.
   */
  final void storeVariant(long key, int column, Variant newRowVar) {
  }

  public long insertRow(ReadRow storageDataRow, RowVariant[] newRowVar,
                        int keyCount) {
    throwUnsupported();
    return 0;
  }

  public void deleteStoreRow(long key) {
    throwUnsupported();
  }

  /**
   * Updates and restores are silent no-ops, unlike insert, delete and empty, which call
   * throwUnsupported.
   */
  public void updateStoreRow(long key, RowVariant[] newRowVar,
                             Column[] changedColumns) {
  }

  public void restoreStoreRow(long key) {
  }

  public void emptyStoreRow(long key) {
    throwUnsupported();
  }

  /**
   * Column additions, drops, changes and moves are all accepted and ignored.
   */
  public final void addColumn(Column column) {
  }

  public final void dropColumn(int col) {
  }

  public final void changeColumn(int col, Column oldColumn, Column newColumn) {
  }

  public final void moveColumn(int col, int delta) {
  }

  /**
   * Restructuring is refused through DataStoreException before anything changes.
   */
  public void prepareRestructure(StorageDataSet dataset) {
    DataStoreException.throwCannotRestructure();
  }

  public StorageDataSet[] empty(StorageDataSet dataset) {
    throwUnsupported();
    return null;
  }

  public void open() {
    throwUnsupported();
  }

  public boolean isDataStore() {
    return false;
  }

  /**
   * The holder serves as its own Store for any dataset.
   */
  public Store opening(StorageDataSet dataset) {
    return this;
  }

  public Locale getLocale() {
    return storage.getLocale();
  }

  public void attach(StorageDataSet dataset) {
  }

  public void openData(StorageDataSet dataset, boolean tempTable) {
  }

  /**
   * Returns the holder itself as the matrix, whatever column and row counts are requested.
   */
  public MatrixData open(StorageDataSet dataset, MatrixData to, int cols,
                         int rows, AggManager agg, boolean blocking) {
    return this;
  }

  /**
   * Every table name is reported read-only.
   */
  public boolean isReadOnly(String tableName) {
    return true;
  }

  /**
   * Closing hands back no matrix data.
   */
  public MatrixData closeDataSet(StorageDataSet dataset, int dataChanges,
                                 AggManager agg,
                                 StorageDataSet destination, int options,
                                 boolean blocking) {
    return null;
  }

  /**
   * Any column is reported as sortable.
   */
  public final boolean isSortable(Column column) {
    return true;
  }

  public void updateProperties(StorageDataSet dataset) {
    throwUnsupported();
  }

  /**
   * No duplicates set is produced.
   */
  public StorageDataSet getDuplicates(StorageDataSet dataset) {
    return null;
  }

  public void deleteDuplicates(StorageDataSet dataset) {
    throwUnsupported();
  }
//------------------------------------------------- Finish Implementing Store API


  public StoreInternals getStoreInternals() {
    // The same object acts as both Store and StoreInternals.
    return this;
  }

  /**
   * Every dataset shares the sync object of storage.store as its open monitor.
   */
  public Object getOpenMonitor(StorageDataSet set) {
    return storage.store.getSyncObject();
  }
}
