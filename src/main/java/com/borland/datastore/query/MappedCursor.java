/*
 * Wraps a source Cursor as a calculated cursor that picks, reorders or calculates columns and
 * drops rows that fail a filter expression. Each constructor builds a Column array and a map from
 * result slots to source columns (negative entries are computed), counts the computed slots in
 * calcCount2, and passes them to init. Per row, accept installs this cursor in the shared
 * EvalContext, evaluates the filter, and runs calc() for computed slots. Column values are read
 * through getValue, where an expression's result is held in env.topValue until the next evaluation
 * overwrites it.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class MappedCursor extends SqlCalcCursor implements ValueSource {
  
  Cursor source;
  EvalContext env;
  /**
   * When set, getValue indexes by column.hash instead of column.position.
   */
  boolean internalRows;

  private int[] columnIndexes;
  private Column[] columns;
  private Ast filter;
  private Ast[] calcExprs;
  /**
   * Number of result slots the superclass must compute rather than copy from the source; it is
   * passed to init.
   */
  private int calcCount2;
  private int[] columnMap;

  public String name() {
    return source.name();
  }

  public void dump() {
  }

  /**
   * Slot i is a plain copy when it is non-negative and has no calculation expression.
   */
  final boolean isPlainColumn(int i) {
    return i >= 0 && (calcExprs == null || calcExprs[i] == null);
  }

  final void setFilter(Ast filter) {
    this.filter = filter;
  }

  final Ast getFilter() {
    return filter;
  }

  /**
   * extra is read before the source is replaced: it is how many columns the old source had beyond
   * this map. Example: a 5-column source with a 3-entry map gives extra 2, so dcount 2 appends
   * entries 5 and 6. The columns are then rebuilt and init runs again.
   */
  final void addColumns(Cursor source, int dcount) {
    int extra = this.source.getColumnCount() - columnIndexes.length;
    int[] newCols = new int[columnIndexes.length + dcount];
    System.arraycopy(columnIndexes, 0, newCols, 0, columnIndexes.length);
    for (int i = columnIndexes.length; i < newCols.length; i++) {
      newCols[i] = i + extra;
    }
    this.source = source;
    columnIndexes = newCols;
    columns = null;
    getColumns();
    init(env.connection, source, columnIndexes, calcCount2, columns, false);
  }

  /**
   * True when position is a source column this cursor maps without calculating it.
   */
  final boolean hasColumn(int position) {
    // Linear scan over the slot map.
    for (int i = 0; i < columnIndexes.length; i++)
      if (columnIndexes[i] == position && isPlainColumn(i))
        return true;
    return false;
  }

  final Cursor getSource() {
    return source;
  }

  public Variant getAggValue(int i) {
    return source.getValue(i);
  }

  public Variant getValue(ColumnDescriptor column) {
    // A negative index stands for an internal row number at slot -(1 + i), e.g. -1 reads slot 0
    // and -3 reads slot 2.
    int i = internalRows ? column.hash : column.position;
    if (i >= 0) {
      if (column.expr == null) {
        return source.getValue(i);
      }
      else {
        column.expr.evaluate(env);
        return env.topValue;
      }
    }
    else {
      env.topValue.setLong(source.getThisInternalRow(-(1 + i)));
      return env.topValue;
    }
  }

  /**
   * Reports -1 rather than a row count.
   */
  public int getRowCount() {
    return -1;
  }

  public void close() {
    super.close();
    // first returns false once the source has been cleared here.
    source = null;
  }

  /**
   * Built lazily and cached until a caller sets columns to null. With calcExprs, an origin Column
   * is reused only when its name matches and its ordinal is above every ordinal reused so far.
   * Origins with ordinals 2 then 1 therefore give the second slot a new Column typed from its
   * expression. Without calcExprs, indexes outside the source become internal row columns set to
   * -1 and are counted in calcCount2.
   */
  public Column[] getColumns() {
    if (columns == null) {
      if (calcExprs != null) {
        columns = new Column[calcExprs.length];
        int maxOrdinal = -1;
        for (int i = 0; i < calcExprs.length; i++) {
          WrappedExpression resultColumn = calcExprs[i].getResultColumn();
          String name = resultColumn.name(i);
          Column origin = resultColumn.getColumn();
          int ordinal = origin == null ? -1 : origin.getOrdinal();
          if (origin == null || ordinal <= maxOrdinal || !origin.getColumnName().equals(name)) {
            TypeInfo ti = resultColumn.getType();
            columns[i] = new Column(name, null, ti.kind);
            columns[i].setPrecision(origin == null ? -1 : origin.getPrecision());
            columns[i].setMaxInline(origin == null ? 0 : origin.getMaxInline());
            columns[i].setScale(ti.length);
          }
          else {
            maxOrdinal = ordinal;
            columns[i] = origin;
          }
        }
      }
      else {
        calcCount2 = 0;
        Column[] sourceColumns = source.getColumns();
        columns = new Column[columnIndexes.length];
        for (int i = 0; i < columnIndexes.length; i++) {
          int ix = columnIndexes[i];
          if (ix >= 0 && ix < sourceColumns.length) {
            columns[i] = sourceColumns[ix];
          }
          else {
            columns[i] = new Column(SqlKeyword.INTERNAL_ROW.toString(), null, 5);
            columnIndexes[i] = -1;
            calcCount2++;
          }
        }
      }
    }
    return columns;
  }

  /**
   * A slot with no expression gets the source's internal row number at slot 0; otherwise its
   * expression is evaluated and the result copied into v.
   */
  public void calc(int i, Variant v) {
    if (calcExprs == null) {
      v.setLong(source.getThisInternalRow(0));
    }
    else {
      Ast calc = calcExprs[i];
      if (calc == null) {
        v.setLong(source.getThisInternalRow(0));
      }
      else {
        calc.evaluate(env);
        v.setVariant(env.topValue);
      }
    }
  }

  /**
   * The filter is evaluated with this cursor installed in env; computed slots are filled only for
   * rows the filter accepts.
   */
  private final boolean accept() {
    env.setCurrentCursor(this);
    if (filter != null) {
      filter.evaluate(env);
      if (!env.topValue.getBoolean()) {
        return false;
      }
    }

    if (calcCount2 > 0) {
      calc();
    }

    return true;
  }

  /**
   * Advances the source until a row is accepted or the source runs out.
   */
  public boolean next() {
    do {
      if (!source.next()) {
        return false;
      }
    } while (!accept());
    return true;
  }

  /**
   * If the first source row is rejected, the scan continues through next.
   */
  public boolean first() {
    if (source == null) {
      return false;
    }
    if (!source.first()) {
      return false;
    }
    if (accept()) {
      return true;
    }
    return next();
  }

  MappedCursor(Cursor source, EvalContext env, int[] columnIndexes, Ast filter, boolean internalRows) {
    this.source = source;
    this.filter = filter;
    this.env = env;
    this.internalRows = internalRows;
    this.columnIndexes = columnIndexes;
    // getColumns must run before init, because it fills columns and calcCount2, which init takes.
    getColumns();
    init(env.connection, source, columnIndexes, calcCount2, columns, false);
  }

  /**
   * Copies count source columns from sbase into result slots from cbase, e.g. cbase 2, count 3,
   * sbase 4 maps slots 2 to 4 onto source 4 to 6.
   */
  private final void mapRange(int cbase, int count, int sbase) {
    Column[] sourceColumns = source.getColumns();
    for (int i = 0; i < count; i++) {
      columnMap[i + cbase] = i + sbase;
      columns[i + cbase] = sourceColumns[i + sbase];
    }
  }

  private final void mapColumns(int cbase, ColumnList cols, int xbase) {
    int count = cols.size;
    // source ordinals are shifted by xbase; a negative ordinal gets an internal row column
    Column[] sourceColumns = source.getColumns();
    for (int i = 0; i < count; i++) {
      ColumnDescriptor column = cols.items[i];

      // Example: xbase 3 and position 2 map to source column 5; a negative position is stored
      // unshifted.
      int ix = column.position >= 0 ? xbase + column.position : column.position;
      if (column.position >= 0) {
        columns[i + cbase] = sourceColumns[ix];
      }
      else {
        calcCount2++;
        columns[i + cbase] = new Column(SqlKeyword.INTERNAL_ROW.toString(), null, 5);
      }

      columnMap[i + cbase] = ix;
    }
  }

  /**
   * Fills slots from 0 upward, so callers run it before mapping anything after the listed columns.
   * An expression slot is mapped to -1, keeps its Ast in calcExprs, and gets an LTEMP column typed
   * from the expression.
   */
  private final void mapExprColumns(ColumnList cols) {
    int count = cols.size;
    // plain columns map to the source; expression columns are calculated
    Column[] sourceColumns = source.getColumns();
    for (int i = 0; i < count; i++) {
      ColumnDescriptor column = cols.items[i];   
      if (column.expr == null) {
        if (column.position >= 0) {
  		    columns[i] = sourceColumns[column.position];
  		  }
  		  else {
  		    calcCount2++;
  		    columns[i] = new Column(SqlKeyword.INTERNAL_ROW.toString(), null, 5);
  		  }
        columnMap[i] = column.position;
      }
      else {
        columnMap[i] = -1;
        calcCount2++;
        calcExprs[i] = column.expr;
        TypeInfo ti = column.expr.getResultColumn().getType();
        columns[i] = new Column("LTEMP", null, ti.kind);
        columns[i].setScale(ti.length);
      }
    }
  }

  /**
   * Starts calcCount2 at zero because the map methods add to it slot by slot.
   */
  private final void allocate(int count) {
    columns = new Column[count];
    calcExprs = new Ast[count];
    columnMap = new int[count];
    calcCount2 = 0;
  }

  // The first felhsrhs source columns come first, followed by the listed columns
  // shifted by the same amount.
  MappedCursor(Cursor source, EvalContext env, ColumnList cols, int felhs, int felhsrhs, Ast filter, boolean internalRows, boolean crossProduct) {
    this.source = source;
    this.filter = filter;
    this.env = env;
    this.internalRows = internalRows;
    allocate(cols.size + felhsrhs);
    // Example: felhsrhs 2 and listed positions {0, 1} map slots 0 and 1 to source 0 and 1, then
    // slots 2 and 3 to source 2 and 3.
    mapRange(0, felhsrhs, 0);
    mapColumns(felhsrhs, cols, felhsrhs);
    init(env.connection, source, columnMap, calcCount2, columns, false);
    columnMap = null; // don't need it once the mapper has been created
  }

  // The listed columns come first, followed by fels source columns starting at felhs.
  MappedCursor(Cursor source, EvalContext env, ColumnList cols, int felhs, int fels, Ast filter, boolean internalRows) {
    this.source = source;
    this.filter = filter;
    this.env = env;
    this.internalRows = internalRows;

    allocate(cols.size + fels);

    mapExprColumns(cols);
    // Example: two listed columns and fels 2 with felhs 5 put source columns 5 and 6 in slots 2
    // and 3.
    mapRange(cols.size, fels, felhs);

    init(env.connection, source, columnMap, calcCount2, columns, false);
    columnMap = null; // don't need it once the mapper has been created
  }

  // This constructor is for handling a calced list of columns
  MappedCursor(Cursor source, EvalContext env, ColumnList cols, Ast filter, boolean internalRows) {
    this.source = source;
    this.filter = filter;
    this.env = env;
    this.internalRows = internalRows;
    allocate(cols.size);
    mapExprColumns(cols);
    init(env.connection, source, columnMap, calcCount2, columns, false);
    // kept for hasColumn, which a join by index asks of a table's cursor
    columnIndexes = columnMap;
    columnMap = null;
  }

  /**
   * Swaps in a new source and context without rebuilding columns or calling init, and registers
   * this cursor as the context's blob user.
   */
  final void attachBlobUser(Cursor source, EvalContext env) {
  	this.source = source;
  	this.env = env;
  	env.sqlHelp.setBlobUser(this);
  }

  /**
   * calcExprs is set before getColumns so that its expression branch builds the columns. The local
   * columnMap and calcCount2 shadow the fields, and the count is copied to the field before init.
   * A column reference maps to its source index unless that index is negative or it carries an
   * expression. An aggregate maps to its ordinal without being counted, and anything else maps to
   * -1 and is counted. With a null source, column references fall through to those later cases.
   */
  MappedCursor(Cursor source, EvalContext env, Ast[] cols, Ast filter, boolean internalRow, boolean initOption) {
    this.source = source;
    this.calcExprs = cols;
    this.filter = filter;
    this.env = env;
    this.internalRows = internalRow;

    Column[] columns = getColumns();
    int[] columnMap = new int[cols.length];
    int calcCount2 = 0;
    for (int i = 0; i < cols.length; i++) {
      Ast vp = cols[i].getResultColumn().getExpr();
      ColumnRef cp = vp.asColumnRef();
      AggregateExpression vv = vp.asAggregate();
      if (cp != null && source != null) {
        ColumnDescriptor column = cp.columnObj;
        int ix = internalRow ? column.hash : column.position;
        if (ix < 0 || column.expr != null) {
          columnMap[i] = -888; // marks a calculated column
          calcCount2++;
        }
        else {
          columnMap[i] = ix;
        }
      }
      else if (vv != null) {
        columnMap[i] = vv.ordinal;
      }
      else {
        columnMap[i] = -1;
        calcCount2++;
      }
    }

    this.calcCount2 = calcCount2;

    init(env.connection, source, columnMap, calcCount2, columns, initOption);
    env.sqlHelp.setBlobUser(this);
  }

}
