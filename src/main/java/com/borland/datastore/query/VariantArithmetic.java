package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

/**
 * Internal class of static methods used to handle arithmetic on variant
 * values.
 *
 */

class VariantArithmetic {
  //
  // Converts the value in place to the given numeric type.
  //
  private static final void castToType(int targetType, Variant v) {
    // BYTE and SHORT are narrowed through an int cast that drops the high bits. Non-numeric target
    // types leave the value untouched.
    switch (targetType) {
      case Variant.BYTE:
        v.setByte((byte) v.getAsInt());
        break;
      case Variant.SHORT:
        v.setShort((short) v.getAsInt());
        break;
      case Variant.INT:
        v.setInt(v.getAsInt());
        break;
      case Variant.LONG:
        v.setLong(v.getAsLong());
        break;
      case Variant.FLOAT:
        v.setFloat(v.getAsFloat());
        break;
      case Variant.DOUBLE:
        v.setDouble(v.getAsDouble());
        break;
      case Variant.BIGDECIMAL:
        v.setBigDecimal(v.getAsBigDecimal());
        break;
      default:
        break;
    }
  }

  /**
   * Both operands are converted in place, so callers see the promoted values afterwards. The
   * comparisons assume the type constants rise from narrow to wide, with the integral types below
   * FLOAT.
   */
  static final int promoteTypes(Variant leftValue, Variant rightValue, boolean canonical) {
    int leftType = leftValue.getType();
    int rightType = rightValue.getType();

    // When the types are equal, nothing is converted and that shared type is returned.
    int widestType = leftType > rightType ? leftType : rightType;

    if (leftType != rightType) {
      /*
       * Floating point operands widen to double. A big decimal stays a big
       * decimal only when the other operand is integral.
       */
      if (widestType >= Variant.FLOAT
          && (widestType != Variant.BIGDECIMAL
              || (leftType <= rightType ? leftType : rightType) >= Variant.FLOAT)) {
        // For example, INT with FLOAT and FLOAT with BIGDECIMAL both become DOUBLE, while LONG
        // with BIGDECIMAL stays BIGDECIMAL.
        widestType = Variant.DOUBLE;
      }
      if (leftType != widestType) {
        castToType(widestType, leftValue);
      }
      if (rightType != widestType) {
        castToType(widestType, rightValue);
      }

      //
      // At this stage we are guaranteed that leftValue and rightValue have
      // the same type.
    }
    return widestType;
  }

  //
  // Converts a raw numeric result back to the given temporal type.
  //
  private static final void toTemporalType(int leftType, Variant leftValue) {
    // Any other type, such as the INT marker used for like-typed subtraction, leaves the raw
    // numeric result as computed.
    switch (leftType) {
      case Variant.DATE: {
        //
        // Days back to milliseconds.
        //
        leftValue.setDate(leftValue.getAsLong() * 86400000 +
                          Variant.getTimeZoneOffset());
        break;
      }
      case Variant.TIME: {
        leftValue.setTime(leftValue.getAsLong());
        break;
      }
      case Variant.TIMESTAMP: {
        //
        // Split into milliseconds plus nanoseconds
        //
        BigDecimal bigDecMs = leftValue.getAsBigDecimal();
        // Flooring keeps the nanosecond part non-negative. For example, 1500.25 ms gives 1500 ms
        // and 250000 ns, and -0.5 ms gives -1 ms and 500000 ns.
        BigDecimal diffMs = bigDecMs.setScale(0, BigDecimal.ROUND_FLOOR);
        BigDecimal diffNs = bigDecMs.subtract(diffMs).movePointRight(6).setScale(0,
            BigDecimal.ROUND_HALF_EVEN);
        leftValue.setTimestamp(diffMs.longValue(), diffNs.intValue());
        break;
      }
    }
  }

  //
  // Converts a temporal value to a raw numeric value.
  //
  private static final void toNumericRaw(Variant leftValue) {
    // DATE becomes whole days after removing the zone offset, and the long division truncates
    // toward zero. TIME becomes milliseconds. TIMESTAMP becomes milliseconds as a BigDecimal.
    switch (leftValue.getType()) {
      case Variant.DATE: {
        //
        // An integral number of days.
        //
        leftValue.setLong((leftValue.getAsLong() - Variant.getTimeZoneOffset())
                          / 86400000);
        break;
      }
      case Variant.TIME: {
        leftValue.setLong(leftValue.getAsLong());
        break;
      }
      case Variant.TIMESTAMP: {
        Timestamp ts = leftValue.getTimestamp();
        BigDecimal bigDec = BigDecimal.valueOf(ts.getTime());
        // getTime already includes whole milliseconds, so only the sub-millisecond nanos remain.
        int ns = ts.getNanos() % 1000000;
        // The add is skipped for zero sub-millisecond nanos so the scale stays 0. A nanos value of
        // 250000 adds 0.250000.
        if (ns != 0)
          bigDec = bigDec.add(BigDecimal.valueOf((long) ns, 6));
        leftValue.setBigDecimal(bigDec);
        break;
      }
    }
  }

