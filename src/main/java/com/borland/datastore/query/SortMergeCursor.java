/*
 * Joins two cursors as a cross product, using SqlCrossProductCursor, and keeps only combined rows
 * for which the optional where expression is true, using the shared EvalContext to evaluate it.
 * Column values are read by column.hash as positions in the combined row; aggregate values are not
 * supported and raise an error.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Variant;

class SortMergeCursor extends SqlCrossProductCursor implements ValueSource {

  protected Ast where;
  protected EvalContext env;

  /**
   * Installs this cursor in env before evaluating, so where reads the current combined row; with
   * no where every row passes.
   */
  protected boolean compute() {
    if (where != null) {
      env.setCurrentCursor(this);
      where.evaluate(env);
      return env.topValue.getBoolean();
    }
    return true;
  }

  public boolean next() {
    boolean accept;
    do {
      if (!super.next()) {
        return false;
      }
      accept = compute();
      // With no condition the first row returned by super is accepted.
      if (where == null) {
        break;
      }
    } while (!accept);

    return true;
  }

  public boolean first() {
    if (!super.first()) {
      return false;
    }
    boolean accept = compute();
    if (where == null || accept) {
      return true;
    }
    return next();
  }

  public Variant getAggValue(int i) {
    // Aggregates cannot be read from a join, so this always raises before the return.
    QueryError.raise31();
    return null;
  }

  public Variant getValue(ColumnDescriptor column) {
    return getValue(column.hash);
  }

  SortMergeCursor(EvalContext env, Cursor lhs, Cursor rhs, Ast where) {
    super(new Cursor[] {lhs, rhs});
    this.where = where;
    this.env = env;
  }

}
