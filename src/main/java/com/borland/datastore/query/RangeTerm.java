/*
 * Implements the BETWEEN predicate. evaluate compares the tested expression with each bound in
 * turn on the shared value stack, giving null when the expression or a bound is null. resolve
 * types the three operands and reports an error if they do not fit together; when a column is
 * compared with untyped bounds, it may collapse into a constant or a single comparison.
 * replaceChild narrows this range by another one, keeping the tighter bound on each side.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * The RangeTerm class represents a range predicate term.
 * The form of the predicate is
 * SqlTerm BETWEEN lo AND hi which is short hand for
 * SqlTerm >= lo AND SqlTerm <= hi
 *
 */
class RangeTerm extends Node {
  protected Ast expr;
  protected Ast lower;
  protected Ast upper;
  protected int kind;
  protected int upperSymbol;
  protected int lowerSymbol;
  protected boolean possibleIndexExpr;

  RangeTerm asRangeTerm() {
    return this;
  }

  void emitTo(SqlWriter buf, int precedence) {
    addLParen(buf, precedence, 7);
    expr.emitTo(buf,7);
    buf.appendCode(91);
    lower.emitTo(buf,0);
    buf.appendCode(23);
    upper.emitTo(buf,7);
    addRParen(buf, precedence, 7);
  }

  Ast withAttribute(Attribute attribute) {
    expr = expr.withAttribute(attribute);
    lower = lower.withAttribute(attribute);
    upper = upper.withAttribute(attribute);
    return this;
  }

  void evaluate(EvalContext context) {
    expr.evaluate(context);
    // A null expression leaves null as the result without evaluating either bound.
    if (context.topValue.isNull()) {
      return;
    }
    // The lower bound goes into the slot above the expression, so peekValue(1) is the expression
    // and peekValue(0) is the bound.
    lower.evaluate(context.pushValue());
    // short-circuit evaluation when lo value is null
    if (context.topValue.isNull()) {
      context.popValues(1);
      context.topValue.setUnassignedNull();
      return;
    }
    Variant left = context.peekValue(1),
        middle = context.peekValue(0);
    // Popping moves topValue back to the expression slot, but the Variant objects held in left and
    // middle keep their values.
    context.popValues(1);
    // A failed lower test short-cuts to false without evaluating the upper bound.
    if (!VariantArithmetic.compareValues(lowerSymbol, left, middle)) {
      context.topValue.setBoolean(false);
      return;
    }
    // The upper bound reuses the slot the lower bound used.
    upper.evaluate(context.pushValue());
    // short-circuit evaluation when hi value is null
    if (context.topValue.isNull()) {
      context.popValues(1);
      context.topValue.setUnassignedNull();
      return;
    }
    Variant right = context.peekValue(0);
    context.popValues(1);
    boolean rc = VariantArithmetic.compareValues(upperSymbol, left, right);
    // The result is written last because topValue is the same Variant as left, which the
    // comparison still reads.
    context.topValue.setBoolean(rc);
  }

  /**
   * Keeps the tighter lower bound of the two and leaves its value in the caller's top slot. With
   * this range at 3 and the other at 5, ret is positive, so 5 and its symbol are taken over. On a
   * tie, the other side wins only if its symbol is 29.
   */
  private final void mergeLower(EvalContext context, RangeTerm range) {
    int ret = -1;
    if (this.lower != null && range.lower != null) { // compare both lower bounds
      this.lower.evaluate(context);
      range.lower.evaluate(context.pushValue());
      ret = context.topValue.compareTo(context.peekValue(1));
    }
    else if (this.lower != null) {
      this.lower.evaluate(context);
      ret = -1;
      context.pushValue();
    }
    else {
      context.pushValue();
      if (range.lower != null) {
        range.lower.evaluate(context);
        ret = 1;
      }
    }
    if (ret > 0 || (ret == 0 && range.lowerSymbol == 29)) {
      this.lower = range.lower;
      this.lowerSymbol = range.lowerSymbol;

      context.peekValue(1).setVariant(context.topValue);
    }
    context.popValues(1);
  }

