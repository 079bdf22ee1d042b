/*
 * Extracts one calendar or clock field from a date, time or timestamp value as an int. evaluate
 * computes the operand into the current value slot and then overwrites that same slot with the
 * field, so no extra stack slot is used. resolve requires the operand slot to match kind -5 and
 * marks the result as kind 4.
 */
package com.borland.datastore.query;

import java.util.Date;

/**
 * Extracts a date or time field (year, month, day, hour, minute or second)
 * from a date, time or timestamp operand.
 */

class DatePartExpr extends Node {

  private int datePart;
  private Ast operand;

  void emitTo(SqlWriter buf, int outerPrec) {
    buf.appendCode(113);
    buf.appendCode(13);
    buf.appendCode(datePart);
    buf.appendCode(56);
    operand.emitTo(buf, 0);
    buf.appendCode(14);
  }

  void evaluate(EvalContext context) {
    operand.evaluate(context);
    // A null operand stays null and becomes the result unchanged.
    if (context.topValue.isNull()) {
      return;
    }
    Date d = null;
    int val = 0;
    // get the date value
    switch (context.topValue.getType()) {
      case 13:
        d = context.topValue.getDate();
        break;
      case 14:
        d = context.topValue.getTime();
        break;
      case 15:
        d = context.topValue.getTimestamp();
        break;
      default:
        // Any other value type goes to QueryError.raise31.
        QueryError.raise31();
    }
    // extract value from the date object
    switch (datePart) {
      // Date counts years from 1900 and months from 0, so a getMonth result of 5 yields 6.
      case 114:
        val = d.getYear() + 1900;
        break;
      case 115:
        val = d.getMonth() + 1;
        break;
      case 116:
        val = d.getDate();
        break;
      case 117:
      // Two part codes share the hour getter, and two share the minute getter.
      case 120:
        val = d.getHours();
        break;
      case 118:
      case 121:
        val = d.getMinutes();
        break;
      case 119:
        val = d.getSeconds();
        break;
      default:
        QueryError.raise31();
    }
    // Replaces the operand value in the same slot, so the result sits where the caller expects it.
    context.topValue.setInt(val);
  }

  Ast resolve(Attribute attribute, int desiredKind) {
    operand = operand.resolve(attribute, -5);
    if (!attribute.matchSlot(-5)) {
      QueryError.raise51(pos, 113,
                         attribute.slotAt(0));
    }
    attribute.topSlot.setKind(4);
    return this;
  }

  void setOrdinal(int ordinal) {
    operand.setOrdinal(ordinal);
  }

  DatePartExpr(int pos, int datePart, Ast operand) {
    super(pos);
    this.datePart = datePart;
    this.operand = operand;
  }
}
