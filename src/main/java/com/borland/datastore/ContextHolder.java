package com.borland.datastore;

/**
 * Holds a reference to a LogCursor.
 */
class ContextHolder
{
  /**
   * Only a single field is held; the holder exists so a LogCursor reference can be passed around.
   */
  LogCursor table;
}
