// Stand-in for the outside package com.borland.dx.dataset: a component bound to one column of a
// data set.
package com.borland.dx.dataset;

public interface ColumnAware extends DataSetAware {
  String getColumnName();
}
