/*
 * A double constant node: resolve puts kind 7 in the top slot, evaluate sets the double on the
 * stack top, and emitTo writes Java's String.valueOf text, e.g. 1.0E10.
 */
package com.borland.datastore.query;

class DoubleLiteral extends Node {

  private double value;

  void emitTo(SqlWriter sw, int prec) {
    sw.appendRaw(String.valueOf(value));
  }

  String describe() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext pc) {
    pc.topValue.setDouble(value);
  }

  Ast resolve(Attribute at, int expect) {
    at.topSlot.setWith(7, 0);
    return this;
  }

  DoubleLiteral(int pos, double value) {
    super(pos);
    this.value = value;
  }
}
