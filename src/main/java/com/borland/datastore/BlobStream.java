package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Facilitates reading a BlobColumn
 */
public abstract class BlobStream extends InputStream {
  /**
   * Compared against the row set's page buffer to detect a stale page
   */
  int rowId;

  /**
   * Compared against the row set's db to detect a stale page
   */
  int dbId;

  /**
   * Index in pageBuffer just before the first byte of the current page
   */
  int pageStart;

  /**
   * Index in pageBuffer of the last byte of the current page
   */
  int pageEnd;

  /**
   * Length of the attached buffer slice
   */
  int pageLength;

  /**
   * Index in pageBuffer of the last byte read
   */
  int readPos;

  /**
   * Current buffer chunk
   */
  byte[] pageBuffer;

  /**
   * The total length of the Blob in bytes
   */
  private int blobLength;

  /**
   * The current page number being accessed
   */
  int pageIndex;

  /**
   * Page size of the current blob
   */
  private int pageSize;

  /**
   * Position saved by mark()
   */
  private int markPosition;

  /**
   * The column that owns this BlobStream
   */
  private ColumnWriter owner;

  /**
   * Reference to the column that owns this BlobStream
   */
  ColumnWriter ownerRef;

  int getBlobLength() {return blobLength;}

  /**
   * Offsets from blobLength - pageIndex * pageSize, capped at one page. With blobLength 10000,
   * pageSize 4096 and pageIndex 2, 1808 bytes remain, so pageEnd = pageStart + 1808. readPos
   * starts one before the slice so the first read lands on slice.getEnd.
   */
  final void attachPage(RecordBuffer slice, int pageNumber) {
    pageIndex = pageNumber;
    readPos = slice.getEnd - 1;
    pageBuffer = slice.data;
    pageStart = readPos;
    pageEnd = getBlobLength() - pageIndex * pageSize;
    if (pageEnd > pageSize) {
      pageEnd = pageStart + pageSize;
    }
    else
    {
      pageEnd = pageStart + pageEnd;
    }
    pageLength = slice.getEnd() - slice.getEnd;
  }

  /**
   * Decodes this blob as a String with the given decoder
   */
  String readString(StringDecoder sd) {
    try {
      // A negative pageIndex means no page is loaded, so the first load is forced.
      while (available() > 0 &&
             seekPage(pageIndex + 1, 0, pageIndex < 0)) {
        sd.decode(pageBuffer, readPos + 1, pageEnd - readPos);
        readPos = pageEnd;
      }
    }
    catch (IOException ioe) {
      DataSetException.IOException(ioe);
    }
    return sd.getDecodedString();
  }

  /**
   * This always throws. Callers reach it only after finding the store gone.
   */
  final void throwIfClosed() throws IOException {
    throw new IOException(Res.bundle.getString(69));
  }

  private final boolean isValidPosition(int pageNumber, int pos) {
    if (pageNumber > -1) {
      return pageIndex == -1 || pageNumber == 0 || pageNumber < pageIndex;
    }
    return false;
  }

  final boolean seekPage(int pageNumber, int pos, boolean force) throws IOException {
    if (ownerRef.owner == null) {
      throwIfClosed();
    }
    if (pageNumber > -1) {
      // Only a full page can have a successor. A partial page is the blob's last, so advancing
      // past it returns false.
      if (force || pageNumber == 0 || pageEnd - pageStart == pageSize) {
        try {
          if (loadPage(pageNumber)) {
            readPos += pos;
            return true;
          }
        }
        catch (DataSetException dse) {
          throw new IOException(dse.getMessage());
        }
      }
    }
    return false;
  }

  abstract boolean loadPage(int pageNumber);

  public void seek(int pos) throws IOException {
    if (ownerRef.owner == null) {
      throwIfClosed();
    }
    if (pos < 0) {
      pos = 0;
    }
    pageIndex = -1;
    readPos = pageEnd = -1;
    // A position on an exact page boundary stays at the end of the earlier page. For example, pos
    // 8192 with pageSize 4096 gives page 1, offset 4096, not page 2, offset 0. A blob whose length
    // is a multiple of the page size thus needs no page past its end.
    int newPos = pos % pageSize;
    int newPage = pos / pageSize;
    if (newPos == 0 && pos > 0) {
      newPage--;
      newPos = pageSize;
    }
    synchronized (ownerRef) {
      seekPage(newPage, newPos, true);
    }
  }

  final int remainingBytes() {
    return pageIndex < 0 ? getBlobLength() :
      getBlobLength() - pageIndex * pageSize - ((readPos > pageEnd ? pageEnd : readPos) - pageStart);
  }

  public int available() throws IOException {
    if (ownerRef.owner == null) {
      throwIfClosed();
    }
    return remainingBytes();
  }

  public boolean isOpen() {
    return ownerRef.owner != null;
  }

  /**
   * read() has already advanced readPos. The decrement reloads the page at the last consumed byte,
   * and the increment restores the pending position.
   */
  private final void rewindPage() throws IOException {
    --readPos;
    seekPage(pageIndex, readPos - pageStart, true);
    ++readPos;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    synchronized (ownerRef) {
      if (ownerRef.owner == null) {
        throwIfClosed();
      }
      int len2 = len;
      while (len > 0) {
        if (readPos + 1 > pageEnd) {
          if (!seekPage(pageIndex + 1, 0, isPageStale())) {
            break;
          }
        }
        // ensure that the page is current
        else if (ownerRef.rowSet.generation != dbId ||
                 ownerRef.rowSet.pageBuffer.rowId != rowId) {
          rewindPage();
        }
        int size = pageEnd - readPos;
        if (size > len) {
          size = len;
        }
        System.arraycopy(pageBuffer, readPos + 1, buf, off, size);
        off += size;
        len -= size;
        readPos += size;
      }
      // Returns -1 when nothing was copied, which includes a zero len.
      return (len2 == len ? -1 : len2 - len);
    }
  }

  private final boolean isPageStale() {
    return ownerRef.rowSet.generation != dbId ||
      ownerRef.rowSet.pageBuffer.rowId != rowId;
  }

  public int read() throws IOException {
    synchronized (ownerRef) {
      if (ownerRef.owner == null) {
        throwIfClosed();
      }
      ++readPos;
      if (readPos > pageEnd) {
        if (seekPage(pageIndex + 1, 0, isPageStale())) {
          // After the next page loads, readPos sits just before its first byte.
          ++readPos;
        }
        else {
          return -1;
        }
      }
      // ensure the indexed page is the page that's actually loaded
      else if (ownerRef.rowSet.generation != dbId ||
               ownerRef.rowSet.pageBuffer.rowId != rowId) {
        rewindPage();
      }
      return pageBuffer[readPos] & 255;
    }
  }

  public void mark(int pos) {
    // Stores the absolute offset consumed. The read limit is ignored.
    markPosition = getBlobLength() - remainingBytes();
  }

  public boolean markSupported() {
    return true;
  }

  public void reset() throws IOException {
    // With a mark of 0 and no page loaded, the stream is already at the start.
    if (markPosition != 0 || pageIndex > -1) {
      seek(markPosition);
    }
  }

  final void bind(ColumnWriter col, int length) {
    owner = ownerRef = col;
    blobLength = length;
    pageSize = col.getPosition();
    // Returns to the unloaded state, in which remainingBytes() reports the whole length.
    pageIndex = -1;
    pageStart = readPos = pageEnd = -1;
    rowId = -1;
  }

}
