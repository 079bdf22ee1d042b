package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Base class of the parsed SQL tree nodes, with default implementations
 * of the node operations.<br>
 *
 */

abstract class Node extends Ast {
  protected static final String DEFAULT_TODAY = "today";
  protected static final String DEFAULT_NOW = "now";

  // constant boolean results
  protected static final Ast ALWAYS_TRUE = new BooleanLiteral(0, true);
  /**
   * Shared instances, both at position 0, returned when a comparison folds to a constant.
   */
  protected static final Ast ALWAYS_FALSE = new BooleanLiteral(0, false);

  /**
   * Position of the node, passed on in error reports.
   */
  protected int pos;

  /**
   * @param pos position of the node
   */
  Node(int pos) {
    this.pos = pos;
  }

  Placeholder asPlaceholder() {
    return null;
  }

  AggregateExpression asAggregate() {
    return null;
  }

  SelectSpec getSelectSpec() {
    return null;
  }

  SelectSpec asSelectOperand() {
    return null;
  }

  JoinPlanner asJoinPlanner() {
    return null;
  }

  CastExpression asCast() {
    return null;
  }

  OrderByItem asOrderByItem() {
    return null;
  }

  TypedExpr asTyped() {
    return null;
  }

  WrappedExpression getResultColumn() {
    return null;
  }

  ValuesSpec asValuesSpec() {
    return null;
  }

  Statement asStatement() {
    return null;
  }

  BooleanLiteral asBooleanLiteral() {
    return null;
  }

  ColumnType asColumnType() {
    return null;
  }

  JoinRef asJoinRef() {
    return null;
  }

  TableSource asTableSource() {
    return null;
  }

  PlanNode asPlanNode() {
    return null;
  }

  ColumnDef asColumnDef() {
    return null;
  }

  ColumnRef asColumnRef() {
    return null;
  }

  RangeTerm asRangeTerm() {
    return null;
  }

  EquiTerm asComparison() {
    return null;
  }

  EquiTerm asEquiTerm() {
    return null;
  }

  ExprType asExprType() {
    return null;
  }

  UpdateAssignment asAssignment() {
    return null;
  }

  Ast getValueExpr() {
    return null;
  }

  boolean isResolved() {
    return false;
  }

  boolean isConstant() {
    return false;
  }

  boolean isNullable() {
    return false;
  }

  boolean isAggregate() {
    return false;
  }

  void collectInto(Collection c) {
  }

  String describe() {
    QueryError.raise31();
    return null;
  }

  ColumnRef getColumnRefOperand() {
    QueryError.raise31();
    return null;
  }

  Ast replaceChild(EvalContext eval, Ast child) {
    QueryError.raise31();
    return null;
  }

  int getArity() {
    return pos;
  }

  void applyAll(Ast[] kids, int kind) {
    for (int i = 0; i < kids.length; i++)
      kids[i].setOrdinal(kind);
  }

  void setOrdinal(int i) {

  }

  int getOrdinal() {
    return 0;
  }

  /**
   * Passes this node to the visitor according to the kind from {@link #getOrdinal}.
   */
  void removeVisitor(QueryNode visitor) {
    // Keyed kinds and range kinds get their own visit; every other kind is added as a plain term.
    int kind = getOrdinal();
    if (TypeInfo.hasSizedKind(kind))
      visitKeyed(visitor);
    else if (TypeInfo.hasColumnIndex(kind))
      visitRange(visitor);
    else
      visitor.addOtherTerm(this);
  }

  void addVisitor(QueryNode visitor) {
    QueryError.raise31();
  }

  void visitRange(QueryNode visitor) {
    visitor.addHavingTerm(this);
  }

  void visitKeyed(QueryNode visitor) {
    visitor.addOtherTerm(this);
  }

