/*
 * Float constant node. It is emitted and described via String.valueOf, stores the float into the
 * top evaluation value, and tags the result slot with code 6.
 */
package com.borland.datastore.query;

class FloatLiteral extends Node {
  private float value;

  void emitTo(SqlWriter s, int ctx) {
    s.appendRaw(String.valueOf(value));
  }

  String describe() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext env) {
    env.topValue.setFloat(value);
  }

  Ast resolve(Attribute at, int ctx) {
    at.topSlot.setWith(6, 0);
    return this;
  }

  FloatLiteral(int lpos, float value) {
    super(lpos);
    this.value = value;
  }
}
