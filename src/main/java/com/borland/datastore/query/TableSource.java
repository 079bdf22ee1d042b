package com.borland.datastore.query;

import java.util.Collection;

/**
 * A table reference by name, with an optional range variable.<br>
 *
 */

class TableSource extends PlanNode {
  /**
   * Name of the table.
   */
  protected SqlKeyword table;
  protected SqlKeyword schema;
  protected SqlKeyword catalog;

  /**
   * Optional range variable, NULL if not used.
   */
  protected SqlKeyword range;

  /**
   * The table bound in {@link #resolve}.
   */
  protected TableObj tableObj;

  TableSource asTableSource() {
    return this;
  }

  /**
   * Returns the range variable if there is one, else the table name.
   */
  SqlKeyword getPlan() {
    return (range != null) ? range : table;
  }

  /**
   * @return {@link #tableObj}
   */
  TableInfo getDescriptor() {
    return tableObj;
  }

  void addVisitor(QueryNode visitor) {
    visitor.onTable(tableObj.tableno);
  }

  /**
   * A table reference cannot be evaluated.
   *
   * @param eval Not used
   */
  void evaluate(EvalContext eval) {
    QueryError.raise31();
  }

  void collectInto(Collection c) {
    c.add(tableObj);
  }

  /**
   * Does nothing.
   */
  void buildPlan(JoinPlanner planner) {
  }

  /**
   * Binds the table once; schema and catalog names are rejected.
   *
   * @param attr  The context of name bindings (attribute) of the expression tree
   * @param merge not used
   * @return this node
   */
  Ast resolve(Attribute attr, int merge) {

    // Bound only once; later calls keep the first table object.
    if (tableObj == null) {
      // Only a bare table name is accepted; a schema or catalog qualifier raises an error.
      if (schema != null || catalog != null)
        QueryError.raise1(pos);

      // The table is looked up by its name but is known in the query by its range variable when
      // one is given.
      SqlKeyword nm = (range != null) ? range : table;
      tableObj = attr.createTableObject(pos, table, nm);
    }

    return this;
  }

  void emitTo(SqlWriter w, int depth) {

    w.appendName(table);
    if (range != null) {
      w.appendCode(59);
      w.appendName(range);
    }
  }

  void removeVisitor(QueryNode visitor) {
  }

  TableSource(int pos, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog, SqlKeyword range) {
    super(pos);

    this.table = table;
    this.schema = schema;
    this.catalog = catalog;
    this.range = range;
  }
}
