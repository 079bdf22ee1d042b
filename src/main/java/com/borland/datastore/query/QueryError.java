/*
 * Unchecked exception carrying a message code and an encoded source position. Each static raise
 * method formats its arguments into resource text from Res.messages and prefixes a line and column
 * marker when the position is non-zero, then throws. None returns normally, so callers write a
 * raise call as a plain statement and code after it is not reached. Helper methods turn type
 * codes, keyword tokens and routine kinds into text for the message arguments.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

public class QueryError
  extends RuntimeException
{
  private int errorCode;
  /**
   * Encoded position, 0 when unknown; KeywordTable.lineOf and columnOf decode it.
   */
  private int position;
  
  /**
   * Joins the array's toString values with commas, so {a, b, c} becomes "a,b,c". The result is
   * passed as the second format argument after paramObject, and the array needs at least one
   * element.
   */
  private static void raiseFormatted(int paramInt1, int paramInt2, Object paramObject, Object[] paramArrayOfObject)
  {
    String str1 = paramArrayOfObject[0].toString();
    for (int i = 1; i < paramArrayOfObject.length; i++) {
      str1 = String.valueOf(String.valueOf(str1)) + String.valueOf(String.valueOf(String.valueOf(String.valueOf(String.valueOf(",")) + String.valueOf(String.valueOf(paramArrayOfObject[i].toString())))));
    }
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, paramObject, str1))), paramInt1, paramInt2);
  }
  
  /**
   * Like its siblings, passes its objects to the format in order; paramInt1 is the message code
   * and paramInt2 the position.
   */
  private static void raiseFormatted5(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, new Object[] { paramObject1, paramObject2, paramObject3, paramObject4, paramObject5 }))), paramInt1, paramInt2);
  }
  
  private static void raiseFormatted4(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, new Object[] { paramObject1, paramObject2, paramObject3, paramObject4 }))), paramInt1, paramInt2);
  }
  
  private static void raiseFormatted3(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, paramObject1, paramObject2, paramObject3))), paramInt1, paramInt2);
  }
  
  private static void raiseFormatted2(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, paramObject1, paramObject2))), paramInt1, paramInt2);
  }
  
  private static void raiseFormatted1(int paramInt1, int paramInt2, Object paramObject)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.format(paramInt1, paramObject))), paramInt1, paramInt2);
  }
  
  /**
   * Uses the resource text as is, for messages without arguments.
   */
  private static void raiseResource(int paramInt1, int paramInt2)
  {
    throw new QueryError(String.valueOf(String.valueOf(locationPrefix(paramInt2))) + String.valueOf(String.valueOf(Res.messages.getString(paramInt1))), paramInt1, paramInt2);
  }
  
  private static String typeNameOf(int paramInt)
  {
    return Variant.typeName(paramInt);
  }
  
  /**
   * Name of token paramInt1, then a space and the name of paramInt2 when that is non-zero.
   */
  private static String describeColumn(int paramInt1, int paramInt2)
  {
    String str = KeywordTable.tokenName(paramInt1);
    if (paramInt2 != 0) {
      str = String.valueOf(String.valueOf(str)) + String.valueOf(String.valueOf(String.valueOf(String.valueOf(String.valueOf(" ")) + String.valueOf(String.valueOf(KeywordTable.tokenName(paramInt2))))));
    }
    return str;
  }
  
  /**
   * Uses resource message 5 when the token's keyword is a function and 52 otherwise, including
   * when no keyword is found.
   */
  private static String describeRoutine(int paramInt)
  {
    SqlKeyword localSqlKeyword = KeywordTable.keywordFor(paramInt);
    return (localSqlKeyword != null) && (localSqlKeyword.isFunction()) ? Res.messages.getString(5) : Res.messages.getString(52);
  }
  
  /**
   * Returns an empty string for position 0. Otherwise it builds "[line L, col C] " with a trailing
   * space, so the message text follows it directly.
   */
  private static String locationPrefix(int paramInt)
  {
    if (paramInt == 0) {
      return "";
    }
    int i = KeywordTable.lineOf(paramInt);
    int j = KeywordTable.columnOf(paramInt);
    StringBuffer localStringBuffer = new StringBuffer("[line ").append(Integer.toString(i)).append(", col ").append(Integer.toString(j)).append("] ");
    return String.valueOf(String.valueOf(localStringBuffer));
  }
  
  /**
   * Each raise method fixes one message code; its int argument, where present, is the position.
   */
  static void raise9(int paramInt)
  {
    raiseResource(9, paramInt);
  }
  
  static void raise57(int paramInt, Object paramObject)
  {
    raiseFormatted1(57, paramInt, paramObject);
  }
  
  static void raise24(int paramInt, Object paramObject)
  {
    raiseFormatted1(24, paramInt, paramObject);
  }
  
  static void raise22(int paramInt)
  {
    raiseResource(22, paramInt);
  }
  
  static void raise15(int paramInt)
  {
    raiseResource(15, paramInt);
  }
  
  /**
   * The count is formatted as a decimal string.
   */
  static void raise30(int paramInt1, int paramInt2)
  {
    raiseFormatted1(30, paramInt1, Integer.toString(paramInt2));
  }
  
  static void raise54()
  {
    raiseResource(54, 0);
  }
  
  static void raise37(int paramInt)
  {
    raiseResource(37, paramInt);
  }
  
  static void raise33(int paramInt)
  {
    raiseResource(33, paramInt);
  }
  
  static void raise26(int paramInt)
  {
    raiseResource(26, paramInt);
  }
  
  static void raise13(int paramInt)
  {
    raiseResource(13, paramInt);
  }
  
  static void raise7(int paramInt)
  {
    raiseResource(7, paramInt);
  }
  
  static void raise48(int paramInt)
  {
    raiseResource(48, paramInt);
  }
  
  static void raise29(int paramInt)
  {
    raiseResource(29, paramInt);
  }
  
  static void raise27(int paramInt1, int paramInt2)
  {
    raiseFormatted1(27, paramInt1, describeRoutine(paramInt2));
  }
  
  static void raise38(int paramInt)
  {
    raiseResource(38, paramInt);
  }
  
  static void raise53(int paramInt)
  {
    raiseResource(53, paramInt);
  }
  
  static void raise11(int paramInt)
  {
    raiseResource(11, paramInt);
  }
  
  static void raise35(int paramInt)
  {
    raiseResource(35, paramInt);
  }
  
  static void raise40(int paramInt)
  {
    raiseResource(40, paramInt);
  }
  
  /**
   * Names two type codes, paramInt2 first.
   */
  static void raise42(int paramInt1, int paramInt2, int paramInt3)
  {
    raiseFormatted2(42, paramInt1, typeNameOf(paramInt2), typeNameOf(paramInt3));
  }
  
  static void raise44(int paramInt, Object paramObject)
  {
    raiseFormatted1(44, paramInt, paramObject);
  }
  
  static void raise1(int paramInt)
  {
    raiseResource(1, paramInt);
  }
  
  static void raise39(int paramInt, Object paramObject)
  {
    raiseFormatted1(39, paramInt, paramObject);
  }
  
  static void raise3(int paramInt, Object paramObject)
  {
    raiseFormatted1(3, paramInt, paramObject);
  }
  
  static void raise21(int paramInt, Object paramObject)
  {
    raiseFormatted1(21, paramInt, paramObject);
  }
  
  static void raise16(int paramInt)
  {
    raiseResource(16, paramInt);
  }
  
  static void raise34(int paramInt)
  {
    raiseResource(34, paramInt);
  }
  
  static void raise43(int paramInt)
  {
    raiseResource(43, paramInt);
  }
  
  static void raise2(int paramInt, Object paramObject1, Object paramObject2)
  {
    raiseFormatted2(2, paramInt, paramObject1, paramObject2);
  }
  
  static void raise50(int paramInt)
  {
    raiseResource(50, paramInt);
  }
  
  static void raise4(int paramInt)
  {
    raiseResource(4, paramInt);
  }
  
  /**
   * Used by createIndex with the index name, then the table name, and no position.
   */
  static void raise56(Object paramObject1, Object paramObject2)
  {
    raiseFormatted2(56, 0, paramObject1, paramObject2);
  }
  
  static void raise6(int paramInt, Object paramObject1, Object paramObject2)
  {
    raiseFormatted2(6, paramInt, paramObject1, paramObject2);
  }
  
  static void raise32(int paramInt, Object paramObject)
  {
    raiseFormatted1(32, paramInt, paramObject);
  }
  
  static void raise41(Object paramObject)
  {
    raiseFormatted1(41, 0, paramObject);
  }
  
  static void raise18()
  {
    raiseResource(18, 0);
  }
  
  static void raise46(int paramInt, Object paramObject)
  {
    raiseFormatted1(46, paramInt, paramObject);
  }
  
  /**
   * Formats routine kind and the token names of paramInt2 and paramInt3, then the type name of
   * paramInt5 before that of paramInt4.
   */
  static void raise10(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    raiseFormatted4(10, paramInt1, describeRoutine(paramInt2), describeColumn(paramInt2, paramInt3), typeNameOf(paramInt5), typeNameOf(paramInt4));
  }
  
  /**
   * Describes routine kind and token paramInt2 before the caller's three extra arguments, as
   * raise25 and raise51 do with fewer.
   */
  static void raise23(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    raiseFormatted5(23, paramInt1, describeRoutine(paramInt2), describeColumn(paramInt2, 0), paramObject1, paramObject2, paramObject3);
  }
  
  static void raise25(int paramInt1, int paramInt2, Object paramObject1, Object paramObject2)
  {
    raiseFormatted4(25, paramInt1, describeRoutine(paramInt2), describeColumn(paramInt2, 0), paramObject1, paramObject2);
  }
  
  static void raise51(int paramInt1, int paramInt2, Object paramObject)
  {
    raiseFormatted3(51, paramInt1, describeRoutine(paramInt2), describeColumn(paramInt2, 0), paramObject);
  }
  
  /**
   * Same message as raise51, but the token description also names paramInt3 when it is non-zero.
   */
  static void raise51b(int paramInt1, int paramInt2, int paramInt3, Object paramObject)
  {
    raiseFormatted3(51, paramInt1, describeRoutine(paramInt2), describeColumn(paramInt2, paramInt3), paramObject);
  }
  
  static void raise14(int paramInt)
  {
    raiseResource(14, paramInt);
  }
  
  static void raise49(int paramInt, Object paramObject)
  {
    raiseFormatted1(49, paramInt, paramObject);
  }
  
  static void raise31()
  {
    raiseResource(31, 0);
  }
  
  static void raise20(int paramInt, Object paramObject1, Object paramObject2)
  {
    raiseFormatted2(20, paramInt, paramObject1, paramObject2);
  }
  
  static void raise47(int paramInt)
  {
    raiseResource(47, paramInt);
  }
  
  static void raise28(int paramInt)
  {
    raiseResource(28, paramInt);
  }
  
  static void raise17(int paramInt)
  {
    raiseResource(17, paramInt);
  }
  
  static void raise55(int paramInt)
  {
    raiseResource(55, paramInt);
  }
  
  static void raise12(int paramInt)
  {
    raiseResource(12, paramInt);
  }
  
  static void raise8(int paramInt)
  {
    raiseResource(8, paramInt);
  }
  
  static void raise36(int paramInt)
  {
    raiseResource(36, paramInt);
  }
  
  static void raise0(int paramInt)
  {
    raiseResource(0, paramInt);
  }
  
  static void raise19(int paramInt)
  {
    raiseResource(19, paramInt);
  }
  
  static void raise45(int paramInt)
  {
    raiseResource(45, paramInt);
  }
  
  /**
   * Decoded from the stored position, which is 0 for errors raised without one.
   */
  public final int getColumnNumber()
  {
    return KeywordTable.columnOf(this.position);
  }
  
  public final int getLineNumber()
  {
    return KeywordTable.lineOf(this.position);
  }
  
  public final int getErrorCode()
  {
    return this.errorCode;
  }
  
  /**
   * paramString already holds any location prefix; the code and position are kept for the getters.
   */
  public QueryError(String paramString, int paramInt1, int paramInt2)
  {
    super(paramString);
    this.errorCode = paramInt1;
    this.position = paramInt2;
  }
}
