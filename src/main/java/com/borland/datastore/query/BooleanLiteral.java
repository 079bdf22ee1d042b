package com.borland.datastore.query;

/**
 * Literal with a boolean value; resolving it sets its type to 11. isTrue and isFalse let callers
 * test the value without evaluating the node.
 */
class BooleanLiteral extends Node {
  protected boolean value;

  BooleanLiteral asBooleanLiteral() {
    return this;
  }

  void writeSql(SqlWriter s, int ctx) {
    s.append(String.valueOf(value));
  }

  String valueString() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext env) {
    env.result.setBoolean(value);
  }

  Ast resolve(Attribute at, int ctx) {
    at.descriptor.setType(11, 0);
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
