// Stand-in for the outside package com.borland.jb.io: the class path and the elements of a search
// path.
package com.borland.jb.io;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileUtil {

  public static String getClassPath() {
    return System.getProperty("java.class.path", "");
  }

  // The non-empty elements of a path separated by File.pathSeparator, in order; none for null.
  public static String[] getSearchPathElements(String searchPath) {
    Vector<String> elements = new Vector<String>();
    if (searchPath != null) {
      StringTokenizer tokens = new StringTokenizer(searchPath, File.pathSeparator);
      while (tokens.hasMoreTokens()) {
        String element = tokens.nextToken().trim();
        if (element.length() > 0) {
          elements.addElement(element);
        }
      }
    }
    String[] result = new String[elements.size()];
    elements.copyInto(result);
    return result;
  }
}
