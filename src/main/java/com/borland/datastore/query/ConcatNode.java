/*
 * Joins two string operands into one string for the node with symbol 34. resolve requires both
 * operands to be of kind 16 and leaves one slot of that kind, and evaluate gives a null result
 * when either side is null.
 */
package com.borland.datastore.query;

class ConcatNode extends BinaryNode {
  void emitTo(SqlWriter writer, int precedence) {
    this.writeSql(writer, precedence, 11);
  }

  /**
   * Both sides are evaluated into the same top value, so the left string is read out before the
   * right side overwrites it; for "ab" and "cd" the result is "abcd".
   */
  void evaluate(EvalContext context) {
    this.left.evaluate(context);
    if (context.topValue.isNull()) {
      return;
    }

    String leftValue = context.topValue.getString();
    this.right.evaluate(context);
    if (context.topValue.isNull()) {
      return;
    }

    context.topValue.setString(leftValue + context.topValue.getString());
  }

  Ast resolve(Attribute attribute, int expectedKind) {
    // The left operand uses the current slot and the right one a pushed slot, so slotAt(1) is the
    // left type and slotAt(0) the right type.
    this.left = this.left.resolve(attribute, 16);
    this.right = this.right.resolve(attribute.pushSlot(), 16);
    TypeInfo leftType = attribute.slotAt(1);
    TypeInfo rightType = attribute.slotAt(0);
    if (!attribute.matchTwoSlots(16, 16)) {
      QueryError.raise25(this.pos, this.symbol, leftType, rightType);
    }

    attribute.popSlots(1);
    attribute.topSlot.mergeFlags(rightType);
    attribute.topSlot.setKind(16);
    return this;
  }

  ConcatNode(int pos, Ast left, Ast right) {
    super(pos, 34, left, right);
  }
}
