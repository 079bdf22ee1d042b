package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

import java.util.Locale;
import java.util.Vector;

/**
 * A linked list of chains, each holding the data sets opened on one table
 * name.
 */
class DataSetChain {
  private DataSetChain next;
  private StorageDataSet dataSet;
  StorageDataSet[] dataSets;
  String storeName;
  Locale locale;
  boolean closing;
  IndexRef renameLog;
  private Column[] columns;

  final boolean isReadyFor(TableOwner handle, StorageDataSet self) {
    // A chain whose first data set is the caller or is closed needs no column check.
    if(dataSets.length > 0 && (dataSets[0] == self || !dataSets[0].isOpen())) {
      return true;
    }
    return handle.checkColumns(self, getColumns(), false);
  }

  public final Column[] cloneColumns() {
    return dataSet.cloneColumns();
  }

  final Column[] getColumns() {
    return dataSet.getColumns();
  }

  final boolean isDataSet(StorageDataSet set) {
    return set == dataSet;
  }

  final Column getColumn(String name) {
    return dataSet.getColumn(name);
  }

  final void openSiblings(StorageDataSet dataSet) {
    if(dataSets.length > 1) {
      for(int i = 0; i < dataSets.length; i++) {
        if(dataSets[i] != dataSet && !dataSets[i].isOpen() && dataSets[i].getStore() == dataSet.getStore()) {
          dataSets[i].open();
        }
      }
    }
  }

  // assumes dataSet is in our datasets
  private final int removeDataSet(StorageDataSet dataSet) {
    // one set? The chain is left empty, not dropped: closeSets closes its table next.
    if(dataSets == null || dataSets.length <= 1) {
      closeIfLast(dataSet);
      dataSets = new StorageDataSet[0];
      return 0;
    }
    StorageDataSet[] sets = new StorageDataSet[dataSets.length - 1];
    int count = 0;
    for(int i = 0; i < dataSets.length; i++) {
      if(dataSets[i] != dataSet) {
        sets[count++] = dataSets[i];
      }
    }
    dataSets = sets;
    return dataSets.length;
  }

  final void addDataSet(StorageDataSet dataSet) {
    if(dataSets == null) {
      dataSets = new StorageDataSet[1];
    }
    else {
      StorageDataSet[] sets = new StorageDataSet[dataSets.length + 1];
      for(int i = 0; i < dataSets.length; i++) {
        sets[i] = dataSets[i];
      }
      dataSets = sets;
    }
    dataSets[dataSets.length-1] = dataSet;
  }

