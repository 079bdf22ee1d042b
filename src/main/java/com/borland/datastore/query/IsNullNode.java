/*
 * Tests whether its operand is null. evaluate replaces the operand's value with a boolean, resolve
 * sets the slot to kind 11, and the ordinal is the operand's.
 */
package com.borland.datastore.query;

class IsNullNode extends UnaryFunc {
  void emitTo(SqlWriter writer, int precedence) {
    this.addLParen(writer, precedence, 7);
    this.param.emitTo(writer, 7);
    writer.appendCode(81);
    writer.appendCode(52);
    this.addRParen(writer, precedence, 7);
  }

  void evaluate(EvalContext context) {
    this.param.evaluate(context);
    context.topValue.setBoolean(context.topValue.isNull());
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    this.param = this.param.resolve(attribute, -6);
    attribute.topSlot.setKind(11);
    return this;
  }

  int getOrdinal() {
    return this.param.getOrdinal();
  }

  IsNullNode(int pos, Ast param) {
    super(pos, 81, param);
  }
}
