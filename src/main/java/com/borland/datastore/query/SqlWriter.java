package com.borland.datastore.query;

class SqlWriter {
  // True if the current token is a keyword that is not a function name.
  private boolean curTokenIsKeyword;

  // True if the previous token was such a keyword.
  private boolean lastTokenIsKeyword;

  // Set to the code of the current token.
  private int curCode;

  // Set to the code of the previous token.
  private int lastCode;

  private StringBuffer buffer = new StringBuffer();

  public String toString() {
    return buffer.toString();
  }

  /**
   * Resets this writer.
   */
  /*package*/ final void reset() {
    buffer.delete(0, buffer.length());
    // Code 1 is also what identifier names use, so the first token after a reset is treated as if
    // it followed a name.
    lastCode = curCode = 1;
  }

  /**
   * Outputs a lexical code, adding a space before it if needed (e.g.
   * separating reserved words and identifiers).
   *
   * @param tokenCode The incoming token code.
   */
  /*package*/ final void appendCode(int tokenCode) {
    // Codes with a keyword entry are written from the keyword pool; all others must have text in
    // codeText.
    SqlKeyword kw = KeywordTable.keywordFor(tokenCode);
    if (kw != null)
      appendToken(kw, tokenCode);
    else
      appendLiteral(codeText(tokenCode), tokenCode);
  }

  final void appendName(SqlKeyword identName) {
    appendToken(identName, 1);
  }

  final void appendRaw(String str) {
    appendLiteral(str, 8);
  }

  final void appendQuoted(String str) {
    appendLiteral(str, 2);
  }

  /**
   * Operator codes need no separating space next to each other, so "a+b" is written without
   * spaces.
   */
  private static final boolean isOperatorCode(int tokenCode) {
    switch (tokenCode) {
      case 10:
      case 11:
      case 13:
      case 14:
      case 17:
      case 18:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        return true;
    }
    return false;
  }

  private static final String codeText(int tokenCode) {
    switch (tokenCode) {
      case 10:
        return ".";
      case 11:
        return ",";
      case 13:
        return "(";
      case 14:
        return ")";
      case 18:
        return "?";
      case 30:
        return "+";
      case 31:
        return "-";
      case 32:
        return "*";
      case 33:
        return "/";
      case 34:
        return "||";
    }
    // A code with no keyword and no text here is an internal error.
    QueryError.raise31();
    return null;
  }

  private final void appendSpaceIfNeeded() {
    if (buffer.length() > 0) {
      // A space follows a comma and surrounds keywords. Two minus signs are
      // kept apart so they cannot read as "--", which starts a comment in SQL.
      // Two tokens that are both not operators are always separated.
      if (lastTokenIsKeyword || curTokenIsKeyword || lastCode == 11
          || ((lastCode == 31) && (curCode == 31))
          || !isOperatorCode(lastCode) && !isOperatorCode(curCode)) {
        buffer.append(' ');
      }
    }
  }

  private final void appendToken(SqlKeyword kw, int code) {
    lastCode = curCode;
    curCode = code;
    lastTokenIsKeyword = curTokenIsKeyword;
    // Function names count as non-keywords, so "LOCATE(" is written without a space before the
    // parenthesis.
    curTokenIsKeyword = kw.isNonFunctionKeyword();
    appendSpaceIfNeeded();
    buffer.append(SqlKeyword.charPool, kw.offset, kw.length);
  }

  private final void appendLiteral(String str, int code) {
    lastCode = curCode;
    curCode = code;
    lastTokenIsKeyword = curTokenIsKeyword;
    curTokenIsKeyword = false;
    appendSpaceIfNeeded();
    // Code 2 wraps the text in single quotes; embedded quotes are not doubled here.
    if (code == 2)
      buffer.append('\'');
    buffer.append(str);
    if (code == 2)
      buffer.append('\'');
  }
}
