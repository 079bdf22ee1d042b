// Stand-in for the outside package com.borland.dx.dataset: keeps aggregate columns up to date as
// rows are added and deleted.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface CalcAggFieldsListener extends EventListener {
  void calcAggAdd(ReadRow row, ReadWriteRow aggRow);

  void calcAggDelete(ReadRow row, ReadWriteRow aggRow);
}
