// Stand-in for the outside package com.borland.jb.util: the answer a listener gives to an error
// callback. It is a retry until a listener answers otherwise.
package com.borland.jb.util;

public class ErrorResponse {
  private static final int RETRY = 0;
  private static final int ABORT = 1;
  private static final int IGNORE = 2;

  private int response = RETRY;

  public void abort() {
    response = ABORT;
  }

  public boolean isAbort() {
    return response == ABORT;
  }

  public boolean isIgnore() {
    return response == IGNORE;
  }
}
