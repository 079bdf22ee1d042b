package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Supplies aggregate and column values.
 */

interface ValueSource {
  /**
   * Returns the aggregate value at index <code>idx</code>.
   */
  Variant getAggValue(int idx);
  /**
   * Returns the value of the column <code>col</code>.
   *
   * @param col Column whose value is requested
   */
  Variant getValue(ColumnDescriptor col);
}
