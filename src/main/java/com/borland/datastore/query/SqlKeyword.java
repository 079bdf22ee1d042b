/*
 * Interns identifier text into one shared char pool, so each distinct character sequence is stored
 * once and found through a 16384-bucket hash table of chained entries. An entry records only an
 * offset and a length in charPool, which lets equals and hashCode use the offset alone. The
 * case-folding intern writes into the shared upperBuf and then calls the plain intern, both under
 * the lock object, while fromString interns text exactly as given. The keyword constants at the
 * end are interned during class initialization.
 */
package com.borland.datastore.query;

/**
 * Interned upper-case identifiers and keywords.
 */

class SqlKeyword {

  /**
   * charPool starts at this size and doubles whenever an insert would run past its end.
   */
  private static final int INITIAL_POOL_SIZE = 65536;

  // used in matching

  static char[] charPool = new char[INITIAL_POOL_SIZE];

  // used in interning

  private static final int BUCKET_MASK = 16383;
  private static final int BUCKET_COUNT = BUCKET_MASK+1;
  /**
   * Next free index in charPool; entries are appended here and never move.
   */
  private static int usedChars;
  private static SqlKeyword[] buckets;
  private static char[] upperBuf;

  static {
    // Static initializers run in textual order, so these arrays exist before the keyword constants
    // below call fromString.
    upperBuf = new char[20];
    buckets = new SqlKeyword[BUCKET_COUNT];
  }

  /** String form of the name; created lazily.*/
  String text;

  /** Hash bucket chain link. */
  SqlKeyword nextInBucket;

  /** Length of lexeme in charPool. */
  int length;

  /** Offset of lexeme in charPool. */
  int offset;

  /**
   * Declared above the keyword constants so it is already non-null when their fromString calls
   * synchronize on it.
   */
  final static SqlKeyword lock = new SqlKeyword();

  /**
   * Offset alone identifies an entry because interning stores each distinct text once, so two
   * SqlKeywords with the same text share an offset.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o instanceof SqlKeyword)
      return this.offset == ((SqlKeyword)o).offset;
    return false;
  }

  public int hashCode() {
    return offset;
  }

  public String toString() {
    if (text == null) {
      // Caches the String on the first call; fromString presets it to the caller's text.
      return text = new String(charPool, offset, length);
    }
    return text;
  }

  void appendTo(StringBuffer sb) {
    sb.append(charPool, offset, length);
  }

  final char[] copyChars() {
    char[] result = new char[length];
    System.arraycopy(charPool, offset, result, 0, length);
    return result;
  }

  final void copyTo(char[] dest, int destPos) {
    System.arraycopy(charPool, offset, dest, destPos, length);
  }

  /**
   * Uppercases the given chars into upperBuf and returns the new length.
   */
  private static int toUpperInto(char[] source, int sourcePos, int length, boolean turkish) {
    // The buffer holds twice the input length because a sharp s (U+00DF) expands to two chars, so
    // six input chars need at most twelve.
    if (length + length > upperBuf.length) {
      upperBuf = new char[length + length];
    }
    // j starts at -1 and sourcePos is moved back one so both can be pre-incremented; the final ++j
    // turns the last index into a count, e.g. 6 chars with one sharp s return 7.
    int j = -1;
    sourcePos--;
    int sourceEnd = sourcePos + length;
    // With turkish set, a lower-case i maps to capital dotted I (U+0130) and dotless i (U+0131)
    // maps to plain I; every other char goes through Character.toUpperCase.
    if (turkish) {
      while (sourcePos < sourceEnd) {
        char schar = source[++sourcePos];
        if (turkish &&
            schar == 'i') {
          upperBuf[++j] = '\u0130';
        } else if (turkish &&
                   schar == '\u0131') {
          upperBuf[++j] = 'I';
        } else if (schar == '\u00DF') {
          upperBuf[++j] = 'S';
          upperBuf[++j] = 'S';
        } else {
          upperBuf[++j] = Character.toUpperCase(schar);
        }
      }
    } else {
      while (sourcePos < sourceEnd) {
        char schar = source[++sourcePos];
        if (schar == '\u00DF') {
          upperBuf[++j] = 'S';
          upperBuf[++j] = 'S';
        } else {
          upperBuf[++j] = Character.toUpperCase(schar);
        }
      }
    }
    return ++j;
  }

  public boolean isNonFunctionKeyword() {
    return KeywordTable.isNonFunctionKeyword(SqlKeyword.this);
  }

  public boolean isFunction() {
    return KeywordTable.isFunction(SqlKeyword.this);
  }

  public boolean isComparison() {
    return KeywordTable.isComparison(SqlKeyword.this);
  }

  static public SqlKeyword fromString(String ident) {
    // Interns without uppercasing, so the text is stored as given, and the result's text is set to
    // ident so toString returns that same String.
    SqlKeyword result = internWhole(ident.toCharArray());
    result.text = ident;
    return result;
  }

