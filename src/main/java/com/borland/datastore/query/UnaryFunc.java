/*
 * Base for single-argument function nodes: bind and setOrdinal pass through to the parameter, and
 * output is either symbol(param) or, inside an operator expression, symbol then param with
 * parentheses added as the outer operator requires.
 */
package com.borland.datastore.query;

/**
 * A function node with a single parameter.
 */
abstract class UnaryFunc extends Node {
  protected int symbol;
  protected Ast param;

  void emitWithParens(SqlWriter ctx, int code, int outerOperator) {
    addLParen(ctx, code, outerOperator);
    ctx.appendCode(symbol);
    param.emitTo(ctx, outerOperator);
    addRParen(ctx, code, outerOperator);
  }

  void emitTo(SqlWriter ctx, int code) {
    ctx.appendCode(symbol);
    ctx.appendCode(13); // (
    param.emitTo(ctx, 0);
    ctx.appendCode(14); // )
  }

  void setOrdinal(int level) { param.setOrdinal(level); }

  Ast bind(Attribute attrib) {
    param = param.bindAttribute(attrib);
    return this;
  }

  UnaryFunc(int pos, int symbol, Ast param) {
    super(pos);
    this.symbol = symbol;
    this.param = param;
  }
}
