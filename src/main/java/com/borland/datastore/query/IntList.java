package com.borland.datastore.query;

/**
 * Growable list of int values: add appends, doubling the array from its initial five slots when
 * full, and copyTo copies the first count values into a target that must hold them.
 */
class IntList {
  int count;
  int[] values = new int[5];

  final void add(int value) {
    if (this.values.length == this.count) {
      int[] grown = new int[this.count * 2];
      this.copyTo(grown);
      this.values = grown;
    }

    this.values[this.count++] = value;
  }

  final void copyTo(int[] target) {
    System.arraycopy(this.values, 0, target, 0, this.count);
  }

  final int size() {
    return this.count;
  }
}
