/*
 * Holds a table, an optional where clause and a parameter array; resolve resolves the table and
 * reduces a constant-true where to null via attributeWhereClause, and execute stores a new
 * QueryPlan in the state and runs its executeDelete with this statement.
 */
package com.borland.datastore.query;

class SelectStatement extends Statement {

  protected Ast[] params;
  protected Ast where;
  protected Ast table;

  Ast[] getParams() {
    return params;
  }

  void emitTo(SqlWriter sw, int prec) {
    QueryError.raise31();
  }

  QueryPlan execute(EvalContext pc) {
    QueryPlan qp = new QueryPlan(pc);
    pc.state.queryPlan = qp;
    qp.executeDelete(this);
    return qp;
  }

  Ast resolve(Attribute at, int expect) {
    table.resolve(at, -6);
    where = attributeWhereClause(where, at);
    return this;
  }
  
  SelectStatement(int pos, Ast table, Ast where, ExprList list) {
    super(pos);
    this.table = table;
    this.where = where;
    params = ExprList.arrayOf(list);
  }
}