  //
  // Implement temporal (D|T|TS) - (D|T|TS)
  //
  static final void subtractTemporal(int op, Variant leftValue, Variant rightValue,
                                     Variant result) {
    int resultType;

    // Like types yield a plain difference left in its raw units: days, milliseconds or BigDecimal
    // milliseconds. Mixed types convert the result back to the left operand's type.
    if (rightValue.getType() == leftValue.getType())
      resultType = Variant.INT;
    else
      resultType = leftValue.getType();

    // Both operands are overwritten in place with their raw numeric values.
    toNumericRaw(leftValue);
    toNumericRaw(rightValue);
    subtractValues(op, leftValue, rightValue, result);
    toTemporalType(resultType, result);
  }

  //
  // Implement (D|T|TS) + (D|T|TS).
  //
  static final void addTemporal(int op, Variant leftValue, Variant rightValue,
                                Variant result) {
    // The larger type constant decides the temporal type of the sum.
    int resultType = Math.max(leftValue.getType(), rightValue.getType());

    toNumericRaw(leftValue);
    toNumericRaw(rightValue);
    addValues(op, leftValue, rightValue, result);
    toTemporalType(resultType, result);
  }

  static final boolean compareValues(int op, Variant leftValue, Variant rightValue) {
    // Promotion rewrites both operands in place before they are compared.
    if (leftValue.getType() != rightValue.getType())
      promoteTypes(leftValue, rightValue, true);

    // Codes 27 and 24 test equality through equals. The ordering codes below go through compareTo.
    switch (op) {
      case 27:
        return leftValue.equals(rightValue);
      case 24:
        return !leftValue.equals(rightValue);
      default:
        break;
    }
    int cmp = leftValue.compareTo(rightValue);
    switch (op) {
      case 25:
        return cmp < 0;
      case 26:
        return cmp <= 0;
      case 28:
        return cmp >= 0;
      case 29:
        return cmp > 0;
      default:
        QueryError.raise31();
        return false;
    }
  }

  /**
   * Divides leftValue by rightValue and stores the result in result.
   *
   * @param op QueryError message type in case of division by zero.
   * @param leftValue dividend (numerator)
   * @param rightValue divisor (denominator)
   * @param result leftValue/rightValue
   */
  static final void divideValues(int op, Variant leftValue, Variant rightValue,
                                 Variant result) {
    // Integral operands fall through to the BigDecimal branch, so even 1 / 3 on ints gives
    // 0.333333333333333 at scale 15.
    final int widestType = promoteTypes(leftValue, rightValue, false);
    try {
      switch (widestType) {
        case Variant.DOUBLE:
        case Variant.FLOAT: {
          // FLOAT is only reached when both operands are FLOAT. It is still divided in double and
          // stored as DOUBLE.
          double divisor = rightValue.getAsDouble();
          // A zero divisor is reported before dividing, so 0 / 0 never yields NaN here.
          if (divisor == 0) {
            QueryError.raise26(op);
          }
          double dividend = leftValue.getAsDouble();
          double quotient = dividend / divisor;
          if (!Double.isInfinite(quotient)) {
            result.setDouble(quotient);
            break;
          }
          QueryError.raise45(op);
          break;
        }
        case Variant.BIGDECIMAL:
        default: {
          // A zero BigDecimal divisor throws ArithmeticException, which is reported as division by
          // zero below.
          result.setBigDecimal(leftValue.getAsBigDecimal().divide(
              rightValue.getAsBigDecimal(), 15,
              BigDecimal.ROUND_HALF_EVEN));
        }
      }
    }
    catch (ArithmeticException ex) {
      QueryError.raise26(op);
    }
  }

