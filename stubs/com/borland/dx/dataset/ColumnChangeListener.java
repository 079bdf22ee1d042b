// Stand-in for the outside package com.borland.dx.dataset: validates and follows the changes of one
// column's value.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface ColumnChangeListener extends EventListener {
  void validate(DataSet dataSet, Column column, Variant value) throws Exception;

  void changed(DataSet dataSet, Column column, Variant value);
}
