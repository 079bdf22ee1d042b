// Stand-in for the outside package com.borland.dx.dataset: told when a data set has loaded its rows.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface LoadListener extends EventListener {
  void dataLoaded(LoadEvent event);
}
