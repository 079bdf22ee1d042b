// Stand-in for the outside package com.borland.dx.dataset: told when rows are added, deleted,
// changed or posted.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface DataChangeListener extends EventListener {
  void dataChanged(DataChangeEvent event);

  void postRow(DataChangeEvent event) throws Exception;
}
