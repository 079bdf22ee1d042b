/*
 * Forms a singly linked list of periodic wakeups for ShutdownListener targets; the head node
 * stands for the whole list. insert places a new node in front unless its target is already
 * listed, and removeListener unlinks the first node for a listener and returns the resulting head.
 * nextDelay wakes every overdue target and moves its deadline one period ahead. It returns the
 * wait in milliseconds until the earliest deadline.
 */
package com.borland.datastore;

import java.util.EventListener;

class WakeupTimer
{
  ShutdownListener target;
  /**
   * Starts at 0, so the first nextDelay call wakes every target.
   */
  private long deadline;
  private long period;
  WakeupTimer next;

  private void setNext(WakeupTimer wakeuptimer) {
    next = wakeuptimer;
  }

  WakeupTimer getNext() {
    return next;
  }

  public final EventListener getListener() {
    return target;
  }

  final long nextDelay() {
    long l = 0L;
    long l1 = 0L;
    for(WakeupTimer wakeuptimer = this; wakeuptimer != null;) {
      long l2 = System.currentTimeMillis();
      if(wakeuptimer.deadline < l2) {
        wakeuptimer.deadline = l2 + wakeuptimer.period;
        wakeuptimer.target.wakeUp();
      }
      // An earliest deadline of 0 means none has been chosen yet; the period kept is the one
      // belonging to the earliest deadline.
      if(l1 == 0 || wakeuptimer.deadline < l1) {
        l = wakeuptimer.period;
        l1 = wakeuptimer.deadline;
      }
      wakeuptimer = wakeuptimer.next;
    }

    long l3 = l1 - System.currentTimeMillis();
    // A wait under 100 ms becomes that entry's period, or 100 when the period is negative. For
    // example, a deadline 40 ms away with a period of 5000 returns 5000.
    if(l3 < 100) {
      if(l < 0L)
        l3 = 100L;
      else
        l3 = l;
    }
    return l3;
  }

  public WakeupTimer find(EventListener eventlistener) {
    WakeupTimer wakeuptimer;
    for(wakeuptimer = this; wakeuptimer != null; wakeuptimer = wakeuptimer.getNext())
      if(wakeuptimer.getListener() == eventlistener)
        break;

    return wakeuptimer;
  }

  /**
   * Only the first match is removed. Removing the head returns its successor, and no match returns
   * the list unchanged.
   */
  static final WakeupTimer removeListener(WakeupTimer wakeuptimer, EventListener eventlistener) {
    WakeupTimer previous = wakeuptimer;
    for(WakeupTimer wakeuptimer1 = wakeuptimer; wakeuptimer1 != null; wakeuptimer1 = wakeuptimer1.getNext()) {
      if(wakeuptimer1.getListener() == eventlistener) {
        previous.setNext(wakeuptimer1.getNext());
        if(wakeuptimer1 == wakeuptimer)
          return wakeuptimer1.getNext();
        else
          return wakeuptimer;
      }
      previous = wakeuptimer1;
    }

    return wakeuptimer;
  }

  static final WakeupTimer insert(WakeupTimer wakeuptimer, WakeupTimer wakeuptimer1) {
    // A target that is already listed leaves the list unchanged and the new node unlinked.
    if((wakeuptimer != null) && (wakeuptimer.find(wakeuptimer1.target) != null))
      return wakeuptimer;
    wakeuptimer1.next = wakeuptimer;
    return wakeuptimer1;
  }

  WakeupTimer(ShutdownListener shutdownlistener, long l) {
    target = shutdownlistener;
    period = l;
  }
}
