/*
 * Converts values held in Variant objects between the numeric codes 2 to 10 and the boolean, date,
 * time, timestamp, string, stream and object codes, and maps type codes to Java class names.
 * convertVariant is the public entry point: it dispatches on the target code, uses Variant setters
 * for simple cases, and hands numeric targets to convertInternal, which applies rounding and range
 * checks. setVariantFromObject goes the other way, from a held Java object to a typed value,
 * through a class-to-code map built on first use. The static Class fields are filled lazily by the
 * first method that needs them and are shared by every method.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;

// Conversions between Variant values, Variant types and Java objects.
public class ConvertVariant {

   /**
    * Lazily filled class caches; each use site tests for null and calls loadClass, so a field
    * stays null until some method first needs that class.
    */
   static Class sqlDateClass;
   static Class sqlTimeClass;
   static Class sqlTimestampClass;
   static Class integerClass;
   static Class longClass;
   static Class bigDecimalClass;
   static Class inputStreamClass;
   static Class byteClass;
   static Class shortClass;
   static Class stringClass;
   static Class objectClass;
   static Class floatClass;
   static Class doubleClass;
   static Class booleanClass;

   /**
    * A missing class becomes a NoClassDefFoundError carrying the original message, so callers need
    * no checked-exception handling.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException cnfx) {
         throw new NoClassDefFoundError(cnfx.getMessage());
      }
   }

   // Maps a Java class to its Variant type code.
   private static HashMap typeCodeMap;

   /**
    * Synchronized, and it rechecks for null inside, so two threads racing past the unsynchronized
    * check in setVariantFromObject build the map at most once.
    */
   private static synchronized void initTypeCodeMap() {
      if (typeCodeMap == null) {
         typeCodeMap = new HashMap();
         typeCodeMap.put(sqlDateClass == null ? (sqlDateClass = loadClass("java.sql.Date")) : sqlDateClass,
            new Integer(13));
         typeCodeMap.put(sqlTimeClass == null ? (sqlTimeClass = loadClass("java.sql.Time")) : sqlTimeClass,
            new Integer(14));
         typeCodeMap.put(sqlTimestampClass == null ? (sqlTimestampClass = loadClass("java.sql.Timestamp")) : sqlTimestampClass,
             new Integer(15));
         typeCodeMap.put(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
            new Integer(16));
         typeCodeMap.put(byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass,
            new Integer(2));
         typeCodeMap.put(shortClass == null ? (shortClass = loadClass("java.lang.Short")) : shortClass,
            new Integer(3));
         typeCodeMap.put(integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass,
            new Integer(4));
         typeCodeMap.put(longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass,
            new Integer(5));
         typeCodeMap.put(floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass,
            new Integer(6));
         typeCodeMap.put(doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass,
            new Integer(7));
         typeCodeMap.put(bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass,
            new Integer(10));
         typeCodeMap.put(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass,
            new Integer(11));
      }
   }

   // Replaces the object held by the variant with the matching typed value.
   static void setVariantFromObject(Variant va) {
      if (typeCodeMap == null) {
         initTypeCodeMap();
      }
      Object qb = va.getObject();
      Class cx = qb.getClass();
      // The lookup is by exact class, so a subclass of a mapped class (for example a subclass of
      // BigDecimal) gets no code and falls to the stream branch below.
      Object tc = typeCodeMap.get(cx);
      if (tc != null) {
         // The codes are the ones stored in initTypeCodeMap; each case unboxes the object and
         // stores it with the typed setter, which replaces the object value.
         switch (((Integer)tc).intValue()) {
            case 2:
               va.setByte(((Byte)qb).byteValue());
               break;
            case 3:
               va.setShort(((Short)qb).shortValue());
               break;
            case 4:
               va.setInt(((Integer)qb).intValue());
               break;
            case 5:
               va.setLong(((Long)qb).longValue());
               break;
            case 6:
               va.setFloat(((Float)qb).floatValue());
               break;
            case 7:
               va.setDouble(((Double)qb).doubleValue());
               break;
            case 10:
               va.setBigDecimal((BigDecimal)qb);
               break;
            case 11:
               va.setBoolean(((Boolean)qb).booleanValue());
               break;
            case 13:
               va.setDate((Date)qb);
               break;
            case 14:
               va.setTime((Time)qb);
               break;
            case 15:
               va.setTimestamp((Timestamp)qb);
               break;
            case 16:
               va.setString(qb.toString());
               break;
         }
      }
      else {
         // An object that is neither an InputStream nor a byte array, and whose class is not in
         // the map, leaves the variant unchanged; a byte array is wrapped in a
         // ByteArrayInputStream.
         if (qb instanceof InputStream) {
            va.setInputStream((InputStream)qb);
         }
         if (qb instanceof byte[]) {
            va.setInputStream(new ByteArrayInputStream((byte[])qb));
         }
      }
   }

   /**
    * Codes 2, 3 and 4 all report Integer. Code 17 reports dm when it is given and Object
    * otherwise, codes 12 and 18 report InputStream, and any unlisted code yields null.
    */
   public static String getColumnClassName(final int aq, String dm) {
      switch (aq) {
         case 2:
         case 3:
         case 4:
            return (integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass).getName();
         case 5:
            return (longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass).getName();
         case 6:
            return (floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass).getName();
         case 7:
            return (doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass).getName();
         case 10:
            return (bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass).getName();
         case 11:
            return (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass).getName();
         case 13:
            return (sqlDateClass == null ? (sqlDateClass = loadClass("java.sql.Date")) : sqlDateClass).getName();
         case 14:
            return (sqlTimeClass == null ? (sqlTimeClass = loadClass("java.sql.Time")) : sqlTimeClass).getName();
         case 15:
            return (sqlTimestampClass == null ? (sqlTimestampClass = loadClass("java.sql.Timestamp")) : sqlTimestampClass).getName();
         case 16:
            return (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName();
         case 17:
            return dm != null ? dm : (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass).getName();
         case 12:
         case 18:
            return (inputStreamClass == null ? (inputStreamClass = loadClass("java.io.InputStream")) : inputStreamClass).getName();
      }
      return null;
   }

   // Pulls the value out of a variant and stores it back as an object.
   private static void setObjectFromVariant(Variant ae) {
      // Codes 2 to 4 are boxed as Integer, mirroring getColumnClassName. Code 17 returns early so
      // the held object is kept, and an unlisted code stores a null object.
      Object vb = null;
      switch (ae.getType()) {
         case 2:
         case 3:
         case 4:
            vb = new Integer(ae.getAsInt());
            break;
         case 5:
            vb = new Long(ae.getLong());
            break;
         case 6:
            vb = new Float(ae.getFloat());
            break;
         case 7:
            vb = new Double(ae.getDouble());
            break;
         case 10:
            vb = ae.getBigDecimal();
            break;
         case 11:
            vb = new Boolean(ae.getBoolean());
            break;
         case 13:
            vb = ae.getDate();
            break;
         case 14:
            vb = ae.getTime();
            break;
         case 15:
            vb = ae.getTimestamp();
            break;
         case 16:
            vb = ae.getString();
            break;
         case 17:
            return;
         case 12:
         case 18:
            vb = ae.getInputStream();
            break;
      }
      ae.setObject(vb);
   }

   // Turns a boolean into 0 or 1 and a string that parses as a number
   // into that number; numeric variants are left alone.
   static void normalizeVariant(Variant ae) {
      // Any type that isNumericKind accepts is returned untouched; only boolean (11) and string
      // (16) are changed.
      if (TypeInfo.isNumericKind(ae.getType())) {
         return;
      }
      if (ae.getType() == 11) {
         ae.setInt(ae.getBoolean() ? 1 : 0);
      }
      else if (ae.getType() == 16) {
         // The string is tokenized by KeywordTable; a parse failure lands in the catch, and a
         // first token that is not numeric hits the default case and returns with the string
         // intact.
         try {
            String sx = ae.getString();
            KeywordTable tx = new KeywordTable();
            tx.init(ae.getString(), null);
            // tx.token uses the parser's own codes, not Variant codes. Types 3 to 5 are narrowed to
            // int by a plain cast.
            switch (tx.token) {
               case 3:
               case 4:
               case 5:
                  ae.setInt((int)tx.longValue);
                  break;
               case 6:
                  ae.setLong(tx.longValue);
                  break;
               case 7:
                  ae.setFloat((float)tx.doubleValue);
                  break;
               case 8:
                  ae.setDouble(tx.doubleValue);
                  break;
               case 9:
                  ae.setBigDecimal(tx.decimalValue);
                  break;
               default:
                  return;
            }
            // Read the next token, so the check below sees what follows the number.
            tx.next();
            tx.release();
            // Put the original string back unless the parser's next token has type 126.
            if (tx.token != 126) {
               ae.setString(sx);
            }
         }
         catch (Exception bx) {
            // Not a number; the variant keeps its string.
         }
      }
   }

   /**
    * Covers codes 2 through 10 inclusive, which is the range convertVariant treats as numeric
    * targets and sources.
    */
   private static boolean isNumericType(int qa) {
      return 2 <= qa && qa <= 10;
   }

   // Converts a variant to the numeric type qx in place.  Returns -1
   // when converted, -2 when there is nothing to convert, and otherwise
   // 0 or 1 depending on the direction and on which side of the range
   // an unrepresentable value lies.
   private static int convertInternal(Variant qz, int direction, int qx, int nd, int unit) {
      // Set on every path that finds the value unrepresentable; true means the value lies above
      // the target's range, false means below.
      boolean br = false;
      int dr = qz.getType();
      // For an object variant, setAsObject does the conversion. Only a BigDecimal target with a
      // scale (nd >= 0) goes on, re-reading the type so the scaling below applies.
      if (dr == 17) {
         qz.setAsObject(qz.getObject(), qx);
         if (qx != 10 || nd < 0) {
            // Early out if not converting to BigDecimal with a
            // defined scale.
            return -1;
         }
         dr = qz.getType();
      }
      // Same type and no rescale needed, so the variant is untouched and -2 is returned.
      if (dr == qx && (qx != 10 || nd < 0)) {
         return -2;
      }
      int ab;
      // The rounding mode comes from direction: -2 and 1 round up, -1 and 2 round down, 0 demands
      // an exact value, and anything else (including 5, used by convertVariant) rounds half-even.
      switch (direction) {
         case -2:
         case 1:
            ab = BigDecimal.ROUND_CEILING;
            break;
         case -1:
         case 2:
            ab = BigDecimal.ROUND_FLOOR;
            break;
         case 0:
            ab = BigDecimal.ROUND_UNNECESSARY;
            break;
         default:
            ab = BigDecimal.ROUND_HALF_EVEN;
      }

      switch (qx) {
         case 6: {
            // Convert to a finite float.
            float fa = qz.getAsFloat();
            // Only an infinite result counts as unrepresentable. br records its sign, and any
            // finite value is stored.
            if (Float.isInfinite(fa)) {
               br = fa == Float.POSITIVE_INFINITY;
            }
            else {
               qz.setFloat(fa);
               return -1;
            }
            break;
         }

         case 7: {
            // Convert to a finite double.
            double da = qz.getAsDouble();
            if (Double.isInfinite(da)) {
               br = da == Double.POSITIVE_INFINITY;
            }
            else {
               qz.setDouble(da);
               return -1;
            }
            break;
         }

         // Stream and object targets are never converted here.
         case 12:
         case 17:
            return -2;

         case 10: {
            BigDecimal qa = qz.getAsBigDecimal();

            // Rescaling happens only for source types 6 and above. An integral source such as int
            // 7 with nd 2 keeps its own scale instead of becoming 7.00.
            if (nd >= 0 && qz.getType() >= 6) {
               try {
                  qa = qa.setScale(nd, ab);
               }
               catch (ArithmeticException ax) {
                  // Only ROUND_UNNECESSARY makes setScale throw, when dropping digits would change
                  // the value; that is reported as 0 without touching the variant.
                  return 0;
               }
            }

            qz.setBigDecimal(qa);
            return -1;
         }

         default: {
            // Basis widening case; no possible overflow.
            if (dr < qx) {
               switch (qx) {
                  case 3:
                     qz.setShort(qz.getAsShort());
                     break;
                  case 4:
                     qz.setInt(qz.getAsInt());
                     break;
                  case 5:
                     qz.setLong(qz.getAsLong());
                     break;
               }
               return -1;
            }

            // Basis reduction from an integral type.
            if (dr <= 5) {
               long ta = qz.getAsLong();
               switch (qx) {
                  case 2:
                     if (ta <= Byte.MAX_VALUE && ta >= Byte.MIN_VALUE) {
                        qz.setByte((byte)ta);
                        return -1;
                     }
                     br = ta > Byte.MAX_VALUE;
                     break;

                  case 3:
                     if (ta <= Short.MAX_VALUE && ta >= Short.MIN_VALUE) {
                        qz.setShort((short)ta);
                        return -1;
                     }
                     br = ta > Short.MAX_VALUE;
                     break;

                  case 4:
                     if (ta <= Integer.MAX_VALUE && ta >= Integer.MIN_VALUE) {
                        qz.setInt((int)ta);
                        return -1;
                     }
                     br = ta > Integer.MAX_VALUE;
                     break;
               }
               break;
            }

            BigInteger ba;
            // A BigDecimal source is rounded to scale 0 with mode ab before range checking; an
            // exact-mode conversion of a fractional value returns 0.
            if (dr == 10) {
               BigDecimal bd = qz.getBigDecimal();
               try {
                  ba = bd.setScale(0, ab).toBigInteger();
               }
               catch (ArithmeticException ax) {
                  return 0;
               }
            }
            else {
               // For float and double, ceil or floor follows ab. In exact mode rint is the floor,
               // so 2.5 gives floor 2 against ceil 3 and returns 0, while 2.0 passes.
               double da = qz.getAsDouble();
               double rint;
               if (ab == BigDecimal.ROUND_HALF_EVEN) {
                  rint = Math.rint(da);
               }
               else {
                  rint = (ab == BigDecimal.ROUND_CEILING) ? Math.ceil(da) : Math.floor(da);
                  if (ab == BigDecimal.ROUND_UNNECESSARY && Math.ceil(da) != rint) {
                     return 0;
                  }
               }
               BigDecimal bd = new BigDecimal(rint);
               ba = bd.toBigInteger();
            }

            // The limit is the target's bit width minus the sign bit: 7 bits for byte (2), 15 for
            // short, 31 for int and 63 for long. So 128 (bitLength 8) is out of range for byte,
            // while -128 (bitLength 7) fits.
            if (ba.bitLength() > ((8 << (qx - 2)) - 1)) {
               br = ba.signum() > 0;
               break;
            }

            switch (qx) {
               case 2:
                  qz.setByte((byte)ba.intValue());
                  break;
               case 3:
                  qz.setShort((short)ba.intValue());
                  break;
               case 4:
                  qz.setInt(ba.intValue());
                  break;
               case 5:
                  qz.setLong(ba.longValue());
                  break;
            }
            return -1;
         }
      }

      // The value can't be represented in the target type.
      if (direction == 5) {
         QueryError.raise45(unit);
         return 0;
      }
      if (direction == 0) {
         return 0;
      }
      // The ^ binds before ?:, so the result is 1 exactly when the overflow side differs from the
      // direction's sign. For example, direction 1 with a value below range gives false ^ true,
      // which is 1.
      return br ^ (direction > 0) ? 1 : 0;
   }

   /**
    * A package-visible wrapper that passes every argument straight to convertInternal and returns
    * its code unchanged.
    */
   static int convertWithFlags(Variant qz, int direction, int qx, int nd, int unit) {
      return convertInternal(qz, direction, qx, nd, unit);
   }

   // Converts argv in place to the type qx (with scale n for BigDecimal);
   // reports an error through yi when the types can't be converted.
   public static void convertVariant(Variant argv, int qx, int n, int yi) {
      boolean bi = true;
      int dr = argv.getType();
      // Null variants are never converted. A variant already of type qx is skipped too, unless the
      // target is BigDecimal with a scale n >= 0, which may still need rescaling.
      if (!argv.isNull() && (dr != qx || qx == 10 && n >= 0)) {
         // Object variants convert through setAsObject; numeric targets then go through
         // convertInternal with direction 5, so an out-of-range value is reported rather than
         // silently rounded.
         if (dr == 17) {
            argv.setAsObject(argv.getObject(), qx);
            if (ConvertVariant.isNumericType(qx)) {
               ConvertVariant.convertInternal(argv, 5, qx, n, yi);
            }
            return;
         }

         switch (qx) {
            case 11:
               // Boolean accepts only string or numeric sources, read through getAsBoolean; any
               // other source is a type error.
               if (dr != 16 && !ConvertVariant.isNumericType(dr)) {
                  bi = false;
               }
               else {
                  argv.setBoolean(argv.getAsBoolean());
               }
               break;

            // Only a source of code 18 is accepted for 12, and vice versa below; no value change
            // is made, only the check.
            case 12:
               bi = (dr == 18);
               break;

            case 13:
               // Date, time and timestamp parse from strings; otherwise they take the millisecond
               // long of a timestamp (for date and time) or of a date or time (for timestamp).
               if (dr == 16) {
                  argv.setFromString(qx, argv.getString());
               }
               else if (dr == 15) {
                  argv.setDate(argv.getAsLong());
               }
               else {
                  bi = false;
               }
               break;

            case 14:
               if (dr == 16) {
                  argv.setFromString(qx, argv.getString());
               }
               else if (dr == 15) {
                  argv.setTime(argv.getAsLong());
               }
               else {
                  bi = false;
               }
               break;

            case 15:
               if (dr == 16) {
                  argv.setFromString(qx, argv.getString());
               }
               else if (dr == 13 || dr == 14) {
                  argv.setTimestamp(argv.getAsLong());
               }
               else {
                  bi = false;
               }
               break;

            case 16:
               // Every source except 12 becomes its toString form.
               if (dr == 12) {
                  bi = false;
               }
               else {
                  argv.setString(argv.toString());
               }
               break;

            case 17:
               ConvertVariant.setObjectFromVariant(argv);
               break;

            case 18:
               bi = (dr == 12);
               break;

            default:
               if (ConvertVariant.isNumericType(qx)) {
                  if (ConvertVariant.isNumericType(dr) || dr == 17) {
                     ConvertVariant.convertInternal(argv, 5, qx, n, yi);
                  }
                  else if (dr == 11) {
                     // A boolean becomes the text "1" or "0" and is parsed into the numeric type
                     // qx.
                     argv.setFromString(qx, argv.getBoolean() ? "1" : "0");
                  }
                  else if (dr == 16) {
                     // A string is parsed into qx first, then passed through convertInternal so
                     // that BigDecimal scaling and range handling still apply.
                     argv.setFromString(qx, argv.getString());
                     ConvertVariant.convertInternal(argv, 5, qx, n, yi);
                  }
                  else {
                     bi = false;
                  }
               }
               else {
                  bi = false;
               }
               break;
         }

         // Every unsupported source-target pair ends here, reporting the unit yi with the source
         // and target codes.
         if (!bi) {
            QueryError.raise42(yi, dr, qx);
         }
      }
   }
}
