/*
 * Adapts a store's row set to the dataset matrix interface. A subclass supplies seekRow and
 * fetchRow. attach2 sets rowStore, and initColumns then validates the columns and builds the typed
 * variants of rowCache. Reads go through that cache and are translated by indexMap when one is
 * set. Reads synchronize on monitor, which is the object itself unless another is passed in.
 * Change tracking is mostly stubbed: status reads as 0 and original row ids as -1.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

abstract class CursorEvent extends IndexData {
  ColumnMap indexMap;
  TableOwner storage;
  RowSetImpl rowStore;
  StreamProperties streamProps;
  CursorWrapper rowCache;
  String indexName;
  Object monitor;

  void resetHook() {
  }

  /**
   * The same keyFormat object matches at once. Otherwise a request with sort indexes needs a map
   * that agrees with it, and one without sort indexes matches only an unmapped cursor.
   */
  final boolean matchesProperties(StreamProperties props) {
    if (props.keyFormat == indexMap)
      return true;

    if (props.sortIndexes != null)
      if (indexMap == null)
        return false;
      else
        return indexMap.matches(props);
    else
      return (indexMap == null);
  }

  public void getOriginalVariant(long row, int ordinal, Variant value) {
    throwUnsupported();
  }

  /**
   * Must run before initColumns and getRowCount, which both read rowStore. If the store's cursor
   * view has a row cache, that cache is given this object's monitor as its owner.
   */
  final void attach2(RowSetImpl store) {
    rowStore = store;
    if (((Cursor) rowStore.navView).rowCache != null)
      ((Cursor) rowStore.navView).rowCache.setOwner(getDataMonitor());
  }

  void noteRow(int event) {
    rowStore.handleEvent(event);
  }

  public final MatrixData setColumns(StorageDataSet dataSet, Column[] columns) {
    return this;
  }

  /**
   * Closes otherSet before the storage close and aggManager after it, and returns the storage's
   * result.
   */
  public MatrixData closeDataSet(StorageDataSet dataSet, int reason, AggManager aggManager, StorageDataSet otherSet, int status, boolean flag) {
    if (otherSet != null)
      otherSet.close();

    MatrixData data = storage.closeDataSet(dataSet, reason, false, status, flag);
    if (aggManager != null)
      aggManager.close();

    return data;
  }

  void attachMap(ColumnMap map) {
  }

  ColumnMap getMap() {
    return indexMap;
  }

  /**
   * Every column is checked first, so one bad type stops the method before rowCache is touched.
   * With a map, the variants follow the mapped table's columns rather than cols.
   */
  final void initColumns(Column[] cols) {
    for (int i = 0; i < cols.length; ++i) {
      Column col = cols[i];
      if (!validColumnType(col))
        DataSetException.invalidColumnType(col);
    }

    rowCache = rowStore.getCursorView();
    if (indexMap == null)
      ((Cursor) rowCache).rowVariants = createRowVariants(cols);
    else
      ((Cursor) rowCache).rowVariants = createRowVariants(indexMap.table.getColumns());
  }

  public boolean getNeedsRestructure() {
    return false;
  }

  public void commitRestructure(StorageDataSet dataSet) {
  }

  public void prepareRestructure(StorageDataSet dataSet) {
  }

  /**
   * Without a map, the same array is returned unchanged.
   */
  final RowVariant[] mapVariants(RowVariant[] vars) {
    if (indexMap == null)
      return vars;
    else
      return indexMap.mapRowVariants(vars, ((Cursor) rowCache).rowVariants);
  }

  /**
   * Column edits go only through indexMap, so they need a mapped cursor.
   */
  public void moveColumn(int from, int to) {
    indexMap.moveColumn(from, to);
  }

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
    throwUnsupported();
  }

  public void dropColumn(int ordinal) {
    indexMap.removeColumn(ordinal);
  }

  public void addColumn(Column column) {
    checkColumn(column);
    indexMap.addColumn(column);
  }

  static final void checkColumn(Column col) {
    if (!isSupportedType(col))
      DataSetException.invalidColumnType(col);
  }

  public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcListener, CalcAggFieldsListener calcAggListener) {
    throwUnsupported();
    return null;
  }

  /**
   * Detaches the store once; later calls do nothing because rowStore is cleared.
   */
  void release() {
    if (rowStore != null) {
      rowStore.detach();
      rowStore = null;
    }
  }

  /**
   * Returns true for the thirteen listed data type codes and false for every other code.
   */
  private static final boolean isSupportedType(Column col) {
    switch (col.getDataType()) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return true;
    }
    return false;
  }

  /**
   * Auto-increment columns are limited to two data types and need a store at or above the required
   * version. After that, the same type check applies as for any column.
   */
  public final boolean validColumnType(Column col) {
    if (col.isAutoIncrement()) {
      if ((col.getDataType() != 4) && (col.getDataType() != 5))
        return false;

      if (storage.store.version < 524288)
        DataStoreException.throwOlderVersion(storage.store.getFileName());
    }

    return isSupportedType(col);
  }

  public final boolean copyStreams() {
    return false;
  }

  public void setStatus(long row, int status) {
  }

  public int getStatus(long row) {
    return 0;
  }

  public int getOriginalRowId(long row) {
    return -1;
  }

  public void setResolved(long row, boolean resolved) {
  }

  public void getOriginalRow(long row, Variant[] vars) {
  }

  public void getModifiedRows(DataSet inserted, DataSet deleted, DataSet updated) {
  }

  public final int getRowCount() {
    return rowStore.getRowCount();
  }

  public void getDeletedRows(DataSet deleted) {
  }

  final RowSetImpl getStore() {
    return rowStore;
  }

  /**
   * Skips the copy when fetchRow hands back the caller's own array. With a map, indexMap moves the
   * values to their mapped positions.
   */
  public void getRowData(long row, Variant[] vars) {
    synchronized (monitor) {
      RowVariant[] rvars = fetchRow(row);
      if (indexMap == null) {
        if (vars != rvars)
          for (int col = 0; col < vars.length; col++)
            vars[col].setVariant(rvars[col]);
      }
      else
        indexMap.mapVariants(rvars, vars);
    }
  }

  /**
   * Example: with ordinals[2] = 5 this reads cache column 5. With ordinals[2] = -1, or an empty
   * store, v becomes unassigned null and no seek happens.
   */
  public final void getVariant(long row, int column, Variant v) {
    synchronized (monitor) {
      if (rowStore.getRowCount() > 0 && (indexMap == null || indexMap.ordinals[column] > -1)) {
        column = indexMap == null ? column : indexMap.ordinals[column];
        seekRow(row);
        v.setVariant(rowCache.getValue(column));
      }
      else
        v.setUnassignedNull();
    }
  }

  abstract void seekRow(long row);

  abstract RowVariant[] fetchRow(long row);

  /**
   * Creates one variant per column, typed by that column's data type, in column order.
   */
  final static RowVariant[] createRowVariants(Column[] cols) {
    RowVariant[] vars = new RowVariant[cols.length];
    for (int i = 0; i < vars.length; i++)
      vars[i] = new RowVariant(cols[i].getDataType());

    return vars;
  }

  final void throwUnsupported() {
    DataStoreException.throwStoreOperationUnsupported();
  }

  public Object getDataMonitor() {
    return monitor;
  }

  /**
   * A null monitor makes this object its own lock, so getRowData and getVariant always have
   * something to synchronize on.
   */
  CursorEvent(TableOwner storage, String indexName, Object monitor) {
    this.storage = storage;
    this.indexName = indexName;
    if (monitor == null)
      this.monitor = this;
    else
      this.monitor = monitor;
  }
}
