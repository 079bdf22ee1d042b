// Stand-in for the outside package com.borland.dx.dataset: stops a running load.
package com.borland.dx.dataset;

public interface LoadCancel {
  void cancelLoad();
}
