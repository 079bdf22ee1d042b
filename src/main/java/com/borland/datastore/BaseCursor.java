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
  abstract int getPosition();
  
  /**
   * Returns the length of the cursor.
   * @return int length of the cursor.
   */
  abstract int getLength2();
  
  /**
   * Returns true if the specified row is valid.
   */
  abstract boolean isValidRow(int row);

  /**
   * Returns true if there are pending changes.
   * @return pending changes flag
   */
  abstract boolean hasPendingChanges();
  
  /**
   * Returns the opened for scan flag
   * @return boolean
   */
  abstract boolean isOpenForScan();
}
