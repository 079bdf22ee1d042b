// Stand-in for the outside package com.borland.dx.dataset: a question (code and message) sent to
// response listeners. A listener answers ok() or cancel(); unanswered, it is neither.
package com.borland.dx.dataset;

import com.borland.jb.util.Dispatch;
import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;

public class ResponseEvent extends EventObject implements Dispatch {
  private static final int NONE = 0;
  private static final int OK = 1;
  private static final int CANCEL = 2;
  private static final int IGNORE_ALL = 3;
  private final int code;
  private final String message;
  private int response = NONE;

  public ResponseEvent(Object source, int code, String message) {
    super(source);
    this.code = code;
    this.message = message;
  }

  public ResponseEvent(Object source, int code, IOException exception) {
    this(source, code, exception.getMessage());
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public void ok() {
    response = OK;
  }

  public void cancel() {
    response = CANCEL;
  }

  public void ignoreAll() {
    response = IGNORE_ALL;
  }

  public boolean isOk() {
    return response == OK;
  }

  public boolean isCancel() {
    return response == CANCEL;
  }

  public boolean isIgnoreAll() {
    return response == IGNORE_ALL;
  }

  /** Hands the question to a response listener (EventMulticaster.dispatch). */
  public void dispatch(EventListener listener) {
    ((ResponseListener) listener).response(this);
  }
}
