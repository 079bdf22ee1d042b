package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Handle paged reads from data/stream files, with buffer copying on
 * fragment boundaries.
 */
class RunReader {

  RunReader next;

  String path;
  private FileInputStream stream;
  private int mark;
  /**
   * One past the last valid byte in buffer. It equals base when a read returned nothing.
   */
  private int end;
  /**
   * Bytes returned by the last read. advance loads another page only while this equals
   * Table.BLOCK_SIZE, so a short read marks the last page of the file.
   */
  private int readCount;
  /**
   * Offset where every page is read in both buffers. The bytes before it hold a tail carried over
   * from the previous page.
   */
  private int base;
  private int blockSize;

  /*
   * The size of a record or fragment (within a stream).
   */
  int recordLength;

  /*
   * Pointer to current fragment within the buffer.
   */
  int pos;

  /*
   * Two buffers that are swapped when the rest of the current page is moved
   * in front of the next page read from the file.
   */
  private byte spare[];
  byte buffer[];

  /**
   * Advance source pointer.  Return false if end is reached and a block could
   * not be read.
   */
  final boolean advance() {

    // Each record is preceded by a 2 byte big-endian length; pos points just past that length.
    pos += recordLength + 2;
    // This count excludes the 2 byte length prefix, so the copy below moves remaining + 2 bytes.
    int remaining = end - (pos);

    /*
     * Load the next page when less than a block is left and the last read
     * filled a whole page.
     */
    if (remaining < blockSize && readCount == Table.BLOCK_SIZE) {

      // The unread tail, including its length prefix, is copied just before base in the spare
      // buffer so records spanning pages stay contiguous.
      System.arraycopy(buffer, pos - 2,
          spare, base - remaining - 2, remaining + 2);
      // Example: base 102 with 30 bytes left copies to spare offset 70, and pos becomes 72, just
      // past the copied prefix.
      pos = base - remaining;

      // Swap buffers.
      byte swap[] = buffer;
      buffer = spare;
      spare = swap;

      try {
        readCount = stream.read(buffer, base, Table.BLOCK_SIZE);
      } catch (IOException ex) {
        DataSetException.IOException(ex);
      }

      // A read of -1 or 0 leaves end at base, which makes the check below fail.
      end = readCount > 0 ? (base + readCount) : base;
    }

    if (end <= pos) {
      return false;
    }
    else {
      // Record length is read from the two bytes before pos, high byte first; bytes 0x01 and 0x2C
      // give 300.
      recordLength = (int) buffer[pos - 2] & 0xff;
      recordLength <<= 8;
      recordLength |= ((int) buffer[pos - 1] & 0xff);
      return true;
    }

  }

  /**
   * Close the stream and delete its file.
   */
  final void delete() {
    pos = -1;
    end = -1;
    try {
      if (stream != null) {
        stream.close();
        stream = null;
      }
      BlockStream.getAbsoluteFile(path).delete();
    } catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  /**
   * Open the file and read its first page.
   */
  final void open() {
    try {
      stream = new FileInputStream(path);
      readCount = stream.read(buffer, base, Table.BLOCK_SIZE);

      // An empty file leaves end at base, so advance finds no record.
      end = readCount > 0 ? (base + readCount) : base;

      // The first record's length prefix sits at base, so pos starts 2 bytes later.
      pos = base + 2;
      recordLength = (int) buffer[pos - 2] & 0xff;
      recordLength <<= 8;
      recordLength |= ((int) buffer[pos - 1] & 0xff);
    } catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  /**
   * Both buffers reserve blockSize + 2 bytes in front of each page so that
   * a partial record can be moved ahead of the next page.
   */
  RunReader(String path, int blockSize) {
    // The prefix area holds up to one block plus its 2 byte length, which is all advance ever
    // moves ahead of a page.
    this.base = blockSize + 2;
    this.blockSize = blockSize;
    this.path = path;
    // Each buffer is the prefix area followed by room for one full page.
    this.buffer = new byte[base + Table.BLOCK_SIZE];
    this.spare = new byte[base + Table.BLOCK_SIZE];
  }
}
