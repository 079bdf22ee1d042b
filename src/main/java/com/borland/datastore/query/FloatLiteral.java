package com.borland.datastore.query;

/**
 * Literal with a float value; resolving it sets its type to 6.
 */
class FloatLiteral extends Node {
  private float value;

  void writeSql(SqlWriter s, int ctx) {
    s.append(String.valueOf(value));
  }

  String valueString() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext env) {
    env.result.setFloat(value);
  }

  Ast resolve(Attribute at, int ctx) {
    at.descriptor.setType(6, 0);
    return this;
  }

  FloatLiteral(int lpos, float value) {
    super(lpos);
    this.value = value;
  }
}
