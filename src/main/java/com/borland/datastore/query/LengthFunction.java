package com.borland.datastore.query;

class LengthFunction extends UnaryFunc {

  void evaluate(EvalContext pc) {
    param.evaluate(pc);
    if (!pc.result.isNull()) {
      pc.result.setInt(pc.result.getString().length());
    }
  }

  Ast resolve(Attribute at, int expect) {
    param = param.resolve(at, 16);
    if (!at.isType(16)) {
      QueryError.badOperand(pos, symbol, at.peek(0));
    }
    at.current.setKind(4);
    return this;
  }

  LengthFunction(int pos, Ast param) {
    super(pos, 69, param);
  }
}
