package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * A Placeholder node. It represents a parameter marker in the query string;
 * the value bound to the parameter is held in {@code value}.
 */
class Placeholder extends Node {
  // -6 while no particular type has been asked for
  protected int wantedType;

  protected Variant value;     // holds the value that will be evaluated

  protected SqlKeyword named;  // non-null for a named parameter;
                               // null for a question mark parameter

  /*package*/ Placeholder asPlaceholder() {
    return this;
  }

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    if (named == null) {
      out.appendCode(18);
    } else {
      out.appendCode(21);
      out.appendName(named);
    }
  }

  void evaluate(EvalContext ec) {
    ec.topValue.setVariant(value);
  }

  /*package*/ Ast resolve(Attribute attr, int wantKind) {
    // A bound value fixes the type; its own scale is kept only for a decimal value.
    if (!value.isNull()) {
      int scale = (value.getType() == 10)
          ? value.getBigDecimal().scale() : 0;
      attr.topSlot.set(value.getType(), Integer.MIN_VALUE, scale);
    } else {
      // Remember the requested kind only while nothing has been assigned, so a later assignValue
      // can convert toward it.
      if (value.isUnassignedNull() && wantKind != -6) {
        this.wantedType = wantKind;
      }
      switch (wantKind) {
        case -6:
          attr.topSlot.kind = 0;
          attr.topSlot.baseKind = -1;
          break;
        case -4:
          attr.topSlot.kind = 7;
          attr.topSlot.baseKind = wantKind;
          break;
        case -3:
          attr.topSlot.kind = 2;
          attr.topSlot.baseKind = wantKind;
          break;
        default:
          attr.topSlot.setKind(wantKind);
          break;
      }
      // The flags mark the type as coming from a parameter whose value is not yet known.
      attr.topSlot.flags = Integer.MIN_VALUE;
    }
    return this;
  }

  /*package*/ /*virtual*/ void assignValue(Variant v) {
    value.setVariant(v);
    // Nothing is converted when the assigned value already has the wanted type or when no type was
    // asked for.
    if (value.getType() != wantedType) {
      if (wantedType != -6 &&
          (value.getType() == 17 ||
           value.getType() == 16)) {
        if (value.getType() == 17) {
          // A value of type 17 is normalized first, so the switch below sees the normalized type.
          ConvertVariant.setVariantFromObject(value);
        }
        switch (wantedType) {
          case -5:
            if (!TypeInfo.isLargeObject(value.getType())) {
              QueryError.raise22(pos);
            }
            break;
          case -4:
          case -3:
          case -2:
            if (!TypeInfo.isNumericKind(value.getType())) {
              ConvertVariant.normalizeVariant(value);
            }
            break;
          default:
            // Any other wanted type gets a full conversion; pos locates any error in the query
            // text.
            ConvertVariant.convertVariant(value, wantedType,
                -1, pos);
            break;
        }
      }
    }
  }

  /*package*/ int getOrdinal() {
    // A placeholder reports Integer.MIN_VALUE as its kind whatever value it holds.
    return Integer.MIN_VALUE;
  }

  /*package*/ Placeholder(int pos, SqlKeyword named) {
    super(pos);
    this.named = named;
    value = new Variant();
    // Starts with no wanted type, so assignValue leaves values unconverted until resolve sets one.
    wantedType = -6;
  }
}
