package com.borland.datastore.javax.sql;

/**
 * One branch of a distributed (XA) transaction of a connection: its transaction id, as the
 * bytes that go into the log, and its state.
 */
public class XAItem {
  private final byte[] xid;
  private final int state;

  public XAItem(byte[] xid, int state) {
    this.xid = xid;
    this.state = state;
  }

  /**
   * True if the branch is in the given state.
   */
  public boolean is(int state) {
    return this.state == state;
  }

  public byte[] xidToByteArray() {
    // This returns the array itself, not a copy, so a change the caller makes shows here.
    return xid;
  }
}
