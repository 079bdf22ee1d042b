/*
 * Runs an SQL INSERT of either a VALUES row or a SELECT result into one table. resolve binds the
 * target and the column list, then checks the row source against the target columns, filling
 * unlisted columns with their default expressions and coercing each value to its column type.
 * execute reuses or creates the plan on the evaluation state and writes rows between
 * sqlHelp.cs(..., true) and a matching cs(..., false) in a finally block, leaving the update count
 * on the plan.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;

class InsertNode extends Statement {

  private Ast[] valueList;
  private Ast target;
  private Ast source;
  private Ast[] columns;

  Ast[] getParams() {
    return valueList;
  }

  void emitTo(SqlWriter sw, int code) {
    int ix;
    sw.appendCode(103); // INSERT
    sw.appendCode(104); // INTO
    target.emitTo(sw, 0);
    if (columns != null) {
      sw.appendCode(13); // (
      for (ix = 0; ix < columns.length; ix++) {
        if (ix > 0)
          sw.appendCode(11); // ,
        columns[ix].emitTo(sw, 0);
      }
      sw.appendCode(14); // )
    }
    source.emitTo(sw, 0);
  }

  QueryPlan execute(EvalContext evx) {

    // The plan is kept on the evaluation state, so a later execution reuses it instead of creating
    // another.
    QueryPlan qp = evx.state.queryPlan;
    if (qp == null)
      qp = evx.state.queryPlan = new QueryPlan(evx);

    SelectSpec select = source.getSelectSpec();
    ValuesSpec values = source.asValuesSpec();

    // A source without a select specification is treated as a VALUES list; for DEFAULT VALUES,
    // resolveValues has already put a built list in source.
    if (select != null)
      insertSelect(qp, evx, select);
    else
      insertValues(qp, evx, values);

    return qp;
  }

  void insertValues(QueryPlan qp, EvalContext evx, ValuesSpec values) {

    TableObj tobj = target.asTableSource().tableObj;

    evx.sqlHelp.cs(tobj.getDataSet(), true);
    try {
      evx.sqlHelp.lock(tobj.getDataSet(), 162);

      final DataSet dset = tobj.getDataSet();
      DataRow row = tobj.getRowBuffer();
      // Without a column list the values are positional, and resolveValues has checked that their
      // count equals the column count, so every slot of the buffer is overwritten.
      if (this.columns == null) {
        final ColumnDescriptor[] columns = ((TableInfo) tobj).columns;
        for (int ix = 0; ix < values.values.length; ++ix) {
          Ast value = values.values[ix];
          value.evaluate(evx);
          if (evx.topValue.getType() != columns[ix].type.kind)
            ConvertVariant.convertVariant(evx.topValue, columns[ix].type.kind, -1, value.getArity());
          row.setVariant(ix, evx.topValue);
        }
      } else {
        // With a column list only the listed columns are set, so the buffer is cleared first to
        // keep values from a previous insert out of the rest; each value goes to its column's
        // table position, not its list index.
        row.clearValues();
        for (int ix = 0; ix < values.values.length; ++ix) {
          Ast value = values.values[ix];
          value.evaluate(evx);
          final ColumnDescriptor column = columns[ix].asColumnRef().columnObj;
          if (evx.topValue.getType() != column.type.kind)
            ConvertVariant.convertVariant(evx.topValue, column.type.kind, -1, value.getArity());
          row.setVariant(column.position, evx.topValue);
        }
      }

      qp.marker = dset.addRowReturnInternalRow(row);

      qp.updateCount = 1;
    } finally {
      evx.sqlHelp.cs(tobj.getDataSet(), false);
    }
  }

  void insertSelect(QueryPlan qp, EvalContext evx, SelectSpec select) {

    final TableSource tsource = target.asTableSource();
    final TableObj tobj = tsource.tableObj;
    String tableId = tsource.table.toString();

    // The select runs to completion before the target data set is entered, leaving its rows in
    // qp.resultCursor.
    qp.execute(select, true);

    evx.sqlHelp.cs(tobj.getDataSet(), true);
    try {
      evx.sqlHelp.lock(tobj.getDataSet(), 162);

      // append copies the cursor's rows into the table named by tableId and returns the count used
      // as the update count; the cursor is then closed and dropped from the plan.
      qp.updateCount = evx.sqlHelp.append(tableId, qp.resultCursor);
      qp.resultCursor.close();
      qp.resultCursor = null;
      qp.marker = -1;

    } finally {
      evx.sqlHelp.cs(tobj.getDataSet(), false);
    }
  }

  /**
   * Resolves the target table, the column list and the source rows, and
   * type-checks the source against the target columns.
   */
  Ast resolve(Attribute attrib, int type) {

    SelectSpec select = null;
    ValuesSpec values = null;

    // A null source means DEFAULT VALUES; select and values stay null and resolveValues builds a
    // row of defaults.
    if (this.source != null) { // null for default values
      select = this.source.getSelectSpec();
      values = this.source.asValuesSpec();
    }
    // The target is resolved first because every later step reads its descriptor through
    // asPlanNode.
    target = target.resolve(attrib, TypeInfo.MATCH_ANY);
    attribute(columns, attrib, TypeInfo.MATCH_ANY);

    if (select != null)
      resolveSelect(select, attrib);
    else
      resolveValues(values, attrib);

    return this;
  }

  private final void resolveSelect(SelectSpec select, Attribute attrib) {

    // The select is resolved in its own scope, and the saved state is restored right after so the
    // outer scope is unchanged.
    final int savedState = attrib.pushScope();

    select.resolve(attrib, TypeInfo.MATCH_ANY);

    attrib.popScope(savedState);

    final TableInfo tableObject = target.asPlanNode().getDescriptor();
    final int columnsRequired = (columns != null) ? this.columns.length : tableObject.columns.length;

    // Sort items appended to the select list are not counted: three target columns against two
    // items plus one added ORDER BY item gives 3 - 1 = 2 and raises error 43.
    if (columnsRequired != select.selectItems.length - select.orderItemsAddedToSelectItems)
      QueryError.raise43(pos);

    // The mask is not kept here; the call rejects pseudo-columns and repeated columns, which would
    // otherwise overwrite a slot in reorderSelectItems.
    if (columns != null) { // columns is null for "insert into" without columns specified
      this.computeColumnMask();
      this.reorderSelectItems(select);
    }

    this.resolveSelectItems(select, attrib);
  }

  private void resolveSelectItems(SelectSpec select, Attribute attrib) {
    final TableInfo tableObject = target.asPlanNode().getDescriptor();
    // By now this count equals the table's column count, either checked or produced by reordering,
    // so ix indexes the select item and the table column alike.
    final int columnsRequired = select.selectItems.length - select.orderItemsAddedToSelectItems;
    for (int ix = 0; ix < columnsRequired; ++ix) {
      Ast item = select.selectItems[ix];
      ColumnDescriptor column = tableObject.columns[ix];
      // A null item is a column left out of the INSERT column list; it gets a named expression
      // built from the column's default.
      if (item == null) {
        Ast dfault = attrib.owner.newNamedExpression(0, Node.astFromDefaultValue(attrib.owner, column), (SqlKeyword) null);
        item = dfault.resolve(attrib, column.type.baseKind);
        (dfault.asExprType()).type.copyFrom(column.type);
        select.selectItems[ix] = item;
      } else {
        // typecheck that these are compatible
        final ExprType typed = item.asExprType();
        // Incompatible types raise error 2 with both type names; compatible ones get a coercion,
        // and the item's type becomes the column type.
        if (typed.type.isCompatibleWith(column.type) == false) {
          QueryError.raise2(item.getArity(), typed.type.getTypeName(), column.type.getTypeName());
        } else {
          typed.expr = typed.expr.coerce(attrib, typed.type, column.type);
          typed.type.copyFrom(column.type);
        }
      }
    }
  }

  private final void reorderSelectItems(SelectSpec select) {
    final TableInfo tableObject = target.asPlanNode().getDescriptor();
    // One slot per table column plus the sort items, so unlisted columns stay null: table (a, b,
    // c) with INSERT INTO t (c, a) SELECT x, y gives [y, null, x].
    Ast[] tuple = new Ast[tableObject.columns.length + select.orderItemsAddedToSelectItems];
    for (int ix = 0; ix < columns.length; ++ix) {
      ColumnRef columnRef = (columns[ix]).asColumnRef();
      tuple[columnRef.columnObj.position] = select.selectItems[ix];
    }
    // Order items added for sorting stay after the table columns.
    System.arraycopy(select.selectItems, columns.length, tuple, tableObject.columns.length, select.orderItemsAddedToSelectItems);
    // Clearing the column list marks the select items as table-positional for the steps that
    // follow.
    this.columns = null;
    select.selectItems = tuple;
  }

  private void resolveValues(ValuesSpec values, Attribute attrib) {
    // insert into tablename [(col1, ...)] values ([expr, ...])
    final TableInfo tableObject = target.asPlanNode().getDescriptor();
    final int columnsRequired = (columns != null) ? this.columns.length : tableObject.columns.length;
    // Each null entry is replaced by the column's default in resolveValueItems, and source is
    // replaced so execute finds the list.
    if (values == null) { // ala: "insert into employee(empno,lname,...) values (default,default,...)"
      values = attrib.owner.newValues(pos, null).asValuesSpec();
      values.values = new Ast[columnsRequired];
      source = values;
    } else {
      if (columnsRequired != values.values.length) {
        QueryError.raise43(pos);
      }
    }
    byte[] mask = null;
    if (columns != null) {
      mask = computeColumnMask();
      applyColumnDefaults(values, attrib, mask);
    }
    resolveValueItems(values, attrib);
  }

  private void resolveValueItems(ValuesSpec values, Attribute attrib) {
    final TableInfo tableObject = target.asPlanNode().getDescriptor();

    for (int ix = 0; ix < values.values.length; ++ix) {
      Ast value = values.values[ix];
      // Without a column list value ix belongs to table column ix; with one, to the column its
      // reference resolved to.
      final ColumnDescriptor column = this.columns == null ?
          tableObject.columns[ix] :
          (columns[ix]).asColumnRef().columnObj;
      if (value == null) {
        Ast dfault = attrib.owner.newTypedExpr(0, Node.astFromDefaultValue(attrib.owner, column));
        value = dfault.resolve(attrib, column.type.baseKind);
        (values.values)[ix] = value;
      } else {
        value = value.resolve(attrib, column.type.kind);
        TypedExpr typed = value.asTyped();

        // typecheck that the value is compatible with the table's column and insert a convert if necessary
        if (typed.type.isCompatibleWith(column.type) == false) {
          // create an error condition
          QueryError.raise2(value.getArity(), typed.type.getTypeName(), column.type.getTypeName());
        } else {
          typed.expr = typed.expr.coerce(attrib, typed.type, column.type);
          typed.type.copyFrom(column.type);
        }
      }
    }
  }

  private void applyColumnDefaults(ValuesSpec source, Attribute attrib, byte[] coverage) {
    final TableInfo tableObject = target.asPlanNode().getDescriptor();
    // Only a partial list can leave columns out: for table (a, b, c) where only c has a default,
    // INSERT INTO t (a) VALUES (1) becomes columns (a, c) and values (1, null).
    if (this.columns.length < coverage.length) {
      ExprList values = ExprList.wrap(source.values);
      ExprList clist = ExprList.wrap(this.columns);
      for (int i = 0; i < coverage.length; ++i) {
        if (coverage[i] == 0 && tableObject.columns[i].hasDefault()) {
          clist.add(attrib.owner.newColumnRef(0, SqlKeyword.fromString(tableObject.columns[i].column.getColumnName()), null, null, null).resolve(attrib, TypeInfo.MATCH_ANY));
          values.add((Ast) null);
        }
      }
      source.values = ExprList.arrayOf(values);
      this.columns = ExprList.arrayOf(clist);
    }
  }

  private byte[] computeColumnMask() {
    // One byte per table column, set as listed columns are seen; a pseudo-column raises error 34
    // and a second mention of a column raises error 16.
    byte[] coverage = new byte[target.asPlanNode().getDescriptor().columns.length];
    for (int i = 0; i < columns.length; ++i) {
      ColumnRef column = columns[i].asColumnRef();
      if (column.isPseudoColumn())
        QueryError.raise34(column.pos);
      if (coverage[column.columnObj.position] > 0)
        QueryError.raise16(column.pos);
      coverage[column.columnObj.position] = 1;
    }
    return coverage;
  }

  InsertNode(int pos, Ast target, ExprList columns, Ast source, ExprList values) {
    super(pos);
    this.target = target;
    this.columns = ExprList.arrayOf(columns);
    this.source = source;
    valueList = ExprList.arrayOf(values);
  }
}
