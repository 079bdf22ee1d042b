package com.borland.datastore.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/**
 * The SQL scanner, together with the table of token codes and keyword spellings that the parser,
 * the writer and the error messages share.
 * <p>
 * The codes are the ones the parser compares: 1 identifier, 2 string, 3 to 6 integers by size,
 * 7 float, 8 double, 9 decimal, 10 to 34 punctuation and operators, 35 and up keywords, 123 and
 * 124 binary literals and 126 end of input. A position is encoded as line &lt;&lt; 10 | column,
 * both counted from 1.
 */
class KeywordTable {
  // token classes
  private static final int PUNCTUATION = 0;  // written from SqlWriter's own text
  private static final int OPERATOR = 1;
  private static final int KEYWORD = 2;
  private static final int FUNCTION = 3;
  private static final int COMPARISON = 4;

  /**
   * This is one past the highest code, 161. Every array and loop here is bounded by it, so a code
   * of 162 or more needs it raised.
   */
  private static final int CODE_COUNT = 162;

  private static final String[] spellings = new String[CODE_COUNT];
  private static final int[] classes = new int[CODE_COUNT];
  /**
   * These arrays are indexed by code; the slots of codes that are not defined stay null.
   */
  private static final SqlKeyword[] interned = new SqlKeyword[CODE_COUNT];

  // keyword spelling -> token code
  private static final HashMap codes = new HashMap();

  /**
   * A spelling given to two codes maps to the later one in codes; the per-code arrays keep both.
   */
  private static void define(int code, String spelling, int tokenClass) {
    spellings[code] = spelling;
    classes[code] = tokenClass;
    interned[code] = SqlKeyword.fromString(spelling);
    // Only words go into the lookup map. Punctuation, operators and comparisons are recognised by
    // the switch in next, not by spelling.
    if (tokenClass == KEYWORD || tokenClass == FUNCTION)
      codes.put(interned[code], Integer.valueOf(code));
  }

