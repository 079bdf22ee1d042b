/*
 * Thread that drives a linked list of TimerEntry clients. The static helpers take and return the
 * current daemon: addListener creates and starts a new non-daemon thread when given null, and
 * removeListener returns null once the list is empty, so callers must keep the returned value. run
 * ticks only the head entry and sleeps for the time it returns, until the list is emptied.
 */
package com.borland.datastore;

class TimerDaemon extends Thread {

  private TimerEntry listeners;

  void visitAll() {
    for (TimerEntry e = listeners; e != null; e = e.next) ;
  }

  void shutdownAll() {
    for (TimerEntry e = listeners; e != null; e = e.next) {
      e.client.autoShutdown();
    }
  }

  static ShutdownListener findListenerOwner(TimerDaemon daemon, ShutdownListener l) {
    if (daemon != null) {
      for (TimerEntry e = daemon.listeners; e != null; e = e.next) {
        if (e.client.findListener(l)) {
          return e.client;
        }
      }
    }
    return null;
  }

  static TimerDaemon removeListener(TimerDaemon daemon, ShutdownListener l) {
    if (daemon != null) {
      daemon.listeners = TimerEntry.remove(daemon.listeners, l);
      if (daemon.listeners == null) {
        daemon = null;
      }
    }
    return daemon;
  }

  static TimerDaemon addListener(TimerDaemon daemon, ShutdownListener l, long time) {
    boolean started = true;
    if (daemon == null) {
      daemon = new TimerDaemon(false);
      started = false;
    }
    daemon.listeners = TimerEntry.add(daemon.listeners, new TimerEntry(l, time));
    if (!started) {
      daemon.start();
    }
    return daemon;
  }

  public void run() {
    while (listeners != null) {
      TimerEntry e = listeners;
      if (e == null) {
        break;
      }
      try {
        long sleep = e.tick();
        if (sleep != 0) {
          Thread.sleep(sleep);
        }
      } catch (Throwable thr) {}
    }
  }

  TimerDaemon(boolean isDaemon) {
    super("Daemon");
    setDaemon(isDaemon);
  }
}
