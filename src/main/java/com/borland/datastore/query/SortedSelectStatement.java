/*
 * Statement that drops the cached query plan and asks the model to create an index on the named
 * table from the sort descriptor; emitTo always raises error 31.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

class SortedSelectStatement extends Statement {
  private SortDescriptor sortDescriptor;
  private SqlKeyword tableName;

  void emitTo(SqlWriter writer, int precedence) {
    QueryError.raise31();
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    return this;
  }

  QueryPlan execute(EvalContext context) {
    context.state.queryPlan = null;
    context.model.createIndex(this.tableName, this.sortDescriptor);
    return null;
  }

  SortedSelectStatement(int pos, SqlKeyword tableName, SortDescriptor sortDescriptor) {
    super(pos);
    this.tableName = tableName;
    this.sortDescriptor = sortDescriptor;
  }
}
