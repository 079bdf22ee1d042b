package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Type tracking mechanism for scalar expression types.
 */
class TypeInfo {

  final private static int TYPE_OBJECT_LIMIT = 1 << 5;
  final private static int TYPE_ARRAY_LIMIT = TYPE_OBJECT_LIMIT - 1;
  final private static int TYPE_TEXT_LIMIT = 0x21;
  final private static int TYPE_SIZED_LIMIT = 0x1e;

  static final int MATCH_ANY     = -6;
  static final int MATCH_TEXT    = -5;
  static final int MATCH_NUMERIC = -4;
  static final int MATCH_SCALAR  = -3;
  static final int MATCH_ORDINAL = -2; // exact numeric
  static final int MATCH_NONE    = -1;

  int flags;   // column location and marker bits.
  int kind;    // the Variant type.
  int length;  // size information, compared in unify and isExactNumeric.
  int baseKind;

  /**
   * Identify the type given by a type token or keyword.
   * <p>
   * @param leight The type token code; 1 means the type is given by a keyword spelling.
   * @param spelling The type keyword.
   * @return The kind for that specifier, or 0 if unknown.
   */
  static int typeOf(int leight, SqlKeyword spelling) {

    if (leight == 1) {
      if (spelling.offset == SqlKeyword.BOOLEAN.offset) {
        return 11;
      }
      if (spelling.offset == SqlKeyword.BYTE.offset) {
        return 2;
      }
      if (spelling.offset == SqlKeyword.SHORT.offset) {
        return 3;
      }
      if (spelling.offset == SqlKeyword.LONG.offset || spelling.offset == SqlKeyword.BIG_INT.offset) {
        return 5;
      }
      if (spelling.offset == SqlKeyword.BIG_DECIMAL.offset) {
        return 10;
      }
      if (spelling.offset == SqlKeyword.INPUT_STREAM.offset) {
        return 12;
      }
      if (spelling.offset == SqlKeyword.STRING.offset) {
        return 16;
      }
      if (spelling.offset == SqlKeyword.OBJECT.offset) {
        return 17;
      }
      return 0;
    }
    switch (leight) {
      case 36:
      case 37:
      case 38:
        return 16;
      case 39:
        return 7;
      case 40:
      case 111:
        return 6;
      case 41:
      case 42:
        return 4;
      case 43:
        return 3;
      case 44:
      case 45:
      case 46:
        return 10;
      case 47:
        return 13;
      case 48:
        return 14;
      case 49:
        return 15;
      case 110:
        return 11;
      case 112:
        return 12;
      default:
        return 0;
    }
  }

  /**
   * Set this type to one that can hold the results of both operand types.
   * <p>
   * @param left  The left operand type.
   * @param right The right (rhs) operand type.
   */
  final void unify(TypeInfo left, TypeInfo right) {

    // The result kind follows the left operand unless it is numeric; kinds 6 or 7 on either side
    // give 7, other numeric pairs give 10.
    if (left.isNumberType() == false)
      kind = left.kind;
    else if (left.kind != 6 && left.kind != 7 &&
        right.kind != 6 && right.kind != 7)
      kind = 10;
    else
      kind = 7;

    // Only kind 10 keeps a length, the larger of the operands that are kind 10; for example
    // lengths 4 and 9 give 9.
    length = 0;
    if (kind == 10) {
      if (left.kind == 10 && this.length < left.length)
        this.length = left.length;
      if (right.kind == 10 && this.length < right.length)
        this.length = right.length;
    }
  }

  final String getTypeName() {
    return Variant.typeName(this.kind);
  }

  public String toString() {
    return getTypeName();
  }

  /**
   * Determine if a value of one type can be assigned to the other type.
   *
   * @param tLhs  The given type to assess.
   * @param tRhs  The desired type.
   * @return      True if tLhs is assignment-compatible for tRhs.
   */
  static final boolean isAssignable(int tLhs, int tRhs) {

    if (isCompatible(tLhs, tRhs))
      return true;

    boolean assignable = false;
    switch (tRhs) {
      case 11:
        assignable = tLhs == 16 || isNumericKind(tLhs);
        break;
      case 13:
      case 14:
        assignable = tLhs == 16 || tLhs == 15;
        break;
      case 15:
        assignable = tLhs == 16 || tLhs == 14 || tLhs == 13;
        break;
      case 16:
         assignable = tLhs != 12 && tLhs != 18 && tLhs != 17;
        break;

      default:
        if (isNumericKind(tRhs))
          assignable = tLhs == 16 || tLhs == 11;
        break;
    }
    return assignable;
  }

  /**
   * Test if two types can be compared with each other.
   * <p>
   * @param tLhs Left hand side type.
   * @param tRhs Right hand side type.
   * @return  True if the types are comparable.
   */
  static final boolean isCompatible(int tLhs, int tRhs) {

    if (tLhs == tRhs)
      return true;

    // Kinds 0 and 1 are compatible with every kind.
    if (tLhs <= 1 || tRhs <= 1)
      return true;

    if (tLhs <= 10 && tRhs <= 10)
      return true;

    if (tLhs == 12 && tRhs == 18)
      return true;
    if (tLhs == 18 && tRhs == 12)
      return true;

    return false;
  }

  final boolean isCompatibleWith(TypeInfo type) {
    return isCompatible(this.kind, type.kind);
  }

  final void mergeFlags(TypeInfo type) {
    this.flags = mergeTypes(this.flags, type.flags);
  }

