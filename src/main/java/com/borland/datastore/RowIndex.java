/*
 * Appends encoded row records to a chain of pages, building each record either in place in the
 * open page or in a scratch buffer. Callers call open (or initPageWriter) on a row set, then for
 * each row call selectBuffer, fill buffer from offset and call writeRecordHeader with the record
 * length; finish must come last. While no extra page is chained, each record is handed to the row
 * set through the cursor with beginInsert. Once a record fails to fit on a non-root page,
 * startNewPage links a fresh page and later records are laid out directly in it.
 */
package com.borland.datastore;

/**
 * Writes row records into the pages of an indexed store.
 */
class RowIndex {
  private CursorWrapper cursor;
  int offset;
  byte[] buffer;

  private BlockBuffer pageFile;
  private byte[] scratch;
  private RecordEncoder pageWriter;
  private int pendingCount;
  private int writePos;
  private boolean pageOpen;
  private int rootPage;
  private int currentPage;
  private int prefixSize;

  private RowSetImpl node;
  private int limit;
  private byte[] pageBuffer;
  private int pageEnd;

  /**
   * Logs the bytes written since dataEnd, moves dataEnd to writePos and passes pendingCount to
   * beginRowEdit for the page, then counts one more page on the row set.
   */
  private final void commitPage(int page) {
    this.node.markModified();
    flushPendingRange();
    this.pageFile.setDataEnd(writePos);
    this.node.beginRowEdit(page, pendingCount);
    ( (CountingBase) this.node).pageCount++;
  }

  /**
   * Allocates a page and links it after currentPage. An already chained page is committed first;
   * otherwise the node is reset before currentPage is reselected. The new page becomes current
   * with its previous link pointing back, and pendingCount starts at 1 for the row about to be
   * written.
   */
  private final void startNewPage() {
    int newpage = this.node.manager.allocatePage(node,
        this.node.owner, false);
    if (pageOpen) {
      commitPage(currentPage);
      this.node.beginModify();
      this.pageFile.selectPage(currentPage);
      this.node.markModified();
      pageFile.setNextPage(newpage);
    }
    else {
      // open leaves the node taken; it is let go of first, as flushPending does.
      this.node.reset();
      this.node.beginModify();
      this.pageFile.selectPage(currentPage);
    }
    pageOpen = true;
    this.node.markModified();
    this.pageFile.setNextPage(newpage);
    pageFile.initPage(newpage, true, false);
    pageFile.setPrevPage(currentPage);
    currentPage = newpage;
    pageBuffer = pageFile.data;
    pendingCount = 1; // 1st row written
    pageFile.page.markModified();
  }

  /**
   * Only the bytes past the recorded dataEnd are logged, and only when the node has an owner; with
   * writePos at or before dataEnd nothing is logged.
   */
  private final void flushPendingRange() {
    if (this.node.owner != null) {
      if (writePos > pageFile.dataEnd) {
        this.node.owner.table.logSetBytes(pageFile.page,
                              pageFile.dataEnd, writePos - pageFile.dataEnd);
      }
    }
  }

  /**
   * Completes the pending page writes.
   */
  final void finish() {
    if (pageOpen) {
      pageFile.setNextPage(0);
      commitPage(currentPage);
    }
    else if (this.pageWriter != null) {
      flushPending();
    }
    this.node.reset();
  }

  final void writeBytes(byte[] source, int start, int len, int suffixLen) {
    // Does not fit into the rest of the current page
    if ( (len - suffixLen + 3 + 9) >= (pageEnd - writePos)) {
      if (!pageOpen) {
        flushPending();
      }
      // On the root page the record goes to the row set through the cursor, and the writer reopens
      // at the row returned by findNextRow.
      if (currentPage == rootPage) {
        this.cursor.copyBytesIn(0, source, start, len);
        this.node.reset();
        this.node.beginInsert(this.cursor, true);
        open(node, this.node.findNextRow());
      }
      else {
        startNewPage();
        // Writing on a new page starts at offset 27, the same offset writeRecordHeader uses for a
        // new page.
        writePos = 27;
        pageWriter.setBuffer(pageBuffer, writePos);
        pageWriter.packChunk(source, start, len, 0);
        writePos = pageWriter.getWritePos();
      }
    }
    else {
      // markModified is called only for the first record since the last flush.
      if (pendingCount < 1) {
        this.node.markModified();
      }
      pageWriter.packChunk(source, start, len, suffixLen);
      writePos = pageWriter.getWritePos();
      pendingCount++;
    }
  }

