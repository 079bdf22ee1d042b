package com.borland.datastore;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

/**
 * Collects the bytes of a serialized column value (SerializableType). A value that stays within
 * the inline limit is taken from buffer; a longer one goes to the blob store of the row, between
 * firstPage and lastPage (-1 once it is stored completely).
 */
class BlobOutputStream extends OutputStream {
  byte[] buffer;
  int firstPage = -1;
  int lastPage = -1;
  private int count;
  private final int inlineLimit;
  private Cursor cursor;
  private StreamWriter blobStore;
  private ContextHolder context;
  private int ordinal;

  BlobOutputStream(int inlineLimit) {
    this.inlineLimit = inlineLimit;
    // The buffer is never smaller than 256 bytes, so a limit of 100 still gets 256 bytes and
    // writes past the limit are kept in memory until close.
    buffer = new byte[inlineLimit > 256 ? inlineLimit : 256];
  }

  /**
   * Starts a new value for column ordinal of the cursor's row.
   */
  void open(Cursor cursor, StreamWriter blobStore, ContextHolder context, int ordinal) {
    this.cursor = cursor;
    this.blobStore = blobStore;
    this.context = context;
    this.ordinal = ordinal;
    // Reuse keeps the grown buffer and clears only the count and the page range left by the
    // previous value.
    count = 0;
    firstPage = -1;
    lastPage = -1;
  }

  int getLength() {
    return count;
  }

  public void write(int b) {
    ensureCapacity(count + 1);
    buffer[count++] = (byte) b;
  }

  public void write(byte[] b, int offset, int length) {
    ensureCapacity(count + length);
    System.arraycopy(b, offset, buffer, count, length);
    count += length;
  }

  /**
   * A value longer than inlineLimit is written to the blob store under a new id, which firstPage
   * keeps; lastPage stays -1, the value being stored completely.
   */
  public void close() {
    // A value of at most inlineLimit bytes, or any value when there is no blob store, stays in
    // buffer and firstPage stays -1.
    if (count > inlineLimit && blobStore != null) {
      long id = blobStore.nextId();
      blobStore.writeStreamBlob(id, StreamWriter.UNKNOWN, new ByteArrayInputStream(buffer, 0, count));
      // The id is narrowed to an int.
      firstPage = (int) id;
      lastPage = -1;
    }
  }

  private void ensureCapacity(int size) {
    if (size > buffer.length) {
      // The buffer doubles, or grows to size when that is larger: with 256 bytes, a total of 300
      // gives 512 and a total of 1000 gives 1000.
      byte[] grown = new byte[Math.max(size, buffer.length * 2)];
      System.arraycopy(buffer, 0, grown, 0, count);
      buffer = grown;
    }
  }
}
