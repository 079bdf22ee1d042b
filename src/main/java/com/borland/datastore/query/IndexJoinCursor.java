package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Variant;

/**
 * Represents one join node in an execution plan consisting of an outer
 * cursor and an index cursor that is positioned on the rows matching
 * the key values of the current outer row.
 */
class IndexJoinCursor extends SortMergeCursor {
  private boolean outerJoin;
  private int columnCount;
  private int keyCount;
  private boolean rowMatched;
  private Cursor outerCursor;
  private SqlIndexCursor indexCursor;
  private int[] keyColumns;
  private Variant[] keyValues;
  private boolean pendingNullRow;
  private boolean evaluatingWhere;

  /**
   * Returns the column value for the given column. Columns past those of
   * the outer cursor read as null until a row has been matched, except
   * while the "where" clause is being evaluated.
   */
  public Variant getValue(int column) {
    // Inner columns read as null until a row matches, but the where clause must see the candidate
    // inner row.
    if (evaluatingWhere || rowMatched || column < columnCount)
      return super.getValue(column);
    return Variant.nullVariant;
  }

  /**
   * Returns the column value for the given column.
   */
  public Variant getValue(ColumnDescriptor column) {
    // Inner columns follow the outer ones. With 3 outer columns, inner tableIndex 1 is column 4.
    if (column.position < columnCount)
      return getValue(column.position);
    return getValue(column.columnIndex + columnCount);
  }

  /**
   * Compute a "where" clause and return the results as a boolean on the
   * top of the eval stack.
   */
  protected final boolean compute() {
    if (where != null) {
      env.setCurrentCursor(this);
      // Lets the where clause read inner columns while rowMatched is still false.
      evaluatingWhere = true;
      where.evaluate(env);
      evaluatingWhere = false;
      if (!env.topValue.getBoolean())
        return false;
    }
    rowMatched = true;
    return true;
  }

  /**
   * Locate the first row from the inner table that matchs
   * the join criteria and that also matches the criteria in the "where"
   * clause. Return true if one is located and the current row in this
   * node represents the resulting join.
   */
  private final boolean seekMatchingRow() {
    rowMatched = false;
    for (int i = 0; i < keyCount; ++i) {
      Variant value = outerCursor.getValue(keyColumns[i]);
      // A null key never matches, so that outer row has no inner match.
      if (value.isNull())
        return false;
      keyValues[i] = value;
      // The same values fill both halves, so the range covers exactly the current key.
      keyValues[keyCount + i] = value;
    }
    indexCursor.setRange(keyValues, keyCount, keyCount);
    if (!indexCursor.first())
      return false;
    do {
      if (compute())
        return true;
    } while (indexCursor.next());
    return false;
  }

  /**
   * Same as seekMatchingRow except when no row is matched and :outerJoin
   * is true. In this case, the row from :outerCursor is matched and all of
   * the inner columns are set to NULL.
   */
  private final boolean advanceOrNull() {
    if (!seekMatchingRow()) {
      if (outerJoin) {
        //
        // Match the one row possible but set values as NULL...
        //
        SqlHelp.setNullValues(indexCursor, true);
        pendingNullRow = true;
      }
      else
        return false;
    }
    return true;
  }

  /**
   * Loop until there are no more outerCursor rows to check or a match is made
   * using advanceOrNull().
   */
  private final boolean findNextMatch() {
    do {
      if (advanceOrNull())
        return true;
    } while (outerCursor.next());
    return false;
  }

  /**
   * Return true when the next row of this join may be exposed to the
   * application.
   */
  public boolean next() {
    if (pendingNullRow) {
      //
      // Get rid of the unsatisified null row...
      //
      SqlHelp.setNullValues(indexCursor, false);
      pendingNullRow = false;
    }
    else {
      // Remaining inner rows for the current outer row are tried before the outer cursor advances.
      do {
        if (!indexCursor.next())
          break;
        if (compute())
          return true;
      } while (true);
    }
    if (!outerCursor.next())
      return false;

    //
    // See if we can find the next row...
    //
    return findNextMatch();
  }

  /**
   * Return true and position on the first row in this cursor
   * (if one exists).
   */
  public boolean first() {
    if (pendingNullRow) {
      SqlHelp.setNullValues(indexCursor, false);
      pendingNullRow = false;
    }
    if (!outerCursor.first())
      return false;
    return findNextMatch();
  }

  /**
   * Standard constructor.
   */
  IndexJoinCursor(EvalContext ctx, Cursor outer, boolean outerJoin,
                  SqlIndexCursor inner, int[] keyColumns, Ast where) {
    super(ctx, outer, inner, where);
    this.outerCursor = outer;
    this.indexCursor = inner;
    this.keyColumns = keyColumns;
    this.outerJoin = outerJoin;
    columnCount = outer.getColumnCount();
    keyCount = keyColumns.length;
    // Two copies of the key, one for each range bound.
    keyValues = new Variant[2 * keyCount];
  }
}
