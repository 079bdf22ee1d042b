/*
 * Combines two cursors as two passes over one column layout: the left cursor is walked first, then
 * the right one. The firstPass flag decides which half of the columns getValue passes through and
 * which cursor has null values switched on through SqlHelp.setNullValues; first sets the flag and
 * next clears it when the left cursor runs out.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

// Returns every left row with null right values, then every right row with null left values.
class CrossJoinCursor extends SqlCrossProductCursor {
  protected boolean firstPass;
  protected int leftColumnCount;
  protected Cursor rightCursor;
  protected Cursor leftCursor;

  public Variant getValue(int ordinal) {
    // Ordinals below leftColumnCount belong to the left cursor; in the first pass only those come
    // from the base class, and in the second pass only the others.
    return (this.firstPass ? ordinal < this.leftColumnCount : ordinal >= this.leftColumnCount) ? super.getValue(ordinal) : Variant.nullVariant;
  }

  public boolean next() {
    if (this.firstPass) {
      if (this.leftCursor.next()) {
        return true;
      } else {
        SqlHelp.setNullValues(this.rightCursor, false);
        this.firstPass = false;
        if (!this.rightCursor.first()) {
          return false;
        } else {
          SqlHelp.setNullValues(this.leftCursor, true);
          return true;
        }
      }
    } else if (this.rightCursor.next()) {
      return true;
    } else {
      SqlHelp.setNullValues(this.leftCursor, false);
      return false;
    }
  }

  public boolean first() {
    this.firstPass = true;
    SqlHelp.setNullValues(this.leftCursor, false);
    SqlHelp.setNullValues(this.rightCursor, true);
    // When the left cursor has no first row, next moves on to the right pass.
    return this.leftCursor.first() ? true : this.next();
  }

  CrossJoinCursor(Cursor leftCursor, Cursor rightCursor) {
    super(new Cursor[]{leftCursor, rightCursor});
    this.leftCursor = leftCursor;
    this.rightCursor = rightCursor;
    this.leftColumnCount = leftCursor.getColumnCount();
  }
}
