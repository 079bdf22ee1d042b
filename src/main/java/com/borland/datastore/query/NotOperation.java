/*
 * Boolean negation over a kind-11 operand, emitted at precedence 5; evaluate leaves a null operand
 * null, and getOrdinal passes the operand's value through unchanged.
 */
package com.borland.datastore.query;

class NotOperation extends UnaryFunc {

  void emitTo(SqlWriter sw, int prec) {
    emitWithParens(sw, prec, 5);
  }

  void evaluate(EvalContext pc) {
    param.evaluate(pc);
    if (!pc.topValue.isNull()) {
      pc.topValue.setBoolean(!pc.topValue.getBoolean());
    }
  }

  Ast resolve(Attribute at, int expect) {
    param = param.resolve(at, 11);
    if (!at.matchSlot(11)) {
      QueryError.raise51(pos, symbol, at.slotAt(0));
    }
    return this;
  }

  int getOrdinal() {
    return param.getOrdinal();
  }

  NotOperation(int pos, Ast operand) {
    super(pos, 58, operand);
  }
}
