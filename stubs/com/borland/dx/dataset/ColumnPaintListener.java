// Stand-in for the outside package com.borland.dx.dataset: lets a column adjust how its values are
// painted and edited.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface ColumnPaintListener extends EventListener {
  void painting(DataSet dataSet, Column column, int row, Variant value, CustomPaintSite paintSite);

  void editing(DataSet dataSet, Column column, CustomPaintSite paintSite);
}
