package com.borland.datastore;

/**
 * A row handed from the log to a row set while a logged row change is applied: the log record's
 * header, the row bytes, and whether the row was inserted or already handled.
 */
class RowTransfer {
  RecordHeader header;
  byte[] bytes;
  int length;
  boolean inserted;
  boolean handled;
}
