/*
 * Supplies filter values by writing the current key value at each ordinal from rowSource, which
 * must be set before filtering.
 */
package com.borland.datastore;

import com.borland.dx.dataset.FilterRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

class StoreFilterRow extends FilterRow {
  CursorWrapper rowSource;

  protected final void getFilterValue(int ordinal, Variant value) {
    rowSource.writeKeyValue(ordinal, value);
  }

  protected StoreFilterRow(StorageDataSet dataSet) {
    super(dataSet);
  }
}
