// Stand-in for the outside package com.borland.dx.dataset: a data set moved to another row.
package com.borland.dx.dataset;

import java.util.EventObject;

public class NavigationEvent extends EventObject {
  NavigationEvent(Object source) {
    super(source);
  }
}