  static {
    define(10, ".", PUNCTUATION);
    define(11, ",", PUNCTUATION);
    // ';' and ':' are OPERATOR, so keywordFor gives them. Brackets, '?' and the arithmetic signs
    // are PUNCTUATION and get null there.
    define(12, ";", OPERATOR);
    define(13, "(", PUNCTUATION);
    define(14, ")", PUNCTUATION);
    // 15 to 17, 19 and 20 are compared by no parser; 17 is an operator for SqlWriter but has no
    // spelling anywhere, so the scanner gives none of them.
    define(18, "?", PUNCTUATION);
    define(21, ":", OPERATOR);
    define(22, "OR", KEYWORD);
    define(23, "AND", KEYWORD);
    define(24, "<>", COMPARISON);
    define(25, "<", COMPARISON);
    define(26, "<=", COMPARISON);
    define(27, "=", COMPARISON);
    define(28, ">=", COMPARISON);
    define(29, ">", COMPARISON);
    define(30, "+", PUNCTUATION);
    define(31, "-", PUNCTUATION);
    define(32, "*", PUNCTUATION);
    define(33, "/", PUNCTUATION);
    define(34, "||", PUNCTUATION);
    define(35, "POSITION", FUNCTION);
    define(36, "VARCHAR", KEYWORD);
    // 37/38, 40/111, 41/42, 44/45/46 and 69/70 are spellings of one type or function; the code
    // cannot tell which spelling has which code, so they follow the order the names are usually
    // listed in.
    define(37, "CHAR", KEYWORD);
    define(38, "CHARACTER", KEYWORD);
    define(39, "DOUBLE", KEYWORD);
    define(40, "FLOAT", KEYWORD);
    define(41, "INT", KEYWORD);
    define(42, "INTEGER", KEYWORD);
    define(43, "SMALLINT", KEYWORD);
    define(44, "DECIMAL", KEYWORD);
    define(45, "DEC", KEYWORD);
    define(46, "NUMERIC", KEYWORD);
    define(47, "DATE", KEYWORD);
    define(48, "TIME", KEYWORD);
    define(49, "TIMESTAMP", KEYWORD);
    define(50, "VARYING", KEYWORD);
    define(51, "PRECISION", KEYWORD);
    define(52, "NULL", KEYWORD);
    define(53, "TRUE", KEYWORD);
    define(54, "FALSE", KEYWORD);
    define(55, "SELECT", KEYWORD);
    define(56, "FROM", KEYWORD);
    define(57, "WHERE", KEYWORD);
    define(58, "NOT", KEYWORD);
    define(59, "AS", KEYWORD);
    define(60, "SUBSTRING", FUNCTION);
    define(61, "FOR", KEYWORD);
    define(62, "IN", KEYWORD);
    define(63, "TRIM", FUNCTION);
    define(64, "LEADING", KEYWORD);
    define(65, "TRAILING", KEYWORD);
    define(66, "BOTH", KEYWORD);
    define(67, "LOWER", FUNCTION);
    define(68, "UPPER", FUNCTION);
    define(69, "CHAR_LENGTH", FUNCTION);
    define(70, "CHARACTER_LENGTH", FUNCTION);
    define(71, "CURRENT_DATE", KEYWORD);
    define(72, "CURRENT_TIME", KEYWORD);
    define(73, "CURRENT_TIMESTAMP", KEYWORD);
    define(79, "ALL", KEYWORD);
    define(80, "DISTINCT", KEYWORD);
    define(81, "IS", KEYWORD);
    define(82, "UNKNOWN", KEYWORD);
    define(83, "CREATE", KEYWORD);
    define(84, "TABLE", KEYWORD);
    define(85, "UNIQUE", KEYWORD);
    define(86, "INDEX", KEYWORD);
    define(87, "ON", KEYWORD);
    define(88, "DROP", KEYWORD);
    define(89, "ASC", KEYWORD);
    define(90, "DESC", KEYWORD);
    define(91, "BETWEEN", KEYWORD);
    define(92, "GROUP", KEYWORD);
    define(93, "BY", KEYWORD);
    define(94, "HAVING", KEYWORD);
    define(95, "AVG", FUNCTION);
    define(96, "SUM", FUNCTION);
    define(97, "MIN", FUNCTION);
    define(98, "MAX", FUNCTION);
    define(99, "COUNT", FUNCTION);
    define(100, "LIKE", KEYWORD);
    define(101, "ESCAPE", KEYWORD);
    define(102, "ORDER", KEYWORD);
    define(103, "INSERT", KEYWORD);
    define(104, "INTO", KEYWORD);
    define(105, "UPDATE", KEYWORD);
    define(106, "SET", KEYWORD);
    define(107, "DELETE", KEYWORD);
    define(108, "DEFAULT", KEYWORD);
    define(109, "VALUES", KEYWORD);
    // 110 is a type that maps to boolean and may be followed by VARYING; 112 is the binary type.
    define(110, "BIT", KEYWORD);
    define(111, "REAL", KEYWORD);
    define(112, "BINARY", KEYWORD);
    define(113, "EXTRACT", FUNCTION);
    define(114, "YEAR", KEYWORD);
    define(115, "MONTH", KEYWORD);
    define(116, "DAY", KEYWORD);
    define(117, "HOUR", KEYWORD);
    define(118, "MINUTE", KEYWORD);
    define(119, "SECOND", KEYWORD);
    define(120, "TIMEZONE_HOUR", KEYWORD);
    define(121, "TIMEZONE_MINUTE", KEYWORD);
    define(122, "CAST", FUNCTION);
    define(127, "KEY", KEYWORD);
    define(128, "ALTER", KEYWORD);
    define(129, "CONSTRAINT", KEYWORD);
    define(130, "ADD", KEYWORD);
    define(131, "COLUMN", KEYWORD);
    // The parser requires this word after DROP CONSTRAINT name; its spelling is not in the code.
    define(132, "CASCADE", KEYWORD);
    define(134, "PRIMARY", KEYWORD);
    define(135, "CROSS", KEYWORD);
    define(136, "JOIN", KEYWORD);
    define(137, "LEFT", KEYWORD);
    define(138, "RIGHT", KEYWORD);
    define(139, "FULL", KEYWORD);
    define(140, "INNER", KEYWORD);
    define(141, "OUTER", KEYWORD);
    define(142, "UNION", KEYWORD);
    define(143, "NATURAL", KEYWORD);
    define(144, "USING", KEYWORD);
    // The statement that registers a list of tables with the store; its spelling is not in the
    // code either.
    define(145, "LOCK", KEYWORD);
    define(146, "{", OPERATOR);
    define(147, "}", OPERATOR);
    define(148, "AUTOINCREMENT", KEYWORD);
    // ABS is the only name the code gives 151. As a keyword it is no longer read as the name ABS
    // in the fn escape, which checks for an identifier; the plain form and the writer win.
    define(151, "ABS", FUNCTION);
    define(152, "SQRT", FUNCTION);
    define(156, "EXISTS", FUNCTION);
    define(157, "COMMIT", KEYWORD);
    define(158, "ROLLBACK", KEYWORD);
    define(159, "AUTOCOMMIT", KEYWORD);
    define(160, "WORK", KEYWORD);
    define(161, "OFF", KEYWORD);
  }

