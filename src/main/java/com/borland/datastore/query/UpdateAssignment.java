/*
 * Assigns a value to one column in an update. resolve binds the target column and then types the
 * new value against it, substituting the column's default value when none was given. getColumn,
 * getType and name read the bound column descriptor, so they need resolve to have run.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class UpdateAssignment extends WrappedExpression {
  protected ColumnDescriptor columnObj;
  protected Ast updateExpr;
  protected Ast column;

  UpdateAssignment asAssignment() {
    return this;
  }

  void emitTo(SqlWriter writer, int precedence) {
    this.column.emitTo(writer, 0);
    writer.appendCode(27);
    this.updateExpr.emitTo(writer, 0);
  }

  void evaluate(EvalContext context) {
    this.updateExpr.evaluate(context);
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    this.column = this.column.resolve(attribute, -6);
    if (this.columnObj == null) {
      // The descriptor is taken only once; the column operand must resolve to a column reference,
      // and a pseudo-column raises error 34.
      ColumnRef ref = this.column.asColumnRef();
      this.columnObj = ref.columnObj;
      if (ref.isPseudoColumn()) {
        QueryError.raise34(ref.pos);
      }
    }

    if (this.updateExpr == null) {
      // Without an explicit value the column's default value is assigned.
      this.updateExpr = Node.astFromDefaultValue(attribute.owner, this.columnObj);
      this.updateExpr = this.updateExpr.resolve(attribute, this.columnObj.type.baseKind);
    } else {
      // The column's type stays in the current slot while the value is resolved in a pushed slot
      // that expects that kind. An incompatible value raises error 25 with symbol 27; otherwise
      // the value is coerced to the column's type before the slot is popped.
      TypeInfo targetType = attribute.topSlot;
      this.updateExpr = this.updateExpr.resolve(attribute.pushSlot(), targetType.kind);
      if (!targetType.isCompatibleWith(attribute.topSlot)) {
        QueryError.raise25(this.pos, 27, targetType, attribute.topSlot);
      }

      this.updateExpr = this.updateExpr.coerce(attribute, attribute.topSlot, targetType);
      attribute.popSlots(1);
    }

    return this;
  }

  Column getColumn() {
    return this.columnObj.column;
  }

  TypeInfo getType() {
    return this.columnObj.type;
  }

  String name(int index) {
    return this.columnObj.column.getColumnName();
  }

  Ast getExpr() {
    return this.updateExpr;
  }

  UpdateAssignment(int pos, Ast column, Ast updateExpr) {
    super(pos);
    this.column = column;
    this.updateExpr = updateExpr;
  }
}
