/*
 * Constant integer node: it prints its value, evaluates to it, and resolves its slot to kind 4
 * with length 0 whatever kind is expected.
 */
package com.borland.datastore.query;

class IntLiteral extends Node {
  private int value;

  int intValue() {
    return this.value;
  }

  void emitTo(SqlWriter writer, int precedence) {
    writer.appendRaw(String.valueOf(this.value));
  }

  String describe() {
    return String.valueOf(this.value);
  }

  void evaluate(EvalContext context) {
    context.topValue.setInt(this.value);
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    attribute.topSlot.setWith(4, 0);
    return this;
  }

  IntLiteral(int pos, int value) {
    super(pos);
    this.value = value;
  }
}
