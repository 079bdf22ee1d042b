/*
 * Represents a statement holding one boolean; running it clears the context's query plan and hands
 * the flag to setAutoCommit, and writing it as SQL picks one of two codes from the flag.
 */
package com.borland.datastore.query;

class BooleanConstant extends Statement {

  void emitTo(SqlWriter out, int ctx) {
    out.appendCode(106);
    out.appendCode(159);
    if (on) {
      out.appendCode(87);
    }
    else {
      out.appendCode(161);
    }
  }

  protected boolean on;

  QueryPlan execute(EvalContext env) {
    env.state.queryPlan = null;
    env.setAutoCommit(on);
    return null;
  }

  Ast resolve(Attribute attribute, int sl) {
    return this;
  }

  BooleanConstant(int pos, boolean on) {
    super(pos);
    this.on = on;
  }

}
