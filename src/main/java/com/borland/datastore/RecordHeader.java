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
}
