// Stand-in for the outside package com.borland.dx.dataset: a DirectIndex over an IndexData, with the
// sort, filter, status masks and the state of the current locate.
package com.borland.dx.dataset;

public abstract class DataIndex extends DirectIndex {
  private final IndexData indexData;
  private final int visibleMask;
  private final int invisibleMask;
  protected long internalRow = -1;
  protected SortDescriptor descriptor;
  protected RowFilterListener rowFilterListener;
  protected Column[] locateColumns;
  protected int locateColumnCount;
  protected int locatePartialIndex = -1;
  protected boolean locateCaseInsensitive;

  public DataIndex(IndexData indexData, int visibleMask, int invisibleMask) {
    this.indexData = indexData;
    this.visibleMask = visibleMask;
    this.invisibleMask = invisibleMask;
  }

  public MatrixData getData() {
    return indexData;
  }

  public long getInternalRow() {
    return internalRow;
  }

  public SortDescriptor getSort() {
    return descriptor;
  }

  public RowFilterListener getRowFilterListener() {
    return rowFilterListener;
  }

  public boolean hasRowFilterListener(RowFilterListener listener) {
    return rowFilterListener == listener;
  }

  public int getVisibleMask() {
    return visibleMask;
  }

  public int getInvisibleMask() {
    return invisibleMask;
  }

  public int locate(int startRow, Column[] columns, RowVariant[] values, int options) {
    locateColumns = columns;
    locateColumnCount = columns.length;
    return super.locate(startRow, columns, values, options);
  }
}