  /** Code of the current token. */
  int token;
  /** Position of the current token. */
  int tokenPos;
  /** Position of the previous token. */
  int prevPos;
  /** Value of integer tokens 3 to 6. */
  long longValue;
  /** Value of float and double tokens 7 and 8. */
  double doubleValue;
  /** Value of decimal token 9. */
  BigDecimal decimalValue;
  /** Text of the last string token; it stays set until the next string. */
  String text;
  /** Value of binary tokens 123 and 124. */
  byte[] bytes;
  /** The current word, upper-cased unless it was delimited. */
  SqlKeyword ident;
  /**
   * When set, a name followed by '(' is read as a function call. Nothing in this package sets it.
   */
  Object functions;

  private char[] buf;
  private int end;
  private int cur;
  private int line;
  private int lineStart;
  private boolean useTurkish;
  private HashMap alternatives;

  /**
   * Starts scanning sql, leaving its first token current.
   */
  final void init(String sql, SqlDialect dialect) {
    // A null dialect keeps the alternatives and locale of an earlier configure.
    if (dialect != null)
      configure(dialect, null);
    buf = sql.toCharArray();
    end = buf.length;
    cur = 0;
    line = 1;
    lineStart = 0;
    // The first token's previous position is the start of the text.
    tokenPos = position(0);
    next();
  }

  /**
   * Drops the text and values of the last statement.
   */
  final void release() {
    // Only references are dropped; token, the positions and the numeric values keep their last
    // values.
    buf = null;
    text = null;
    bytes = null;
    decimalValue = null;
    ident = null;
  }

  /**
   * Takes the alternative keyword spellings of the dialect, pairs of {spelling, keyword}, and the
   * upper-casing rules of the locale.
   */
  final void configure(SqlDialect dialect, Locale locale) {
    if (locale != null)
      useTurkish = "tr".equals(locale.getLanguage());
    // The map is cleared on every call, so the alternatives of an earlier dialect never carry
    // over.
    alternatives = null;
    String[][] alt = dialect == null ? null : dialect.getAlternativeKeywords();
    if (alt != null) {
      alternatives = new HashMap();
      for (int i = 0; i < alt.length; i++) {
        // An alternative whose target is not a keyword or function in the table is skipped without
        // error. Both sides are upper-cased with the default locale.
        Object code = codes.get(SqlKeyword.fromString(alt[i][1].toUpperCase()));
        if (code != null)
          alternatives.put(SqlKeyword.fromString(alt[i][0].toUpperCase()), code);
      }
    }
  }

  /**
   * True when the current token is a word spelled like word, case ignored.
   */
  final boolean matchesWord(String word) {
    // This lets the parser test for words that have no code of their own, whether they were
    // scanned as names or as keywords. For non-word tokens ident is null.
    return ident != null && (token == 1 || codes.containsKey(ident) || alternatives != null && alternatives.containsKey(ident))
        && ident.toString().equalsIgnoreCase(word);
  }

  private final int position(int at) {
    return line << 10 | (at - lineStart + 1) & 0x3FF;
  }

