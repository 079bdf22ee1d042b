package com.borland.datastore.query;

class OrOperation extends BinaryNode {
  protected int kind;

  void writeTo(SqlWriter sw, int prec) {
    // OR uses precedence 3, so operands of precedence at most 3 are wrapped in parentheses.
    emitWithParens(sw, prec, 3);
  }

  /**
   * Three-value logic: a false left operand decides the result without
   * evaluating the right one; a null left operand turns a true right
   * result into null.
   */
  void evaluate(EvalContext pc) {
    left.evaluate(pc);
    // three-value logic
    boolean nullOr = pc.result.isNull();
    // A true or null left value evaluates the right into the same slot; its result stands, except
    // that true after a null left becomes null.
    if (pc.result.getBoolean() || nullOr) {
      right.evaluate(pc);
      if (pc.result.getBoolean() && nullOr) pc.result.setAssignedNull();
    }
  }

  void visit(QueryNode qn) {
    left.visit(qn);
    right.visit(qn);
  }

  Ast resolve(Attribute at, int expect) {
    left = left.resolve(at, 11);
    right = right.resolve(at.next(), 11);
    TypeInfo r = at.peek(0);
    TypeInfo l = at.peek(1);
    if (!at.areTypes(11, 11)) {
      QueryError.badOperands(pos, symbol, l, r);
    }
    // Merges the right operand's flags into the left slot, which becomes the boolean result; kind
    // records the merged flags.
    at.pop(1);
    at.current.mergeFlags(r);
    at.current.setKind(11);
    kind = at.current.flags;
    return this;
  }

  boolean checkLeft(Ast node) {
    return node.qualifiesLeft();
  }

  boolean checkRight(Ast node) {
    return node.qualifiesRight();
  }

  void setKind(int kind) {
    this.kind = kind;
  }

  int getKind() {
    return kind;
  }

  OrOperation(int pos, Ast left, Ast right) {
    super(pos, 23, left, right);
  }
}
