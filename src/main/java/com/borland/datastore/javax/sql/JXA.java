package com.borland.datastore.javax.sql;

import java.util.Vector;

import com.borland.datastore.DataStoreConnection;

/**
 * The XA side of the store. After recovery, every branch the log shows as prepared but not
 * ended is set up again here, so that the transaction manager can still commit or roll it back.
 */
public class JXA {
  /**
   * This vector is shared by all connections, so every access locks on the vector itself.
   */
  private static final Vector prepared = new Vector();

  /**
   * Records a prepared branch found during recovery: its connection, transaction id, the streams
   * it had locked, its state and the position of its prepare record.
   */
  public static void rePrepare(DataStoreConnection connection, byte[] xid, Vector lockedStreams,
                               int state, long prepareLsn) {
    synchronized (prepared) {
      // Each record is an array in a fixed order: connection, XAItem, locked streams, and the
      // prepare LSN boxed as a Long.
      prepared.addElement(new Object[] {connection, new XAItem(xid, state), lockedStreams,
          Long.valueOf(prepareLsn)});
    }
  }
}
