package com.borland.datastore;

/**
 * Compares the row under a RowSource with a searched row, as findRow needs it: negative, zero or
 * positive like Comparable.
 */
interface RowMatcher {
  int compare(RowSource row);
}
