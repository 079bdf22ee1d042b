/*
 * Describes one lock, either active or reserved, held for a connection, with a clone-based copy
 * and a localized text form built from resource strings.
 */
package com.borland.datastore;

/**
* Lock entry, either active or reserved.
*/

class LockEntry extends LockBase {
  boolean isActive;
  LockEntry next;
  int columnIndex;
  DataStoreConnection connection;
  int count;

  LockBase copyAsBase() {
    return this.cloneDescriptor();
  }

  LockEntry cloneDescriptor() {
    // A refused clone yields null rather than an exception, so callers of copyAsBase may receive
    // null.
    try {
      return (LockEntry) this.clone();
    }
    catch (CloneNotSupportedException ignore) {
      return null;
    }
  }
  /**
   * Returns a String representation of the lock entry
   * @return String
   */
  public String toString() {
    String lockState = Res.bundle.getString(isActive
                                    ? 48
                                    : 67);
    String[] args = new String[] {
        getResourceName(),
        getModeName(),
        lockState, Integer.toString(count),
        super.detail};
    return Res.bundle.format(49, args);
  }

  
}
