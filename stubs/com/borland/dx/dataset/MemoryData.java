// Stand-in for the outside package com.borland.dx.dataset: the rows of a StorageDataSet that has no
// store, kept in memory. Internal row ids are list positions; a deleted row leaves a null.
package com.borland.dx.dataset;

import java.util.ArrayList;

final class MemoryData extends MatrixData {
  final Column[] columns;
  private final ArrayList<Variant[]> rows = new ArrayList<Variant[]>();
  private final ArrayList<MemoryIndex> indexes = new ArrayList<MemoryIndex>();
  private int rowCount;

  MemoryData(Column[] columns) {
    this.columns = columns;
  }

  Variant[] row(long internalRow) {
    Variant[] row = internalRow >= 0 && internalRow < rows.size() ? rows.get((int) internalRow) : null;
    if (row == null) {
      DataSetException.noRow();
    }
    return row;
  }

  int size() {
    return rows.size();
  }

  Variant[] rowOrNull(int internalRow) {
    return rows.get(internalRow);
  }

  public int getRowCount() {
    return rowCount;
  }

  public void getVariant(long internalRow, int ordinal, Variant value) {
    value.setVariant(row(internalRow)[ordinal]);
  }

  public long insertRow(ReadRow source, RowVariant[] values, int status) {
    Variant[] row = new Variant[columns.length];
    for (int i = 0; i < row.length; i++) {
      row[i] = new Variant();
      row[i].setVariant(values[i]);
    }
    rows.add(row);
    rowCount++;
    long internalRow = rows.size() - 1;
    for (MemoryIndex index : indexes) {
      index.addStore(internalRow);
    }
    return internalRow;
  }

  public void updateStoreRow(long internalRow, RowVariant[] values, Column[] changedColumns) {
    Variant[] row = row(internalRow);
    for (int i = 0; i < row.length; i++) {
      if (values[i].changed || changedColumns == null) {
        row[i].setVariant(values[i]);
      }
    }
    for (MemoryIndex index : indexes) {
      index.updateStore(internalRow);
    }
  }

  public void deleteRow(long internalRow) {
    row(internalRow);
    rows.set((int) internalRow, null);
    rowCount--;
    for (MemoryIndex index : indexes) {
      index.deleteStore(internalRow);
    }
  }

  /** An index in the data set's sort order that is kept up to date from then on. */
  public DirectIndex openIndex(DataSet dataSet, boolean forceCommit) {
    StorageDataSet storage = dataSet.getStorageDataSet();
    MemoryIndex index = new MemoryIndex(this, storage.getSort(), dataSet.getRowFilterListener());
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i) != null) {
        index.addStore(i);
      }
    }
    indexes.add(index);
    return index;
  }

  void closeIndex(MemoryIndex index) {
    indexes.remove(index);
  }
}
