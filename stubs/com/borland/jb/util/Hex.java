// Stand-in for the outside package com.borland.jb.util: the hex digit of each nibble value.
package com.borland.jb.util;

public class Hex {
  public static final char[] chars = "0123456789ABCDEF".toCharArray();
}
