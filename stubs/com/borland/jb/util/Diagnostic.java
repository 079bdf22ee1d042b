// Stand-in for the outside package com.borland.jb.util: where diagnostic dumps are printed.
package com.borland.jb.util;

import java.io.PrintStream;

public class Diagnostic {
  public static PrintStream out = System.err;
}
