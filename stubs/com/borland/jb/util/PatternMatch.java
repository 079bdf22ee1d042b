// Stand-in for the outside package com.borland.jb.util: a wildcard matcher. The multi char stands
// for any run of characters, the single char for one character, and the escape char (0 = none)
// makes the next wildcard or escape char stand for itself.
package com.borland.jb.util;

public class PatternMatch {
  private String pattern = "";
  private char escapeChar;
  private char multiChar = '*';
  private char singleChar = '?';

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public void setEscapeChar(char escapeChar) {
    this.escapeChar = escapeChar;
  }

  public void setMultiChar(char multiChar) {
    this.multiChar = multiChar;
  }

  public void setSingleChar(char singleChar) {
    this.singleChar = singleChar;
  }

  private boolean isEscape(char c) {
    return escapeChar != 0 && c == escapeChar;
  }

  // The offset of the first bad escape in the pattern, or -1 when the pattern is good.
  public int validate() {
    for (int i = 0; i < pattern.length(); ++i) {
      if (isEscape(pattern.charAt(i))) {
        if (i + 1 >= pattern.length()) {
          return i;
        }
        char next = pattern.charAt(i + 1);
        if (next != multiChar && next != singleChar && next != escapeChar) {
          return i;
        }
        ++i;
      }
    }
    return -1;
  }

  public boolean match(String s) {
    return match(s, 0, 0);
  }

  private boolean match(String s, int si, int pi) {
    while (pi < pattern.length()) {
      char p = pattern.charAt(pi);
      if (p == multiChar && !isEscape(p)) {
        while (pi < pattern.length() && pattern.charAt(pi) == multiChar) {
          ++pi;
        }
        if (pi == pattern.length()) {
          return true;
        }
        for (int k = si; k <= s.length(); ++k) {
          if (match(s, k, pi)) {
            return true;
          }
        }
        return false;
      }
      if (si >= s.length()) {
        return false;
      }
      if (p == singleChar && !isEscape(p)) {
        ++si;
        ++pi;
        continue;
      }
      if (isEscape(p) && pi + 1 < pattern.length()) {
        p = pattern.charAt(++pi);
      }
      if (s.charAt(si) != p) {
        return false;
      }
      ++si;
      ++pi;
    }
    return si == s.length();
  }

  // Puts the range [start, end] of the strings the pattern can match into startEnd when the
  // pattern begins with plain characters, and tells whether the range alone decides the match
  // (the pattern is plain, or plain with one trailing multi char).
  public boolean getSimplePattern(String[] startEnd) {
    StringBuilder prefix = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      if (isEscape(c) && i + 1 < pattern.length()) {
        c = pattern.charAt(++i);
      }
      else if (c == multiChar || c == singleChar) {
        break;
      }
      prefix.append(c);
      ++i;
    }
    if (prefix.length() == 0) {
      return false;
    }
    startEnd[0] = prefix.toString();
    if (i == pattern.length()) {
      startEnd[1] = startEnd[0];
      return true;
    }
    startEnd[1] = startEnd[0] + '\uffff';
    int rest = i;
    while (rest < pattern.length() && pattern.charAt(rest) == multiChar) {
      ++rest;
    }
    return rest == pattern.length() && rest > i;
  }
}
