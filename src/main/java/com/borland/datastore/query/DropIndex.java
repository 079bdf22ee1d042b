/*
 * Executes a DROP INDEX statement by handing its table and index names to the model; it binds to
 * itself and raises an error if written back as SQL.
 */
package com.borland.datastore.query;

/**
 * DROP INDEX statement.
 */

class DropIndex extends Statement {
  private SqlKeyword indexName;
  private SqlKeyword tableName;

  QueryPlan execute(EvalContext eval) {
    eval.state.queryPlan = null;
    eval.model.dropIndex(indexName, tableName);
    // No plan is returned to the caller after the drop.
    return null;
  }

  void emitTo(SqlWriter writer, int depth) {
    QueryError.raise31();
  }

  Ast resolve(Attribute attr, int merge) {
    return this;
  }

  /**
   * Drop an index by name
   */
  DropIndex(int pos, SqlKeyword table, SqlKeyword index) {
    super(pos);

    this.tableName = table;
    this.indexName = index;
  }
}
