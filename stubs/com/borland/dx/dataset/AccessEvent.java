// Stand-in for the outside package com.borland.dx.dataset: an open (ID 1) or close (ID 2) of a data
// set and its reason (1 unspecified, 2 data change, 3 column add, 4 column drop, 5 column change,
// 6 column move, 7 unknown, 8 structure change, 9 property change).
package com.borland.dx.dataset;

import com.borland.jb.util.Dispatch;
import java.util.EventListener;
import java.util.EventObject;

public class AccessEvent extends EventObject implements Dispatch {
  private final int id;
  private final int reason;
  private Column oldColumn;
  private Column newColumn;
  private int oldOrdinal = -1;
  private int newOrdinal = -1;

  public AccessEvent(Object source, int id, int reason) {
    super(source);
    this.id = id;
    this.reason = reason;
  }

  AccessEvent(Object source, int id, int reason, Column oldColumn, Column newColumn, int oldOrdinal, int newOrdinal) {
    this(source, id, reason);
    this.oldColumn = oldColumn;
    this.newColumn = newColumn;
    this.oldOrdinal = oldOrdinal;
    this.newOrdinal = newOrdinal;
  }

  public int getID() {
    return id;
  }

  public int getReason() {
    return reason;
  }

  public Column getOldColumn() {
    return oldColumn;
  }

  public Column getNewColumn() {
    return newColumn;
  }

  /** The dropped column is the old column of a drop. */
  public Column getDropColumn() {
    return oldColumn;
  }

  public int getOldOrdinal() {
    return oldOrdinal;
  }

  public int getNewOrdinal() {
    return newOrdinal;
  }

  /** Hands the event to an access listener (EventMulticaster.dispatch). */
  public void dispatch(EventListener listener) {
    ((AccessListener) listener).accessChange(this);
  }
}
