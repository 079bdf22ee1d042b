/*
 * Resolves a table definition into two column arrays and, when executed, passes them with the
 * name, type, default and key vectors to the model's restructureTable. resolve fills dataColumns
 * from the value expressions and columns from the column expressions, each only on the first call.
 * execute passes whatever resolve built, so the arrays are still null if execute runs first.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.util.Vector;

class CreateTableStatement extends Statement {

  private SqlKeyword tableName;
  /**
   * columnExprs comes from the constructor's columns list and feeds columns; valueExprs comes from
   * val and feeds dataColumns.
   */
  private Ast columnExprs[];
  private Ast valueExprs[];
  private Vector names;
  private Vector types;
  private Vector defaults;
  private Vector keys;
  private Column dataColumns[];
  private Column[] columns;

  void emitTo(SqlWriter sw, int prec) {
    QueryError.raise31();
  }

  /**
   * Clears any stored query plan and returns null rather than a plan.
   */
  QueryPlan execute(EvalContext pc) {
    pc.state.queryPlan = null;
    pc.model.restructureTable(tableName, dataColumns, names, types, columns, defaults, keys);
    return null;
  }

  Ast resolve(Attribute at, int expect) {
    attribute(valueExprs, at, -6);
    resolveValues();
    createColumns(at);
    return this;
  }

  /**
   * Each column definition must name a column found through tableStack; a clone of that column
   * receives the definition's resolved default text.
   */
  private final void createColumns(Attribute at) {
    if (columns == null) {
      TableObj table = at.createTableObject(pos, tableName, tableName);
      columns = new Column[columnExprs.length];
      for (int i = 0; i < columnExprs.length; i ++) {
        ColumnDef ui = columnExprs[i].asColumnDef();
        ColumnDescriptor descriptor = at.tableStack.find(ui.name).getColumn();
        if (descriptor == null) {
          QueryError.raise21(ui.pos, ui.name);
        }
        Column column = (Column)descriptor.column.clone();
        // The ColumnType takes data type, Java class and scale from the found column, with zeros
        // elsewhere, so the definition resolves against that column's type.
        ui.dataType = new ColumnType(0,column.getDataType(),
                                column.getJavaClass(),0,0,column.getScale());
        ui.resolve(at, -6);
        column.setDefault(ui.defaultValue.describe());
        columns[i] = column;
      }
      // The table object created for the name lookups is closed once every definition is resolved.
      try {
        table.closed = false;
        table.close(true);
      } catch(DataSetException e) {
        // failure here is ignored
      }
    }
  }

  /**
   * Builds one Column per value expression through its ColumnDef; the null guard means repeated
   * resolve calls keep the first array.
   */
  private final void resolveValues() {
    if (dataColumns == null) {
      dataColumns = new Column[valueExprs.length];
      for (int i=0; i<valueExprs.length; i++) {
        ColumnDef v = this.valueExprs[i].asColumnDef();
        Column c = v.makeColumn();
        this.dataColumns[i] = c;
      }
    }
  }

  CreateTableStatement(int pos, SqlKeyword tableName, ExprList val, Vector names,
                       Vector types, ExprList columns, Vector defaults, Vector keys) {
    super(pos);
    this.tableName = tableName;
    this.valueExprs = ExprList.arrayOf(val);
    this.names = names;
    this.types = types;
    this.columnExprs = ExprList.arrayOf(columns);
    this.defaults = defaults;
    this.keys = keys;
  }
}
