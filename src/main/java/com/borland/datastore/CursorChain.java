/*
 * Presents an array of cursors as one row sequence: first() restarts at the first cursor and
 * settles on the first one whose own first() succeeds, and next() keeps reading the current
 * cursor, moving on to the next non-empty one when it runs out. Each switch rebinds this cursor
 * through init to the active cursor's per-column key elements and row variants, so column reads
 * follow whichever cursor is active.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class CursorChain extends Cursor {

  private Cursor[] cursors;
  private Cursor current;
  private int index;

  public void close() {
    for (int i = 0; i < cursors.length; i++) {
      cursors[i].close();
    }
  }

  public void provideFieldBytes(int reference, int length) {
    if (current != null) {
      current.provideFieldBytes(reference, length);
    }
  }

  protected void getRowOffsets(int referenced) {
    if (current != null) {
      current.getRowOffsets(referenced);
    }
  }

  private final void openNext() {
    current = cursors[index++];
    int count = current.getColumnCount();
    BlobCodec[] keys = new BlobCodec[count];
    RowVariant[] rows = new RowVariant[count];
    for (int i = 0; i < count; i++) {
      rows[i] = current.getRowVariant(i);
      keys[i] = current.getKeyElement(i);
    }

    init(keys, rows);
  }

  /**
   * Empty cursors are skipped; the result is false only once the array is used up.
   */
  private final boolean openNextNonEmpty() {
    do {
      if (index >= cursors.length) return false;
      openNext();
    } while (!current.first());
    return true;
  }

  public Column[] getColumns() {
    return cursors[0].getColumns();
  }

  public boolean next() {
    return current.next() ? true : openNextNonEmpty();
  }

  public boolean first() {
    index = 0;
    return openNextNonEmpty();
  }

  CursorChain(Cursor[] cursors) {
    this.cursors = cursors;
  }
}
