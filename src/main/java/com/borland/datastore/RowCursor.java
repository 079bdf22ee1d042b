package com.borland.datastore;

/**
 * Cursor that appends rows taken from another cursor of a row store.
 */
class RowCursor extends Cursor {
  private CursorWrapper store;
  private RowIndex index2;
  int rowIndex;

  final int getFixedRowSize() {
    return this.store.getFixedRowSize();
  }

  /**
   * Copies the current row bytes of the other cursor to this cursor and adds
   * them as a new row.
   */
  final void appendFrom(CursorWrapper other) {
    Cursor c = other;
    int length = c.buffer.getLength();
    c.buffer.setPosition(0, length);
    // Copies the whole row of the other cursor, from its start, into this cursor's current row.
    copyBytesIn(rowIndex, c.buffer.data, c.buffer.getEnd, length);
    add();
  }

  public final void close() {
    this.index2.finish();
    this.store.close();
  }

  public void add() {
    // The index gets the row's distance from its start offset; refreshState then moves to the next
    // row.
    index2.writeRecordHeader(this.position - rowIndex);
    refreshState();
  }

  /**
   * Advances the index and takes its current row bytes and offset.
   */
  private final void refreshState() {
    index2.selectBuffer();
    rowBytes = index2.buffer;
    rowIndex = index2.offset;
    position = rowIndex;
  }

  public void allocateRow(int map) {
    writeKeyPrefix(store.table.nextSequence(), rowIndex, map);
  }

  RowCursor(CursorWrapper first) {
    super();
    initFrom(first, ((Cursor)first).buffer);
    this.store = first;
    index2 = new RowIndex();
    index2.initPageWriter(store.table, store.table.findNextRow());
    refreshState();
  }

}
