package com.borland.datastore;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.DriverManager;

/**
* The driver logger
*/

class DriverLogWriter {
  /**
  * Returns the driver's log writer for the DriverLog.
  * @return PrintWriter
  */

  static final PrintWriter getDriverLogWriter() {
    PrintWriter dlatest = null;

    // Falls back to the DriverManager log stream, wrapped in a PrintWriter. Any throwable yields
    // null, so callers must handle having no writer.
    try {
      dlatest = DriverManager.getLogWriter();
      // If null log writers, check for a PrintStream
      if (dlatest == null) {
        PrintStream dspLatest = DriverManager.getLogStream();
        if (dspLatest != null) {
          dlatest = new PrintWriter(dspLatest);
        }
      }
    }
    catch (Throwable t) {
    }
    return dlatest;
  }
}
