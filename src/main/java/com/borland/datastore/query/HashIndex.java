package com.borland.datastore.query;

/**
 * Each entry sits on three chains: nextInBucket links entries whose keys share a bucket,
 * nextSameKey links entries with an equal key behind the first one in the bucket, and nextEntry
 * keeps insertion order from head to tail.
 */
class HashIndex {
  private int bucketCount;
  private int hashMask;
  HashEntry[] buckets;
  int count;
  HashEntry head;
  HashEntry tail;
  HashIndex parent;

  /**
   * Find the entry for a name, optionally restricted to a qualifier. When nothing
   * is found here the parent indexes are searched.
   * <p>
   * @param key      The name key symbol index.
   * @param search   The qualifier to match, or null for any.
   * @param levels   An optional tracker, incremented for each parent searched.
   * @return The matching entry or null if nothing was found.
   */
  final HashEntry find(SqlKeyword key, SqlKeyword search, LevelTracker levels) {
    // The mask must be one less than a power-of-two bucket count for every masked offset to index
    // the array; with 16 buckets and mask 15, offset 37 lands in bucket 5.
    HashEntry eptr = buckets[key.offset & hashMask];
    if (eptr != null) {
      // Only the first entry of each key is on the bucket chain, so this stops at the head of that
      // key's same-key list.
      while (eptr != null && eptr.key.offset != key.offset)
        eptr = eptr.nextInBucket;
      if (eptr != null) {
        if (search != null) {
          // Entries with a null qualifier never match a given qualifier; they are found only when
          // search is null.
          while (eptr != null &&
              (eptr.qualifier == null || eptr.qualifier.offset != search.offset))
            eptr = eptr.nextSameKey;
        }
        if (eptr != null)
          return eptr;
      }
    }
    if (parent == null)
      return null;
    // The tracker is bumped before recursing, so it ends up equal to the number of parent indexes
    // searched.
    if (levels != null)
      levels.incrementLevel();
    return parent.find(key, search, levels);
  }

  /**
   * Find the table object with the given name that has a data set. When nothing
   * is found here the parent indexes are searched.
   *
   * @param search The lookup name symbol index.
   * @return       The TableObj instance or null if none was found.
   */
  final TableObj findTable(SqlKeyword search) {
    if (head != null) {
      // Assumes every entry in this index is also a TableObj; the cast back to HashEntry reaches
      // the insertion-order link.
      for (TableObj tptr = head.getTable(); ; tptr = ((HashEntry) tptr).nextEntry.getTable()) {
        // Tables are matched on their qualifier rather than their key, and only tables with a data
        // set count.
        if (tptr.qualifier.offset == search.offset && tptr.getDataSet() != null)
          return tptr;
        if (((HashEntry) tptr).nextEntry == null)
          break;
      }
    }
    if (parent != null)
      return parent.findTable(search);
    return null;
  }

  /**
   * Find an entry by name only.
   * <p>
   * @param  key  Name symbol index to find.
   * @return A reference to the entry with the requested name or null if nothing was found.
   */
  final HashEntry find(SqlKeyword key) {
    return find(key, null, null);
  }

  /**
   * Add all entries of another index to this one.
   * <p>
   * @param assets    The index to copy from.
   * @param rebind    Passed on to add for each entry.
   */
  final void addAll(HashIndex assets, boolean rebind) {
    // The next link is read before add, because add resets nextEntry on the entry it appends.
    for (HashEntry eptr = assets.head, next; eptr != null; eptr = next) {
      next = eptr.nextEntry;
      add(eptr, rebind);
    }
  }

