// Stand-in for the outside package com.borland.dx.dataset: told around the opening and closing of a
// data set.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface OpenListener extends EventListener {
  void opening(DataSet dataSet);

  void opened(DataSet dataSet);

  void closing(DataSet dataSet);

  void closed(DataSet dataSet);
}
