// Stand-in for the outside package com.borland.dx.dataset: told when a data set moves to another row.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface NavigationListener extends EventListener {
  void navigated(NavigationEvent event);
}
