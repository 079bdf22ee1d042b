// Stand-in for the outside package com.borland.dx.dataset: decides which rows a data set shows.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface RowFilterListener extends EventListener {
  void filterRow(ReadRow row, RowFilterResponse response);
}
