package com.borland.datastore;

/**
 * Plain holder of decoded record header fields, with no behavior.
 */
class RecordHeader {
  byte[] keyBytes;
  byte[] valueBytes;
  int valueLength;
  short flags;
  int keyLength;
  int pageNumber;
  long timestamp;
  int count;
  int size;
  /**
   * Fields of a logged row update read back from the log: the table and owner ids, the row key,
   * the parts still expected (pendingFlags bits 2 and 1 for mainData and extraData, 4 and 8 for
   * the short update to skip or capture in shortValue) and the bytes still to come.
   */
  int streamId;
  int ownerId;
  long key;
  int pendingFlags;
  byte[] mainData;
  byte[] extraData;
  short shortValue;
  int length;
}
