/*
 * Holds a resolved update: the table, the assignments, the where condition and the parameters.
 * resolve handles the table first so the assignments and where clause can bind its columns. It
 * then fills updateColumns from the assignments' column positions and finally prepends an
 * assignment of the table's internal row column. execute runs the update through the context's
 * cached query plan and creates one if none exists.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class UpdateStatement extends Statement {
  protected Column[] updateColumns;
  protected Ast[] params;
  protected Ast where;
  protected Ast[] updates;
  protected Ast table;

  Ast[] getParams() {
    return this.params;
  }

  void emitTo(SqlWriter writer, int precedence) {
    // An update cannot be written back as SQL; emitTo always raises error 31.
    QueryError.raise31();
  }

  QueryPlan execute(EvalContext context) {
    QueryPlan plan = context.state.queryPlan;
    if (plan == null) {
      context.state.queryPlan = plan = new QueryPlan(context);
    }

    plan.executeUpdate(this);
    return plan;
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    this.table.resolve(attribute, -6);
    this.attribute(this.updates, attribute, -6);
    this.where = this.attributeWhereClause(this.where, attribute);
    // Must run before addInternalRowUpdate, whose check compares the lengths of the two arrays.
    this.resolveUpdateColumns();
    this.addInternalRowUpdate(attribute);
    return this;
  }

  private final void resolveUpdateColumns() {
    if (this.updateColumns == null) {
      TableInfo tableObj = this.table.asTableSource().tableObj;
      this.updateColumns = new Column[this.updates.length];

      for(int i = 0; i < this.updates.length; ++i) {
        this.updateColumns[i] = tableObj.columns[this.updates[i].asAssignment().columnObj.position].column;
      }
    }

  }

  // Puts an assignment of the table's internal row column in front of the updates.
  private final void addInternalRowUpdate(Attribute attribute) {
    TableObj tableObj = this.table.asTableSource().tableObj;
    // Equal lengths mean the row assignment has not been added yet. After it is added, updates is
    // one longer, so resolving again does not add it twice, and updates[i + 1] matches
    // updateColumns[i].
    if (this.updateColumns.length == this.updates.length) {
      ColumnRef rowRef = attribute.owner.newColumnRef(0, SqlKeyword.INTERNAL_ROW, (SqlKeyword)null, (SqlKeyword)null, (SqlKeyword)null).asColumnRef();
      rowRef.columnObj = tableObj.getExtraRow();
      ExprType rowExpr = attribute.owner.newNamedExpression(0, rowRef, (SqlKeyword)null).asExprType();
      rowExpr.resolve(attribute, -6);
      ExprList list = ExprList.obtain();
      list.add(rowExpr);
      list.addAllArray(this.updates);
      this.updates = ExprList.arrayOf(list);
    }

  }

  UpdateStatement(int pos, Ast table, ExprList updates, Ast where, ExprList params) {
    super(pos);
    this.table = table;
    this.updates = ExprList.arrayOf(updates);
    this.where = where;
    this.params = ExprList.arrayOf(params);
  }
}
