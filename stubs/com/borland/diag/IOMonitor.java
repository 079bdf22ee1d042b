// Stand-in for the outside package com.borland.diag: a diagnostic monitor of file I/O. No monitor
// stream is attached in this stand-in, so the notes go nowhere; pauseWrites holds a write for the
// given time while the pauseWrites switch is on.
package com.borland.diag;

import java.io.PrintStream;

public class IOMonitor {
  public static boolean ignorePulse;
  public static boolean pauseWrites;
  private static PrintStream monitorStream;

  public static void canMonitor() {
  }

  public static Object getMonitorStream() {
    return monitorStream;
  }

  private static void note(String what, String file, long pos, int length) {
    PrintStream out = monitorStream;
    if (out != null) {
      out.println(what + " " + file + " " + pos + " " + length);
    }
  }

  public static void open(String file) {
    note("open", file, 0, 0);
  }

  public static void seek(String file) {
    note("seek", file, 0, 0);
  }

  public static void sync(String file) {
    note("sync", file, 0, 0);
  }

  public static void read(String file, long pos, int length) {
    note("read", file, pos, length);
  }

  public static void write(String file, long pos, int length) {
    note("write", file, pos, length);
  }

  public static void pauseWrites(String file, long pos, int length, long millis) {
    note("pause", file, pos, length);
    if (pauseWrites && millis > 0) {
      try {
        Thread.sleep(millis);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
