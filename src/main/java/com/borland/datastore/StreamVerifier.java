package com.borland.datastore;

import java.io.PrintStream;

/**
 * Checks the structure of a stream of the store and prints what it finds.
 */
class StreamVerifier {
  private final FreeStreamDeleter directory;
  private final StreamProperties properties;
  private final PrintStream out;

  private StreamVerifier(FreeStreamDeleter directory, StreamProperties properties,
                         PrintStream out) {
    this.directory = directory;
    this.properties = properties;
    this.out = out;
  }

  /**
   * Verifies the stream described by properties, in the directory's store.
   */
  static void verifyStore(FreeStreamDeleter directory, StreamProperties properties,
                          PrintStream out, int sequence, int api) {
    int errors = new StreamVerifier(directory, properties, out).runWithRetry();
    if (errors > 0) {
      out.println(Res.bundle.getString(106) + errors);
    }
  }

  /**
   * Verifies, starting again when the stream changed meanwhile; returns the number of errors.
   * Every row of the stream is read in order, and each read that fails is an error.
   */
  int runWithRetry() {
    // A stream without a name prints as an empty string instead of failing the format.
    out.println(Res.bundle.format(96, properties.streamName == null ? "" : properties.streamName));
    for (;;) {
      RowSetImpl rows = new RowSetImpl(properties, null);
      // The generation is read before the pass. If the directory changed by the end, the count may
      // belong to a stream that changed meanwhile, so the pass runs again on a fresh row set.
      int generation = directory.generation;
      int errors = 0;
      try {
        for (int n = 0; n < rows.getRowCount(); n++) {
          try {
            rows.seekRow(n);
          }
          catch (RuntimeException e) {
            errors++;
          }
        }
      }
      finally {
        // The row set is detached even when a pass ends by an error, so every retry starts with a
        // row set of its own.
        rows.detach();
      }
      if (generation == directory.generation) {
        return errors;
      }
    }
  }
}
