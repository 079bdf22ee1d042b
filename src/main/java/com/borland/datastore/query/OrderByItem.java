/*
 * Represents one ORDER BY entry, given either as an expression or as an output column ordinal,
 * with a descending flag. It writes out the expression or the ordinal number, keeps its own copy
 * of the resolved type, and names itself from the ordinal.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * OrderByItem is an intermediate representation for the ordering of result column data.
 *
 */
class OrderByItem extends WrappedExpression {
  protected boolean descending;
  protected Ast expr;
  protected int ordinal;
  protected TypeInfo type;

  OrderByItem asOrderByItem() {
    return this;
  }

  void emitTo(SqlWriter sw, int precedence) {
    if (expr != null) {
      expr.emitTo(sw,0);
    }
    else {
      sw.appendRaw(String.valueOf(ordinal));
    }
    if (descending) {
      sw.appendCode(90);
    }
  }

  void evaluate(EvalContext context) {
    if (expr == null) {
      // An entry given only by ordinal cannot be evaluated.
      QueryError.raise31();
    }
    expr.evaluate(context);
  }

  Ast resolve(Attribute attribute, int kind) {
    if (expr != null) {
      // The flag is true only while a bare column reference is being resolved, and is cleared
      // right after so other resolves are unaffected.
      attribute.orderByColumnRef = expr.asColumnRef() != null;
      expr = expr.resolve(attribute, -6);
      attribute.orderByColumnRef = false;
      // Copies the resolved type out of the shared top slot into this item's own TypeInfo.
      type.copyFrom(attribute.topSlot);
    }
    return this;
  }

  Column getColumn() {
    return null;
  }

  TypeInfo getType() {
    return type;
  }

  String name(int index) {
    // The index is ignored; ordinal 2 gives "$$oRdEr$$2".
    return "$$oRdEr$$" + String.valueOf(ordinal);
  }

  Ast getExpr() {
    return expr;
  }

  OrderByItem(int pos, Ast expr, int ordinal, boolean descending) {
    super(pos);
    this.expr = expr;
    this.ordinal = ordinal;
    this.descending = descending;
    this.type = new TypeInfo();
  }
}