  /**
   * Uppercases the chars, then looks them up.
   */
  static SqlKeyword intern(char[] source, int sourcePos, int length, boolean useTurkish, boolean insert) {
    // The lock covers both filling the shared upperBuf and the lookup that reads it; the nested
    // synchronized on the same lock in the inner intern is reentrant.
    synchronized (lock) {
      length = toUpperInto(source, sourcePos, length, useTurkish);
      return intern(upperBuf, 0, length, insert);
    }
  }
  
  private static SqlKeyword internWhole(char[] source) {
    return intern(source, 0, source.length, true);
  }

  /**
   * Looks the chars up as given, adding them when insert is set.
   */
  static SqlKeyword intern(char[] source, int sourcePos, int length, boolean insert) {
    synchronized (lock) {
      // Example: "AB" hashes to 65*1664525+66 = 108194191, and the mask keeps the low 14 bits,
      // giving bucket 10639; hashes that overflow to negative values also mask into 0..16383.
      int bucket = hashChars(source, sourcePos, length) & BUCKET_MASK;
      SqlKeyword result = buckets[bucket];
      // Length is compared first so matchesAt never reads past the stored entry.
      while (result != null &&
             (result.length != length ||
              !matchesAt(result.offset, source, sourcePos, length))) {
        result = result.nextInBucket;
      }
      // With insert false, a miss returns null; a new entry is pushed at the head of its bucket
      // chain.
      if (result == null && insert) {
        result = new SqlKeyword();
        result.offset = usedChars;
        result.length = length;
        result.nextInBucket = buckets[bucket];
        buckets[bucket] = result;
        // Doubles until the text fits, e.g. 65530 used plus 10 new chars grows 65536 to 131072;
        // existing offsets stay valid because old contents are copied to the same positions.
        while (usedChars + length > charPool.length) {
          char[] newChars = new char[charPool.length * 2];
          System.arraycopy(charPool, 0, newChars, 0, charPool.length);
          charPool = newChars;
        }
        System.arraycopy(source, sourcePos, charPool, usedChars, length);
        usedChars += length;
        // An empty lexeme still takes one slot, so its offset differs from the next entry's and
        // offset-based equality keeps them apart.
        if (length == 0) usedChars ++;
      }
      return result;
    }
  }

  private static boolean matchesAt(int lexemeStart, char[] source, int sourcePos, int length) {
    int i = 0;
    while (i < length && charPool[lexemeStart+i] == source[sourcePos+i]) i ++;
    return i == length;
  }

  private int computeHash() {
    return hashChars(charPool, offset, length);
  }

  private static int hashChars(char[] source, int sourcePos, int length) {
    int result = 0;
    for (int i = 0; i < length; i ++) {
      result = result * 1664525 + source[sourcePos+i];
    }
    return result;
  }

  /**
   * The constants are interned in upper case at class initialization, so a later case-folding
   * intern of, say, "boolean" returns this same entry.
   */
  static final SqlKeyword BOOLEAN = fromString("BOOLEAN");
  static final SqlKeyword BYTE = fromString("BYTE");
  static final SqlKeyword SHORT = fromString("SHORT");
  static final SqlKeyword LONG = fromString("LONG");
  static final SqlKeyword BIG_INT = fromString("BIGINT");
  static final SqlKeyword BIG_DECIMAL = fromString("BIGDECIMAL");
  static final SqlKeyword INPUT_STREAM = fromString("INPUTSTREAM");
  static final SqlKeyword STRING = fromString("STRING");
  static final SqlKeyword OBJECT = fromString("OBJECT");
  static final SqlKeyword CASE_INSENSITIVE = fromString("CASEINSENSITIVE");
  static final SqlKeyword INTERNAL_ROW = fromString("INTERNALROW");
  static final SqlKeyword FN = fromString("FN");
  static final SqlKeyword DATE = fromString("D");
  static final SqlKeyword TIME = fromString("T");
  static final SqlKeyword TIMESTAMP = fromString("TS");
  static final SqlKeyword ABS = fromString("ABS");
  static final SqlKeyword LCASE = fromString("LCASE");
  static final SqlKeyword UCASE = fromString("UCASE");
  static final SqlKeyword LENGTH = fromString("LENGTH");
  static final SqlKeyword LTRIM = fromString("LTRIM");
  static final SqlKeyword RTRIM = fromString("RTRIM");
  static final SqlKeyword LOCATE = fromString("LOCATE");
  static final SqlKeyword CONCAT = fromString("CONCAT");
  static final SqlKeyword CURDATE = fromString("CURDATE");
  static final SqlKeyword CURTIME = fromString("CURTIME");
  static final SqlKeyword NOW = fromString("NOW");
  static final SqlKeyword DAY_OF_MONTH = fromString("DAYOFMONTH");
}
