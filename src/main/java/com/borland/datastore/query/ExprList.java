/*
 * Provides a growable list of Ast nodes, backed by an array, for building query expressions. Lists
 * with the default capacity can be handed back with recycle and reused through obtain, from a free
 * list guarded by LOCK. Methods insert, append, remove and compact in place while keeping order.
 * The list can also be turned into a plain array or folded into a left-nested OR or AND tree.
 * After toArray or recycle the list may already sit in the pool, so the caller must stop using it.
 */
package com.borland.datastore.query;

class ExprList {
  final static int POOL_SIZE = 10;

  Ast[] items;
  private ExprList nextFree;
  /**
   * Head of a singly linked free list chained through nextFree; recycle only pushes lists whose
   * array length equals POOL_SIZE.
   */
  private static ExprList pool = null;

  /**
   * The first read skips the lock when the pool looks empty; the pool is read again under LOCK
   * because another thread may have taken that head in between. A new list gets POOL_SIZE slots.
   */
  static final ExprList obtain() {
    ExprList e = pool;
    if (e != null) {
      synchronized (LOCK) {
        e = pool;
        if (e != null) {
          pool = pool.nextFree;
          e.nextFree = null;
        }
      }
    }
    if (e == null) e = new ExprList();
    return e;
  }

  private final static Object LOCK = new Object();

  int size;

  ExprList() {
    this.items = new Ast[POOL_SIZE];
    this.size = 0;
  }

  ExprList(Ast item) {
    this.items = new Ast[1];
    items[0] = item;
    this.size = 1;
  }

  ExprList(Ast i0, Ast i1) {
    this.items = new Ast[2];
    items[0] = i0;
    items[1] = i1;
    this.size = 2;
  }

  ExprList(Ast i0, Ast i1, Ast i2) {
    this.items = new Ast[3];
    items[0] = i0;
    items[1] = i1;
    items[2] = i2;
    this.size = 3;
  }

  /**
   * An empty array is swapped for one slot, because add doubles the length and would get zero
   * slots from a zero-length array; otherwise the caller's array is kept as the backing store.
   */
  ExprList(Ast[] items) {
    if (items.length == 0) {
      this.items = new Ast[1]; 
    }
    else {
      this.items = items;
    }
    this.size = items.length;
  }

  static final ExprList wrap(Ast[] items) {
    ExprList e = ExprList.obtain();
    e.addAllArray(items);
    return e;
  }

  /**
   * Doubles the capacity when full, e.g. a full 10-slot list grows to 20 before the item is
   * stored.
   */
  final void add(Ast item) {
    if (size == items.length) {
      Ast[] newItems = new Ast[size * 2];
      System.arraycopy(items, 0, newItems, 0, size);
      items = newItems;
    }
    items[size++] = item;
  }

  final void clear() {
    for (int i = 0; i < size; i++) {
      items[i] = null;
    }
    size = 0;
  }

  final void addAllArray(Ast[] ary) {
    // base is taken before makeGap, which raises size by the number of items being added.
    int base = size;
    makeGap(size, ary.length);
    for (int i = 0; i < ary.length; i++) {
      items[base + i] = ary[i];
    }
  }

  final void addAllList(ExprList lst) {
    int base = size;
    makeGap(size, lst.size);
    for (int i = 0; i < lst.size; i++) {
      items[base + i] = lst.items[i];
    }
  }

  final void insert(int i, Ast item) {
    makeGap(i, 1);
    items[i] = item;
  }

  /**
   * Opens gap slots at index i by shifting the tail right, growing when needed to size*2+gap and
   * copying only the prefix before i into the new array. Example: size 3, length 3, insert(1, x):
   * the new length is 7, items[0] is copied, then items[1..2] move to 2..3, and size becomes 4
   * before x is stored at 1.
   */
  final void makeGap(int i, int gap) {
    Ast[] newItems;
    if (size + gap <= items.length) {
      newItems = items;
    }
    else {
      newItems = new Ast[size*2+gap];
      if (i > 0) System.arraycopy(items, 0, newItems, 0, i);
    }
    int len = size - i;
    if (gap < 0) {
      len--; // don't copy over removed items
    }
    if (gap != 0 && len > 0) {
      System.arraycopy(items, i, newItems, i+gap, len);
    }
    size += gap;
    if (items != newItems) {
      items = newItems;
    }
  }

  /**
   * Matches by reference, not equals; each match closes its slot by shifting the tail left and
   * clearing the freed last slot.
   */
  final void remove(Ast item) {
    if (item == null) {
      return;
    }
    for (int i = 0; i < size; i++) {
      if (items[i] == item) {
        size--;
        if (i < size) {
          System.arraycopy(items, i+1, items, i, size-i);
        }
        items[size] = null;
      }
    }
  }

  /**
   * Indices must be distinct and below size, and the list must hold no other nulls, because the
   * compaction pass treats every null as removed. Example: size 5, indices {1,3} leaves items 0, 2
   * and 4 in slots 0 to 2 and clears slots 3 and 4.
   */
  final void removeIndices(int[] indices) {
    int len = indices.length;
    for (int i = 0; i < len; i++) {
      items[indices[i]] = null;
    }
    size -= len;
    int delta = 0;
    for (int i = 0; i < size; i++) {
      items[i] = items[i+delta];
      if (items[i] == null) {
        delta++;
        i--; // stay on current element next iteration
      }
    }
    for (int i = 0; i < len; i++) {
      items[size+i] = null;
    }
  }

  final void removeAt(int ix) {
    size--;
    if (ix < size) {
      System.arraycopy(items, ix+1, items, ix, size-ix); 
    }
    items[size] = null;
  }

  /**
   * Drops null entries and keeps order, e.g. [a, null, b] becomes [a, b] with size 2.
   */
  final void compact() {
    int delta = 0;
    for (int i = 0; i < size; i++) {
      if (items[i] == null) {
        delta++;
      }
      else {
        items[i-delta] = items[i];
      }
    }
    for (int i = size - delta; i < size; i++) {
      items[i] = null;
    }
    size -= delta;
  }

  /**
   * A full backing array is returned as is, with no copy and no recycle. Otherwise a trimmed copy
   * is returned and this list goes back to the pool.
   */
  final Ast[] toArray() {
    Ast[] ary;
    if (items.length == 0) {
      return null;
    }
    else if (items.length == size) {
      ary = items;
    }
    else {
      ary = new Ast[size];
      System.arraycopy(items, 0, ary, 0, size);
      recycle();
    }
    return ary;
  }

  /**
   * Clears every slot, not just those below size. Lists of any other length, such as those from
   * the sized constructors or ones that grew, are not pooled.
   */
  final void recycle() {
    for (int i = 0; i < items.length; i++) {
      items[i] = null;
    }
    size = 0;
    if (items.length == POOL_SIZE) {
      synchronized(LOCK) {
        nextFree = pool;
        pool = this;
      }
    }
  }

  final static Ast[] arrayOf(ExprList unit) {
    if (unit != null) {
      return unit.toArray();
    }
    else {
      return null;
    }
  }

  /**
   * Builds a left-nested tree, e.g. [a, b, c] gives or(or(a, b), c); with one item that item is
   * returned unchanged.
   */
  Ast foldOr(AstFactory astFactory) {
    Ast or = items[0];
    for (int i = 1; i < size; i++) {
      or = astFactory.newOr(0, or, items[i]);
    }
    return or;
  }

  Ast foldAnd(AstFactory astFactory) {
    Ast and = items[0];
    for (int i = 1; i < size; i++) {
      and = astFactory.newAnd(0, and, items[i]);
    }
    return and;
  }

}