  private final char peek(int ahead) {
    // Past the end this gives char 0, which no test here takes as part of a token, so callers need
    // no bounds check.
    return cur + ahead < end ? buf[cur + ahead] : (char) 0;
  }

  private final void newLine(int at) {
    line++;
    // lineStart is the index after the newline, so the first character of a line is column 1.
    lineStart = at + 1;
  }

  /**
   * Skips white space and comments, -- to the end of the line and slash-star to star-slash.
   */
  private final void skipSpace() {
    while (cur < end) {
      char c = buf[cur];
      if (c == '\n') {
        newLine(cur);
        cur++;
      } else if (Character.isWhitespace(c)) {
        cur++;
      } else if (c == '-' && peek(1) == '-') {
        // The newline is left unconsumed, so the next pass of the loop counts the line.
        while (cur < end && buf[cur] != '\n')
          cur++;
      } else if (c == '/' && peek(1) == '*') {
        // This is the position of the opening, so an unclosed comment is reported where it starts.
        int start = position(cur);
        cur += 2;
        // peek gives 0 past the end, so the loop reaches the end check instead of reading out of
        // bounds.
        while (!(peek(0) == '*' && peek(1) == '/')) {
          if (cur >= end)
            QueryError.raise12(start);
          if (buf[cur] == '\n')
            newLine(cur);
          cur++;
        }
        cur += 2;
      } else {
        return;
      }
    }
  }

  /**
   * Advances to the next token.
   */
  final void next() {
    prevPos = tokenPos;
    skipSpace();
    tokenPos = position(cur);
    if (cur >= end) {
      // Code 126 comes back on every call at the end, so the parser can keep asking.
      token = 126;
      ident = null;
      return;
    }
    char c = buf[cur];
    if (Character.isLetter(c) || c == '_') {
      // X followed by a quote starts a binary literal; any other X starts a word.
      if ((c == 'x' || c == 'X') && peek(1) == '\'') {
        cur++;
        scanHexString();
        return;
      }
      scanWord();
      return;
    }
    ident = null;
    // A leading '.' counts as a number only when a digit follows; otherwise it is token 10.
    if (c >= '0' && c <= '9' || c == '.' && peek(1) >= '0' && peek(1) <= '9') {
      if (c == '0' && (peek(1) == 'x' || peek(1) == 'X')) {
        scanHexNumber();
        return;
      }
      scanNumber();
      return;
    }
    // The character is consumed before the switch, so the two-character cases peek at offset 0 for
    // their second character.
    cur++;
    switch (c) {
      case '\'':
        text = scanQuoted('\'');
        if (text == null)
          QueryError.raise55(tokenPos);
        token = 2;
        return;
      case '"':
        String name = scanQuoted('"');
        if (name == null)
          QueryError.raise28(tokenPos);
        // A delimited name keeps its case and is never a keyword.
        char[] chars = name.toCharArray();
        ident = SqlKeyword.intern(chars, 0, chars.length, true);
        token = 1;
        return;
      case '.':
        token = 10;
        return;
      case ',':
        token = 11;
        return;
      case ';':
        token = 12;
        return;
      case '(':
        token = 13;
        return;
      case ')':
        token = 14;
        return;
      case '?':
        token = 18;
        return;
      case ':':
        token = 21;
        return;
      case '+':
        token = 30;
        return;
      case '-':
        token = 31;
        return;
      case '*':
        token = 32;
        return;
      case '/':
        token = 33;
        return;
      case '{':
        token = 146;
        return;
      case '}':
        token = 147;
        return;
      case '=':
        token = 27;
        return;
      case '<':
        if (peek(0) == '>') {
          cur++;
          token = 24;
        } else if (peek(0) == '=') {
          cur++;
          token = 26;
        } else {
          token = 25;
        }
        return;
      case '>':
        if (peek(0) == '=') {
          cur++;
          token = 28;
        } else {
          token = 29;
        }
        return;
      case '|':
        if (peek(0) == '|') {
          cur++;
          token = 34;
          return;
        }
        // A lone '|' falls through to the error, as does any character without a case.
        break;
    }
    QueryError.raise19(tokenPos);
  }

