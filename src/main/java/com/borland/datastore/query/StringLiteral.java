package com.borland.datastore.query;

class StringLiteral extends Node {

  private String text;

  void writeTo(SqlWriter sw, int prec) {
    sw.appendQuoted(text);
  }

  String asString() {
    return text;
  }

  void evaluate(EvalContext pc) {
    pc.result.setString(text);
  }

  Ast resolve(Attribute at, int expect) {
    // Every string literal reports kind 16 with length 0, whatever its text.
    at.current.setWith(16, 0);
    return this;
  }

  StringLiteral(int pos, String text) {
    super(pos);
    this.text = text;
  }
}
