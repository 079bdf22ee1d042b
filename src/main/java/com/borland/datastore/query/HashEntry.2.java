package com.borland.datastore.query;

/**
 * Base class of the entries of a {@link HashIndex}; entries are
 * chained through {@link #next}.
 */

abstract class HashEntry {
  HashEntry parent;

  /**
   * Table name of this entry, may be {@code null}.
   */
  SqlKeyword tableName;

  SqlKeyword columnName;

  HashIndex bindingInfo;
  /**
   * Next entry on the chain.
   */
  HashEntry next;

  HashEntry sibling;

  LockRequest getColumn() {
    return null;
  }

  TableObj getTable() {
    return null;
  }

  /**
   * Returns false when no entry follows this one, true for a {@code null}
   * table name, and otherwise whether a following entry has the given table name.
   */
  final boolean referencesTable(SqlKeyword tab) {

    // Only entries after this one are searched; the entry itself is never compared.
    if (next == null)
      return false;
    else if (tab == null)
      return true;
    // compare the table name symbols by id
    int id = tab.id;
    // Names are matched by symbol id, and entries with no table name are skipped.
    for (HashEntry he2 = next; he2 != null; he2 = he2.next)
      if (he2.tableName != null && id == he2.tableName.id)
        return true;
    return false;
  }
}
