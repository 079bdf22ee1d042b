/*
 * Executes a DROP TABLE statement by handing the table name to the model; it binds to itself and
 * raises an error if written back as SQL.
 */
package com.borland.datastore.query;

/**
 * DROP TABLE statement.
 */

class DropTable extends Statement {
  private SqlKeyword tableName;

  QueryPlan execute(EvalContext eval) {
    // The current plan is cleared first.
    eval.state.queryPlan = null;
    eval.model.dropTable(tableName);
    return null;
  }

  void emitTo(SqlWriter writer, int depth) {
    QueryError.raise31();
  }

  Ast resolve(Attribute attr, int merge) {
    return this;
  }

  /**
   * Drop a table by name
   */
  DropTable(int pos, SqlKeyword table) {
    super(pos);

    this.tableName = table;
  }
}
