/*
 * Nested-loop join of a left and a right cursor: each left row is paired with every right row that
 * passes the where condition. A left row with no passing right row is returned once with null
 * right values. hadMatchingRightValues and returnedEmptyRightValues track the current left row,
 * and getValue hides right-side values until a match is found.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

class JoinCursorBase extends SortMergeCursor {
  protected boolean isComputing;
  protected int leftColumnCount;
  protected boolean returnedEmptyRightValues;
  protected boolean hadMatchingRightValues;
  protected Cursor rightCursor;
  protected Cursor leftCursor;

  public Variant getValue(int ordinal) {
    // While the where condition is being evaluated, isComputing exposes the real right values;
    // outside it they read as null until a match exists.
    if (!this.isComputing && !this.hadMatchingRightValues && ordinal >= this.leftColumnCount) {
      return Variant.nullVariant;
    }

    return super.getValue(ordinal);
  }

  protected final boolean compute() {
    // A null where accepts every pair.
    if (this.where != null) {
      this.env.setCurrentCursor(this);
      this.isComputing = true;
      this.where.evaluate(this.env);
      this.isComputing = false;
      if (!this.env.topValue.getBoolean()) {
        return false;
      }
    }

    this.hadMatchingRightValues = true;
    return true;
  }

  // A left row without any matching right row is returned once with null right values.
  public boolean next() {
    do {
      // Reached when the right cursor is exhausted or the null row has just been returned.
      if (this.returnedEmptyRightValues || !this.rightCursor.next()) {
        if (!this.returnedEmptyRightValues && !this.hadMatchingRightValues) {
          SqlHelp.setNullValues(this.rightCursor, true);
          this.returnedEmptyRightValues = true;
          return true;
        }

        // The null row for the previous left row is done, so null values are switched off before
        // the left cursor moves.
        if (this.returnedEmptyRightValues) {
          SqlHelp.setNullValues(this.rightCursor, false);
        }

        if (!this.leftCursor.next()) {
          return false;
        }

        this.hadMatchingRightValues = false;
        this.returnedEmptyRightValues = false;
        // An empty right cursor gives each left row once with null right values.
        if (!this.rightCursor.first()) {
          SqlHelp.setNullValues(this.rightCursor, true);
          this.returnedEmptyRightValues = true;
          return true;
        }
      }
    } while(!this.compute());

    return true;
  }

  public boolean first() {
    if (this.returnedEmptyRightValues) {
      SqlHelp.setNullValues(this.rightCursor, false);
    }

    this.hadMatchingRightValues = false;
    this.returnedEmptyRightValues = false;
    if (!this.leftCursor.first()) {
      return false;
    } else if (!this.rightCursor.first()) {
      SqlHelp.setNullValues(this.rightCursor, true);
      this.returnedEmptyRightValues = true;
      return true;
    } else {
      // If the first pair fails the condition, next continues the search.
      return this.compute() ? true : this.next();
    }
  }

  JoinCursorBase(EvalContext context, Cursor leftCursor, Cursor rightCursor, Ast where) {
    super(context, leftCursor, rightCursor, where);
    this.leftCursor = leftCursor;
    this.rightCursor = rightCursor;
    this.leftColumnCount = leftCursor.getColumnCount();
  }
}