  /**
   * Put an entry in the place of a registered one.
   * <p>
   * @param current   The registered entry to replace.
   * @param changed   The entry that takes its place.
   */
  final void replace(HashEntry current, HashEntry changed) {
    // Current must be registered in this index; the loops below assume they will find it and do
    // not stop on null.
    int bucket = current.key.offset & hashMask;
    HashEntry eptr = buckets[bucket];
    HashEntry prev;

    // replace current with changed in hash index structure.
    // 1. check if current is the first entry in the hash bucket.
    //    if so, replace it as the head-of-bucket entry with the new entry.
    // 2. if not find the entry with the same key in the bucket chain; if that is
    //    current, replace it in the bucket chain.
    // 3. otherwise find current in the same-key list of that entry and replace it
    //    with changed in that list.
    if (eptr == current) {
      buckets[bucket] = changed;
      changed.nextInBucket = current.nextInBucket;
      current.nextInBucket = null;
    } else {
      prev = eptr;
      while (eptr.key.offset != current.key.offset) {
        prev = eptr;
        eptr = eptr.nextInBucket;
      }
      if (eptr == current) {
        prev.nextInBucket = changed;
        changed.nextInBucket = current.nextInBucket;
        current.nextInBucket = null;
      } else {
        // Current is not the key head here, so it is searched for on the same-key list of that
        // head.
        while (eptr.nextSameKey != current)
          eptr = eptr.nextSameKey;
        eptr.nextSameKey = changed;
      }
    }
    // exchange the same-key links of the two entries:
    HashEntry nsk = changed.nextSameKey;
    changed.nextSameKey = current.nextSameKey;
    prev = changed;
    // This assumes changed's same-key chain leads back to changed; the walk does not stop on null.
    while (prev.nextSameKey != changed)
      prev = prev.nextSameKey;
    prev.nextSameKey = current;
    current.nextSameKey = nsk;

    // make the same swapping exchange for link list FIFO ordering:
    eptr = head;
    if (head == current) {
      head = changed;
    } else {
      while (eptr.nextEntry != current)
        eptr = eptr.nextEntry;
      eptr.nextEntry = changed;
    }
    nsk = changed.nextEntry;
    changed.nextEntry = current.nextEntry;
    prev = changed;
    // Same assumption for the insertion-order chain: following nextEntry from changed must come
    // back to changed.
    while (prev.nextEntry != changed)
      prev = prev.nextEntry;
    prev.nextEntry = current;
    current.nextEntry = nsk;
  }

  /**
   * Add an entry to the table.
   *
   * @param entry   The entry to add (with the key field already set).
   * @param chain   If true then chain this item to any previously-indexed items.
   * @return        True if this key was not already in this table, false if it is a dup.
   */
  final boolean add(HashEntry entry, boolean chain) {
    // Stale links from an earlier index are cleared first, so an entry may be added to several
    // indexes in turn.
    entry.nextSameKey = null;
    entry.nextInBucket = null;
    int key = entry.key.offset & hashMask;
    HashEntry next;
    boolean added = true;

    next = buckets[key];
    if (next != null) {
      // The loop ends either on the entry with the same key or after appending the new entry at
      // the bucket's tail, where the test below sees unequal keys.
      while (entry.key.offset != next.key.offset) {
        if (next.nextInBucket == null) {
          next.nextInBucket = entry;
          break;
        }
        next = next.nextInBucket;
      }
      if (entry.key.offset == next.key.offset) {
        added = false;
        // Without chain the duplicate is not reachable from the bucket and is found only through
        // the insertion-order list.
        if (chain) {
          entry.nextSameKey = next.nextSameKey;
          // The duplicate is inserted right after the key head, so later duplicates come before
          // earlier ones on the same-key list.
          next.nextSameKey = entry;
        }
      }
    } else {
      buckets[key] = entry;
    }
    // Duplicates are appended to the insertion-order list and owned by this index whether or not
    // they were chained.
    entry.owner = this;
    // append to the entry list.
    if (head == null) {
      head = entry;
      tail = entry;
      entry.nextEntry = null;
    } else {
      tail.nextEntry = entry;
      tail = entry;
      entry.nextEntry = null;
    }
    return added;
  }

  /**
   * Add a list of entries to the table.
   *
   * @param entries The entries to add.
   * @param back_chain If true then link by the same key.
   */
  final void addEntries(HashEntry[] entries, boolean back_chain) {
    for (int i = 0; i < entries.length; i++)
      add(entries[i], back_chain);
  }

  /**
   * Reset the index to an empty state and detach it from its parent.
   */
  final void clear() {
    int k;
    HashEntry ptr = head;

    parent = null;
    count = 0;

    // Only buckets holding a registered entry are reset, so clearing costs time proportional to
    // the entry count and not the bucket count.
    for (ptr = head; ptr != null; ptr = ptr.nextEntry) {
      k = ptr.key.offset & hashMask;
      buckets[k] = null;
      // The nextSameKey and nextEntry links of entries are left in place; add resets them when an
      // entry is reused.
      ptr.nextInBucket = null;
    }
    for (int i = 0; i < bucketCount; i++) {
    }
    tail = null;
    head = null;
  }

  /**
   * Construct a query hash index.
   * @param prefix The number of hash buckets.
   * @param hawsh Mask applied to symbol offsets to select a bucket.
   * @param parent The enclosing index, or null.
   */
  HashIndex(int prefix, int hawsh, HashIndex parent) {
    this.bucketCount = prefix;
    this.hashMask = hawsh;
    this.parent = parent;
    buckets = new HashEntry[prefix];
  }
}
