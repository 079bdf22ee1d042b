package com.borland.datastore.query;

/**
 * One link in a UniqueNameTable bucket chain; next is the following entry in the same bucket.
 */
class HashEntry {
  HashEntry next;
  ExprType value;
}
