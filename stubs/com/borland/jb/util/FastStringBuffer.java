// Stand-in for the outside package com.borland.jb.util: an unsynchronized, growable char buffer.
package com.borland.jb.util;

public class FastStringBuffer {
  private char[] value = new char[16];
  private int count;

  private void ensure(int needed) {
    if (needed > value.length) {
      char[] bigger = new char[Math.max(needed, value.length * 2)];
      System.arraycopy(value, 0, bigger, 0, count);
      value = bigger;
    }
  }

  public void append(char c) {
    ensure(count + 1);
    value[count++] = c;
  }

  public void append(String s) {
    if (s == null) {
      s = "null";
    }
    ensure(count + s.length());
    s.getChars(0, s.length(), value, count);
    count += s.length();
  }

  public String toString() {
    return new String(value, 0, count);
  }
}