  /**
   * Multiplies two scalar values together yield their product.
   *
   * @param op is the query plan instruction code used for error messages
   * @param leftValue is one factor
   * @param rightValue is the other factor
   * @param result is the product
   */
  static final void multiplyValues(int op, Variant leftValue, Variant rightValue,
                                   Variant result) {

    final int widestType = promoteTypes(leftValue, rightValue, false);

    switch (widestType) {
      case Variant.BYTE:
      case Variant.SHORT: {
        // Products of byte or short values cannot overflow an int, since 32767 * 32767 < 2^31. The
        // result is the narrowest of byte, short or int that holds it, so 100 * 2 gives SHORT 200.
        int prod = leftValue.getAsInt() * rightValue.getAsInt();

        if (widestType == Variant.BYTE
            && prod <= Byte.MAX_VALUE && prod >= Byte.MIN_VALUE) {
          result.setByte((byte) prod);
        }
        else if (prod <= Short.MAX_VALUE && prod >= Short.MIN_VALUE) {
          result.setShort((short) prod);
        }
        else {
          result.setInt(prod);
        }
        break;
      }
      case Variant.INT: {
        // Two int values multiplied in long cannot overflow, since the magnitude is at most 2^62.
        long prod = leftValue.getAsLong() * rightValue.getAsLong();
        if (prod <= Integer.MAX_VALUE && prod >= Integer.MIN_VALUE)
          result.setInt((int) prod);
        else
          result.setLong(prod);
        break;
      }
      case Variant.LONG: {
        long left = leftValue.getAsLong();
        long right = rightValue.getAsLong();
        // With both factors within ±(2^31 - 1), the product fits a long. Otherwise it is computed
        // exactly as a BigInteger.
        if (left <= Integer.MAX_VALUE && left > Integer.MIN_VALUE &&
                  right <= Integer.MAX_VALUE && right > Integer.MIN_VALUE) {
          result.setLong(left * right);
        }
        else {
          BigInteger prod =
              BigInteger.valueOf(left).multiply(BigInteger.valueOf(right));
          // A bit length of 63 or less means the value fits a signed long. Anything wider is
          // stored as BigDecimal.
          if (prod.bitLength() <= 63) {
            result.setLong(prod.longValue());
          }
          else {
            result.setBigDecimal(new BigDecimal(prod));
          }
        }
        break;
      }
      case Variant.FLOAT: {
        float left = leftValue.getAsFloat();
        float right = rightValue.getAsFloat();
        float prod = left * right;
        if (!Float.isInfinite(prod)) {
          result.setFloat(prod);
        }
        else {
          // The result doesn't fit into a float, try a double.
          double dProd = (double) left * right;
          if (!Double.isInfinite(dProd))
            result.setDouble(dProd);
          else
            QueryError.raise45(op);
        }
        break;
      }
      case Variant.DOUBLE: {
        double prod = (leftValue.getAsDouble() * rightValue.getAsDouble());
        if (!Double.isInfinite(prod))
          result.setDouble(prod);
        else
          QueryError.raise45(op);
        break;
      }
      case Variant.BIGDECIMAL:
      default: {
        result.setBigDecimal(leftValue.getAsBigDecimal().multiply(
            rightValue.getAsBigDecimal()));
      }
    }
  }

  /**
   * This subtracts rightValue from leftValue and stores the result in result.
   * rightValue is negated in place and then added to leftValue.
   *
   * @param op is the query plan instruction code used for error messages
   * @param leftValue is the Variant we are subtracting from
   * @param rightValue is the Variant to be subtracted
   */

  static final void subtractValues(int op, Variant leftValue, Variant rightValue,
                                   Variant result) {
    // The caller's rightValue is changed. Negating MIN_VALUE widens its type, and addValues then
    // promotes to match.
    negateValue(rightValue);
    addValues(op, leftValue, rightValue, result);
  }

