// Stand-in for the outside package com.borland.dx.dataset: the row handed to a row filter; its
// values come from getFilterValue, which a store overrides to read its candidate row.
package com.borland.dx.dataset;

public class FilterRow extends ReadWriteRow {
  public FilterRow(StorageDataSet dataSet) {
    bind(dataSet.getColumns());
  }

  protected void getFilterValue(int ordinal, Variant value) {
    value.setVariant(values[ordinal]);
  }

  void getValue(int ordinal, Variant value) {
    getFilterValue(ordinal, value);
  }
}
