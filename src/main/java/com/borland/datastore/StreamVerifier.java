package com.borland.datastore;

import java.io.PrintStream;

/**
 * Checks the structure of a stream of the store and prints what it finds.
 */
class StreamVerifier {

  /**
   * Verifies the stream described by properties, in the directory's store.
   */
  static void verifyStore(FreeStreamDeleter directory, StreamProperties properties,
                          PrintStream out, int sequence, int api) {
    // PENDING
  }

  /**
   * Verifies, starting again when the stream changed meanwhile; returns the number of errors.
   */
  int runWithRetry() {
    // PENDING
    DataStoreException.throwStoreOperationUnsupported();
    return 0;
  }
}
