package com.borland.datastore.query;

/**
 * A binary boolean node: the right child is only evaluated when the left
 * one is not true.
 */

class BinaryComparison extends BinaryNode {
  /**
   * Type flags of the result, taken from the attribute slot when the node is bound.
   */
  protected int kind;

  /**
   * Evaluates the right child only when the left one is not true.  When
   * neither is true and the left one was null, the result is null.
   */
  void evaluate(EvalContext context) {

    // When the left side is true, the right side is never evaluated and the left value stays on
    // top.
    left.evaluate(context);
    // Read before the right side overwrites topValue.
    boolean nulls = context.topValue.isNull();
    if (!context.topValue.getBoolean()) {
      right.evaluate(context);
      if (!context.topValue.getBoolean()) {
        if (nulls) // but do pick up any left-hand nulls
          context.topValue.setAssignedNull();
      }
    }
  }

  void bindParameter(QueryPlan plan) {
    left.bindParameter(plan);
    right.bindParameter(plan);
  }

  /**
   * Binds both children as boolean operands and records the flags of the result.
   *
   * @param attr  Mandatory place in which to store attribute information
   */
  Ast resolve(Attribute attr, int merge) {
    left = left.resolve(attr, 11);
    // use a pushed right buffer to type the right, then compute the union
    right = right.resolve(attr.pushSlot(), 11);

    // compute the return type, merging the flags of the left operand
    TypeInfo teRight = attr.slotAt(1);
    TypeInfo teLeft = attr.slotAt(0);
    // Both operands must be of kind 11, or an error is raised.
    if (attr.matchTwoSlots(11, 11))
      ; // OK
    else
      QueryError.raise25(pos, symbol, teRight, teLeft);

    // Drops the pushed slot; the remaining top slot takes the merged flags and kind 11, which are
    // then kept in kind.
    attr.popSlots(1);
    attr.topSlot.mergeFlags(teLeft);
    attr.topSlot.setKind(11);
    kind = attr.topSlot.flags;
    return this;
  }

  /**
   * @return this.kind
   */
  int getOrdinal() {
    return kind;
  }

  /**
   * @param pos     Position of the node
   * @param left    Left-hand expression tree node
   * @param right   Right-hand expression tree node
   */
  BinaryComparison(int pos, Ast left, Ast right) {
    super(pos, 22, left, right);
  }

  /**
   * Writes the node as SQL text.
   *
   * @param writer Buffer to send SQL text representation to
   * @param depth  Minimum precedence level to reflect in the text representation
   */
  void emitTo(SqlWriter writer, int depth) {
    writeSql(writer, depth, 4);
  }
}