  /**
   * Mirrors mergeLower: a smaller upper bound in the other range wins, and on a tie that bound is
   * taken only if its symbol is 25.
   */
  private final void mergeUpper(EvalContext context, RangeTerm range) {
    int ret = 1;
    if (this.upper != null && range.upper != null) { // compare both upper bounds
      this.upper.evaluate(context);
      range.upper.evaluate(context.pushValue());
      ret = context.topValue.compareTo(context.peekValue(1));
    }
    else if (this.upper != null) {
      this.upper.evaluate(context);
      ret = 1;
      context.pushValue();
    }
    else {
      context.pushValue();
      if (range.upper != null) {
        range.upper.evaluate(context);
        ret = -1;
      }
    }
    if (ret < 0 || (ret == 0 && range.upperSymbol == 25)) {
      this.upper = range.upper;
      this.upperSymbol = range.upperSymbol;
      context.peekValue(1).setVariant(context.topValue);
    }
    context.popValues(1);
  }

  // narrows this range by another range or comparison;
  // returns null when the resulting range is empty
  Ast replaceChild(EvalContext context, Ast in) {
    // in must be a range or a comparison, since mergeLower dereferences right.
    RangeTerm right = in.asRangeTerm();
    EquiTerm comparison = in.asComparison();
    if (comparison != null) {
      // A comparison is first turned into a range, so both inputs merge the same way.
      right = comparison.toRangeTerm(context.plan);
    }
    mergeLower(context, right);
    // The kept lower value stays in the current slot and the upper value lands in the slot above
    // it, so both are available for the check below.
    mergeUpper(context.pushValue(), right);
    Variant variant = context.topValue;
    context.popValues(1);
    // check the compatibility of lower and upper bounds
    if (this.upper != null && this.lower != null) {
      // ret compares upper with lower. Merging bounds 3 and 5 with a range whose lower bound is 5
      // leaves both bounds at 5 and ret at 0. That gives the single comparison below, unless
      // either symbol is 29 or 25, in which case the range is empty.
      int ret = variant.compareTo(context.topValue);
      if (ret < 0 || (ret == 0 && (this.lowerSymbol == 29 || this.upperSymbol == 25))) {
        return null;
      }
      else if (ret == 0) { // transform into a simple expression
        return context.plan.newComparison(pos, 27, this.expr, this.upper);
      }
    }
    return this;
  }

  ColumnRef getColumnRefOperand() {
    return expr.asColumnRef();
  }

  void visitRange(QueryNode where) {
    // Only terms marked as possible index expressions are handed to the where node as select
    // terms.
    if (!possibleIndexExpr) {
      super.visitRange(where);
    }
    else {
      where.addSelectTerm(this);
    }
  }

  /**
   * Coerces each bound against the column. A bound that is always false makes the whole term
   * false, and one that is always true drops that side, leaving a single comparison on the other.
   */
  private final Ast simplifyWithIndex(Attribute attribute) {
    ColumnRef fd = expr.asColumnRef();
    Ast ul = coerceAndCompare(attribute.evalContext, upper, upperSymbol, fd);
    Ast ll = coerceAndCompare(attribute.evalContext, lower, lowerSymbol, fd);

    if (ul == ALWAYS_FALSE || ll == ALWAYS_FALSE) {
      // The constant is resolved so the attribute's top slot carries its type.
      ALWAYS_FALSE.resolve(attribute, -6);
      return ALWAYS_FALSE;
    }
    if (ul == ALWAYS_TRUE && ll == ALWAYS_TRUE) {
      ALWAYS_TRUE.resolve(attribute, -6);
      return ALWAYS_TRUE;
    }
    if (ul == ALWAYS_TRUE) {
      return attribute.owner.newComparison(pos, lowerSymbol, expr,
                                           ll);
    }
    else if (ll == ALWAYS_TRUE) {
      return attribute.owner.newComparison(pos, upperSymbol,
                                           expr, ul);
    }
    upper = ul;
    lower = ll;
    return this;
  }

