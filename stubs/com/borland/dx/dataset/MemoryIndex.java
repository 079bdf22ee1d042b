// Stand-in for the outside package com.borland.dx.dataset: an order of the rows of a MemoryData,
// sorted by the keys of a SortDescriptor (else in insertion order) and limited by a row filter.
package com.borland.dx.dataset;

import java.util.ArrayList;

final class MemoryIndex extends DirectIndex {
  private final MemoryData data;
  private final SortDescriptor sort;
  private final RowFilterListener filter;
  private final int[] keys;
  private final ArrayList<Long> order = new ArrayList<Long>();
  private int[] searchOrdinals = new int[0];
  private Variant[] searchValues = new Variant[0];
  private long current = -1;
  private int insertPos = -1;

  MemoryIndex(MemoryData data, SortDescriptor sort, RowFilterListener filter) {
    this.data = data;
    this.sort = sort;
    this.filter = filter;
    String[] names = sort == null || sort.getKeys() == null ? new String[0] : sort.getKeys();
    keys = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      keys[i] = -1;
      for (int c = 0; c < data.columns.length; c++) {
        if (data.columns[c].getColumnName().equalsIgnoreCase(names[i])) {
          keys[i] = c;
        }
      }
      if (keys[i] < 0) {
        DataSetException.unknownColumn(names[i]);
      }
    }
  }

  public MatrixData getData() {
    return data;
  }

  public int lastRow() {
    return order.size() - 1;
  }

  public long internalRow(int position) {
    current = order.get(position);
    return current;
  }

  public long getInternalRow() {
    return current;
  }

  public int findClosest(long internalRow) {
    int i = order.indexOf(internalRow);
    return i >= 0 ? i : Math.min(insertPosition(data.row(internalRow)), lastRow());
  }

  public SortDescriptor getSort() {
    return sort;
  }

  public RowFilterListener getRowFilterListener() {
    return filter;
  }

  public boolean hasRowFilterListener(RowFilterListener listener) {
    return filter == listener;
  }

  public int getVisibleMask() {
    return 0;
  }

  public int getInvisibleMask() {
    return 0;
  }

  public boolean isMaintained() {
    return true;
  }

  public void close() {
    data.closeIndex(this);
  }

  private int compare(Variant[] a, Variant[] b) {
    for (int k = 0; k < keys.length; k++) {
      Variant x = a[keys[k]];
      Variant y = b[keys[k]];
      int c = sort.isCaseInsensitive() && x.getType() == Variant.STRING && y.getType() == Variant.STRING
          ? x.getString().compareToIgnoreCase(y.getString()) : x.compareTo(y);
      if (c != 0) {
        return sort.isDescending(k) ? -c : c;
      }
    }
    return 0;
  }

  // after the last row that sorts before or equal to row, so equal rows stay in insertion order
  private int insertPosition(Variant[] row) {
    int low = 0;
    int high = order.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (compare(data.row(order.get(mid)), row) <= 0) {
        low = mid + 1;
      }
      else {
        high = mid;
      }
    }
    return low;
  }

  public boolean addStore(long internalRow) {
    int at = insertPos;
    insertPos = -1;
    if (filter != null) {
      InternalRow row = new InternalRow(data, data.columns);
      row.setInternalRow(internalRow);
      RowFilterResponse response = new RowFilterResponse();
      filter.filterRow(row, response);
      if (!response.canAdd()) {
        return false;
      }
    }
    Variant[] row = data.row(internalRow);
    // without sort keys, a position given by setInsertPos places the next row; else it goes to its
    // place in sort order (last, when there are no keys)
    if (keys.length == 0 && at >= 0 && at <= order.size()) {
      order.add(at, internalRow);
    }
    else {
      order.add(insertPosition(row), internalRow);
    }
    return true;
  }

  public void setInsertPos(int position) {
    insertPos = position;
  }

  public void deleteStore(long internalRow) {
    order.remove(Long.valueOf(internalRow));
  }

  /** A changed row moves to its new place in sort order; without keys it keeps its position. */
  public void updateStore(long internalRow) {
    int at = order.indexOf(internalRow);
    deleteStore(internalRow);
    if (keys.length == 0) {
      insertPos = at;
    }
    addStore(internalRow);
  }

  public void loadSearchValues(Column[] columns, RowVariant[] values) {
    searchOrdinals = new int[columns.length];
    searchValues = new Variant[columns.length];
    for (int i = 0; i < columns.length; i++) {
      searchOrdinals[i] = columns[i].getOrdinal();
      searchValues[i] = values[searchOrdinals[i]];
    }
  }

  public int locate(int startRow, int options) {
    for (int p = Math.max(startRow, 0); p < order.size(); p++) {
      Variant[] row = data.row(order.get(p));
      int i = 0;
      while (i < searchOrdinals.length && row[searchOrdinals[i]].compareTo(searchValues[i]) == 0) {
        i++;
      }
      if (i == searchOrdinals.length) {
        return p;
      }
    }
    return -1;
  }
}