  private final void scanWord() {
    int start = cur;
    // '$' may appear inside a word but cannot start one, since next only sends letters and '_'
    // here.
    while (cur < end && (Character.isLetterOrDigit(buf[cur]) || buf[cur] == '_' || buf[cur] == '$'))
      cur++;
    // Keywords are matched without the Turkish rules, so "insert" is INSERT in any locale; names
    // follow the locale.
    SqlKeyword word = SqlKeyword.intern(buf, start, cur - start, false, true);
    Object code = codes.get(word);
    // Standard keywords win over a dialect alternative with the same spelling.
    if (code == null && alternatives != null)
      code = alternatives.get(word);
    if (code != null) {
      ident = word;
      token = ((Integer) code).intValue();
    } else {
      ident = useTurkish ? SqlKeyword.intern(buf, start, cur - start, true, true) : word;
      token = 1;
    }
  }

  /**
   * Reads up to the closing quote, a doubled quote standing for one. Returns null when the input
   * ends first.
   */
  private final String scanQuoted(char quote) {
    StringBuffer sb = new StringBuffer();
    while (true) {
      if (cur >= end)
        return null;
      char c = buf[cur++];
      if (c == quote) {
        // A quote not followed by another ends the text. A doubled quote adds one quote and
        // reading goes on, so 'it''s' gives it's.
        if (peek(0) != quote)
          return sb.toString();
        cur++;
      } else if (c == '\n') {
        // Quoted text may span lines; the line count is kept so that later positions stay right.
        newLine(cur - 1);
      }
      sb.append(c);
    }
  }

  private static int hexValue(char c) {
    return Character.digit(c, 16);
  }

  /**
   * X'hex digits', code 123. The parser takes two binary literal codes alike; which spelling has
   * which code is not in the code, so 123 is the quoted form and 124 the 0x form.
   */
  private final void scanHexString() {
    cur++;
    int start = cur;
    while (cur < end && buf[cur] != '\'')
      cur++;
    // End of input before the closing quote raises the same error as an open string.
    if (cur >= end)
      QueryError.raise55(tokenPos);
    bytes = hexBytes(start, cur);
    cur++;
    token = 123;
  }

  /**
   * 0x followed by hex digits, code 124.
   */
  private final void scanHexNumber() {
    cur += 2;
    int start = cur;
    // Letters and digits are taken alike, so a bad digit, as in 0x1G, is reported by hexBytes and
    // not left as a following word. 0x with no digits gives an empty array.
    while (cur < end && Character.isLetterOrDigit(buf[cur]))
      cur++;
    bytes = hexBytes(start, cur);
    token = 124;
  }

  private final byte[] hexBytes(int start, int stop) {
    // An odd count of digits is read as if led by a 0.
    int n = stop - start;
    // The three digits ABC give {0x0A, 0xBC}; no digits give an empty array.
    byte[] result = new byte[(n + 1) / 2];
    int j = result.length - 1;
    for (int i = stop - 1; i >= start; i -= 2) {
      int low = hexValue(buf[i]);
      int high = i - 1 >= start ? hexValue(buf[i - 1]) : 0;
      // Character.digit gives -1 for a character that is not a hex digit.
      if (low < 0 || high < 0)
        QueryError.raise47(tokenPos);
      result[j--] = (byte) (high << 4 | low);
    }
    return result;
  }

