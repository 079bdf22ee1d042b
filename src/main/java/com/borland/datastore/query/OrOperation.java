package com.borland.datastore.query;

class OrOperation extends BinaryNode {
  protected int kind;

  void emitTo(SqlWriter sw, int prec) {
    // AND uses precedence 3, so operands of precedence at most 3 are wrapped in parentheses.
    writeSql(sw, prec, 3);
  }

  /**
   * Three-value logic: a false left operand decides the result without
   * evaluating the right one; a null left operand turns a true right
   * result into null.
   */
  void evaluate(EvalContext pc) {
    left.evaluate(pc);
    // three-value logic
    boolean nullOr = pc.topValue.isNull();
    // A true or null left value evaluates the right into the same slot; its result stands, except
    // that true after a null left becomes null.
    if (pc.topValue.getBoolean() || nullOr) {
      right.evaluate(pc);
      if (pc.topValue.getBoolean() && nullOr) pc.topValue.setAssignedNull();
    }
  }

  void removeVisitor(QueryNode qn) {
    left.removeVisitor(qn);
    right.removeVisitor(qn);
  }

  Ast resolve(Attribute at, int expect) {
    left = left.resolve(at, 11);
    right = right.resolve(at.pushSlot(), 11);
    TypeInfo r = at.slotAt(0);
    TypeInfo l = at.slotAt(1);
    if (!at.matchTwoSlots(11, 11)) {
      QueryError.raise25(pos, symbol, l, r);
    }
    // Merges the right operand's flags into the left slot, which becomes the boolean result; kind
    // records the merged flags.
    at.popSlots(1);
    at.topSlot.mergeFlags(r);
    at.topSlot.setKind(11);
    kind = at.topSlot.flags;
    return this;
  }

  void setFlags(int kind) {
    this.kind = kind;
  }

  int getOrdinal() {
    return kind;
  }

  OrOperation(int pos, Ast left, Ast right) {
    super(pos, 23, left, right);
  }
}
