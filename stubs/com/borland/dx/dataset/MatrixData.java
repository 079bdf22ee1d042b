// Stand-in for the outside package com.borland.dx.dataset: the storage behind a StorageDataSet. A
// store subclasses it; rows are addressed by internal row id and ordered by DirectIndexes. What a
// storage cannot do throws; the hooks that only inform do nothing by default. The static helpers
// let the store reach into a data set.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.Locale;

public abstract class MatrixData {
  private final ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
  private InternalRow internalReadRow;
  private String calcAggFieldsName;
  private String calcFieldsName;
  private LoadCancel loadCancel;

  public MatrixData() {
  }

  // ---- static helpers used by stores

  public static MatrixData getData(StorageDataSet dataSet) {
    return dataSet.data;
  }

  public static void closeStorage(StorageDataSet dataSet, int reason, boolean closeViews) {
    dataSet.close(reason);
  }

  public static void setResolvable(StorageDataSet dataSet, int resolvable) {
    dataSet.resolvable = resolvable != 0;
  }

  public static void setTableName(StorageDataSet dataSet, String tableName) {
    dataSet.tableName = tableName;
  }

  public static void setStorageDataSet(DataSetView view, StorageDataSet dataSet) {
    view.setStorageDataSet(dataSet);
  }

  /** Rereads the current row and tells the data set's listeners that its data changed. */
  public static void processDataChanged(StorageDataSet dataSet) {
    dataSet.dataChanged();
  }

  public static void updateRow(StorageDataSet dataSet, long internalRow, DataRow row, Column[] changedColumns) {
    dataSet.updateStoredRow(internalRow, row, changedColumns);
  }

  public static void deleteRow(StorageDataSet dataSet, long internalRow) {
    dataSet.deleteStoredRow(internalRow);
  }

  public static void calcFields(StorageDataSet dataSet, DataRow row) {
    if (dataSet.calcFieldsListener != null) {
      dataSet.calcFieldsListener.calcFields(row, row, true);
    }
  }

  public static AggManager getAggManager(StorageDataSet dataSet) {
    return dataSet.aggManager;
  }

  /** A slot for each calculated column, or null when the data set computes none. */
  public static Variant[] getCalcFieldsValues(StorageDataSet dataSet) {
    if (dataSet.calcFieldsListener == null) {
      return null;
    }
    int count = 0;
    for (int i = 0; i < dataSet.columns.length; i++) {
      if (dataSet.columns[i].getCalcType() == 2) {
        count++;
      }
    }
    Variant[] values = new Variant[count];
    for (int i = 0; i < count; i++) {
      values[i] = new Variant();
    }
    return values;
  }

  /** Table and column names compare without regard to case. */
  public static boolean identifierEquals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  // ---- data sets using this storage

  public void addDataSet(DataSet dataSet) {
    if (!dataSets.contains(dataSet)) {
      dataSets.add(dataSet);
    }
  }

  public void removeDataSet(DataSet dataSet) {
    dataSets.remove(dataSet);
  }

  /** Tells the data sets using this storage that a stored row changed. */
  public void notifyRow(long internalRow, boolean shared, boolean posted) {
    for (DataSet ds : new ArrayList<DataSet>(dataSets)) {
      ds.storedRowChanged(internalRow);
    }
  }

  /** Tells the data sets using this storage to reread their current row. */
  public void refreshRow(int row, boolean shared, boolean posted) {
    for (DataSet ds : new ArrayList<DataSet>(dataSets)) {
      ds.storedRowChanged(-1);
    }
  }

  public MatrixData getData() {
    return this;
  }

  // ---- opening and closing

  public void openData(StorageDataSet dataSet, boolean create) {
  }

  public void updateProperties(StorageDataSet dataSet) {
  }

  public MatrixData closeDataSet(StorageDataSet dataSet, int reason, AggManager aggManager,
                                 StorageDataSet otherSet, int status, boolean force) {
    removeDataSet(dataSet);
    if (aggManager != null) {
      aggManager.close();
    }
    return this;
  }

  public void setLoadCancel(StorageDataSet dataSet, LoadCancel cancel) {
    loadCancel = cancel;
  }

  public void cancelOperation() {
    LoadCancel cancel = loadCancel;
    if (cancel != null) {
      cancel.cancelLoad();
    }
  }

  // ---- rows

  public int getRowCount() {
    DataSetException.notSupported();
    return 0;
  }

