// Stand-in for the outside package com.borland.jb.io: an unchecked failure of a file operation.
package com.borland.jb.io;

public class FileUtilException extends RuntimeException {

  public FileUtilException(String message) {
    super(message);
  }
}
