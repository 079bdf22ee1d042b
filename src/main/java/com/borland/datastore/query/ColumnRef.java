package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * Represents a column reference.
 * <p>
 * The reference is unresolved while columnObj is null.
 */
class ColumnRef extends Node implements LevelTracker {

  /**
   * columnObj is the descriptor of the referenced column, or of the row
   * pseudo-column.
   */
  protected ColumnDescriptor columnObj;
  protected int flags;
  protected int scopeLevel;  // number of enclosing scopes searched to find the column.
  protected  SqlKeyword column;
  protected  SqlKeyword table;
  protected  SqlKeyword schema;
  protected  SqlKeyword catalog;

  ColumnRef asColumnRef() { return this; }

  void emitTo(SqlWriter w, int code) {
    if (catalog != null) {
      w.appendName(catalog);
      w.appendCode(10); // .
    }
    if (schema != null) {
      w.appendName(schema);
      w.appendCode(10);
    }
    if (table != null) {
      w.appendName(table);
      w.appendCode(10);
    }
    w.appendName(column);
  }

  void evaluate(EvalContext evx) {
    evx.topValue.setVariant(evx.getColumnValue(this.columnObj, scopeLevel));
  }

  Column getColumn() {
    return this.columnObj.column;
  }

  int getOrdinal() {
    // Column ordinals start at 0x1000000 to keep them apart from other kinds, so a column of table
    // 3 gives 0x1000003.
    return 0x1000000 + this.columnObj.columnIndex;
  }

  // flag 8: row pseudo-column
  boolean isPseudoColumn() {
    return (this.flags & 8) != 0;
  }

  // flag 4: auto-increment column
  boolean isAutoIncrement() {
    return (this.flags & 4) != 0;
  }

  Ast resolve(Attribute attrib, int type) {
    if (columnObj == null) {
      // catalog and schema qualifiers are not supported.
      if (catalog != null || schema != null)
        QueryError.raise1(pos);
      flags = 0;
      // The row pseudo-column is matched by name before the ordinary lookup; with no table
      // qualifier it binds to the first table in scope.
      if (SqlKeyword.INTERNAL_ROW.offset == column.offset) {
        TableObj tobj;
        if (table == null)
          tobj = attrib.cursorStack.head.getTable();
        else
          tobj = attrib.cursorStack.find(table).getTable();
        columnObj = tobj.getExtraRow();
        flags |= 8;

      } else {
        // The level is reset before the lookup, since find calls incrementLevel on this reference
        // for each parent scope searched.
        scopeLevel = 0;
        HashEntry eptr = attrib.tableStack.find(column, table, this);
        if (eptr != null) {
          columnObj = eptr.getColumn();
          if (columnObj.column != null && columnObj.column.isAutoIncrement())
            flags |= 4;
        } else {
          // leave the column node unresolved, presumed to be
          // resolved later on.
          if (attrib.allowUnresolved == false || table != null)
            QueryError.raise21(pos, column);
          // An unresolved reference keeps columnObj null, so the caller may try resolve again
          // later.
          return this;
        }
      }
      // check access to the column.
      if (attrib.checkAccess && attrib.accessGranted == false && columnObj.permitted == false)
        QueryError.raise21(pos, column);
    }
    // This also runs when columnObj was already set, so the scope is checked again on each
    // resolve.
    attrib.raiseDepth(scopeLevel);

    // establish the correct column type.
    attrib.topSlot.copyFrom(columnObj.type);
    // Only a reference to the current scope records its table's number in the type flags; an
    // outer reference is marked as correlated.
    if (scopeLevel == 0) {
      attrib.topSlot.setColumnIndex(columnObj.columnIndex);
    } else {
      attrib.topSlot.flags = 0x40000000; // correlated reference
    }
    return this;
  }

  boolean isUnresolved() {
    return columnObj == null;
  }

  public void incrementLevel() {
    scopeLevel++;
  }

  void setOrdinal(int level) {
    // The column is counted as used only when marked from the scope level it was found at.
    if (level == scopeLevel)
      columnObj.count++;
  }

  ColumnRef(int pos, SqlKeyword column, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog) {
    super(pos);
    this.column = column;
    this.table = table;
    this.schema = schema;
    this.catalog = catalog;
  }
}
