// Stand-in for the outside package com.borland.dx.dataset: a status message with its code.
package com.borland.dx.dataset;

import java.util.EventObject;

public class StatusEvent extends EventObject {
  private final int code;
  private final String message;

  StatusEvent(Object source, int code, String message) {
    super(source);
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
