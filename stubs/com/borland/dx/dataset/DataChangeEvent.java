// Stand-in for the outside package com.borland.dx.dataset: a change of the rows of a data set.
// IDs: 1 row added, 2 row deleted, 3 row changed, 4 row change posted, 5 data changed, 6 post row.
package com.borland.dx.dataset;

import java.util.EventObject;

public class DataChangeEvent extends EventObject {
  static final int ROW_ADDED = 1;
  static final int ROW_DELETED = 2;
  static final int ROW_CHANGED = 3;
  static final int ROW_CHANGE_POSTED = 4;
  static final int DATA_CHANGED = 5;
  static final int POST_ROW = 6;
  private final int id;
  private final int rowAffected;

  DataChangeEvent(Object source, int id, int rowAffected) {
    super(source);
    this.id = id;
    this.rowAffected = rowAffected;
  }

  public int getID() {
    return id;
  }

  /** The row the change is about, or -1 when it is about the whole data set. */
  public int getRowAffected() {
    return rowAffected;
  }
}
