package com.borland.datastore;

/**
 * One listener of the TimerDaemon with its period. The entries form a list; the daemon ticks the
 * head, which wakes every entry that is due and tells how long to sleep until the next one.
 */
class TimerEntry {
  ShutdownListener client;
  TimerEntry next;
  private long period;
  private long due;

  TimerEntry(ShutdownListener client, long period) {
    this.client = client;
    this.period = period;
    // The first wake-up comes one full period after the entry is made, not at once.
    due = System.currentTimeMillis() + period;
  }

  /**
   * Adds entry at the end of the list; returns the head.
   */
  static TimerEntry add(TimerEntry head, TimerEntry entry) {
    if (head == null) {
      return entry;
    }
    TimerEntry e = head;
    while (e.next != null) {
      e = e.next;
    }
    e.next = entry;
    return head;
  }

  /**
   * Removes the entries of client; returns the new head, null when none is left.
   */
  static TimerEntry remove(TimerEntry head, ShutdownListener client) {
    TimerEntry first = head;
    TimerEntry prev = null;
    for (TimerEntry e = head; e != null; e = e.next) {
      // Entries are compared by identity, so every entry of the client goes. prev stays put over a
      // removed entry, so adjacent matches are unlinked too.
      if (e.client == client) {
        if (prev == null) {
          first = e.next;
        }
        else {
          prev.next = e.next;
        }
      }
      else {
        prev = e;
      }
    }
    return first;
  }

  /**
   * Wakes the due entries of the list from here; returns the milliseconds until the next is due.
   */
  long tick() {
    long now = System.currentTimeMillis();
    long sleep = Long.MAX_VALUE;
    for (TimerEntry e = this; e != null; e = e.next) {
      if (e.due <= now) {
        // The next due time counts from now, not from the old due time, so a late tick brings no
        // burst of catch-up wakes.
        e.due = now + e.period;
        e.client.wakeUp();
      }
      sleep = Math.min(sleep, e.due - now);
    }
    return Math.max(sleep, 0);
  }
}