  Ast resolve(Attribute attribute, int targetKind) {
    expr = expr.resolve(attribute, -6);
    // Each bound is resolved into its own pushed slot. As resolveTypes shows, col pairs with
    // lower, right with expr and left with upper.
    lower = lower.resolve(attribute.pushSlot(), -6);
    upper = upper.resolve(attribute.pushSlot(), -6);
    TypeInfo right = attribute.slotAt(2),
        col = attribute.slotAt(1),
        left = attribute.slotAt(0);

    attribute.pushSlot();
    boolean compatible;
    // Fully typed operands are checked directly; otherwise the untyped ones are resolved first.
    if (col.baseKind != -1 && left.baseKind != -1 && right.baseKind != -1) {
      compatible = typesCompatible(col, right, left);
    }
    else {
      compatible = resolveTypes(attribute, col, right, left);
    }
    if (!compatible) {
      QueryError.raise23(pos, 91, col,
                         right, left);
    }
    // Dropping the three pushed slots returns to the expression's slot, which then takes both
    // bounds' flags and the predicate kind 11.
    attribute.popSlots(3);
    attribute.topSlot.mergeFlags(col);
    attribute.topSlot.mergeFlags(left);
    attribute.topSlot.setKind(11);
    this.kind = attribute.topSlot.flags;

    // This is checked only once, so a second resolve does not simplify again.
    if (!this.possibleIndexExpr) {
      this.possibleIndexExpr = (expr.asColumnRef() != null &&
          col.isUntypedValue() && left.isUntypedValue());
      if (this.possibleIndexExpr) {
        return simplifyWithIndex(attribute);
      }
    }
    return this;
  }

  boolean typesCompatible(TypeInfo col, TypeInfo right, TypeInfo left) {
    if (col.isBelowString() && left.isBelowString() && right.isBelowString()) {
      return true;
    }
    // udt is the kind of the first non-simple operand in the order expr, lower, upper. Every
    // non-simple operand must share it, and kinds 11, 12, 17 and 18 are rejected.
    int udt = right.isSimple() ? (col.isSimple() ? left.kind : col.kind)
        : right.kind;
    if ( ( (right.isSimple() || right.kind == udt) &&
          (col.isSimple() || col.kind == udt) && (left.isSimple() || left.kind == udt))) {
      switch (udt) {
        case 11:
        case 12:
        case 17:
        case 18:
          return false;
      }
      return true;
    }
    return false;
  }

  private boolean resolveTypes(Attribute attribute, TypeInfo col, TypeInfo right, TypeInfo left) {
    // When all three operands are untyped, each is resolved as kind -4.
    if (col.baseKind == -1 && left.baseKind == -1 && right.baseKind == -1) {
      this.lower = this.lower.resolve(attribute, -4);
      this.upper = this.upper.resolve(attribute, -4);
      this.expr = this.expr.resolve(attribute, -4);
      return true;
    }
    // Picks the first typed operand in the order lower, expr, upper as the target type.
    TypeInfo udt = col;
    if (udt.baseKind == -1) {
      udt = right;
    }
    if (udt.baseKind == -1) {
      udt = left;
    }
    if (col.baseKind == -1) {
      // An untyped operand is resolved as -4 when the target is numeric, otherwise as the target
      // kind, and is then checked as if it had that type.
      this.lower = this.lower.resolve(attribute, (udt.isNumberType()) ? -4 : udt.kind);
      col = udt;
    }
    if (right.baseKind == -1) {
      this.expr = this.expr.resolve(attribute, (udt.isNumberType()) ? -4 : udt.kind);
      right = udt;
    }
    if (left.baseKind == -1) {
      this.upper = this.upper.resolve(attribute, (udt.isNumberType()) ? -4 : udt.kind);
      left = udt;
    }
    return typesCompatible(col, right, left);
  }

  void setOrdinal(int ord) {
    expr.setOrdinal(ord);
    lower.setOrdinal(ord);
    upper.setOrdinal(ord);
  }

  boolean isUpperOpen() {
    return upperSymbol == 26;
  }

  boolean isLowerOpen() {
    return lowerSymbol == 28;
  }

  int getOrdinal() {
    return kind;
  }

  RangeTerm(int pos, Ast expr, Ast lower, Ast upper) {
    super(pos);
    this.expr = expr;
    this.lower = lower;
    this.upper = upper;
    // The default symbols are the codes isLowerOpen and isUpperOpen test for, so a new term
    // reports both sides as open.
    this.lowerSymbol = 28;
    this.upperSymbol = 26;
  }
}