  public boolean isEmpty() {
    return getRowCount() == 0;
  }

  public void getVariant(long internalRow, int ordinal, Variant value) {
    DataSetException.notSupported();
  }

  public void getRowData(long internalRow, Variant[] values) {
    for (int i = 0; i < values.length; i++) {
      getVariant(internalRow, i, values[i]);
    }
  }

  public long insertRow(ReadRow row, RowVariant[] values, int status) {
    DataSetException.notSupported();
    return 0;
  }

  public void updateRow(long internalRow, Variant[] originalValues, RowVariant[] values, Column[] changedColumns) {
    updateStoreRow(internalRow, values, changedColumns);
  }

  public void updateStoreRow(long internalRow, RowVariant[] values, Column[] changedColumns) {
    DataSetException.notSupported();
  }

  public void deleteRow(long internalRow) {
    DataSetException.notSupported();
  }

  public long replaceLoadedRow(long internalRow, ReadWriteRow row, RowVariant[] values, int status) {
    if (internalRow != -1) {
      deleteRow(internalRow);
    }
    return insertRow(row, values, status);
  }

  /** A row reader over this storage for row filters. */
  public InternalRow getInternalReadRow(StorageDataSet dataSet) {
    if (internalReadRow == null) {
      internalReadRow = new InternalRow(this, dataSet.getColumns());
    }
    return internalReadRow;
  }

  public void clearInternalReadRow() {
    internalReadRow = null;
  }

  // ---- row status and changes

  public void resetPendingStatus(boolean resolved) {
  }

  public void resetPendingStatus(long internalRow, boolean resolved) {
  }

  public int getInsertedRowCount() {
    return 0;
  }

  public int getUpdatedRowCount() {
    return 0;
  }

  public int getDeletedRowCount() {
    return 0;
  }

  public void getInsertedRows(StorageDataSet dataSet, DataSetView view) {
    DataSetException.notSupported();
  }

  public void getUpdatedRows(StorageDataSet dataSet, DataSetView view) {
    DataSetException.notSupported();
  }

  public void getDeletedRows(StorageDataSet dataSet, DataSetView view) {
    DataSetException.notSupported();
  }

  // ---- indexes

  public DirectIndex openIndex(DataSet dataSet, boolean forceCommit) {
    DataSetException.notSupported();
    return null;
  }

  public DirectIndex[] getIndices() {
    return new DirectIndex[0];
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return false;
  }

  public void dropIndex(DataSet dataSet) {
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int options) {
    return false;
  }

  public void freeFetchIndex() {
  }

  public int[] getRequiredOrdinals() {
    return new int[0];
  }

  // ---- structure

  public boolean getNeedsRestructure() {
    return false;
  }

  public void prepareRestructure(StorageDataSet dataSet) {
  }

  public void commitRestructure(StorageDataSet dataSet) {
  }

  public void addColumn(Column column) {
    DataSetException.notSupported();
  }

  public void dropColumn(int ordinal) {
    DataSetException.notSupported();
  }

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
    DataSetException.notSupported();
  }

  public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcListener,
                                CalcAggFieldsListener calcAggListener) {
    DataSetException.notSupported();
    return null;
  }

  // ---- calculated columns

  public boolean canCalc() {
    return true;
  }

  public void setCalcNames(String calcAggFieldsName, String calcFieldsName) {
    this.calcAggFieldsName = calcAggFieldsName;
    this.calcFieldsName = calcFieldsName;
  }

  public String getCalcAggFieldsName() {
    return calcAggFieldsName;
  }

  public String getCalcFieldsName() {
    return calcFieldsName;
  }

  /** True when the data set's calculation listeners are not the ones the storage last used. */
  public boolean needsRecalc(StorageDataSet dataSet) {
    return !sameName(calcFieldsName, dataSet.calcFieldsListener)
        || !sameName(calcAggFieldsName, dataSet.calcAggFieldsListener);
  }

  private static boolean sameName(String name, Object listener) {
    return listener == null ? name == null : listener.getClass().getName().equals(name);
  }

  public void notifyRecalc(StorageDataSet dataSet) {
    setCalcNames(dataSet.calcAggFieldsListener == null ? null : dataSet.calcAggFieldsListener.getClass().getName(),
                 dataSet.calcFieldsListener == null ? null : dataSet.calcFieldsListener.getClass().getName());
  }

  public void recalc(StorageDataSet dataSet, AggManager aggManager) {
    dataSet.recalc(aggManager);
  }
}
