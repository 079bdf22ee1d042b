/*
 * Computes the character length of a kind-16 operand as a kind-4 result; a null operand stays
 * null, and a non-16 operand is reported through QueryError.raise51 during resolve.
 */
package com.borland.datastore.query;

class LengthFunction extends UnaryFunc {

  void evaluate(EvalContext pc) {
    param.evaluate(pc);
    if (!pc.topValue.isNull()) {
      pc.topValue.setInt(pc.topValue.getString().length());
    }
  }

  Ast resolve(Attribute at, int expect) {
    param = param.resolve(at, 16);
    if (!at.matchSlot(16)) {
      QueryError.raise51(pos, symbol, at.slotAt(0));
    }
    at.topSlot.setKind(4);
    return this;
  }

  LengthFunction(int pos, Ast param) {
    super(pos, 69, param);
  }
}
