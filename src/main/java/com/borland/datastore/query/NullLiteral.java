/*
 * The NULL literal: binding sets the top slot with setWith(1, 0), and evaluation assigns null to
 * the top value.
 */
package com.borland.datastore.query;

/**
 * The NULL literal.
 */

class NullLiteral extends Node {

  Ast resolve(Attribute attr, int merge) {
    attr.topSlot.setWith(1, 0);
    return this;
  }

  void evaluate(EvalContext eval) {
    eval.topValue.setAssignedNull();
  }

  void emitTo(SqlWriter writer, int depth) {
    writer.appendCode(52);
  }

  NullLiteral(int pos) {
    super(pos);
  }
}
