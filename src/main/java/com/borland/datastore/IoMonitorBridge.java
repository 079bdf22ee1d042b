/*
 * Forwards file open, read, write, seek, sync and pause events to the diagnostic IOMonitor class
 * and reports its pause and pulse flags, after probing once whether that class can be called at
 * all.
 */
package com.borland.datastore;

import java.io.IOException;

class IoMonitorBridge {
  /**
   * Zero until the first probe, then 1 when the monitor answered and -1 when calling it threw, so
   * the probe is not repeated.
   */
  private static int monitorState;

  static final boolean isMonitorAvailable() {
    if (monitorState == 1) {
      return true;
    }
    else if (monitorState == -1) {
      return false;
    }
    else {
      // Any Throwable here, such as the monitor class being absent, marks the monitor as
      // unavailable.
      try {
        com.borland.diag.IOMonitor.canMonitor();
        monitorState = 1;
      }
      catch (Throwable t) {
        monitorState = -1;
      }
      // The recursive call now hits one of the cached branches above, so it returns at once.
      return isMonitorAvailable();
    }
  }

  static final boolean isMonitorStreamOpen() {
    if (isMonitorAvailable()) {
      return com.borland.diag.IOMonitor.getMonitorStream() != null;
    }
    else {
      return false;
    }
  }

  static final boolean isWritePaused() {
    return com.borland.diag.IOMonitor.pauseWrites;
  }

  static final boolean isPulseIgnored() {
    return com.borland.diag.IOMonitor.ignorePulse;
  }

  static final void notePause(String fileName, long pos, int length,
                              long duration) throws IOException {
    com.borland.diag.IOMonitor.pauseWrites(fileName, pos, length, duration);
  }

  static void noteSeek(String vmUri) {
    com.borland.diag.IOMonitor.seek(vmUri);
  }

  static void noteSync(String vmUri) {
    com.borland.diag.IOMonitor.sync(vmUri);
  }

  static void noteWrite(String vmUri, long pos, int length) {
    com.borland.diag.IOMonitor.write(vmUri, pos, length);
  }

  static void noteRead(String vmUri, long pos, int length) {
    com.borland.diag.IOMonitor.read(vmUri, pos, length);
  }

  static void noteOpen(String vmUri) {
    com.borland.diag.IOMonitor.open(vmUri);
  }
}
