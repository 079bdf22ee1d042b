/*
 * Implements the four arithmetic operators + (30), - (31), * (32) and / (33) as a tree node that
 * writes itself back as SQL, infers its result type and evaluates on the value stack. resolve must
 * run before evaluate, because resolve picks the result type through one of the infer helpers.
 * Those helpers also set useAltOperator when a + or - has operands that are not both numbers,
 * which makes evaluate call the temporal arithmetic. When the inferred kind is 16, resolve returns
 * a concat node built by the owner in place of this node. Type mismatches are reported through
 * QueryError.raise25.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class BinaryOperation extends BinaryNode {

  /**
   * Set by inferOperatorType and inferTemporalType; evaluate then calls addTemporal or
   * subtractTemporal instead of addValues or subtractValues.
   */
  private boolean useAltOperator;

  void emitTo(SqlWriter sw, int prec) {
    // * and / get level 9, while + and - get level 8, so in a+b*c the product is emitted at 9
    // inside a sum at 8.
    int unaryPrec = (
      (symbol == 32 || symbol == 33) ?
        9 :
        8);
    // the right operand of - and / binds one level tighter
    int subPrec = (
      symbol == 31 || symbol == 33 ?
        unaryPrec+1 :
        unaryPrec);

    // Whether parentheses are written depends on the caller's prec compared with this operator's
    // level; for a-b the left side is written at 8 and the right side at 9.
    addLParen(sw, prec, unaryPrec);
    left.emitTo(sw, unaryPrec);
    sw.appendCode(symbol);
    right.emitTo(sw, subPrec);
    addRParen(sw, prec, unaryPrec);
  }


  /**
   * The left operand is evaluated first; a null left skips evaluating the right entirely and
   * leaves that null on top as the result.
   */
  void evaluate(EvalContext pc) {
    left.evaluate(pc);
    if (pc.topValue.isNull()) return;
    // The right operand goes into a freshly pushed slot so the left value is kept below it.
    right.evaluate(pc.pushValue());
    if (pc.topValue.isNull()) {
      // arithmetic with any null operand is null
      pc.popValues(1);
      pc.topValue.setUnassignedNull();
      return;
    }
    // Both operands are read before one slot is popped; the remaining slot becomes pc.topValue and
    // receives the result.
    Variant r = pc.peekValue(1);
    Variant l = pc.peekValue(0);
    pc.popValues(1);
    switch (symbol) {
      case 30:             // +
        if (useAltOperator) {
          VariantArithmetic.addTemporal(pos, r, l, pc.topValue);
        } else {
          VariantArithmetic.addValues(pos, r, l, pc.topValue);
        }
        break;
      case 31:        // -
        if (useAltOperator) {
          VariantArithmetic.subtractTemporal(pos, r, l, pc.topValue);
        } else {
          VariantArithmetic.subtractValues(pos, r, l, pc.topValue);
        }
        break;
      case 32:        // *
        VariantArithmetic.multiplyValues(pos, r, l, pc.topValue);
        break;
      case 33:          // /
        VariantArithmetic.divideValues(pos, r, l, pc.topValue);
        break;
    }
  }

  /**
   * Three stack slots are used: left resolves into the current top, right into a pushed slot, and
   * a second push gives the result slot, so slotAt(0), slotAt(1) and slotAt(2) are result, right
   * and left. The locals left and right shadow the node fields, which are reached as this.left and
   * this.right.
   */
  Ast resolve(Attribute at, int expect) {
    left = left.resolve(at, -6);
    right = right.resolve(at.pushSlot(), -6);
    TypeInfo info = at.pushSlot().slotAt(0);
    TypeInfo right = at.slotAt(1);
    TypeInfo left = at.slotAt(2);
    boolean success = false;
    // baseKind -1 marks an operand whose type is not yet known; with both known, numbers use
    // arithmetic inference, + falls to inferOperatorType and - to inferTemporalType, while * or /
    // on non-numbers leave success false.
    if (left.baseKind != -1 && right.baseKind != -1) {
      if (left.isNumberType() && right.isNumberType()) {
        success = inferArithmeticType(left, right, info);
      } else if (symbol == 30) {
        success = inferOperatorType(left, right, info);
      } else if (symbol == 31) {
        success = inferTemporalType(left, right, info);
      }
    } else {
      success = inferUnknownOperandType(at, left, right, info);
    }
    if (!success) {
      QueryError.raise25(pos, symbol, left, right);
    }
    // Pops the result and right slots, leaving the left operand's slot on top; info is still
    // referenced and is copied into that slot below.
    at.popSlots(2);
    // Kind 16 is only inferred for +, from two kind-16 operands such as two string literals, so
    // the node becomes a concat of the same operand nodes, resolved with the caller's expect.
    if (info.kind == 16) {
      // this node is replaced by the one the factory builds for the operands
      Ast node = at.owner.newConcat(pos, this.left, this.right);
      node.resolve(at, expect);
      return node;
    }
    // merge flags and type
    info.mergeFlags(left);
    info.mergeFlags(right);
    at.topSlot.copyFrom(info);
    return this;
  }

  /**
   * type(left op right) is the max of (type(left), type(right))
   */
  private boolean inferArithmeticType(TypeInfo left, TypeInfo right, TypeInfo info) {
    // Example with both operands at baseKind -3: lengths 5 and 3 give 5 for + and -, 8 for *, and
    // 15 for / regardless of the inputs; kind is the larger of the two kinds.
    if (left.baseKind == -3 &&
        right.baseKind == -3) {
      info.baseKind = -3;
      info.kind = Math.max(left.kind, right.kind);
      switch (symbol) {
        case 30:
        case 31:
          info.length = Math.max(left.length, right.length);
          break;
        case 32:
          info.length = left.length + right.length;
          break;
        case 33:
          info.length = 15;
          break;
      }
    } else {
      // Any other numeric mix gets baseKind -4 and length 0, with kind 6 only when both kinds are
      // 6 and kind 7 otherwise.
      info.kind = (left.kind == 6
        && right.kind == 6)
        ? 6
        : 7;
      info.baseKind = -4;
      info.length = 0;
    }
    return true;
  }

  /**
   * Infers the type of a subtraction whose operands are not both numbers.
   * The result type is based on the left operand.
   */
  private boolean inferTemporalType(TypeInfo left, TypeInfo right, TypeInfo info) {
    // The flag is set before the checks, so it stays set even when this returns false.
    useAltOperator = true;
    // Two baseKind -5 operands of equal kind give a baseKind -3 result (kind 10 and length 6 when
    // both are kind 15, else kind 5); any other pairing except -5 minus -3, including -3 minus -5,
    // returns false.
    if (left.baseKind == -5 &&
        left.kind == right.kind) {
      info.baseKind = -3;
      if (left.kind == 15) {
        info.kind = 10;
        info.length = 6;
      } else {
        info.kind = 5;
        info.length = 0;
      }
      return true;
    } else if (left.baseKind == -5 &&
               right.baseKind == -3) {
      info.baseKind = -5;
      info.kind = left.kind;
      info.length = 0;
      return true;
    }
    return false;
  }

  /**
   * Infers the type of an addition whose operands are not both numbers.
   */
  private boolean inferOperatorType(TypeInfo left, TypeInfo  right, TypeInfo info) {
    useAltOperator = true;
    // The baseKind -5 side supplies the kind on whichever side it is, so -5 + -3 and -3 + -5 give
    // the same result type; 16 + 16 gives kind 16, which makes resolve substitute a concat node.
    if (left.baseKind == -5 &&
        right.baseKind == -3) {
      info.baseKind = -5;
      info.kind = left.kind;
      info.length = 0;
      return true;
    } else if (left.baseKind == -3 &&
               right.baseKind == -5) {
      info.baseKind = -5;
      info.kind = right.kind;
      info.length = 0;
      return true;
    } else if (left.baseKind == 16 &&
               right.baseKind == 16) {
      info.baseKind = 16;
      info.kind = 16;
      info.length = 0;
      return true;
    }
    return false;
  }


  /**
   * Infers the result type when one or both operands are still untyped.
   */
  private boolean inferUnknownOperandType(Attribute at, TypeInfo left, TypeInfo right, TypeInfo info) {
    // Unbound operands are resolved again with an expected kind derived from the bound side; when
    // both are unbound they are resolved expecting -4 and the result becomes kind 2 with baseKind
    // -3.
    if (left.baseKind == -1 &&
        right.baseKind == -1) {
      // both unbound
      this.left = this.left.resolve(at, -4);
      this.right = this.right.resolve(at, -4);
      info.kind = 2;
      info.baseKind = -3;
      return true;
    } else if (left.baseKind == -1) {
      // left unbound, right bound
      if (right.isNumberType()) {
        this.left = this.left.resolve(at, -4);
        info.kind = right.kind;
        info.baseKind = right.baseKind;
        info.length = right.length;
        return true;
      } else if (right.baseKind == -5) {
        // With a baseKind -5 right side, + expects -3 on the left and keeps the right side's kind,
        // and - expects the same kind on the left and calls inferTemporalType(right, right, info),
        // which with equal kinds always succeeds; * and / fall out of the switch and return false.
        switch(symbol) {
          case 30:
            this.left = this.left.resolve(at, -3);
            info.kind = right.kind;
            info.baseKind = -5;
            info.length = 0;
            return true;
          case 31:
            this.left = this.left.resolve(at, right.kind);
            inferTemporalType(right, right, info);
            return true;
        }
      } else if (right.baseKind == 16 && symbol == 30) {
        info.baseKind = 16;
        info.kind = 16;
        info.length = 0;
        return true;
      }
    } else if (right.baseKind == -1) {
      // left bound, right unbound
      if (left.isNumberType()) {
        this.right = this.right.resolve(at, -4);
        info.kind = left.kind;
        info.baseKind = left.baseKind;
        info.length = left.length;
        return true;
      } else if (left.baseKind == -5) {
        switch(symbol) {
          case 30:
            this.right = this.right.resolve(at, -3);
            info.kind = left.kind;
            info.baseKind = -5;
            info.length = 0;
            return true;
          case 31:
            // Under subtraction the unbound right takes the left operand's kind, and the result is
            // inferred as though both sides were the left type.
            this.right = this.right.resolve(at, left.kind);
            inferTemporalType(left, left, info);
            return true;
        }
      } else if (left.baseKind == 16 && symbol == 30) {
        info.baseKind = 16;
        info.kind = 16;
        info.length = 0;
        return true;
      }
    }
    return false;
  }

  BinaryOperation(int pos, int symbol, Ast left, Ast right) {
    super(pos, symbol, left, right);
  }
}
