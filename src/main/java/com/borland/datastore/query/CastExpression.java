package com.borland.datastore.query;

/**
 * Implements the cast expression, converting a given expression into another
 * kind specified by the type.
 */
class CastExpression extends Node {
  // The type that the expression is cast to.
  protected ColumnType type;

  // The expression being converted.
  protected Ast expr;

  /*package*/ CastExpression asCast() {
    return this;
  }

  /*package*/ void writeSql(SqlWriter out, int curPrec) {
    out.appendCode(122);
    out.appendCode(13);
    expr.writeSql(out, 0);
    out.appendCode(59);
    type.writeSql(out, 0);
    out.appendCode(14);
  }

  /*package*/ void evaluate(EvalContext ec) {
    expr.evaluate(ec);
    if (ec.result.isNull())
      return;
    // A null value passes through unconverted; any other is converted to the target type and
    // scale.
    ConvertVariant.convertVariant(ec.result,
        type.variantType,
        type.decimals,
        pos);
  }

  /*package*/ Ast resolve(Attribute attr, int wantType) {
    // Get stuff needed for the checking.
    expr = expr.resolve(attr, type.variantType);
    int baseKind = attr.type.kind;
    int toKind = type.variantType;

    // Can the cast be done?
    if (!TypeInfo.isAssignable(baseKind, toKind)) {
      QueryError.cannotCast(type.pos, baseKind, toKind);
    }
    attr.type.setKind(toKind);
    // For a decimal target, the length slot holds the number of decimals.
    attr.type.length = (toKind == 10)
        ? type.decimals : 0;
    return this;
  }

  /*package*/ void bindTables(int binding) {
    expr.bindTables(binding);
  }

  /*package*/ int getKind() {
    // Reports the operand's kind, not the kind after the cast.
    return expr.getKind();
  }

  /*package*/ CastExpression(int pos, Ast expr, ColumnType type) {
    super(pos);
    this.expr = expr;
    this.type = type;
  }
}
