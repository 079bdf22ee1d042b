/*
 * Joins two cursors through its superclass and filters each joined row with an optional where
 * clause, acting itself as the value source the clause reads from. It supplies column values by
 * hash and has no aggregates.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlMergeOuterJoinCursor;
import com.borland.dx.dataset.Variant;

class MergeJoinCursor extends SqlMergeOuterJoinCursor implements ValueSource {
  private EvalContext context;
  private Ast whereClause;

  public Variant getAggValue(int aggIndex) {
    QueryError.raise31();
    return null;
  }

  public Variant getValue(ColumnDescriptor fd) {
    return getValue(fd.hash);
  }

  protected boolean calcWhereClause() {
    if (whereClause == null) {
      return true;
    }
    // Making this cursor current lets depth-0 column references in the clause read the joined row;
    // the previous current source is not restored.
    context.setCurrentCursor(this);
    whereClause.evaluate(context);
    return context.topValue.getBoolean();
  }

  MergeJoinCursor(EvalContext context, Cursor leftSide,
                  Cursor rightSide,
                  int nKey,
                  boolean pop1,
                  boolean pop2,
                  boolean po1,
                  boolean po2,
                  int[] fk1,
                  int[] fk2,
                  Ast whereClause) {

    super(leftSide, rightSide, nKey, pop1, pop2, po1, po2, fk1, fk2);
    this.context = context;
    this.whereClause = whereClause;
  }
}
