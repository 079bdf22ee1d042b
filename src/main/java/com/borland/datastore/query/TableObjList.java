/*
 * Keeps a growable array of TableObj entries with a live count. Its tables can be passed to an
 * SqlHelp through cs with a write flag, sorted by store name, merged from another list or cleared.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;

/**
 * Maintains a list of table descriptors.
 *
 */
class TableObjList {
  private TableObj[] items;
  private int count;

  final void addTablesTo(SqlHelp connection, boolean forWrite) {
    for (int i = 0; i < count; i++) {
      connection.cs(items[i].getDataSet(), forWrite);
    }
  }

  final void clear() {
    for (int i = 0; i < count; i++) {
      // Nulls the old references so the array does not keep them reachable.
      items[i] = null;
    }
    count = 0;
  }

  // sort this table list by name, using the
  // insertion sort algorithm
  final void sortByStoreName() {
    // Uses insertion sort; the strict comparison leaves equal names in their original order.
    for (int i = 1; i < count; i++) {
      int j;
      for (j = i; (j > 0) && items[j].getDataSet().getStoreName().compareTo(
          items[j - 1].getDataSet().getStoreName()) < 0; j--) {
        TableObj tableDescriptor = items[j];
        items[j] = items[j - 1];
        items[j - 1] = tableDescriptor;
      }
    }
  }

  private final void ensureCapacity(int n) {
    // A request that would leave the array at size zero asks for 5 slots instead.
    if (n + count == 0) {
      n = 5;
    }
    if (n + count > items.length) {
      // The array grows to exactly n + count: add passes count, so a full array of 4 becomes 8.
      TableObj[] repl = new TableObj[n + count];
      System.arraycopy(items, 0, repl, 0, count);
      items = repl;
    }
  }

  final void addAll(TableObjList list) {
    ensureCapacity(list.count);
    System.arraycopy(list.items, 0, items, count, list.count);
    count += list.count;
  }

  final void add(TableObj descriptor) {
    if (items.length == count) {
      ensureCapacity(count);
    }
    items[count++] = descriptor;
  }

  TableObjList(int initialCapacity) {
    items = new TableObj[initialCapacity];
    count = 0;
  }
}
