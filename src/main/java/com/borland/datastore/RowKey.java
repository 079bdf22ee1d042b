/*
 * Collects the bytes of one row and column value written as an output stream. Up to threshold
 * bytes are held in smallBuffer; once more arrive, the held bytes are replayed into streaming
 * mode, which fills blockBuffer and hands each full block to the StreamWriter through flushBlock.
 * writePos indexes the last written byte, so -1 means empty. initialize must run before writing,
 * and close flushes the last partial block.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

class RowKey extends OutputStream {
  byte[] smallBuffer;
  private int blockEnd;
  private int flushedPos;
  private int writePos;
  private byte[] blockBuffer;
  private Cursor cursor;
  private StreamWriter store;
  private int totalWritten;
  private int threshold;
  private int blockSize;
  private int blockIndex;
  private boolean streaming;
  long rowId;
  int columnNo;

  /**
   * Posts only the bytes added since the last flush, then asks the store to write block blockIndex
   * + 1 and opens a new window of blockSize bytes after writePos.
   */
  private void flushBlock() throws IOException {
    try {
      int length = writePos - flushedPos;
      totalWritten += length;
      if (length > 0)
        store.post(length);
      store.writeRow(this, ++blockIndex);
      flushedPos = writePos;
      blockEnd = writePos + blockSize;
    }
    catch (DataSetException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  void setBuffer(byte[] buffer, int position) {
    writePos = position - 1;
    blockBuffer = buffer;
    blockSize = ((ColumnWriter) store).position;
  }

  int getLength() {
    // While streaming only flushed bytes are counted, so before close the last partial block is
    // not included.
    return streaming ? totalWritten : writePos + 1;
  }

  public void close() throws IOException {
    if (streaming && writePos > flushedPos)
      flushBlock();
  }

  public void write(byte[] bytes, int offset, int length) throws IOException {
    if (streaming) {
      // Freshly initialized, blockEnd equals writePos (-1), so the first write flushes an empty
      // block to open the first window.
      int would = blockEnd - writePos;
      if (would == 0) {
        flushBlock();
        would = blockEnd - writePos;
      }

      while (length > would) {
        System.arraycopy(bytes, offset, blockBuffer, writePos + 1, would);
        offset += would;
        length -= would;
        writePos = blockEnd;
        flushBlock();
        would = blockEnd - writePos;
      }

      // small pieces are copied byte by byte
      if (length < 20) {
        for (int i = offset - 1, n = length + 1; --n > 0; ) {
          blockBuffer[++writePos] = bytes[++i];
        }
      }
      else {
        System.arraycopy(bytes, offset, blockBuffer, writePos + 1, length);
        writePos += length;
      }
    }
    else if (writePos + length >= threshold) {
      spillToCursor();
      write(bytes, offset, length);
    }
    else {
      System.arraycopy(bytes, offset, smallBuffer, writePos + 1, length);
      writePos += length;
    }
  }

  private void spillToCursor() throws IOException {
    int totalWritten = writePos + 1;
    if (cursor.cacheEnabled) {
      try {
        rowId = store.nextId();
      }
      catch (DataSetException ex) {
        // the previous row id is kept
      }
      columnNo = -1;
    }

    // initialize turns streaming off whenever threshold is positive, so it is switched on again
    // before replaying the held bytes; their count is taken first because initialize resets
    // writePos.
    initialize(cursor, store, rowId, columnNo);
    streaming = true;
    // put the ones we have into the streamer
    write(smallBuffer, 0, totalWritten);
  }

  public void write(int bite) throws IOException {
    if (streaming) {
      if (writePos >= blockEnd)
        flushBlock();
      blockBuffer[++writePos] = (byte) bite;
    }
    else if (writePos + 1 >= threshold) {
      spillToCursor();
      write(bite);
    }
    else
      smallBuffer[++writePos] = (byte) bite;
  }

  final void initialize(Cursor cursor, StreamWriter store, long idx, int columnNo) {
    this.cursor = cursor;
    this.store = store;
    rowId = idx;
    this.columnNo = columnNo;
    blockIndex = -1;
    writePos = blockEnd = flushedPos = -1;
    totalWritten = 0;
    if (threshold < 1)
      streaming = true;
    else
      streaming = false;
  }

  RowKey(int threshold) {
    this.threshold = threshold;
    if (threshold > 0)
      smallBuffer = new byte[threshold];
  }
}
