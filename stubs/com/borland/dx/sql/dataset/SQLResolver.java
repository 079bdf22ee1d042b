// Stand-in for the outside package com.borland.dx.sql.dataset: a resolver to SQL tables; here it
// only keeps its single ResolverListener.
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.Resolver;
import com.borland.dx.dataset.ResolverListener;
import java.util.TooManyListenersException;

public class SQLResolver implements Resolver {
  private ResolverListener listener;

  public void addResolverListener(ResolverListener listener) throws TooManyListenersException {
    if (this.listener != null && this.listener != listener) {
      throw new TooManyListenersException();
    }
    this.listener = listener;
  }

  public void removeResolverListener(ResolverListener listener) {
    if (this.listener == listener) {
      this.listener = null;
    }
  }

  public ResolverListener fetchResolverListener() {
    return listener;
  }
}
