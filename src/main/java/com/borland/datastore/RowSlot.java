/*
 * Holds the bytes, counters and flags of one row slot; within this class only the constructor
 * assigns fields.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

/**
 * Holds the bytes of one row slot of a row store.
 */
class RowSlot {
  int firstRow;
  int lastRow;
  int flags;
  int mark;
  int status;
  short columnCount;
  short version;
  byte[] rowData;
  RecordHeader state;
  boolean inserted;
  boolean modified;
  boolean deleted;
  IndexRef refactorLog;
  RowVariant[] rowValues;

  public RowSlot(CursorWrapper store, int alignedRow, IndexRef refactorLog) {
    super();
    // Registers this slot as the store's buffer2, then sizes rowData to the store's row byte
    // length.
    store.buffer2 = this;
    rowData = new byte[store.getRowBytes().length];
    this.refactorLog = refactorLog;
  }

}
