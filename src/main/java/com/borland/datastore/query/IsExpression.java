package com.borland.datastore.query;

/**
 * Implements the IS test of an operand, such as "x IS NULL".
 */
class IsExpression extends Node {
  // The token code written after IS.
  private int operator;

  private Ast operand;

  /*package*/ void writeSql(SqlWriter out, int curPrec) {
    // Parenthesize when the enclosing precedence requires it
    addLParen(out, curPrec, 6);
    operand.writeSql(out, 6);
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
        ec.result.setBoolean(ec.result.getBoolean());
        break;
      case 54:
        ec.result.setBoolean(!ec.result.isNull()
            && !ec.result.getBoolean());
        break;
      case 82:
        // 82 tests for null; any other operator leaves the operand value as the result.
        ec.result.setBoolean(ec.result.isNull());
        break;
      default:
        break;
    }
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    operand = operand.resolve(attr, -6);
    // The operand must be of kind 11 for every IS form, including the null test.
    if (!attr.matchesKind(11)) {
      QueryError.badOperandType(pos,
          81, operator,
          attr.typeAt(0));
    }
    return this;
  }

  /*package*/ void bindTables(int binding) {
    operand.bindTables(binding);
  }

  /*package*/ int getKind() {
    return operand.getKind();
  }

  /*package*/ IsExpression(int pos, Ast operand, int operator) {
    super(pos);
    this.operand = operand;
    this.operator = operator;
  }
}
