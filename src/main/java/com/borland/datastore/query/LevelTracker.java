/*
 * Single-method interface whose incrementLevel takes no arguments and returns nothing.
 */
package com.borland.datastore.query;

interface LevelTracker {
  void incrementLevel();
}
