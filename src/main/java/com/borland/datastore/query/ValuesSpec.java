package com.borland.datastore.query;

/**
 * A VALUES row; a null entry stands for DEFAULT.
 *
 */

class ValuesSpec extends Node {
  protected Ast[] values;

  ValuesSpec asValuesSpec() {
    return this;
  }

  /**
   * A VALUES row is neither bound nor evaluated as an expression; both raise an error.
   */
  Ast resolve(Attribute attr, int merge) {
    QueryError.raise31();
    return this;
  }

  void evaluate(EvalContext eval) {
    QueryError.raise31();
  }

  void emitTo(SqlWriter writer, int depth) {
    writer.appendCode(109);
    writer.appendCode(13);
    for (int i = 0; i < values.length; i++) {
      if (i > 0)
        writer.appendCode(11);
      // A null entry is written with code 108 instead of an expression.
      if (values[i] == null)
        writer.appendCode(108);
      else
        values[i].emitTo(writer, 0);
    }
    writer.appendCode(14);
  }

  /**
   * @param list The expressions of the row
   */
  ValuesSpec(int pos, ExprList list) {
    super(pos);
    this.values = ExprList.arrayOf(list);
  }
}
