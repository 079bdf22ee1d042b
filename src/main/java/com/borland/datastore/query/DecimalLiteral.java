/*
 * Holds a BigDecimal constant. It writes the value's text into SQL, places the value on the value
 * stack when evaluated, and reports kind 10 with the literal's scale when resolved.
 */
package com.borland.datastore.query;

import java.math.BigDecimal;

/**
 * Node which represents a decimal value.
 */

class DecimalLiteral extends Node {
  private BigDecimal value;

  void emitTo(SqlWriter buf, int outerPrec) {
    buf.appendRaw(value.toString());
  }

  String describe() {
    return value.toString();
  }

  void evaluate(EvalContext context) {
    context.topValue.setBigDecimal(value);
  }

  Ast resolve(Attribute attribute, int kind) {
    // The scale comes from the literal itself, so 12.50 gives scale 2.
    attribute.topSlot.set(10, 0, value.scale());
    return this;
  }

  DecimalLiteral(int pos, BigDecimal value) {
    super(pos);
    this.value = value;
  }
}
