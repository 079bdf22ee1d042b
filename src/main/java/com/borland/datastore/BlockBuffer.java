package com.borland.datastore;

/**
 * The page buffer of a RowSetImpl: the B-tree or data page currently selected, its header
 * fields and the operations that search, insert and delete entries on it.
 * Page header (see BlockLog.dumpBlockHeader): flags at 9, node end at 17, left and right sibling
 * at 19 and 23.
 */
class BlockBuffer {
  final StreamProperties metaData;
  final RowSetImpl cursor;
  private final RowSource rows;
  private final RecordEncoder encoder;
  final int bufferSize;

  LockRequest page;
  LockRequest block;
  byte[] data;
  int pageNo = -1;
  int pageIndex = -1;
  int rowId;
  int pageFlags;
  boolean compressed;
  boolean changed;
  int size;
  int capacity;
  int firstOffset;
  int headerEnd;
  int dataEnd;
  int skipCount;

  BlockBuffer(StreamProperties metaData, RowSetImpl cursor, RowSource rows, RecordEncoder encoder,
              int bufferSize) {
    this.metaData = metaData;
    this.cursor = cursor;
    this.rows = rows;
    this.encoder = encoder;
    this.bufferSize = bufferSize;
  }

  static int computeHeaderSize(boolean leaf, boolean root) {
    // PENDING: header size by page kind
    return 0;
  }

  final int getPageNo() {
    return pageNo;
  }

  final boolean isPage(int pageNo) {
    return page != null && this.pageNo == pageNo;
  }

  final int getPrevPage() {
    return Packer.unpackInt(data, 19);
  }

  final int getNextPage() {
    return Packer.unpackInt(data, 23);
  }

  final void setPrevPage(int pageNo) {
    Packer.packInt(data, 19, pageNo);
  }

  final void setNextPage(int pageNo) {
    Packer.packInt(data, 23, pageNo);
  }

  final void setDataEnd(int end) {
    dataEnd = end;
    Packer.packShort(data, 17, end);
  }

  final int getLeftPage() {
    // PENDING
    return -1;
  }

  final int getRightPage() {
    // PENDING
    return -1;
  }

  final int getLength() {
    // PENDING
    return 0;
  }

  void selectPage(int pageNo) {
    // PENDING: load the page through the store and read its header
  }

  void initPage(int pageNo, boolean leaf, boolean root) {
    // PENDING
  }

  void setRange(int start, int length) {
    // PENDING
  }

  void writeFreeSpace(int offset) {
    // PENDING
  }

  void writeHeader(CursorWrapper view, int total) {
    // PENDING
  }

  void compactPage(int rootPage) {
    // PENDING
  }

  int firstEntry() {
    // PENDING
    return 0;
  }

  boolean advanceCursor() {
    // PENDING
    return false;
  }

  boolean moveToPrevPage() {
    // PENDING
    return false;
  }

  boolean moveToNextPage() {
    // PENDING
    return false;
  }

  int searchPosition(CursorWrapper view) {
    // PENDING
    return 0;
  }

  int searchKey(CursorWrapper view) {
    // PENDING
    return 0;
  }

  int positionOf(CursorWrapper view) {
    // PENDING
    return 0;
  }

  int countBefore(int position, CursorWrapper view) {
    // PENDING
    return 0;
  }

  void writeRecord(CursorWrapper view, CursorWrapper main, int flags) {
    // PENDING
  }

  int deleteFrom(CursorWrapper view, CursorWrapper main, int flags, boolean force) {
    // PENDING
    return 0;
  }

  void writeBlock(byte[] block, int length) {
    // PENDING
  }

  void insertData(CursorWrapper view, CursorWrapper main, boolean split, boolean append) {
    // PENDING
  }
}
