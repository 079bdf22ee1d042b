// Stand-in for the outside package com.borland.dx.dataset: told when a data set or store is opened
// or closed.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface AccessListener extends EventListener {
  void accessChange(AccessEvent event);
}
