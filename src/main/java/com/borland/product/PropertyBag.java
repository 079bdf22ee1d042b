package com.borland.product;

import java.util.Hashtable;

/**
 * Helper object that provides
 * support for storing a collection of strings.
 */
class PropertyBag {
  Hashtable values = new Hashtable();

  /**
   * A null value removes the key, since Hashtable rejects null values.
   */
  public final void setValue(String key, String value) {
    if (value == null)
      values.remove(key);
    else
      values.put(key, value);
  }

  public final String getValue(String key) {
    return (String)values.get(key);
  }
}
