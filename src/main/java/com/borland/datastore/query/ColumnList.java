package com.borland.datastore.query;

/**
 * A growable list of column descriptors.
 */
class ColumnList {

  ColumnDescriptor[] items;
  int size;

  /**
   * Produce a new vector holding all items from this collection.
   */
  final ColumnDescriptor[] toArray() {
    ColumnDescriptor[] hds = new ColumnDescriptor[size];
    for (int i = 0; i < size; ++i)
      hds[i] = items[i];
    return hds;
  }

  /**
   * Update the heap allocation to match the specified increase in capacity.
   * <p>
   * @param  rhs  The added capacity count.
   */
  private final void ensureCapacity(int rhs) {

    // An empty list that asks to grow by zero gets 5 slots so that add still has room.
    if (rhs + size == 0)
      rhs = 5;

    if (rhs + size > items.length) {
      ColumnDescriptor[] hds = new ColumnDescriptor[rhs + size];
      System.arraycopy(items, 0, hds, 0, size);
      items = hds;
    }
  }

  /**
   * Eliminate gaps and reduce the array to the effective list size.
   */
  final void compact() {

    int i, j = -1;

    for (i = 0; i < size; ++i) {
      if (items[i] == null)
        continue;
      // J is the last kept slot, so non-null items slide down in order: [a,null,b] becomes [a,b]
      // with size 2.
      items[++j] = items[i];
    }
    for (i = j + 1; i < size; ++i)
      items[i] = null;

    size = j + 1;
  }

  /**
   * Pass the given value and its position in this list to every item.
   */
  final void assignPositions(int tabs) {

    int i = 0;

    for (; i < size; ++i)
      items[i].setIndexAndHash(tabs, i);
  }

  /**
   * Collect the keys of all items in this list.
   */
  final int[] getKeys() {

    final int[] keys = new int[size];

    for (int i = 0; i < size; ++i)
      keys[i] = items[i].hash;

    return keys;
  }

  /**
   * Eliminate the element at index and shift any trailing items to reclaim.
   * <p>
   * @param  index  The index to remove.
   */
  final void removeAt(int index) {
    // Index must be below size; the vacated last slot is nulled.
    --size;
    for (int i = index; i < size; ++i)
      items[i] = items[i + 1];
    items[size] = null;
  }

  /**
   * Append a copy of the content in another array.
   */
  final void addAll(ColumnList list) {
    ensureCapacity(list.size);
    System.arraycopy(list.items, 0, items, size, list.size);
    size += list.size;
  }

  /**
   * Add an entry to the end of the list.
   * <p>
   * @param  item  The item to add to the list.
   */
  final void add(ColumnDescriptor item) {
    if (items.length == size)
      ensureCapacity(size);
    items[size++] = item;
  }

  ColumnList(int length) {
    this.items = new ColumnDescriptor[length];
    this.size = 0;
  }
}