  /**
   * Merge the flags of two expressions.
   *
   * @param lhs The first flags value.
   * @param rhs The second flags value.
   * @return The merged flags.
   */
  static final int mergeTypes(int lhs, int rhs) {

    if (lhs == rhs)
      return lhs;

    // The top three bits are ORed from both sides, while the low bits are combined below.
    final int high = (lhs | rhs) & 0xe0000000;

    // merge the low bits; when they cannot be combined the result is 0x4000000.
    lhs &= 0x1fffffff;
    rhs &= 0x1fffffff;
    if (lhs == 0) {
      lhs = rhs;
    } else if (rhs != 0 && rhs != lhs) {
      int ls = lhs & 0x7000000;
      int rs = rhs & 0x7000000;
      // A low byte and an optional second byte of 0xff00 are kept for up to two distinct sources;
      // a third distinct source gives 0x4000000.
      if (ls <= 0x2000000 && rs <= 0x2000000) {
        int lo = lhs & 0xff;
        int lc = ((ls == 0x2000000) ? (lhs & 0xff00) >> 8 : -1);
        int ro = rhs & 0xff;
        int rc = ((rs == 0x2000000) ? (rhs & 0xff00) >> 8 : -1);

        if (ro != lo && ro != lc) {
          ls += 0x1000000;
          lc = ro;
        }
        if (rc != lo && rc != lc && rc != -1) {
          ls += 0x1000000;
          lc = rc;
        }
        if (ls > 0x2000000) {
          lhs = 0x4000000;
        } else {
          lhs = ls | lo | (lc << 8);
        }
      } else {
        lhs = 0x4000000;
      }
    }
    return high + lhs;
  }

  /**
   * Set the flags to mark a column reference with the given index.
   * <p>
   * @param donor The index of the referenced column.
   */
  final void setColumnIndex(int donor) {
    this.flags = 0x1000000 + donor;
  }

  /**
   * Retrieve the low byte of a flags value.
   * <p>
   * @param value The flags value.
   * @return The low byte.
   */
  static final int extractBaseType(int value) {
    return (value & 0xff);
  }

  final int getBaseType() {
    return (this.flags & 0xff);
  }

  final boolean isSimple() {
    return this.kind <= 1;
  }

  final boolean isNegativeFlagged() {
    return this.flags < 0;
  }

  static final boolean hasSizedKind(int flags) {
    return (flags & 0x7000000) >= 0x2000000;
  }

  final boolean isSized() {
    return (this.flags & 0x7000000) >= 0x2000000;
  }

  static final boolean hasColumnIndex(int flags) {
    return (flags & 0x1000000) != 0;
  }

  static final boolean isUntyped(int flags) {
    // The 0x40000000 bit is outside this mask and does not make a value typed.
    return (flags & 0x2fffffff) == 0;
  }

  final boolean hasColumnIndexFlag() {
    return (this.flags & 0x1000000) != 0;
  }

  final boolean isUntypedValue() {
    return (flags & 0x2fffffff) == 0;
  }

  final boolean isClob() {
    return this.kind == 14 || this.kind == 15;
  }

  final boolean isBlob() {
    return this.kind == 13 || this.kind == 15;
  }

  final boolean isNumeric() {
    if (2 <= this.kind && this.kind <= 5)
      return true;
    if (this.kind == 10)
      return true;
    return false;
  }

  final boolean isExactNumeric() {
    if (2 <= this.kind && this.kind <= 5)
      return true;
    if (this.kind == 10)
      return this.length == 0;
    return false;
  }

  static final boolean isLargeObject(int kind) {
    return kind >= 13 && kind <= 15;
  }

  static final boolean isNumericKind(int kind) {
    return 2 <= kind && kind <= 10;
  }

  final boolean isNumberType() {
    return 2 <= this.kind && this.kind <= 10;
  }

  final boolean isBelowString() {
    return this.kind <= 10;
  }

  final boolean isTimestamp() {
    return this.kind == 16;
  }

  final boolean isComparable() {
    return this.kind != 12 && this.kind != 17 && this.kind != 11;
  }

  final boolean isUnknown() {
    return this.kind == 12;
  }

  /**
   * Test whether this type meets a match specifier or equals a kind.
   * <p>
   * @param kind The MATCH_ constant or a specific kind.
   * @return True if this type meets the requirement.
   */
  final boolean matches(int kind) {

    // Kinds 0 and 1 match every specifier.
    if (this.isSimple())
      return true;

    switch (kind) {
      case MATCH_TEXT:
        // MATCH_TEXT accepts only the large object kinds 13 to 15.
        return isLargeObject(this.kind);
      case MATCH_NUMERIC:
        return isNumberType();
      case MATCH_SCALAR:
        return isNumeric();
      case MATCH_ORDINAL:
        return isExactNumeric();
      default:
        return this.kind == kind;
    }
  }

  void set(int kind, int flags, int length) {
    this.flags = flags;
    this.kind = kind;
    this.length = length;
    this.baseKind = mapKind(kind);
  }

  void setWith(int kind, int flags) {
    this.flags = flags;
    this.kind = kind;
    this.length = 0;
    this.baseKind = mapKind(kind);
  }

  void setKind(int kind) {
    this.kind = kind;
    this.baseKind = mapKind(kind);
  }

  final void copyFrom(TypeInfo type) {
    this.flags = type.flags;
    this.kind = type.kind;
    this.length = type.length;
    this.baseKind = type.baseKind;
  }

  // group related kinds under a match constant.
  final int mapKind(int type) {
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 10:
        return MATCH_SCALAR;
      case 6:
      case 7:
        return MATCH_NUMERIC;
      case 13:
      case 14:
      case 15:
        return MATCH_TEXT;
      default:
        return type;
    }
  }

  TypeInfo(int flags, int type, int length) {
    this.flags = flags;
    kind = type;
    // Only kind 10 keeps a length; every other kind has length 0, which isExactNumeric relies on.
    this.length = (type == 10) ? length : 0;
    baseKind = mapKind(type);
  }

  TypeInfo() {}
}
