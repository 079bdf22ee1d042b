/*
 * Represents a binary comparison of two operands, with symbol 27 handled as equality by
 * asEquiTerm, getValueExpr and visitKeyed. resolve type-checks the operands and records their
 * combined type in combinedMaxType and combinedMaxScale. It also sets possibleIndexExpr when a
 * column is compared with an untyped value. The planner then calls visitKeyed to turn column
 * equalities into equi-joins, rewriting mismatched types through casts, and visitRange to hand
 * index candidates to the node. toRangeTerm and replaceChild convert between single comparisons
 * and range terms.
 */
package com.borland.datastore.query;

class EquiTerm extends BinaryNode {
  /**
   * Kind and length of the unified operand type, set in resolve and used by wrapWithCast as the
   * cast target.
   */
  protected int combinedMaxType;
  protected int combinedMaxScale;
  protected boolean possibleIndexExpr;
  protected boolean noMemoryJoin;
  /**
   * Holds the flags of the result slot taken in resolve, not a type kind; getOrdinal returns it.
   */
  protected int kind;

  EquiTerm asEquiTerm() {
    // Every comparison answers asComparison, but only symbol 27 answers as an equi-term.
    return this.symbol == 27 ? this : null;
  }

  EquiTerm asComparison() {
    return this;
  }

  void emitTo(SqlWriter writer, int precedence) {
    this.writeSql(writer, precedence, 7);
  }

  /**
   * A null left value stays on the stack as the null result. A null right value is popped and the
   * left slot is set to an unassigned null, so the stack ends one value deep on every path.
   */
  void evaluate(EvalContext context) {
    this.left.evaluate(context);
    if (context.topValue.isNull()) {
      return;
    }

    this.right.evaluate(context.pushValue());
    if (context.topValue.isNull()) {
      context.popValues(1);
      context.topValue.setUnassignedNull();
      return;
    }

    // peekValue(1) is the left operand and peekValue(0) the right one.
    boolean result = VariantArithmetic.compareValues(this.symbol, context.peekValue(1), context.peekValue(0));
    context.popValues(1);
    context.topValue.setBoolean(result);
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    this.left = this.left.resolve(attribute, -6);
    this.right = this.right.resolve(attribute.pushSlot(), -6);
    // A third slot is pushed for the unified result type, so slotAt(2), slotAt(1) and slotAt(0)
    // are the left, right and result types.
    attribute.pushSlot();
    TypeInfo leftType = attribute.slotAt(2);
    TypeInfo rightType = attribute.slotAt(1);
    TypeInfo resultType = attribute.slotAt(0);
    // Read before resolveOperands can resolve the left operand again.
    int leftFlags = leftType.flags;
    boolean compatible = false;
    // A baseKind of -1 marks an operand whose type is still open; resolveOperands types such an
    // operand from the other side.
    if (leftType.baseKind != -1 && rightType.baseKind != -1) {
      if (this.areCompatible(leftType, rightType)) {
        compatible = true;
      }
    } else {
      compatible = this.resolveOperands(attribute, leftType, rightType);
    }

    if (!compatible) {
      QueryError.raise25(this.pos, this.symbol, leftType, rightType);
    }

    // Pops the right and result slots, so the top slot is the left operand's slot again and
    // becomes the kind 11 result slot.
    attribute.popSlots(2);
    // When both operands have zero flags, the comparison goes to bindAttribute instead.
    if (leftType.flags != 0 || rightType.flags != 0) {
      resultType.unify(leftType, rightType);
      attribute.topSlot.mergeFlags(rightType);
      attribute.topSlot.setKind(11);
      this.kind = attribute.topSlot.flags;
      this.combinedMaxType = resultType.kind;
      this.combinedMaxScale = resultType.length;
      // A term already marked as an index candidate whose slot is not negative-flagged is kept as
      // it is.
      if (this.possibleIndexExpr && !attribute.topSlot.isNegativeFlagged()) {
        return this;
      } else {
        // Indexable when the left side is a column reference and the right type is an untyped
        // value, or the other way round.
        boolean indexable = this.left.asColumnRef() != null && rightType.isUntypedValue() || this.right.asColumnRef() != null && TypeInfo.isUntyped(leftFlags);
        this.possibleIndexExpr = indexable;
        return indexable ? this.indexedSelect(attribute) : this;
      }
    } else {
      return this.bindAttribute(attribute);
    }
  }

