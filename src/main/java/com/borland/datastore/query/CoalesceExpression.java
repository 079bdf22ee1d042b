package com.borland.datastore.query;

/**
 * Represents a COALESCE expression, whose value is the value of the first
 * argument that is not null.
 */
class CoalesceExpression extends Node {
  /**
   * The argument expressions.
   */
  Ast[] arguments;

  void emitTo(SqlWriter out, int curPrec) {
    out.appendRaw("COALESCE");
    out.appendCode(13);
    for (int i = 0; i < arguments.length; ++i) {
      if (i > 0)
        out.appendCode(11);
      arguments[i].emitTo(out, 0);
    }
    out.appendCode(14);
  }

  void evaluate(EvalContext evalCtx) {
    // With no arguments, the result is an assigned null.
    if (arguments.length == 0) {
      evalCtx.topValue.setAssignedNull();
    } else {
      for (int i = 0; i < arguments.length; ++i) {
        arguments[i].evaluate(evalCtx);
        // Stops at the first non-null value; if every argument is null, the last null result is
        // left.
        if (!evalCtx.topValue.isNull()) {
          return;
        }
      }
    }
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    // Every argument is resolved in place, and this node is kept so that all arguments are
    // evaluated.
    for (int i = 0; i < arguments.length; ++i) {
      arguments[i] = arguments[i].resolve(attr, wantedType);
    }
    return this;
  }

  /*package*/ CoalesceExpression(int pos, ExprList exprs) {
    super(pos);
    arguments = ExprList.arrayOf(exprs);
  }
}