  /**
   * Reads a number. Digits alone give an integer code by size: 3 byte, 4 short, 5 int, 6 long,
   * and 9 beyond a long. A point gives a decimal, 9. An exponent gives a double, 8, or a float, 7,
   * when the number ends in F.
   */
  private final void scanNumber() {
    int start = cur;
    boolean point = false;
    boolean exponent = false;
    while (cur < end && buf[cur] >= '0' && buf[cur] <= '9')
      cur++;
    // The part before the point may be empty, as in .5, and so may the part after, as in 5.
    if (peek(0) == '.') {
      point = true;
      cur++;
      while (cur < end && buf[cur] >= '0' && buf[cur] <= '9')
        cur++;
    }
    if (peek(0) == 'e' || peek(0) == 'E') {
      exponent = true;
      cur++;
      if (peek(0) == '+' || peek(0) == '-')
        cur++;
      // An exponent needs at least one digit after its optional sign.
      if (!(peek(0) >= '0' && peek(0) <= '9'))
        QueryError.raise36(tokenPos);
      while (cur < end && buf[cur] >= '0' && buf[cur] <= '9')
        cur++;
    }
    // The text is taken before any F suffix is consumed, so the suffix never reaches the number
    // parsing.
    String number = new String(buf, start, cur - start);
    // The choice of F for float (7) is not in the code: the parser only shows that the scanner
    // gives float literals a code of their own.
    boolean isFloat = exponent && (peek(0) == 'f' || peek(0) == 'F');
    if (isFloat)
      cur++;
    // A number must not run straight into a letter, digit, '_' or '.'. So 12ab or 1.2.3 is an
    // error, not a number followed by something else.
    if (cur < end && (Character.isLetterOrDigit(buf[cur]) || buf[cur] == '_' || buf[cur] == '.')) {
      if (exponent)
        QueryError.raise36(tokenPos);
      QueryError.raise8(tokenPos);
    }
    if (exponent) {
      try {
        // A float token keeps the double value here; it is not rounded to float.
        doubleValue = Double.parseDouble(number);
      } catch (NumberFormatException e) {
        QueryError.raise36(tokenPos);
      }
      token = isFloat ? 7 : 8;
      return;
    }
    if (!point) {
      try {
        longValue = Long.parseLong(number);
        // Only upper bounds are tested, since no sign is scanned and the value is never negative.
        // So 127 gives 3, 128 gives 4 and 40000 gives 5.
        if (longValue <= Byte.MAX_VALUE)
          token = 3;
        else if (longValue <= Short.MAX_VALUE)
          token = 4;
        else if (longValue <= Integer.MAX_VALUE)
          token = 5;
        else
          token = 6;
        return;
      } catch (NumberFormatException e) {
        // too large for a long: read as a decimal
      }
    }
    try {
      decimalValue = new BigDecimal(number);
    } catch (NumberFormatException e) {
      QueryError.raise8(tokenPos);
    }
    token = 9;
  }

  /**
   * The text of a token code, as shown in error messages.
   */
  static String tokenName(int code) {
    // Table spellings come first, so a code that has one shows it and not the class names below.
    if (code >= 0 && code < CODE_COUNT && spellings[code] != null)
      return spellings[code];
    switch (code) {
      case 1:
        return "identifier";
      case 2:
        return "string";
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        return "number";
      case 123:
      case 124:
        return "binary literal";
      case 126:
        return "end of query";
    }
    return String.valueOf(code);
  }

  /**
   * The keyword written for a code, or null for a code SqlWriter writes from its own text.
   */
  static SqlKeyword keywordFor(int code) {
    // A code out of range gives null rather than an exception.
    if (code < 0 || code >= CODE_COUNT || classes[code] == PUNCTUATION)
      return null;
    return interned[code];
  }

  /**
   * The interned spelling of any code in the table, punctuation included, such as "*" for 32.
   */
  static SqlKeyword identifierFor(int code) {
    return code >= 0 && code < CODE_COUNT ? interned[code] : null;
  }

  private static int classOf(SqlKeyword kw) {
    // Words are matched on the offset field, and the lowest code with an equal offset decides. A
    // word not in the table gives -1, which no class equals.
    for (int i = 0; i < CODE_COUNT; i++)
      if (interned[i] != null && interned[i].offset == kw.offset)
        return classes[i];
    return -1;
  }

  static boolean isFunction(SqlKeyword kw) {
    return classOf(kw) == FUNCTION;
  }

  static boolean isComparison(SqlKeyword kw) {
    return classOf(kw) == COMPARISON;
  }

  static boolean isNonFunctionKeyword(SqlKeyword kw) {
    return classOf(kw) == KEYWORD;
  }

  static int lineOf(int pos) {
    return pos >>> 10;
  }

  static int columnOf(int pos) {
    // 3077 & 0x3FF gives column 5.
    return pos & 0x3FF;
  }
}
