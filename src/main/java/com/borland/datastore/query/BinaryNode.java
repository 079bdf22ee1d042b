package com.borland.datastore.query;

/**
 * Node which represents an expression with two operands.
 */
abstract class BinaryNode extends Node {
  protected Ast left;

  protected Ast right;

  protected int symbol;

  // drops a neutral operand or collapses to an absorbing one
  // once one side has been simplified
  Ast simplify(Attribute attribute, int leftSimple, int rightSimple) {

    // A side whose flag is zero is the one that may be dropped or kept. When both flags are zero,
    // the node binds the attribute instead.
    if ((leftSimple == 0) || (rightSimple == 0)) {
      if ((leftSimple == 0) && (rightSimple == 0)) {
        return bindAttribute(attribute);
      }
      if (leftSimple == 0) {
        if (isNeutral(left)) {
          return right;
        }
        if (isAbsorbing(left)) {
          return left;
        }
      }
      else if (rightSimple == 0) {
        if (isNeutral(right)) {
          return left;
        }
        if (isAbsorbing(right)) {
          return right;
        }
      }
    }
    return this;
  }

  /**
   * By default no operand is absorbing or neutral, so simplify returns the node unchanged unless a
   * subclass overrides these two methods.
   */
  boolean isAbsorbing(Ast expr) {
    return false;
  }

  boolean isNeutral(Ast expr) {
    return false;
  }

  void writeSql(SqlWriter sw, int order, int precedence) {
    addLParen(sw, order, precedence);
    left.emitTo(sw, precedence);
    sw.appendCode(symbol);
    right.emitTo(sw, precedence);
    addRParen(sw, order, precedence);
  }

  /**
   * Writes this node in prefix form: the symbol followed by
   * both operands in parentheses.
   */
  void emitTo(SqlWriter buf, int precedence) {
    // This form ignores precedence, because each operand is always written inside its own
    // parentheses.
    buf.appendCode(symbol);
    buf.appendCode(13);
    left.emitTo(buf,0);
    buf.appendCode(11);
    right.emitTo(buf,0);
    buf.appendCode(14);
  }

  /**
   * Passes the ordinal on to both operands.
   *
   * @param ord is a int which represents the current ordinal value.
   */
  void setOrdinal(int ord) {
    left.setOrdinal(ord);
    right.setOrdinal(ord);
  }

  /**
   * Each operand is replaced by what its own withAttribute returns, because that may be a
   * different node.
   */
  Ast withAttribute(Attribute attribute) {
    left = left.withAttribute(attribute);
    right = right.withAttribute(attribute);
    return this;
  }

  BinaryNode(int pos, int symbol, Ast left, Ast right) {
    super(pos);
    this.symbol = symbol;
    this.left = left;
    this.right = right;
  }
}
