/*
 * Wraps an expression and records the type it resolved to; emitting and evaluating delegate to the
 * inner expression.
 */
package com.borland.datastore.query;

/**
 * An expression together with the type it resolved to.
 */
class TypedExpr extends Node {
  protected Ast expr;
  protected TypeInfo type;

  TypedExpr asTyped() { return this; }

  void emitTo(SqlWriter ctx, int code) {
    expr.emitTo(ctx, 0);
  }

  void evaluate(EvalContext evx) {
    expr.evaluate(evx);
  }

  Ast resolve(Attribute attrib, int type) {
    this.expr = this.expr.resolve(attrib, type);
    // Resolving the inner expression leaves its type in attrib.topSlot, so the copy must follow
    // the resolve.
    this.type.copyFrom(attrib.topSlot);
    return this;
  }

  TypedExpr(int pos, Ast expr) {
    super(pos);
    this.expr = expr;
    this.type = new TypeInfo();
  }
}
