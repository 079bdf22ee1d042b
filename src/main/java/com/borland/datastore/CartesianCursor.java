/*
 * Steps all joined cursors together on next and returns false at the first one with no further
 * row, leaving the later ones unmoved.
 */
package com.borland.datastore;

class CartesianCursor extends SqlCrossProductCursor {
  private Cursor[] cursors;

  public boolean next() {
    for (int i = 0; i < cursors.length; i++) {
      if (!cursors[i].next()) {
        return false;
      }
    }

    return true;
  }

  CartesianCursor(Cursor[] acursor) {
    super(acursor);
    cursors = acursor;
  }
}
