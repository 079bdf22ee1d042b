/*
 * A string constant node: resolve puts kind 16 in the top slot, the kind LengthFunction requires,
 * evaluate sets its text on the stack top, and emitTo writes it through appendQuoted.
 */
package com.borland.datastore.query;

class StringLiteral extends Node {

  private String text;

  void emitTo(SqlWriter sw, int prec) {
    sw.appendQuoted(text);
  }

  String describe() {
    return text;
  }

  void evaluate(EvalContext pc) {
    pc.topValue.setString(text);
  }

  Ast resolve(Attribute at, int expect) {
    at.topSlot.setWith(16, 0);
    return this;
  }

  StringLiteral(int pos, String text) {
    super(pos);
    this.text = text;
  }
}
