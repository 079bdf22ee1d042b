package com.borland.datastore.query;

/**
 * Base class of the entries of a {@link HashIndex}; entries are
 * chained through {@link #nextSameKey}.
 */

abstract class HashEntry {
  // The piece this class was joined from named this link and nextEntry "parent" and "sibling";
  // which of the two is the bucket link and which the insertion-order link could not be told from
  // the code. HashIndex's names are used.
  HashEntry nextInBucket;

  /**
   * Table name of this entry, may be {@code null}.
   */
  SqlKeyword qualifier;

  SqlKeyword key;

  HashIndex owner;
  /**
   * Next entry on the chain.
   */
  HashEntry nextSameKey;

  HashEntry nextEntry;

  ColumnDescriptor getColumn() {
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
    if (nextSameKey == null)
      return false;
    else if (tab == null)
      return true;
    // compare the table name symbols by id
    int id = tab.offset;
    // Names are matched by symbol id, and entries with no table name are skipped.
    for (HashEntry he2 = nextSameKey; he2 != null; he2 = he2.nextSameKey)
      if (he2.qualifier != null && id == he2.qualifier.offset)
        return true;
    return false;
  }
}
