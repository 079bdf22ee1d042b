// Stand-in for the outside package com.borland.dx.dataset: a free-standing row with the columns of a
// data set (all of them, or the one named), used to add rows and as a search key.
package com.borland.dx.dataset;

public class DataRow extends ReadWriteRow {
  public DataRow(StorageDataSet dataSet) {
    bind(dataSet.getColumns());
  }

  public DataRow(StorageDataSet dataSet, String columnName) {
    bind(new Column[] {dataSet.getColumn(columnName)});
  }

  public void setVariant(int ordinal, Variant value) {
    setValue(ordinal, value);
  }

  public void clearValues() {
    for (int i = 0; i < values.length; i++) {
      values[i].setUnassignedNull();
      values[i].changed = false;
    }
  }
}