  static final void addValues(int op, Variant leftValue, Variant rightValue,
                              Variant result) {

    // After promotion both operands share the returned type. Non-numeric types hit the default
    // case and leave result untouched.
    int concatType = promoteTypes(leftValue, rightValue, true);

    switch (concatType) {
      default:
        break;
      case Variant.BYTE: {
        byte left = leftValue.getByte();
        byte right = rightValue.getByte();
        byte sum = (byte) (left + right);
        // Overflow occurred when the operands share a sign and the sum's sign differs. For
        // example, 100 + 100 wraps to -56, so SHORT 200 is stored.
        if ((byte) (left ^ right) >= 0 && (left ^ sum) < 0)
          result.setShort((short) (left + right));
        else
          result.setByte(sum);
        break;
      }
      case Variant.SHORT: {
        short left = leftValue.getShort();
        short right = rightValue.getShort();
        short sum = (short) (left + right);
        if ((short) (left ^ right) >= 0 && (left ^ sum) < 0)
          result.setInt(left + right);
        else
          result.setShort(sum);
        break;
      }
      case Variant.INT: {
        int left = leftValue.getInt();
        int right = rightValue.getInt();
        int sum = left + right;
        if ((left ^ right) >= 0 && (left ^ sum) < 0)
          result.setLong((long) left + (long) right);
        else
          result.setInt(sum);
        break;
      }
      case Variant.LONG: {
        long left = leftValue.getLong();
        long right = rightValue.getLong();
        long sum = left + right;
        if ((left ^ right) >= 0 && (left ^ sum) < 0) {
          // A long overflow is redone exactly in BigDecimal.
          result.setBigDecimal(leftValue.getAsBigDecimal().add(rightValue.getAsBigDecimal()));
        }
        else
          result.setLong(sum);
        break;
      }
      case Variant.FLOAT: {
        float left = leftValue.getFloat();
        float right = rightValue.getFloat();
        float sum = left + right;
        if (!Float.isInfinite(sum)) {
          result.setFloat(sum);
        }
        else {
          // The result doesn't fit into a float, try a double.
          double dSum = (double) left + (double) right;
          if (!Double.isInfinite(dSum))
            result.setDouble(dSum);
          else
            QueryError.raise45(op);
        }
        break;
      }
      case Variant.DOUBLE: {
        double sum = leftValue.getDouble() + rightValue.getDouble();
        if (!Double.isInfinite(sum)) {
          result.setDouble(sum);
        }
        else
          QueryError.raise45(op);
        break;
      }
      case Variant.BIGDECIMAL: {
        result.setBigDecimal(leftValue.getAsBigDecimal().add(rightValue.getAsBigDecimal()));
        break;
      }
    }
  }

  static final void absValue(Variant v) {
    int type = v.getType();
    switch (type) {
      case 0:
      case 1:
        // null types
        break;
      case Variant.BYTE:
      case Variant.SHORT:
      case Variant.INT:
        // Negation goes through negateValue, so a MIN_VALUE widens to the next type instead of
        // staying negative.
        if (v.getAsInt() < 0)
          negateValue(v);
        break;
      case Variant.LONG:
        if (v.getLong() < 0) {
          negateValue(v);
        }
        break;
      case Variant.FLOAT: {
        v.setFloat(Math.abs(v.getFloat()));
        break;
      }
      case Variant.DOUBLE: {
        v.setDouble(Math.abs(v.getDouble()));
        break;
      }
      case Variant.BIGDECIMAL: {
        v.setBigDecimal(v.getBigDecimal().abs());
        break;
      }
      default:
        // Any type not listed, numeric or null, is reported as an internal error.
        QueryError.raise31();
    }
  }

  /**
   * Negates the value in place, widening the type when the negation
   * would overflow.
   */
  static final void negateValue(Variant v) {
    // A MIN_VALUE has no positive counterpart in its own type, so it widens. Byte -128 becomes
    // short 128, and long MIN_VALUE becomes BigDecimal. Types not listed are left unchanged.
    switch (v.getType()) {
      case Variant.BYTE: {
        byte val = v.getByte();
        if (val > Byte.MIN_VALUE)
          v.setByte((byte) -val);
        else
          v.setShort((short) -val);
        break;
      }
      case Variant.SHORT: {
        short val = v.getShort();
        if (val > Short.MIN_VALUE)
          v.setShort((short) -val);
        else
          v.setInt(-val);
        break;
      }
      case Variant.INT: {
        int val = v.getInt();
        if (val > Integer.MIN_VALUE)
          v.setInt(-val);
        else
          v.setLong(-(long) val);
        break;
      }
      case Variant.LONG: {
        long val = v.getLong();
        if (val > Long.MIN_VALUE)
          v.setLong(-val);
        else
          v.setBigDecimal(BigDecimal.valueOf(val, 0).negate());
        break;
      }
      case Variant.FLOAT: {
        v.setFloat(-v.getFloat());
        break;
      }
      case Variant.DOUBLE: {
        v.setDouble(-v.getDouble());
        break;
      }
      case Variant.BIGDECIMAL: {
        v.setBigDecimal(v.getBigDecimal().negate());
        break;
      }
    }
  }
}
