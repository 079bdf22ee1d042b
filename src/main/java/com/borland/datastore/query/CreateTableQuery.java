/*
 * Resolves a create-table statement into Column objects and runs it. resolve attributes the
 * definition expressions, then ensureColumns builds one Column per definition. execute passes the
 * table name, those columns and the definition vector to the model and returns no plan. Columns
 * are built only on the first resolve; later calls reuse them.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.HashSet;
import java.util.Vector;

class CreateTableQuery extends Statement {
  private SqlKeyword tableName;
  private Ast[] values;
  private Column[] columns;
  private Vector columnDefs;

  void emitTo(SqlWriter w, int outerPrec) {
    QueryError.raise31();
  }

  QueryPlan execute(EvalContext ctx) {
    ctx.state.queryPlan = null;
    ctx.model.createTable(tableName, columns, columnDefs);
    return null;
  }

  /**
   * Resolve the column expressions and build the columns of the new table.
   */
  Ast resolve(Attribute attrs, int outerPrec) {
    attribute(values, attrs, -6);
    ensureColumns(attrs);
    return this;
  }

  private final void ensureColumns(Attribute attrs) {
    HashSet hs = attrs.getVisitedSet();
    if (columns == null) {
      //
      // now we know what the columns look like....
      //
      columns = new Column[values.length];
      for (int i = 0; i < values.length; ++i) {
        Column column = values[i].asColumnDef().makeColumn();
        // A false result from add means an earlier definition already used this name, so an error
        // naming the column is raised.
        if (hs.add(column.getColumnName()) == false) {
          QueryError.raise46(values[i].getArity(),
                           column.getColumnName());
        }
        columns[i] = column;
      }
    }
  }

  CreateTableQuery(int p0, SqlKeyword name, ExprList values, Vector vec) {
    super(p0);
    this.tableName = name;
    this.values = ExprList.arrayOf(values);
    columnDefs = vec;
  }
}