  final boolean containsDataSet(StorageDataSet set) {
    if(dataSets != null) {
      for(int i = 0; i < dataSets.length; i++) {
        if(dataSets[i] == set) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Closes the siblings of the given data set with the given close type. A
   * delete close (7) that is not complete only removes the data set from the
   * chain and binds the chain to the first remaining one. Returns the number
   * of data sets left in the chain.
   */
  final int closeAll(StorageDataSet dataSet, int closeType, boolean complete, boolean isCloseAll) {
    // A single data set has no siblings; a delete close still returns 0 so the caller drops the
    // chain.
    if(dataSets.length < 2) {
      // nothing else to close
      if(closeType == 7) {
        closeIfLast(dataSet);
        return 0;
      }
      else if(isCloseAll) {
        closeIfLast(dataSet);
      }
      return dataSets.length;
    }
    if(closeType == 7 && !complete) {
      // deleting? remove the data set from the list,
      removeDataSet(dataSet);
      // and rebind.
      bind(dataSets[0]);
    }
    else {
      // close all siblings except this data set
      for(int i = 0; i < dataSets.length; i++) {
        if(dataSets[i] != dataSet) {
          MatrixData.closeStorage(dataSets[i], closeType, isCloseAll);
        }
      }
      if(isCloseAll) {
        closeIfLast(dataSet);
      }
    }
    return dataSets.length;
  }

  private final void closeIfLast(StorageDataSet last) {
    if(renameLog != null) {
      renameLog.release();
      IndexRef refactors = renameLog;
      renameLog = null;
      // Flag bit 4 of the log cursor makes the table be dropped once the last data set closes; a
      // table whose open failed has no cursor.
      if(refactors.rowCache != null && (((Cursor)refactors.rowCache).flags&4) != 0) {
        refactors.storage.deleteTable((DataStoreConnection)last.getStore(), storeName);
      }
    }
  }

  private final boolean nameMatches(String name) {
    return MatrixData.identifierEquals(storeName, name);
  }

  final IndexRef getRenameLog() {
    return renameLog;
  }

  /**
   * Returns this chain if it has the given name and holds a data set of the
   * given connection. Otherwise the following chains are searched by name only.
   */
  final DataSetChain findChain(DataStoreConnection connection, String name) {
    if(nameMatches(name)) {
      // Only the first chain is checked against the connection; later chains match by name alone.
      for(int i = 0; i < dataSets.length; i++) {
        StorageDataSet set = dataSets[i];
        if(set.getStore() == connection) {
          return this;
        }
      }
    }
    return next != null ? next.findByName(name) : null;
  }

  final DataSetChain findByName(String name) {
    if(nameMatches(name)) {
      return this;
    }
    return next != null ? next.findByName(name) : null;
  }

  private final void closeAllSets() {
    // The count is taken first because each close removes an entry and shrinks the array.
    int count = this.dataSets.length+1;
    try {
      closing = true;
      while(--count > 0) {
        // always closes the first entry of the array
        dataSets[0].close();
      }
    }
    finally {
      closing = false;
    }
  }

  final void rename(String oldname, String newname) {
    if(nameMatches(oldname)) {
      closeAllSets();
      storeName = newname;
    }
    else if(next != null) {
      next.rename(oldname, newname);
    }
  }

  final void drop(String name) {
    if(nameMatches(name)) {
      closeAllSets();
    }
    else if(next != null) {
      next.drop(name);
    }
  }

  final void openAll(DataStoreConnection store) {
    for(int i = 0; i < dataSets.length; i++) {
      if(store == null || dataSets[i].getStorageDataSet().getStore() == store) {
        dataSets[i].open();
      }
    }
    if(next != null) {
      next.openAll(store);
    }
  }


  final void onEvent(DataStoreConnection connection, int eventId) {
    switch(eventId) {
    case 2:
      if(renameLog != null) {
        if(connection.originator && !connection.lockedTable) {
          closeOpenSets();
        }
      }
      break;
    case 3:
      // For other connections, data sets reread changed data; otherwise the table is reopened or
      // closed.
      if(renameLog != null && !connection.originator) {
        for(int i = 0; i < dataSets.length; i++) {
          StorageDataSet set = dataSets[i];
          MatrixData.processDataChanged(set);
        }
      }
      else if(!connection.lockedTable) {
        recreateTable(connection);
      }
      break;
    default:
      break;
    }
  }

  final void collectOpen(DataStoreConnection connection, Vector recovery) {
    StorageDataSet[] sets = this.dataSets;
    for(int i = 0; i < sets.length; i++) {
      if(sets[i].getStore() == connection && sets[i].isOpen()) {
        MatrixData.closeStorage(sets[i], 8, true);
        if(!recovery.contains(this)) {
          recovery.addElement(this);
        }
      }
    }
    DataSetChain next = this.next;
    if(next != null) {
      next.collectOpen(connection,recovery);
    }
  }

  final void recreateTable(DataStoreConnection connection) {
    if(connection.tableExists(storeName)) {
      openAll(null);
    }
    else {
      // get rid of all datasets
      closeAllSets();
      connection.storeManager.closeTable(connection, storeName);
    }
  }

  private final void closeOpenSets() {
    for(int i = 0; i < dataSets.length; i++) {
      MatrixData.closeStorage(dataSets[i], 8, true);
    }
  }

  /**
   * Closes the data sets of this and the following chains that belong to the
   * given connection, or all of them when the connection is null.
   */
  final void closeSets(DataStoreConnection dsconn, TableOwner journals, boolean realClose, Vector recovery) {
    DataSetChain list = this;
    Exception error = null;
    DataSetChain unlink = null;
    Store store = null;
    closing = true;
    while(list != null) {
      StorageDataSet[] sets = list.dataSets;
      if(sets != null) {
        unlink = null;
        for(int i = 0; i < sets.length; i++) {
          try {
            if(dsconn == null || sets[i].getStorageDataSet().getStore() == dsconn) {
              if(sets[i].isOpen()) {
                if(recovery != null) {
                  recovery.addElement(sets[i]);
                }
                if(!realClose) {
                  sets[i].close();
                }
                else {
                  MatrixData.closeStorage(sets[i], 8, true);
                }
              }
              if(!realClose && list.containsDataSet(sets[i])) {
                // A data set of this connection still on its chain (closed before, or the last one
                // closed just above) is removed from it under the recovery lock.
                store = sets[i].getStore();
                DataStoreConnection lockConn = dsconn != null ? dsconn : (DataStoreConnection)store;
                LockContext recoveryTask = null;
                if(lockConn.store.lockManager != null) {
                  recoveryTask = lockConn.store.lockManager.lock(lockConn, storeName, 1, 0);
                  recoveryTask.acquireLock(lockConn);
                }
                // The chain is rebound to a remaining data set, or marked for its table to be
                // closed after the loop.
                int last = list.removeDataSet(sets[i]);
                if(last > 0) {
                  list.bind(list.dataSets[0]);
                }
                else {
                  unlink = list;
                }
                if(recoveryTask != null) {
                  recoveryTask.unlockConnection(lockConn, false);
                }
              }
            }
          }
          catch(Exception e) {
            if(e instanceof DataStoreException) {
              DataSetException sqlExcept = (DataStoreException)e;
              int code = sqlExcept.getErrorCode();
              // Error 2013 is rethrown at once; other errors are kept and only the first is thrown
              // at the end.
              if(code == 2013) {
                throw sqlExcept;
              }
            }
            if(error == null) {
              error = e;
            }
            try {
              sets[i].cancel();
              sets[i].close();
            }
            catch (Exception e1) {
              // ignored, the first error is reported below
            }
          }
        }
      }
      list = list.next;
      if(unlink != null) {
        journals.closeTable((DataStoreConnection)store, unlink.storeName);
      }
    }
    closing = false;
    if(error != null) {
      DataSetException.throwExceptionChain(error);
    }
  }

  final StorageDataSet getDataSet() {
    return dataSet;
  }

  final DataSetChain getNext() {
    return next;
  }

  /**
   * Removes the chain with the given name from the list that starts at
   * "chain" and returns the new head of the list.
   */
  static final DataSetChain removeChain(TableOwner journals, DataStoreConnection conn, DataSetChain chain, String name) {
    DataSetChain prev = chain;
    DataSetChain set = chain;
    while(set != null) {
      // The loop walks "set" along the list until a match or the end of the list.
      if(set.nameMatches(name)) {
        set.dataSets = null;
        if(set == chain) {
          chain = set.next;
        }
        else {
          prev.next = set.next;
        }
        // Recovery ends only when the list becomes empty.
        if(chain == null && conn != null) {
          if(conn.txState != null) {
            conn.store.lockManager.release(conn, name, 1, 0);
          }
        }
        return chain;
      }
      prev = set;
      set = set.next;
    }
    return chain;
  }

  static final DataSetChain append(DataSetChain list, DataSetChain chain) {
    if(list == null) {
      return chain;
    }
    else {
      // The new chain becomes the head, placed before the existing list.
      chain.next = list;
    }
    return chain;
  }

  private final void bind(StorageDataSet set) {
    dataSet = set;
    storeName = set.getStoreName();
    locale = set.getLocale();
  }

  final void attach(StorageDataSet masterSet) {
    bind(masterSet);
    if(dataSets == null || renameLog == null) {
      dataSets = new StorageDataSet[1];
      dataSets[0] = masterSet;
    }
  }

}
