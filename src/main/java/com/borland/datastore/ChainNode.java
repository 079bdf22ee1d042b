/*
 * Singly linked list of records keyed by the pair (key1, key2), each holding log positions, a
 * state code, an id byte array, locked streams and a user name; callers keep the head and must
 * store whatever removeNode returns as the new head.
 */
package com.borland.datastore;

import java.util.Vector;

class ChainNode {
  long beginLsn;
  long lastLsn;
  long priorLsn;
  int state;
  byte[] xid;
  boolean needsUndo;
  Vector lockedStreams;
  String userName;
  ChainNode next;
  long prepareLsn;
  long backLinkLsn;
  int key2, key1;

  public final String toString() {
    String result = "";
    for (ChainNode pog = this; pog != null; pog = pog.next) {
      result += pog.key1 + " " + pog.key2 + "   ";
    }
    return result;
  }
  /**
   * Unlinks only the first match; if the head matches, pog and tmp are both still the head, so its
   * successor is returned as the new head, and with no match the list comes back unchanged.
   */
  final ChainNode removeNode(int key1, int key2) {
    ChainNode pog = this;
    ChainNode tmp = pog;
    while (pog != null && (pog.key1 != key1 || pog.key2 != key2)) {
      tmp = pog;
      pog = pog.next;
    }
    if (pog == tmp) {
      return pog.next;
    }
    if (pog != null) {
      tmp.next = pog.next;
    }
    return this;
  }
  final ChainNode findNode(int key1, int key2) {
    for (ChainNode pog = this; pog != null; pog = pog.next) {
      if (pog.key1 == key1 && pog.key2 == key2) {
        return pog;
      }
    }
    return null;
  }
}
