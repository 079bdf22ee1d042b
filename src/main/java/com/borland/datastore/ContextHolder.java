package com.borland.datastore;

/**
 * Holds a reference to a Buffer.
 */
class ContextHolder
{
  /**
   * Only a single field is held; the holder exists so a Buffer reference can be passed around.
   */
  Buffer table;
}