  boolean areCompatible(TypeInfo leftType, TypeInfo rightType) {
    // Two types below string are comparable, and differing kinds are rejected unless one side is
    // simple.
    if (leftType.isBelowString() && rightType.isBelowString()) {
      return true;
    } else if (leftType.kind != rightType.kind && !leftType.isSimple() && !rightType.isSimple()) {
      return false;
    } else if (this.symbol == 27 || this.symbol == 24) {
      return true;
    } else {
      int typeKind = leftType.isSimple() ? rightType.kind : leftType.kind;
      switch (typeKind) {
        case 11:
        case 12:
        case 17:
        case 18:
          return false;
        default:
          return true;
      }
    }
  }

  private boolean resolveOperands(Attribute attribute, TypeInfo leftType, TypeInfo rightType) {
    // If both sides are open, each is resolved again expecting -4. If one side is open, it gets -4
    // when the other is a number type and otherwise the other side's kind, and the typed side is
    // then checked against itself, so the answer rests on whether its kind allows this symbol.
    if (leftType.baseKind == -1 && rightType.baseKind == -1) {
      this.left = this.left.resolve(attribute, -4);
      this.right = this.right.resolve(attribute, -4);
      return true;
    } else if (leftType.baseKind == -1) {
      if (rightType.isNumberType()) {
        this.left = this.left.resolve(attribute, -4);
        return true;
      } else {
        this.left = this.left.resolve(attribute, rightType.kind);
        return this.areCompatible(rightType, rightType);
      }
    } else if (rightType.baseKind == -1) {
      if (leftType.isNumberType()) {
        this.right = this.right.resolve(attribute, -4);
        return true;
      } else {
        this.right = this.right.resolve(attribute, leftType.kind);
        return this.areCompatible(leftType, leftType);
      }
    } else {
      return false;
    }
  }

  // Makes the operand a calculated column of the combined type and returns a reference to it.
  private final Ast wrapWithCast(QueryNode node, Ast ast) {
    // Needs a column reference; the new descriptor is bound into the node at the original column's
    // index.
    ColumnRef ref = ast.asColumnRef();
    int index = ref.columnObj.index;
    // No cast is added when the column already has the combined kind and length.
    if (ref.columnObj.type.kind != this.combinedMaxType || ref.columnObj.type.length != this.combinedMaxScale) {
      ast = node.env.plan.newCast(0, ast, new ColumnType(0, this.combinedMaxType, null, 0, 0, this.combinedMaxScale));
    }

    ExprType named = node.env.plan.newNamedExpression(0, ast, (SqlKeyword)null).asExprType();
    named.type = new TypeInfo(0, this.combinedMaxType, this.combinedMaxScale);
    ColumnDescriptor descriptor = ColumnDescriptor.create(index, named, null, null);
    node.bindColumn(index, descriptor);
    ColumnRef result = node.env.plan.newColumnRef(0, (SqlKeyword)null, (SqlKeyword)null, (SqlKeyword)null, (SqlKeyword)null).asColumnRef();
    result.columnObj = descriptor;
    return result;
  }

  private final void rewriteEquiJoin(QueryNode node) {
    // Both sides are cast to the same combined type, so the equi-join compares equal types.
    Ast leftRef = this.wrapWithCast(node, this.left);
    Ast rightRef = this.wrapWithCast(node, this.right);
    Ast comparison = node.env.plan.newComparison(0, 27, leftRef, rightRef);
    node.addEquiJoin(comparison);
  }

  void visitKeyed(QueryNode node) {
    // Only equalities whose operands both report column-index ordinals are join candidates.
    if (this.symbol == 27 && TypeInfo.hasColumnIndex(this.left.getOrdinal()) && TypeInfo.hasColumnIndex(this.right.getOrdinal())) {
      ColumnRef leftRef = this.left.asColumnRef();
      ColumnRef rightRef = this.right.asColumnRef();
      // A direct join needs equal kinds, and for kind 10 also equal length and precision; two kind
      // 10 columns of lengths 5 and 8 go to the rewrite or the default path.
      if (leftRef != null && rightRef != null && leftRef.columnObj.type.kind == rightRef.columnObj.type.kind && (leftRef.columnObj.type.kind != 10 || leftRef.columnObj.type.length == rightRef.columnObj.type.length && rightRef.columnObj.column.getPrecision() == leftRef.columnObj.column.getPrecision())) {
        node.addEquiJoin(this);
      } else if (node.hasMixedJoin()) {
        this.rewriteEquiJoin(node);
      } else {
        super.visitKeyed(node);
      }
    } else {
      super.visitKeyed(node);
    }

  }