  /**
   * Creates a planner for this node, registers it with the plan and plans this node.
   */
  void bindParameter(QueryPlan plan) {
    // The planner is registered with the plan before this node is planned into it.
    JoinPlanner ps = new JoinPlanner(plan, this);
    plan.addPlanner(ps);
    buildPlan(ps);
  }

  /**
   * Distributes this node into the planner as a term.
   */
  void buildPlan(JoinPlanner planner) {
    removeVisitor(planner);
  }

  QueryPlan execute(EvalContext eval) {
    QueryError.raise31();
    return null;
  }

  void evaluate(EvalContext eval) {
    QueryError.raise31();
  }

  Ast withAttribute(Attribute attr) {
    return this;
  }

  void setFlags(int flags) {
    QueryError.raise31();
  }

  /**
   * Compares left and right side after typing right side of expression.<p/>
   *
   * @param eval       runtime context
   * @param right      A node representing a query expression that must be correctly typed
   * @param newKind    comparison kind
   * @param constValue column whose type the right side is converted to
   * @return {@link #ALWAYS_TRUE}, {@link #ALWAYS_FALSE}, a literal of the converted value, or {@code right}
   */
  Ast coerceAndCompare(EvalContext eval, Ast right, int newKind, ColumnRef constValue) {
    // The right side is typed in a pushed slot that is popped at once, so the caller's slots are
    // unchanged.
    right.resolve(eval.attributes.pushSlot(), -6);
    TypeInfo teRight = eval.attributes.topSlot;
    eval.attributes.popSlots(1);

    // A simple, negatively flagged right side is returned without being evaluated.
    if (teRight.isNegativeFlagged() && teRight.isSimple())
      return right;
    // same type and length as the column: no conversion to do
    if (teRight.kind == constValue.columnObj.type.kind && teRight.length == constValue.columnObj.type.length)
      return right;

    // evaluate the right-hand expression
    right.evaluate(eval);

    // The comparison is passed as an offset from 27; newKind 27 passes 0.
    switch (ConvertVariant.convertWithFlags(eval.topValue,
        newKind - 27, constValue.columnObj.type.kind,
        constValue.columnObj.type.length, pos)) {
      // -2 keeps right unchanged, and -1 leaves the converted value in topValue. 0 and 1 fold the
      // comparison to a constant.
      case -2:
        return right;

      case -1:
        // Without the negative flag the converted value becomes a literal. With it, right is
        // expected to be a parameter node and takes the value.
        if (!teRight.isNegativeFlagged())
          return astFromVariant(eval.plan, eval.topValue);
        right.asPlaceholder().assignValue(eval.topValue);
        return right;

      case 0:
        return ALWAYS_FALSE;

      case 1:
        return ALWAYS_TRUE;

      default:
        QueryError.raise31();
        return null;
    }
  }

  public String toString() {
    SqlWriter writer = new SqlWriter();
    emitTo(writer, 0);
    return writer.toString();
  }

  protected final void attribute(Ast[] kidList, Attribute a, int flag) {
    if (kidList != null)
      for (int i = 0; i < kidList.length; i++) {
        Ast kid = kidList[i];
        kidList[i] = kid.resolve(a, flag);
      }
  }

  protected final void addLParen(SqlWriter writer, int depth, int incr) {
    // Parentheses are written only when depth exceeds incr. For example, depth 1 with incr 0
    // writes one, and depth 0 with incr 0 writes none.
    if (depth > incr)
      writer.appendCode(13);
  }

  protected final void addRParen(SqlWriter writer, int depth, int decr) {
    if (depth > decr)
      writer.appendCode(14);
  }

