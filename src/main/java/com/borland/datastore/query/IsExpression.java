package com.borland.datastore.query;

/**
 * Implements the IS test of an operand, such as "x IS NULL".
 */
class IsExpression extends Node {
  // The token code written after IS.
  private int operator;

  private Ast operand;

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    // Parenthesize when the enclosing precedence requires it
    addLParen(out, curPrec, 6);
    operand.emitTo(out, 6);
    out.appendCode(81);
    out.appendCode(operator);
    addRParen(out, curPrec, 6);
  }

  /*package*/ void evaluate(EvalContext ec) {
    operand.evaluate(ec);
    switch (this.operator) {
      case 53:
        // 53 keeps the operand's own boolean value, and 54 is true only when the operand is
        // non-null and false.
        ec.topValue.setBoolean(ec.topValue.getBoolean());
        break;
      case 54:
        ec.topValue.setBoolean(!ec.topValue.isNull()
            && !ec.topValue.getBoolean());
        break;
      case 82:
        // 82 tests for null; any other operator leaves the operand value as the result.
        ec.topValue.setBoolean(ec.topValue.isNull());
        break;
      default:
        break;
    }
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    operand = operand.resolve(attr, -6);
    // The operand must be of kind 11 for every IS form, including the null test.
    if (!attr.matchSlot(11)) {
      QueryError.raise51b(pos,
          81, operator,
          attr.slotAt(0));
    }
    return this;
  }

  /*package*/ void setOrdinal(int binding) {
    operand.setOrdinal(binding);
  }

  /*package*/ int getOrdinal() {
    return operand.getOrdinal();
  }

  /*package*/ IsExpression(int pos, Ast operand, int operator) {
    super(pos);
    this.operand = operand;
    this.operator = operator;
  }
}
