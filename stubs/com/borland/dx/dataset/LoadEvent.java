// Stand-in for the outside package com.borland.dx.dataset: a data set has loaded its rows.
package com.borland.dx.dataset;

import java.util.EventObject;

public class LoadEvent extends EventObject {
  LoadEvent(Object source) {
    super(source);
  }
}