  /**
   * Builds a literal for the default of a column: "now" and "today" give an
   * empty date, time or timestamp literal, other defaults the default value.
   */
  protected static final Ast astFromDefaultValue(AstFactory factory, ColumnDescriptor col) {
    String defaultText = col.column.getDefault();
    Variant defv = col.column.getDefaultValue();
    int ty = col.type.kind;

    Ast retval;
    // The text must match exactly, case included. It is only special for kinds 13, 14 and 15, and
    // gives a literal with a null value.
    if (defaultText != null && (defaultText.equals(DEFAULT_NOW) || defaultText.equals(DEFAULT_TODAY))
        && (ty == 15 || ty == 14 || ty == 13)) {
      switch (ty) {
        case 14:
          retval = factory.newTimeLiteral(0, (Time) null);
          break;
        case 15:
          retval = factory.newTimestampLiteral(0, (Timestamp) null);
          break;
        case 13:
          retval = factory.newDateLiteral(0, (Date) null);
          break;
        default:
          retval = factory.newNull(0);
          break;
      }
    } else if (defaultText != null && defv != null) {
      retval = astFromVariant(factory, defv);
    } else {
      retval = factory.newNull(0);
    }
    return retval;
  }

  protected static final Ast astFromVariant(AstFactory factory, Variant val) {
    Ast retval;
    int ty = val.getType();

    switch (ty) {
      case 11:
        retval = factory.newBooleanLiteral(0, val.getBoolean());
        break;
      case 2:
        retval = factory.newByteLiteral(0, val.getByte());
        break;
      case 3:
        retval = factory.newShortLiteral(0, val.getShort());
        break;
      case 4:
        retval = factory.newIntLiteral(0, val.getInt());
        break;
      case 5:
        retval = factory.newLongLiteral(0, val.getLong());
        break;
      case 6:
        retval = factory.newFloatLiteral(0, val.getFloat());
        break;
      case 7:
        retval = factory.newDoubleLiteral(0, val.getDouble());
        break;
      case 16:
        retval = factory.newStringLiteral(0, val.getString());
        break;
      case 12:
        retval = factory.newBinaryLiteral(0, val.getInputStream());
        break;
      case 13:
        retval = factory.newDateLiteral(0, val.getDate());
        // The date is cleared in val once the literal has taken it.
        val.setDate(null);
        break;
      case 14:
        retval = factory.newTimeLiteral(0, val.getTime());
        val.setTime(null);
        break;
      case 15:
        retval = factory.newTimestampLiteral(0, val.getTimestamp());
        val.setTimestamp(null);
        break;
      case 10:
        retval = factory.newDecimalLiteral(0, val.getBigDecimal());
        break;

      // Any type not listed gives a NULL literal.
      default:
        retval = factory.newNull(0);
        break;
    }
    return retval;
  }

  /**
   * Wraps this node in a cast to the type <code>to</code> unless the types already agree.
   */
  protected final Ast coerce(Attribute attr, TypeInfo from, TypeInfo to) {
    Ast retval;
    CastExpression kd;

    // No cast is added when kind and length already agree, or when the source kind is 1 or lower.
    if (from.kind == to.kind && from.length == to.length || from.kind <= 1)
      retval = this;
    else {
      // build a type information block for the constructor
      ColumnType td = new ColumnType(pos, to.kind, null, 0, 0, to.length);

      // reuse an existing cast node
      if ((kd = asCast()) != null)
        kd.type = td;
      else {
        AstFactory db = attr.owner;
        kd = db.newCast(pos, this, td).asCast();
      }
      // Without flags the cast is folded into a literal at once; a flagged operand keeps the cast
      // node.
      if (from.flags == 0) {
        retval = kd.bindAttribute(attr);
      } else
        retval = kd;
    }
    return retval;
  }

  /**
   * Evaluates this node and replaces it by a literal of its value.<br>
   *
   * @return the literal, or this node if the evaluation fails
   */
  final Ast bindAttribute(Attribute attr) {
    // Folding is best effort: if evaluation throws, the error is dropped and this node is returned
    // unchanged.
    try {
      evaluate(attr.evalContext);
      Ast newnode = astFromVariant(attr.owner, attr.evalContext.topValue);
      newnode.resolve(attr, -6);  // ignore return value
      return newnode;
    } catch (Exception ex) {
      // ignore
    }
    return this;
  }
}
