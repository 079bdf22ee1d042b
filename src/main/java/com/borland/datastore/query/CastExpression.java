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

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    out.appendCode(122);
    out.appendCode(13);
    expr.emitTo(out, 0);
    out.appendCode(59);
    type.emitTo(out, 0);
    out.appendCode(14);
  }

  /*package*/ void evaluate(EvalContext ec) {
    expr.evaluate(ec);
    if (ec.topValue.isNull())
      return;
    // A null value passes through unconverted; any other is converted to the target type and
    // scale.
    ConvertVariant.convertVariant(ec.topValue,
        type.variantType,
        type.decimals,
        pos);
  }

  /*package*/ Ast resolve(Attribute attr, int wantType) {
    // Get stuff needed for the checking.
    expr = expr.resolve(attr, type.variantType);
    int baseKind = attr.topSlot.kind;
    int toKind = type.variantType;

    // Can the cast be done?
    if (!TypeInfo.isAssignable(baseKind, toKind)) {
      QueryError.raise42(type.pos, baseKind, toKind);
    }
    attr.topSlot.setKind(toKind);
    // For a decimal target, the length slot holds the number of decimals.
    attr.topSlot.length = (toKind == 10)
        ? type.decimals : 0;
    return this;
  }

  /*package*/ void setOrdinal(int binding) {
    expr.setOrdinal(binding);
  }

  /*package*/ int getOrdinal() {
    // Reports the operand's kind, not the kind after the cast.
    return expr.getOrdinal();
  }

  /*package*/ CastExpression(int pos, Ast expr, ColumnType type) {
    super(pos);
    this.expr = expr;
    this.type = type;
  }
}
