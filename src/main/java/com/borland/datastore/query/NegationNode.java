/*
 * Unary sign node: resolve requires an operand that matches kind -4 and raises error 51 otherwise.
 * evaluate negates the value only for symbol 31 and passes it through unchanged for other symbols.
 */
package com.borland.datastore.query;

class NegationNode extends UnaryFunc {
  void emitTo(SqlWriter writer, int precedence) {
    this.addLParen(writer, precedence, 10);
    writer.appendCode(this.symbol);
    this.param.emitTo(writer, 10);
    this.addRParen(writer, precedence, 10);
  }

  void evaluate(EvalContext context) {
    this.param.evaluate(context);
    if (this.symbol == 31) {
      VariantArithmetic.negateValue(context.topValue);
    }

  }

  Ast resolve(Attribute attribute, int expectedKind) {
    this.param = this.param.resolve(attribute, -4);
    if (!attribute.matchSlot(-4)) {
      QueryError.raise51(this.pos, this.symbol, attribute.slotAt(0));
    }

    return this;
  }

  NegationNode(int pos, int symbol, Ast param) {
    super(pos, symbol, param);
  }
}
