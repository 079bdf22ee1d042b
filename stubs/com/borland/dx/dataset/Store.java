// Stand-in for the outside package com.borland.dx.dataset: a place a StorageDataSet keeps its rows.
package com.borland.dx.dataset;

import java.util.Locale;

public interface Store {
  StoreInternals getStoreInternals();

  Locale getLocale();
}
