package com.borland.dbswing;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Package-private holder for the one shared bundle from which the dbswing classes look up their
 * user-visible strings by integer ID.
 */
class Res {

  /**
   * Loaded once during class initialization. The cast holds only while ResTable, or any locale
   * variant of it, extends StringArrayResourceBundle, and a mismatch fails the first use of Res.
   */
  static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbswing.ResTable");

  /**
   * Returns the String for the given ID from ResTable.
   */
  static String getString(int id) {
    // The id is an index into ResTable's array, so it must stay within that table's range.
    return bundle.getString(id);
  }
}
