// Stand-in for the outside package com.borland.dx.dataset: a MatrixData that keeps a list of
// DirectIndexes (plus the insert, update and delete indexes of a resolvable store) and keeps them
// in step as rows change. A store supplies the row storage (createIndex and the ...StoreRow calls).
package com.borland.dx.dataset;

import java.util.Locale;

public abstract class IndexData extends MatrixData {
  protected DirectIndex[] indexes = new DirectIndex[0];
  protected int indexesLength;
  protected DirectIndex insertIndex;
  protected DirectIndex updateIndex;
  protected DirectIndex deleteIndex;
  protected boolean resolvable;
  protected boolean saveOriginal;
  protected int indexUpdateCount;

  public IndexData() {
  }

  public void addIndex(DirectIndex index, int indexType) {
    // The insert, update and delete indexes of a resolvable store (types 4, 2 and 1) are kept
    // apart from the sorts.
    if (indexType == 4) {
      insertIndex = index;
      return;
    }
    if (indexType == 2) {
      updateIndex = index;
      return;
    }
    if (indexType == 1) {
      deleteIndex = index;
      return;
    }
    if (indexesLength == indexes.length) {
      DirectIndex[] grown = new DirectIndex[indexesLength + 4];
      System.arraycopy(indexes, 0, grown, 0, indexesLength);
      indexes = grown;
    }
    indexes[indexesLength++] = index;
  }

  private static boolean sameSort(SortDescriptor a, SortDescriptor b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a.getIndexName() != null || b.getIndexName() != null) {
      return identifierEquals(a.getIndexName(), b.getIndexName());
    }
    String[] ka = a.getKeys() == null ? new String[0] : a.getKeys();
    String[] kb = b.getKeys() == null ? new String[0] : b.getKeys();
    if (ka.length != kb.length || a.isCaseInsensitive() != b.isCaseInsensitive()) {
      return false;
    }
    for (int i = 0; i < ka.length; i++) {
      if (!identifierEquals(ka[i], kb[i]) || a.isDescending(i) != b.isDescending(i)) {
        return false;
      }
    }
    return true;
  }

  private int indexOf(SortDescriptor sort, RowFilterListener filter) {
    for (int i = 0; i < indexesLength; i++) {
      if (sameSort(indexes[i].getSort(), sort) && indexes[i].hasRowFilterListener(filter)) {
        return i;
      }
    }
    return -1;
  }

  public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int options) {
    int i = indexOf(sort, filter);
    return i < 0 ? null : indexes[i];
  }

  /** Builds a new index of the store's rows; a store overrides this. */
  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter, DataRow row,
                                 RowVariant[] values, int indexType, int options) {
    DataSetException.notSupported();
    return null;
  }

  /** The index for the data set's sort and row filter: an existing one, else a new one. */
  public DirectIndex openIndex(DataSet dataSet, boolean forceCommit) {
    StorageDataSet storage = dataSet.getStorageDataSet();
    SortDescriptor sort = storage.getSort();
    DirectIndex index = findIndex(sort, storage.getLocale(), dataSet.getRowFilterListener(), 0, 0);
    if (index == null) {
      index = createIndex(storage, sort, dataSet.getRowFilterListener(), null, null, 0, 0);
      // A new sort or filter is kept, so that later changes of the rows reach it.
      if (index != null && (sort != null || dataSet.getRowFilterListener() != null)
          && findIndex(sort, storage.getLocale(), dataSet.getRowFilterListener(), 0, 0) == null) {
        addIndex(index, 0);
      }
    }
    return index;
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return indexOf(sort, filter) >= 0;
  }

  public DirectIndex[] getIndices() {
    DirectIndex[] copy = new DirectIndex[indexesLength];
    System.arraycopy(indexes, 0, copy, 0, indexesLength);
    return copy;
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int options) {
    int i = indexOf(sort, filter);
    if (i < 0) {
      return false;
    }
    DirectIndex index = indexes[i];
    System.arraycopy(indexes, i + 1, indexes, i, indexesLength - i - 1);
    indexes[--indexesLength] = null;
    index.dropIndex();
    return true;
  }

  public void dropIndex(DataSet dataSet) {
    StorageDataSet storage = dataSet.getStorageDataSet();
    dropIndex(storage.getSort(), storage.getLocale(), dataSet.getRowFilterListener(), 0, 0);
  }

  public void dropAllIndexes() {
    while (indexesLength > 0) {
      dropIndex(indexes[0].getSort(), null, indexes[0].getRowFilterListener(), 0, 0);
    }
  }

  public void closeIndexes() {
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].close();
      indexes[i] = null;
    }
    indexesLength = 0;
    DirectIndex[] changes = {insertIndex, updateIndex, deleteIndex};
    for (int i = 0; i < changes.length; i++) {
      if (changes[i] != null) {
        changes[i].close();
      }
    }
    insertIndex = updateIndex = deleteIndex = null;
  }

  /** Counts the indexes whose order the new values change; indexUpdate then moves the row in them. */
  public void markIndexesForUpdate(RowVariant[] values) {
    for (int i = 0; i < indexesLength; i++) {
      if (indexes[i].markForUpdate(values)) {
        ++indexUpdateCount;
      }
    }
  }

  public void indexUpdate(long internalRow) {
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].updateStore(internalRow);
    }
  }

  public void indexDelete(long internalRow) {
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].delete(internalRow);
    }
  }

  /** The status to keep for a row being changed: a restored row (8) is an ordinary one again. */
  public short saveRow(int status) {
    return (short) (status & ~8);
  }

  public void updateRow(long internalRow, Variant[] originalValues, RowVariant[] values, Column[] changedColumns) {
    markIndexesForUpdate(values);
    updateStoreRow(internalRow, values, changedColumns);
  }

  public void deleteRow(long internalRow) {
    deleteStoreRow(internalRow);
    indexDelete(internalRow);
  }

  public void emptyRow(long internalRow) {
    emptyStoreRow(internalRow);
  }

  public void deleteStoreRow(long internalRow) {
    DataSetException.notSupported();
  }

  public void emptyStoreRow(long internalRow) {
    DataSetException.notSupported();
  }
}
