/*
 * Boolean constant node. It writes its value as SQL text, stores it into the top evaluation value,
 * and tags the result slot with type code 11 during resolution.
 */
package com.borland.datastore.query;

class BooleanLiteral extends Node {
  protected boolean value;

  BooleanLiteral asBooleanLiteral() {
    return this;
  }

  void emitTo(SqlWriter s, int ctx) {
    s.appendRaw(String.valueOf(value));
  }

  String describe() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext env) {
    env.topValue.setBoolean(value);
  }

  Ast resolve(Attribute at, int ctx) {
    at.topSlot.setWith(11, 0);
    return this;
  }

  boolean isFalse() {
    return !value;
  }

  boolean isTrue() {
    return value;
  }

  BooleanLiteral(int lpos, boolean value) {
    super(lpos);
    this.value = value;
  }
}
