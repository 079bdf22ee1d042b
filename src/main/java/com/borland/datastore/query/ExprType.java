/*
 * Wraps one expression as a named output column. resolve types the expression and names it after
 * its source column. It widens small number kinds through a cast and packs flag bits derived from
 * the source column and the result kind. type and flags are filled in only by resolve, and name
 * supplies a generated name when no column name is set.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class ExprType extends WrappedExpression {
  protected TypeInfo type;
  protected int flags;
  protected SqlKeyword columnName;
  protected Ast expr;

  ExprType asExprType() {
    return this;
  }

  void emitTo(SqlWriter writer, int precedence) {
    this.expr.emitTo(writer, 0);
    if (this.columnName != null) {
      writer.appendName(this.columnName);
    }

  }

  void evaluate(EvalContext context) {
    this.expr.evaluate(context);
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    ColumnRef ref = this.expr.asColumnRef();
    // A column reference whose name has the offset of identifierFor(32) is skipped, which leaves
    // type and flags untouched.
    if (ref == null || ref.column == null || ref.column.offset != KeywordTable.identifierFor(32).offset) {
      this.expr = this.expr.resolve(attribute, -6);
      this.type.copyFrom(attribute.topSlot);
      if (ref != null) {
        if (this.columnName == null) {
          this.columnName = ref.column;
        }
      } else if (attribute.topSlot.isNumberType() && this.expr.asCast() == null) {
        // Number kinds below 4 are raised to 4 and kind 6 to 7, so kind 2 becomes 4; the slot is
        // updated too, so it reports the cast's kind.
        int kind = attribute.topSlot.kind;
        if (kind < 4) {
          kind = 4;
        } else if (kind == 6) {
          kind = 7;
        }

        this.expr = attribute.owner.newCast(this.expr.getArity(), this.expr, new ColumnType(0, kind, null, 0, 0, attribute.topSlot.length));
        this.type.kind = kind;
        attribute.topSlot.kind = kind;
      }

      this.flags = this.computeFlags(attribute);
    }

    return this;
  }

  // Builds the flag bits from the source column (if any) and the result kind.
  private final int computeFlags(Attribute attribute) {
    // For example, a required writable column of kind 4 goes from 8 to 0, then +2 to 2, then +16
    // to 18; a computed expression of kind 16 goes from 8 to 9 to 41.
    int result = 8;
    if (!attribute.readOnly && !attribute.derived && this.expr.asColumnRef() != null) {
      ColumnDescriptor descriptor = this.expr.asColumnRef().columnObj;
      // A calculated source column adds only 1, without the +2 that other column sources get.
      if (descriptor.column != null && descriptor.column.getCalcType() != 0) {
        result++;
      } else {
        if (!attribute.readOnlyColumns && descriptor.position >= 0) {
          // A required column loses bit 8; a column that is read-only or has a negative position
          // adds 1 instead.
          if (descriptor.column != null && this.isRequiredColumn(descriptor.column)) {
            result &= ~8;
          }
        } else {
          result++;
        }

        result += 2;
      }
    } else {
      result++;
    }

    switch (attribute.topSlot.kind) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
        result += 16;
        break;
      case 12:
      case 17:
      case 18:
        // Kinds 12, 17 and 18 clear bit 2.
        result &= ~2;
        break;
      case 16:
        result += 32;
        break;
      default:
        break;
    }

    return result;
  }

  private final boolean isRequiredColumn(Column column) {
    if (column.isRequired()) {
      return true;
    } else {
      StorageDataSet dataSet = column.getDataSet();
      // A column also counts as required when its ordinal is in the data set's required-ordinal
      // list; a missing data set, data or list gives false.
      MatrixData data = dataSet != null ? MatrixData.getData(dataSet) : null;
      int[] requiredOrdinals = data != null ? data.getRequiredOrdinals() : null;
      if (requiredOrdinals != null) {
        for(int i = 0; i < requiredOrdinals.length; ++i) {
          if (requiredOrdinals[i] == column.getOrdinal()) {
            return true;
          }
        }
      }

      return false;
    }
  }

  Column getColumn() {
    ColumnRef ref = this.expr.asColumnRef();
    return ref != null && ref.columnObj != null ? ref.columnObj.column : null;
  }

  String name(int index) {
    // Without a column name, the index gives a name such as "$$$generatedName$$$3" for index 3.
    return this.columnName != null ? this.columnName.toString() : "$$$generatedName$$$" + String.valueOf(index);
  }

  TypeInfo getType() {
    return this.type;
  }

  Ast getExpr() {
    return this.expr;
  }

  void setColumnName(SqlKeyword columnName) {
    this.columnName = columnName;
  }

  SqlKeyword getColumnName() {
    return this.columnName;
  }

  ExprType(int pos, Ast expr, SqlKeyword columnName) {
    super(pos);
    this.expr = expr;
    this.columnName = columnName;
    this.type = new TypeInfo();
  }
}
