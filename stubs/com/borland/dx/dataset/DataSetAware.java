// Stand-in for the outside package com.borland.dx.dataset: a component bound to a data set.
package com.borland.dx.dataset;

public interface DataSetAware {
  DataSet getDataSet();
}
