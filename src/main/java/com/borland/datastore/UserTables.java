/*
 * Opens the two system user tables on a DataStoreConnection as non-resolvable StorageDataSets with
 * the user column layout; openSets must run before the sets are used, and closeSets closes
 * whichever were opened.
 */
package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

final class UserTables {

  final transient DataStoreConnection connection;
  transient StorageDataSet usersSet;
  transient StorageDataSet usersNewSet;

  UserTables(DataStoreConnection conn) {
    // Fails on a closed connection before it is kept.
    conn.checkOpen();
    connection = conn;
  }
  final void openSets() {
    // find the user tables
    usersSet = openSet("/SYS/USERS"); // NOTRANS
    usersNewSet = openSet("/SYS/USERS.NEW"); // NOTRANS
    // The .NEW table starts empty after every openSets call.
    usersNewSet.empty();
  }
  final void closeSets() {
    if (usersSet != null) {
      usersSet.close();
    }
    // Null checks let this run before openSets or after it failed partway, for example when
    // opening USERS.NEW threw with usersSet already open.
    if (usersNewSet != null) {
      usersNewSet.close();
    }
  }
  /**
   * Each call builds a new dataset bound to the connection, with resolving turned off before it is
   * opened.
   */
  final StorageDataSet openSet(String name) {
    StorageDataSet result = new StorageDataSet();
    result.setStoreName(name);
    result.setStore(connection);
    result.setResolvable(false);
    result.setColumns(DataStore.getUserColumns());
    result.open();
    return result;
  }
}
