// Stand-in for the outside package com.borland.dx.dataset: a StorageDataSet whose columns can be
// added, changed and dropped. Without a store, the rows in memory follow at once; with one, an open
// data set has the store's storage restructured through restructure().
package com.borland.dx.dataset;

public class TableDataSet extends StorageDataSet {
  public TableDataSet() {
  }

  public Column hasColumn(String columnName) {
    return findColumn(columnName);
  }

  private Column[] withColumns(Column[] newColumns, int reason, Column oldColumn, Column newColumn) {
    if (isOpen() && getStore() != null) {
      data.prepareRestructure(this);
      if (reason == 3) {
        data.addColumn(newColumn);
      }
      else if (reason == 4) {
        data.dropColumn(oldColumn.getOrdinal());
      }
      else {
        data.changeColumn(oldColumn.getOrdinal(), oldColumn, newColumn);
      }
      for (int i = 0; i < newColumns.length; i++) {
        newColumns[i].dataSet = this;
        newColumns[i].ordinal = i;
      }
      bind(newColumns);
      loadRow();
    }
    else {
      setColumns(newColumns);
    }
    if (isOpen()) {
      AccessEvent event = new AccessEvent(this, 1, reason, oldColumn, newColumn,
          oldColumn == null ? -1 : oldColumn.ordinal, newColumn == null ? -1 : newColumn.ordinal);
      for (AccessListener l : accessListeners()) {
        l.accessChange(event);
      }
    }
    return newColumns;
  }

  public void addColumn(Column column) {
    if (hasColumn(column.getColumnName()) != null) {
      DataSetException.duplicateColumn(column.getColumnName());
    }
    Column[] newColumns = new Column[columns.length + 1];
    System.arraycopy(columns, 0, newColumns, 0, columns.length);
    newColumns[columns.length] = column;
    withColumns(newColumns, 3, null, column);
  }

  public void dropColumn(String columnName) {
    Column old = getColumn(columnName);
    Column[] newColumns = new Column[columns.length - 1];
    for (int i = 0, j = 0; i < columns.length; i++) {
      if (columns[i] != old) {
        newColumns[j++] = columns[i];
      }
    }
    withColumns(newColumns, 4, old, null);
  }

  public void changeColumn(int ordinal, Column column) {
    Column old = getColumn(ordinal);
    Column[] newColumns = columns.clone();
    newColumns[ordinal] = column;
    withColumns(newColumns, 5, old, column);
  }

  public boolean getNeedsRestructure() {
    return isOpen() && data.getNeedsRestructure();
  }

  /** Has the store rebuild its storage for the changed columns, then reopens. */
  public void restructure() {
    checkOpen();
    data.prepareRestructure(this);
    data.restructure(this, getCalcFieldsListener(), getCalcAggFieldsListener());
    data.commitRestructure(this);
    close(8);
    open();
  }

  public boolean indexExists(SortDescriptor sort, Object rowFilter) {
    checkOpen();
    return data.indexExists(sort, (RowFilterListener) rowFilter);
  }

  public boolean dropIndex(SortDescriptor sort, Object rowFilter) {
    checkOpen();
    return data.dropIndex(sort, getLocale(), (RowFilterListener) rowFilter, 0, 0);
  }
}
