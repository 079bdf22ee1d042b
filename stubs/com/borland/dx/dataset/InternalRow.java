// Stand-in for the outside package com.borland.dx.dataset: a read-only view of one stored row of a
// MatrixData, chosen by its internal row id.
package com.borland.dx.dataset;

public class InternalRow extends ReadRow {
  private final MatrixData data;
  private long internalRow;

  InternalRow(MatrixData data, Column[] columns) {
    this.data = data;
    this.columns = columns;
  }

  public void setInternalRow(long internalRow) {
    this.internalRow = internalRow;
  }

  void getValue(int ordinal, Variant value) {
    data.getVariant(internalRow, ordinal, value);
  }
}