  void visitRange(QueryNode node) {
    // Index candidates go to the node as select terms, except for symbol 24.
    if (this.possibleIndexExpr && this.symbol != 24) {
      node.addSelectTerm(this);
    } else {
      super.visitRange(node);
    }

  }

  Ast replaceChild(EvalContext context, Ast ast) {
    // The term is widened to a range term and the replacement is done there; a one-sided result is
    // turned back into a plain comparison.
    Ast replaced = this.toRangeTerm(context.plan).replaceChild(context, ast);
    if (replaced == null) {
      return null;
    } else {
      RangeTerm range = replaced.asRangeTerm();
      if (range == null) {
        return replaced;
      } else if (range.lower != null && range.upper != null) {
        return replaced;
      } else if (range.upper != null) {
        // When the bound still uses this term's symbol and operand, this node is reused instead of
        // building a new comparison.
        if (this.symbol == range.upperSymbol && this.right == range.upper) {
          return this;
        } else {
          return context.attributes.owner.newComparison(this.pos, range.upperSymbol, range.expr, range.upper);
        }
      } else if (this.symbol == range.lowerSymbol && this.right == range.lower) {
        return this;
      } else {
        return context.attributes.owner.newComparison(this.pos, range.lowerSymbol, range.expr, range.lower);
      }
    }
  }

  ColumnRef getColumnRefOperand() {
    return this.left.asColumnRef();
  }

  // Only an equality gives a value to locate on.
  Ast getValueExpr() {
    return this.symbol == 27 ? this.right : null;
  }

  RangeTerm toRangeTerm(AstFactory factory) {
    RangeTerm range = factory.newBetween(this.pos, this.left, (Ast)null, (Ast)null).asRangeTerm();
    // Symbols 25 and 26 set the upper bound, 28 and 29 the lower bound, and 27 sets both to the
    // same value. For example, symbol 25 with right operand x gives upper x with upperSymbol 25;
    // any other symbol leaves both bounds null.
    switch (this.symbol) {
      case 25:
      case 26:
        range.upper = this.right;
        range.upperSymbol = this.symbol;
        break;
      case 27:
        range.upper = this.right;
        range.lower = this.right;
        break;
      case 28:
      case 29:
        range.lower = this.right;
        range.lowerSymbol = this.symbol;
        break;
      default:
        break;
    }

    return range;
  }

  private final Ast indexedSelect(Attribute attribute) {
    ColumnRef ref = this.left.asColumnRef();
    if (ref == null) {
      // Moves the column reference to the left; swapOperands mirrors the symbol so the comparison
      // keeps its meaning.
      this.swapOperands();
      ref = this.left.asColumnRef();
    }

    // A constant ALWAYS_FALSE or ALWAYS_TRUE result is resolved and replaces the whole comparison;
    // any other result becomes the new right operand.
    Ast coerced = this.coerceAndCompare(attribute.evalContext, this.right, this.symbol, ref);
    if (coerced != Node.ALWAYS_FALSE && coerced != Node.ALWAYS_TRUE) {
      this.right = coerced;
      return this;
    } else {
      coerced.resolve(attribute, -6);
      return coerced;
    }
  }

  // Swaps the operands and mirrors the comparison symbol around 27.
  void swapOperands() {
    Ast left = this.left;
    this.left = this.right;
    this.right = left;
    if (this.symbol != 24) {
      // The new symbol is 54 minus the old one: 25 becomes 29, 26 becomes 28 and 27 stays 27.
      this.symbol = 27 - (this.symbol - 27);
    }

  }

  void setNoMemoryJoin(boolean noMemoryJoin) {
    this.noMemoryJoin = noMemoryJoin;
  }

  boolean isNoMemoryJoin() {
    return this.noMemoryJoin;
  }

  int getOrdinal() {
    return this.kind;
  }

  EquiTerm(int pos, int symbol, Ast left, Ast right) {
    super(pos, symbol, left, right);
  }
}
