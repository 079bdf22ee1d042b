/*
 * Cursor over a sort table's rows. A BaseCursor holds the current position, and the table answers
 * key searches and match scans. ordinals maps each visible column to an underlying column for
 * values, variants, key elements and row copies. Every move calls newGen before repositioning.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

class StoreCursor extends Cursor {
  private Table storage;
  BaseCursor positions;

  Column[] columns;
  int[] ordinals;
  /**
   * Set on the views a sort table hands out over its runs.
   */
  boolean sortView;

  public final int[] getOrdinals(boolean mapped, int count) {
    return mapped ? ordinals : super.getOrdinals(mapped, count);
  }

  /**
   * Columns that are not inherited are clones of the table's sort columns, with their names made
   * unique.
   */
  Column[] getColumnsCopy(boolean inherited) {
    if (inherited)
      return super.getColumnsCopy(inherited);
    else
      return makeColumnNamesUnique(storage.cloneSortColumns());
  }

  /**
   * Moves to the index that storage.nextMatch returns for the current index and count.
   */
  final boolean seekRow(int count) {
    newGen();
    return positions.seekIndex(storage.nextMatch(positions.getIndex(), count));
  }

  /**
   * A negative search result leaves the position unchanged and returns false.
   */
  final boolean findKey(byte[] key, int offset, int length) {
    newGen();
    int row = storage.search(key, offset, length);
    if (row < 0)
      return false;

    return positions.seekIndex(row);
  }

  public int compact() {
    return storage.memorySize(positions);
  }

  public void close() {
    storage.discardRows();
  }

  /**
   * Copies the mapped columns in ordinals order and returns the total bytes written. Example:
   * ordinals 2 and 0 writing 4 and 8 bytes return 12.
   */
  public int copyRow(byte[] rowData, int offset) {
    int start = offset;

    final int count = keyElements.length;

    getRowOffsets();

    for (int i = 0; i < ordinals.length; ++i)
      offset += copyTo(ordinals[i], rowData, offset);

    return offset - start;
  }

  public Variant getValue(int ordinal) {
    return super.getValue(ordinals[ordinal]);
  }

  public RowVariant getRowVariant(int ordinal) {
    return super.rowVariants[ordinals[ordinal]];
  }

  public BlobCodec getKeyElement(int ordinal) {
    return keyElements[ordinals[ordinal]];
  }

  public Column[] getColumns() {
    return columns;
  }

  public int getRowCount() {
    return positions.getCount();
  }

  public boolean findPosition(int pos) {
    newGen();
    return positions.seekIndex(pos);
  }

  /**
   * Reporting the position is refused with the not-supported error when the positions cursor
   * reports a read-only check.
   */
  public int getCurrentPosition() {
    if (positions.isReadOnlyCheck())
      throwNotSupported();

    return positions.getIndex();
  }

  public boolean prior() {
    newGen();
    return positions.previous();
  }

  public boolean next() {
    newGen();
    return positions.next();
  }

  /**
   * When already at index 0 it does not seek again; it only reports whether any rows exist.
   */
  public boolean first() {
    if (positions.getIndex() != 0)
      return findPosition(0);
    else
      return this.getRowCount() > 0;
  }

  /**
   * A cursor that reports the read-only check always counts as possibly holding duplicates.
   */
  public boolean hasDuplicates() {
    return positions.isReadOnlyCheck() || storage.hasDuplicates;
  }

  public boolean isMergeCursor() {
    return positions.isReadOnlyCheck();
  }

  /**
   * rowVariants ends with one untyped variant per codec. Each key element gets its own index as
   * keyIndex, so keyElements needs at least codecs.length entries.
   */
  StoreCursor(int firstArg, int secondArg, BlobCodec[] codecs, int keyCount, BaseCursor baseCursor,
              int options, StreamWriter keyBuffer, StringEncoder encoder, StringDecoder decoder,
              int flags, int[] ordinals, Column[] columns, Table storage) {
    super.initialize(firstArg, secondArg, codecs, keyCount, baseCursor, options, keyBuffer, encoder, decoder, flags, 0);
    super.allocateBuffer();
    super.rowVariants = CursorEvent.createRowVariants(columns);
    super.decoder = new StringDecoder(false);
    this.ordinals = ordinals;
    this.columns = columns;
    this.storage = storage;
    super.rowVariants = new RowVariant[codecs.length];

    for (int i = 0; i < super.rowVariants.length; ++i) {
      super.rowVariants[i] = new RowVariant();
      keyElements[i].keyIndex = i;
    }

    positions = baseCursor;
  }
}
