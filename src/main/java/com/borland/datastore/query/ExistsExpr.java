package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * Applies an existence query predicate to the result of a subquery.
 */
class ExistsExpr extends Node {
  protected Ast tableExpr;
  protected int kind;
  private boolean exists;  // whether the subquery set has rows
  private boolean correlated; // if the subquery is correlated with an outer query
  private boolean evaluated; // whether the subquery was evaluated
  private QueryPlan subqueryExecutor; // object which executes the subquery

  void emitTo(SqlWriter buf, int precedence) {
    buf.appendCode(156);
    buf.appendCode(13);
    tableExpr.emitTo(buf,0);
    buf.appendCode(14);
  }

  void evaluate(EvalContext context) {
    // An uncorrelated subquery runs once and its answer stays cached in exists. A correlated one
    // runs again for every evaluation.
    if (correlated || !evaluated) {
      // build the cursorBuilder for the subquery
      if (subqueryExecutor == null ||
          subqueryExecutor.parent != context.cursorBuilder) {
        subqueryExecutor = new QueryPlan(context);
        context.cursorBuilder.addChild(subqueryExecutor);
      }
      // Saves the current value source, because the subquery replaces it. popContext restores it
      // for the outer row.
      context.pushContext();
      // execute the subquery cursorBuilder
      subqueryExecutor.execute(tableExpr.getSelectSpec(), false);
      Cursor cursor = subqueryExecutor.getResultCursor();
      // Only the first row matters: first() tells whether the subquery returned any row at all.
      exists = cursor.first();
      evaluated = true;
      cursor.close();
      context.popContext();
    }
    context.topValue.setBoolean(exists);
  }

  Ast resolve(Attribute attribute, int kind) {
    int d = attribute.pushScope();
    tableExpr.resolve(attribute, -6);
    // Correlation is read while the subquery's own scope is still pushed, before popScope.
    correlated = attribute.isDepthPositive();
    evaluated = false;
    attribute.popScope(d);
    attribute.topSlot.setKind(11);
    attribute.topSlot.flags = correlated ? 67108864
        : Integer.MIN_VALUE;
    this.kind = attribute.topSlot.flags;
    return this;
  }

  void setOrdinal(int ord) {
    // The subquery's operands get the next ordinal level below this one.
    tableExpr.setOrdinal(ord + 1);
  }

  /**
   * Returns the slot flags saved in kind, not an ordinal.
   */
  int getOrdinal() {
    return kind;
  }

  ExistsExpr(int pos, Ast tableExpr) {
    super(pos);
    this.tableExpr = tableExpr;
    SelectSpec spec = tableExpr.getSelectSpec();
    if (spec != null) {
      spec.isInExistsPredicate = true;
    }
  }
}
