/*
 * Hash set of expressions keyed by column name that gives each registered expression a unique
 * name. register names unnamed expressions CALC_1, CALC_2 and so on. On a clash it renames the
 * expression to its original name plus a counter that restarts at 1 on each call, so a second "A"
 * becomes "A1", or "A2" if "A1" is taken.
 */
package com.borland.datastore.query;

class UniqueNameTable {
  private static class HashEntry {
    HashEntry next;
    ExprType value;
  }

  HashEntry[] buckets;
  Object prefix;
  int prefixCounter;
  int generatedCounter;
  int mask;
  int size;

  final SqlKeyword nextName() {
    return this.prefix == null ? SqlKeyword.fromString("CALC_" + String.valueOf(++this.generatedCounter)) : SqlKeyword.fromString(this.prefix.toString() + String.valueOf(++this.prefixCounter));
  }

  final void register(ExprType expr) {
    this.prefixCounter = 0;
    this.prefix = expr.getColumnName();
    if (this.prefix == null) {
      expr.setColumnName(this.nextName());
    }

    HashEntry entry = new HashEntry();
    entry.value = expr;
    int bucket;
    // On a clash the expression gets a new numbered name and is hashed again.
    do {
      // The mask keeps the hash inside the table; bucket -1 forces another pass with the new name.
      bucket = expr.getColumnName().hashCode() & this.mask;
      HashEntry existing = this.buckets[bucket];
      if (existing != null) {
        while(existing != null && !existing.value.getColumnName().equals(expr.getColumnName())) {
          existing = existing.next;
        }

        if (existing == null) {
          entry.next = this.buckets[bucket];
        } else {
          expr.setColumnName(this.nextName());
          bucket = -1;
        }
      }
    } while(bucket < 0);

    this.buckets[bucket] = entry;
  }

  // The bucket count is a power of two so that a mask selects the bucket.
  UniqueNameTable(int capacity) {
    // bits is one more than the bit length of capacity: capacity 5 gives bits 4, 16 buckets and
    // mask 15, and capacity 0 gives 2 buckets.
    int bits = 1;

    while(capacity != 0) {
      capacity >>= 1;
      ++bits;
    }

    int tableSize = 1;

    for(int i = 0; i < bits; ++i) {
      tableSize <<= 1;
    }

    this.size = tableSize;
    this.mask = tableSize - 1;
    this.buckets = new HashEntry[tableSize];
  }
}
