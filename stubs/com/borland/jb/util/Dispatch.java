// Stand-in for the outside package com.borland.jb.util: an event that EventMulticaster can hand
// to each of its listeners; the event knows which listener method to call.
package com.borland.jb.util;

import java.util.EventListener;

public interface Dispatch {
  void dispatch(EventListener listener);
}
