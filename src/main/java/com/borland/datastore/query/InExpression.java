package com.borland.datastore.query;

/**
 * An IN expression using a list of values or a subquery.
 */
class InExpression extends Node {
  protected Ast expr;   // the thing this expression is testing
  protected Ast[] list;  // the list of values (or expressions)
  protected Ast tableExp; // the subquery, if present (otherwise null)
  protected int kind;

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    // Parenthesize when the enclosing precedence requires it
    addLParen(out, curPrec, 7);
    expr.emitTo(out, 7);
    out.appendCode(62);
    out.appendCode(13);
    if (list != null) {
      for (int i = 0; i < list.length; ++i) {
        if (i > 0)
          out.appendCode(11);
        list[i].emitTo(out, 7);
      }
    } else {
      tableExp.emitTo(out, 7);
    }
    out.appendCode(14);

    addRParen(out, curPrec, 7);
  }

  void evaluate(EvalContext evalCtx) {
    QueryError.raise31();
  }

  /*package*/ void setOrdinal(int binding) {
    expr.setOrdinal(binding);
    // list and tableExp are alternatives; only the one present is bound.
    if (list != null)
      applyAll(list, binding);
    if (tableExp != null)
      tableExp.setOrdinal(binding);
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    // A value list is rewritten as a chain of ORed comparisons
    if (list != null) {
      // x IN (a, b) becomes (x = a) OR (x = b); the value list must not be empty, since list[0] is
      // read.
      Ast equal = attr.owner.newComparison(
          pos, 27, expr, list[0]);
      for (int i = 1; i < list.length; ++i) {
        Ast tmpEq = attr.owner.newComparison(
            pos, 27, expr, list[i]);
        equal = attr.owner.newOr(pos, equal, tmpEq);
      }
      Ast boolExpr = equal.resolve(attr, wantedType);
      kind = attr.topSlot.flags;
      // The rewritten OR tree takes the place of this node in the resolved tree.
      return boolExpr;
    } else {
      expr = expr.resolve(attr, -6);
      tableExp = tableExp.resolve(attr, -6);
      kind = attr.topSlot.flags;
      // The subquery form cannot be resolved yet and always ends in an internal error.
      QueryError.raise31();
    }
    return this;
  }

  /*package*/ int getOrdinal() {
    return kind;
  }

  /*package*/  InExpression(int pos, Ast expr,
                              Ast tableExp, ExprList list) {
    super(pos);
    this.expr = expr;
    this.tableExp = tableExp;
    this.list = ExprList.arrayOf(list);
  }
}