  /**
   * Writes back the records queued on currentPage: under a fresh modify it logs them and sets
   * dataEnd, then moves the node to row index pendingCount and clears the count. Nothing happens
   * when no record is pending.
   */
  private final void flushPending() {
    if (pendingCount > 0) {
      this.node.reset();
      this.node.beginModify();
      pageFile.selectPage(currentPage);
      this.node.markModified();
      flushPendingRange();
      this.pageFile.setDataEnd(writePos);
      this.node.reset();
      this.node.moveToRowIndex(pendingCount);
      pendingCount = 0;
    }
  }

  final void writeRecordHeader(int len) {
    // Does not fit into the rest of the current page
    if ( (len + prefixSize) > (pageEnd - writePos)) {
      if (currentPage == rootPage) {
        this.cursor.copyBytesIn(0, scratch, 0, len);
        this.node.reset();
        this.node.beginInsert(this.cursor, true);
        open(node, this.node.findNextRow());
      }
      else {
        startNewPage();
        writePos = 27 + len + prefixSize;
        RecordEncoder.writeShortPrefixed(scratch, len, pageBuffer, 27);
      }
    }
    else if (pageOpen) {
      // Length prefix, then the record unless it was built in place
      pageBuffer[writePos] = (byte) (len >> 8);
      pageBuffer[writePos + 1] = (byte) len;
      // When buffer was pageBuffer, the record already sits after the prefix, so only the length
      // bytes are written here.
      if (buffer == scratch) {
        System.arraycopy(scratch, 0, pageBuffer, writePos + prefixSize, len);
      }
      writePos = writePos + len + prefixSize;
      pendingCount++;
    }
    else {
      this.cursor.copyBytesIn(0, scratch, 0, len);
      this.node.reset();
      this.node.beginInsert(this.cursor, true);
      writePos = pageFile.dataEnd;
    }
  }

  final void selectBuffer() {
    // Records are built directly in the open page while there is room,
    // otherwise in the scratch buffer
    if (pageOpen && writePos < limit) {
      buffer = pageBuffer;
      // offset leaves room for the length prefix that writeRecordHeader fills in afterwards.
      offset = writePos + prefixSize;
    }
    else {
      buffer = scratch;
      offset = 0;
    }
  }

  /**
   * writeBytes needs pageWriter, and only this method creates it, so use it instead of plain open
   * when writeBytes will be called.
   */
  final void initPageWriter(RowSetImpl row, int rowBase) {
    this.pageWriter = new RecordEncoder(null, row.chunkTable);
    open(row, rowBase);
  }

  /**
   * Binds the writer to a row set at page rowBase and resumes at that page's dataEnd. limit is the
   * last position where a full cursor row can still be built in place; for example, capacity 4096
   * and row size 200 give 3896. pageOpen and pendingCount are reset, so every open starts
   * unchained.
   */
  final void open(RowSetImpl row, int rowBase) {
    this.node = row;
    currentPage = rowBase;
    this.pageFile = this.node.pageBuffer;
    this.node.beginModify();
    pageFile.selectPage(rowBase);
    this.pageEnd = this.pageFile.capacity;
    writePos = pageFile.dataEnd;
    this.pageBuffer = pageFile.data;

    if (this.pageWriter != null) {
      this.pageWriter.setBuffer(pageBuffer, writePos);
    }
    rootPage = this.node.ownId;
    this.cursor = this.node.getCursorView();
    limit = this.pageEnd - this.cursor.getRowSize();

    scratch = new byte[this.cursor.getRowBytes().length];
    pageOpen = false;

    // The prefix width sets where in-place records start (offset) and how far writeRecordHeader
    // advances past each record.
    prefixSize = ((Cursor)this.cursor).buffer.flag
        ? 3
        : 2;
    pendingCount = 0;
  }
}
