// Stand-in for the outside package com.borland.dx.dataset: keeps a data set's aggregate columns up to
// date by handing each added or deleted row to its CalcAggFieldsListener.
package com.borland.dx.dataset;

public class AggManager {
  private final CalcAggFieldsListener listener;
  private DataRow aggRow;
  private boolean loading;

  AggManager(StorageDataSet dataSet, CalcAggFieldsListener listener) {
    this.listener = listener;
    this.aggRow = new DataRow(dataSet);
  }

  /** While loading, rows come from the store rather than from edits. */
  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void add(DataRow row, int internalRow) {
    if (aggRow != null) {
      listener.calcAggAdd(row, aggRow);
    }
  }

  void delete(ReadRow row) {
    if (aggRow != null) {
      listener.calcAggDelete(row, aggRow);
    }
  }

  public void close() {
    aggRow = null;
  }
}
