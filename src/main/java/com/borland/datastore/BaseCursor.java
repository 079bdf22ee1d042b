package com.borland.datastore;

/**
 * For cursors built on this, isReadOnlyCheck always reports false. Subclasses supply position,
 * length, row validity, pending changes and scan state.
 */
abstract class BaseCursor extends RecordBuffer {
  /**
   * Returns false.
   * @return false
   */
  boolean isReadOnlyCheck() {
    return false;
  }
  
  /**
   * Returns the position in the cursor.
   * @return int cursor position.
   */
  abstract int getIndex();
  
  /**
   * Returns the length of the cursor.
   * @return int length of the cursor.
   */
  abstract int getCount();
  
  /**
   * Moves to the specified row; returns true if it is valid.
   */
  abstract boolean seekIndex(int row);

  /**
   * Moves back one row; returns false when there is none.
   */
  abstract boolean previous();
  
  /**
   * Moves on one row; returns false at the end.
   */
  abstract boolean next();
}
