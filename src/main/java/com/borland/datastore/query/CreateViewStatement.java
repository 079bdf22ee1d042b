/*
 * Holds a view definition on top of ColumnRef's four keywords plus a list of column expressions.
 * It writes the inherited name followed by the parenthesized, comma-separated columns, while
 * evaluating or resolving it raises a query error.
 */
package com.borland.datastore.query;

class CreateViewStatement extends ColumnRef {

  private Ast[] columns;

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    super.emitTo(out, curPrec);
    out.appendCode(13);
    for (int i = 0; i < columns.length; ++i) {
      if (i > 0)
        out.appendCode(11);
      columns[i].emitTo(out, 0);
    }
    out.appendCode(14);
  }

  /*package*/ void evaluate(EvalContext ec) {
    QueryError.raise31();
  }

  /*package*/ Ast resolve(Attribute attr,
                          int wantType) {
    QueryError.raise31();
    return this;
  }

  /*package*/ CreateViewStatement(int pos, SqlKeyword create, SqlKeyword sigil,
                                  SqlKeyword db, SqlKeyword view, ExprList exprList) {
    super(pos, create, sigil, db, view);
    this.columns = ExprList.arrayOf(exprList);
  }
}
