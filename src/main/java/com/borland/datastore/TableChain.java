/*
 * Keeps a singly linked list of StreamIndexView entries, matched by comparing tableName through
 * MatrixData.identifierEquals. findTable, rename and drop recurse along the list and stop at the
 * first match, while collectOpen and openAll visit every entry. append pushes an entry on the
 * front and removeChain unlinks one; both return the new head, which callers must keep.
 */
package com.borland.datastore;

import com.borland.dx.dataset.MatrixData;

import java.util.Vector;

/**
 * A linked list of table index views, looked up by table name.
 */
class TableChain {
  private TableChain next;
  private StreamIndexView table;

  final StreamIndexView findTable(String name) {
    if(nameMatches(name)) {
      return table;
    }
    return next != null ? next.findTable(name) : null;
  }

  private final boolean nameMatches(String name) {
    return MatrixData.identifierEquals(table.tableName, name);
  }

  final void collectOpen(DataStoreConnection connection, Vector recovery) {
    table.collectStreams(connection, recovery);
    TableChain next = this.next;
    if(this.next != null) {
      this.next.collectOpen(connection, recovery);
    }
  }

  final void rename(String oldName, String newName) {
    if(nameMatches(oldName)) {
      // Only the view's tableName changes, so later lookups match the new name.
      table.tableName = newName;
    }
    else if(next != null) {
      next.rename(oldName, newName);
    }
  }

  final void drop(String name) {
    if(nameMatches(name)) {
      table.closeStreams((DataStoreConnection)null);
    }
    else if(next != null) {
      next.drop(name);
    }
  }

  /**
   * Calls closeStreams with the connection on this entry and on every following one.
   */
  final void openAll(DataStoreConnection connection) {
    table.closeStreams(connection);
    if(next != null) {
      next.openAll(connection);
    }
  }

  final void onEvent(DataStoreConnection dsconn, int eventId) {
    switch(eventId) {
    case 2:
      openAll(dsconn);
      break;
    default:
      break;
    }
  }

  static final TableChain removeChain(DataStoreConnection store, TableChain list, String name) {
    TableChain previous = list;
    TableChain chain = list;
    while(chain != null) {
      if(chain.nameMatches(name)) {
        // The lock is released only when a connection that has a transaction state is given.
        if(store != null && store.txState != null) {
          store.store.lockManager.release(store, name, 8, 0);
        }
        // When the head matches, previous is the head itself, so this assignment changes nothing
        // and the returned next entry becomes the head.
        previous.next = chain.next;
        // when the head is removed, the next entry becomes the head
        return chain == list ? chain.next : list;
      }
      previous = chain;
      chain = chain.next;
    }
    return list;
  }

  static final TableChain append(TableChain list, TableChain chain) {
    if(list == null) {
      return chain;
    }
    else {
      chain.next = list;
    }
    return chain;
  }

  TableChain(StreamIndexView tableFacade, String name) {
    table = tableFacade;
  }

}
