// Stand-in for the outside package com.borland.dx.dataset: a data set that owns its columns and its
// storage. With a Store set, open() asks the store's StoreInternals for the MatrixData; without one
// the rows are kept in memory (MemoryData), and they stay there across close and open.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TooManyListenersException;

public class StorageDataSet extends DataSet {
  MatrixData data;
  private MemoryData memory;
  private Store store;
  private String storeName;
  String tableName;
  private String schemaName;
  boolean resolvable = true;
  private SortDescriptor sort;
  private Resolver resolver;
  private StoreClassFactory storeClassFactory;
  CalcFieldsListener calcFieldsListener;
  CalcAggFieldsListener calcAggFieldsListener;
  AggManager aggManager;
  EditListener editListener;
  private boolean eventsEnabled = true;

  public StorageDataSet() {
    storage = this;
  }

  // ---- properties

  public void setColumns(Column[] newColumns) {
    boolean wasOpen = isOpen();
    if (wasOpen) {
      close(8);
    }
    Column[] oldColumns = columns;
    for (int i = 0; i < newColumns.length; i++) {
      newColumns[i].dataSet = this;
      newColumns[i].ordinal = i;
    }
    bind(newColumns);
    if (memory != null) {
      MemoryData moved = new MemoryData(newColumns);
      copyRows(memory, oldColumns, moved);
      memory = moved;
    }
    if (wasOpen) {
      open();
    }
  }

  // copies the rows of from into to by column name
  private void copyRows(MemoryData from, Column[] fromColumns, MemoryData to) {
    for (int r = 0; r < from.size(); r++) {
      Variant[] old = from.rowOrNull(r);
      if (old == null) {
        continue;
      }
      for (int i = 0; i < values.length; i++) {
        values[i].setUnassignedNull();
        for (int j = 0; j < fromColumns.length; j++) {
          if (fromColumns[j].getColumnName().equalsIgnoreCase(columns[i].getColumnName())) {
            values[i].setAs(columns[i].getDataType(), old[j]);
          }
        }
      }
      to.insertRow(this, values, 0);
    }
  }

  public Column[] getColumns() {
    return columns;
  }

  public Column[] cloneColumns() {
    Column[] copy = new Column[columns.length];
    for (int i = 0; i < copy.length; i++) {
      copy[i] = (Column) columns[i].clone();
    }
    return copy;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public int columnCount() {
    return columns.length;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  public Store getStore() {
    return store;
  }

  public void setStoreName(String storeName) {
    this.storeName = storeName;
  }

  public String getStoreName() {
    return storeName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setResolvable(boolean resolvable) {
    this.resolvable = resolvable;
  }

  public boolean isResolvable() {
    return resolvable;
  }

  /** The order of the rows; an open data set is reordered at once. */
  public void setSort(SortDescriptor sort) {
    this.sort = sort;
    reopenIndex();
  }

  public SortDescriptor getSort() {
    return sort;
  }

  /** The store's locale, or null without a store. */
  public Locale getLocale() {
    return store == null ? null : store.getLocale();
  }

  public Resolver getResolver() {
    return resolver;
  }

  public StoreClassFactory getStoreClassFactory() {
    return storeClassFactory;
  }

  /** True when a column or an edit listener may reject values. */
  public boolean hasValidations() {
    if (editListener != null) {
      return true;
    }
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].isRequired() || columns[i].getColumnChangeListener() != null) {
        return true;
      }
    }
    return false;
  }

  public StorageDataSet getDuplicates() {
    return store == null ? null : store.getStoreInternals().getDuplicates(this);
  }

  // ---- single listeners

  public void addEditListener(EditListener listener) throws TooManyListenersException {
    if (editListener != null && editListener != listener) {
      throw new TooManyListenersException();
    }
    editListener = listener;
  }

  public void removeEditListener(EditListener listener) {
    if (editListener == listener) {
      editListener = null;
    }
  }

  public void addCalcFieldsListener(CalcFieldsListener listener) throws TooManyListenersException {
    if (calcFieldsListener != null && calcFieldsListener != listener) {
      throw new TooManyListenersException();
    }
    calcFieldsListener = listener;
  }

  public void removeCalcFieldsListener(CalcFieldsListener listener) {
    if (calcFieldsListener == listener) {
      calcFieldsListener = null;
    }
  }

  public CalcFieldsListener getCalcFieldsListener() {
    return calcFieldsListener;
  }

  public void addCalcAggFieldsListener(CalcAggFieldsListener listener) throws TooManyListenersException {
    if (calcAggFieldsListener != null && calcAggFieldsListener != listener) {
      throw new TooManyListenersException();
    }
    calcAggFieldsListener = listener;
  }

  public void removeCalcAggFieldsListener(CalcAggFieldsListener listener) {
    if (calcAggFieldsListener == listener) {
      calcAggFieldsListener = null;
    }
  }

  public CalcAggFieldsListener getCalcAggFieldsListener() {
    return calcAggFieldsListener;
  }

  public void addLoadListener(LoadListener listener) {
    addListener(listener);
  }

  public void removeLoadListener(LoadListener listener) {
    removeListener(listener);
  }

  private final ArrayList<LoadListener> loadListeners = new ArrayList<LoadListener>();

  private void addListener(LoadListener listener) {
    if (listener != null && !loadListeners.contains(listener)) {
      loadListeners.add(listener);
    }
  }

  private void removeListener(LoadListener listener) {
    loadListeners.remove(listener);
  }

