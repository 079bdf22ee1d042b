// Stand-in for the outside package com.borland.jb.util: an unchanging list of listeners. add and
// merge return a new list (null stands for the empty list); dispatch hands an event to each one.
package com.borland.jb.util;

import java.util.EventListener;

public class EventMulticaster {
  private final EventListener[] listeners;

  private EventMulticaster(EventListener[] listeners) {
    this.listeners = listeners;
  }

  public static EventMulticaster add(EventMulticaster list, EventListener listener) {
    if (listener == null) {
      return list;
    }
    return merge(list, new EventMulticaster(new EventListener[] {listener}));
  }

  public static EventMulticaster merge(EventMulticaster a, EventMulticaster b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    EventListener[] all = new EventListener[a.listeners.length + b.listeners.length];
    System.arraycopy(a.listeners, 0, all, 0, a.listeners.length);
    System.arraycopy(b.listeners, 0, all, a.listeners.length, b.listeners.length);
    return new EventMulticaster(all);
  }

  public void dispatch(Dispatch event) {
    for (int i = 0; i < listeners.length; ++i) {
      event.dispatch(listeners[i]);
    }
  }
}
