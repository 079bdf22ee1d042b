// Stand-in for the outside package com.borland.dx.dataset: answers the questions a store asks
// through ResponseEvent.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface ResponseListener extends EventListener {
  void response(ResponseEvent event);
}
