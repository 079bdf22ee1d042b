/*
 * Statement that drops the cached query plan and calls commitNonAuto when executed; it resolves to
 * itself and returns no plan.
 */
package com.borland.datastore.query;

class PlanResetStatement extends Statement {
  void emitTo(SqlWriter writer, int precedence) {
    writer.appendCode(157);
  }

  QueryPlan execute(EvalContext context) {
    context.state.queryPlan = null;
    context.commitNonAuto();
    return null;
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    return this;
  }

  PlanResetStatement(int pos) {
    super(pos);
  }
}
