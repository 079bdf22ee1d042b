// Stand-in for the outside package com.borland.jb.util: the exceptions behind a ChainedException,
// in the order they were appended.
package com.borland.jb.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

public class ExceptionChain {
  private final Vector<Throwable> links = new Vector<Throwable>();

  public void append(Throwable t) {
    links.addElement(t);
  }

  // The message of the first exception at the root of t's chain, or t's own when it has no chain.
  public static String getOriginalMessage(Throwable t) {
    if (t instanceof ChainedException) {
      ExceptionChain chain = ((ChainedException) t).getExceptionChain();
      if (chain != null && !chain.links.isEmpty()) {
        return getOriginalMessage(chain.links.firstElement());
      }
    }
    String message = t.getMessage();
    return message != null ? message : t.toString();
  }

  public void printStackTrace(PrintStream out) {
    for (int i = 0; i < links.size(); ++i) {
      links.elementAt(i).printStackTrace(out);
    }
  }

  public void printStackTrace(PrintWriter out) {
    for (int i = 0; i < links.size(); ++i) {
      links.elementAt(i).printStackTrace(out);
    }
  }
}