  /** Turns the data change events off (while a store loads or sorts) and back on. */
  public void enableDataSetEvents(boolean enable) {
    boolean wasOff = !eventsEnabled;
    eventsEnabled = enable;
    if (enable && wasOff && isOpen()) {
      dataChanged();
    }
  }

  public void statusMessage(int code, String message) {
    fireStatus(code, message);
  }

  // ---- open and close

  public void open() {
    if (isOpen()) {
      return;
    }
    fireOpen(0);
    aggManager = calcAggFieldsListener == null ? null : new AggManager(this, calcAggFieldsListener);
    if (store != null) {
      StoreInternals internals = store.getStoreInternals();
      synchronized (internals.getOpenMonitor(this)) {
        internals.attach(this);
        data = internals.open(this, null, 0, -1, aggManager, false);
        data.openData(this, false);
        data.addDataSet(this);
      }
    }
    else {
      if (memory == null) {
        memory = new MemoryData(columns);
      }
      data = memory;
    }
    if (values.length != columns.length) {
      bind(columns);
    }
    index = data.openIndex(this, false);
    row = 0;
    loadRow();
    fireOpen(1);
    fireAccess(1, 1);
    LoadEvent loaded = new LoadEvent(this);
    for (LoadListener l : new ArrayList<LoadListener>(loadListeners)) {
      l.dataLoaded(loaded);
    }
    fireNavigated();
  }

  public void close() {
    close(7);
  }

  // closes with an AccessEvent reason: 7 a plain close, 8 a change of structure
  final void close(int reason) {
    if (!isOpen()) {
      return;
    }
    post();
    fireOpen(2);
    if (index instanceof MemoryIndex) {
      index.close();
    }
    if (store != null) {
      data.closeDataSet(this, reason, aggManager, null, 0, false);
    }
    index = null;
    data = null;
    aggManager = null;
    row = -1;
    fireOpen(3);
    fireAccess(2, reason);
  }

  /** Removes every row: from the store when there is one, else from memory. */
  public void empty() {
    if (store != null) {
      close();
      store.getStoreInternals().empty(this);
    }
    else {
      boolean wasOpen = isOpen();
      close();
      memory = null;
      if (wasOpen) {
        open();
      }
    }
  }

  /** Drops the index of the current sort from the storage. */
  public void dropIndex() {
    boolean wasOpen = isOpen();
    if (!wasOpen) {
      open();
    }
    data.dropIndex(this);
    if (!wasOpen) {
      close();
    }
  }

  // ---- rows

  public void addRow(DataRow row) {
    addRowReturnInternalRow(row);
  }

  /** Moves to the first row whose columns equal those of values (matched by name). */
  public boolean locate(ReadWriteRow values, int options) {
    checkOpen();
    post();
    RowVariant[] search = valuesFrom(values);
    Column[] searchColumns = new Column[values.columns.length];
    for (int i = 0; i < searchColumns.length; i++) {
      searchColumns[i] = getColumn(values.columns[i].getColumnName());
    }
    int found = index.locate(0, searchColumns, search, options);
    return found >= 0 && goToRow(found);
  }

  // a row of this data set's width with the same-named values of row
  final RowVariant[] valuesFrom(ReadRow row) {
    RowVariant[] result = new RowVariant[columns.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = new RowVariant(columns[i].getDataType());
    }
    Variant v = new Variant();
    for (int j = 0; j < row.columns.length; j++) {
      int i = ordinalOf(row.columns[j].getColumnName());
      row.getValue(j, v);
      result[i].setAs(columns[i].getDataType(), v);
      result[i].changed = true;
    }
    return result;
  }

  // the stored row with the changed columns' values of row
  final void updateStoredRow(long internalRow, DataRow row, Column[] changedColumns) {
    checkOpen();
    RowVariant[] values = new RowVariant[columns.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = new RowVariant(columns[i].getDataType());
      data.getVariant(internalRow, i, values[i]);
    }
    Variant v = new Variant();
    for (int j = 0; j < changedColumns.length; j++) {
      int i = ordinalOf(changedColumns[j].getColumnName());
      row.getValue(row.ordinalOf(changedColumns[j].getColumnName()), v);
      values[i].setAs(columns[i].getDataType(), v);
      values[i].changed = true;
    }
    data.updateRow(internalRow, null, values, changedColumns);
    storedRowChanged(internalRow);
    if (eventsEnabled) {
      fireDataChanged(DataChangeEvent.ROW_CHANGE_POSTED, index.findClosest(internalRow));
    }
  }

  final void deleteStoredRow(long internalRow) {
    checkOpen();
    int position = index.findClosest(internalRow);
    data.deleteRow(internalRow);
    storedRowChanged(-1);
    if (eventsEnabled) {
      fireDataChanged(DataChangeEvent.ROW_DELETED, position);
    }
  }

  final void dataChanged() {
    if (!isOpen()) {
      return;
    }
    storedRowChanged(-1);
    if (eventsEnabled) {
      fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
    }
  }

  // computes the calculated and aggregated columns of every row again
  final void recalc(AggManager aggManager) {
    if (!isOpen() || (calcFieldsListener == null && aggManager == null)) {
      return;
    }
    for (int p = 0; p < getRowCount(); p++) {
      long internalRow = index.internalRow(p);
      DataRow calcRow = new DataRow(this);
      data.getRowData(internalRow, calcRow.values);
      if (calcFieldsListener != null) {
        calcFieldsListener.calcFields(calcRow, calcRow, true);
        data.updateRow(internalRow, null, calcRow.values, null);
      }
      if (aggManager != null) {
        aggManager.add(calcRow, (int) internalRow);
      }
    }
    dataChanged();
  }
}
