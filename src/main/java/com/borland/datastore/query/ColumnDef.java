/*
 * Describes one column of a DDL statement: its name, type, optional default expression and the
 * not-null and auto-increment flags. It writes itself back as SQL text, checks on resolve that the
 * default's type fits the column type, and builds a dataset Column from those settings; evaluating
 * it as a value raises a query error instead.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

/**
 * A construct for defining columns in DDL statements such as CREATE TABLE.
 */
class ColumnDef extends Node {
  protected SqlKeyword name;

  protected ColumnType dataType;

  protected Ast defaultValue;

  protected boolean notNull;

  protected boolean autoIncrement;

  /*package*/ ColumnDef asColumnDef() {
    return this;
  }

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    out.appendName(name);
    dataType.emitTo(out, 0);
    if (defaultValue != null) {
      out.appendCode(108);
      defaultValue.emitTo(out, 0);
    }
    if (notNull) {
      out.appendCode(58);
      out.appendCode(52);
    }
    if (autoIncrement) {
      out.appendCode(148);
    }
  }

  /*package*/ void evaluate(EvalContext ec) {
    QueryError.raise31();
  }

  protected final Column makeColumn() {
    Column col = DataStoreModel.createColumn(name.toString(), dataType);

    // The default is kept as the text its expression describes, so a time or timestamp literal
    // resolved to the current time gives "now".
    String defval = (defaultValue == null) ? null :
        defaultValue.describe();
    try {
      if (notNull)
        col.setRequired(true);
      if (autoIncrement)
        col.setAutoIncrement(true);
      if (defval != null)
        col.setDefault(defval);
    } catch (DataSetException dse) {}
    return col;
  }

  /*package*/ Ast resolve(Attribute attr, int wantType) {
    dataType.resolve(attr, -6);
    if (defaultValue != null) {
      // The column type's slot is read before a new slot is pushed for the default, then both
      // types are compared and the extra slot is popped, leaving the slot stack as it was.
      TypeInfo dtype = attr.slotAt(0);
      defaultValue.resolve(attr.pushSlot(),
          dtype.kind);
      TypeInfo t = attr.slotAt(0);
      if (!dtype.isCompatibleWith(t)) {
        QueryError.raise2(pos, dtype.getTypeName(), t.getTypeName());
      }
      attr.popSlots(1);
    }
    return this;
  }

  /*package*/ ColumnDef(int pos, SqlKeyword name, ColumnType dataType,
                        Ast defaultValue, boolean notNull, boolean autoIncrement) {
    super(pos);
    this.name = name;
    this.dataType = dataType;
    this.defaultValue = defaultValue;
    this.notNull = notNull;
    this.autoIncrement = autoIncrement;
  }
}
