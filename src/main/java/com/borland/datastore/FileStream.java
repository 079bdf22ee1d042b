package com.borland.datastore;

import java.io.IOException;

/**
 * A stream on a file stored in the store (DataStoreConnection.createFileStream/openFileStream).
 * It reads the file's blocks through the StreamIndexView of the file, which keeps the open
 * streams of the file in a chain, and writes through it too.
 */
public class FileStream extends BlobStream {
  DataStoreConnection connection;
  StreamIndexView streamView;
  // Next stream open on the same file (StreamIndexView chain).
  FileStream next;
  // Position kept while the file's table is closed and reopened.
  int savedPosition;
  // Generation of the file's row set when the current block was loaded.
  int generation;

  FileStream(DataStoreConnection connection, StreamIndexView view) {
    this.connection = connection;
    streamView = view;
    // Bound to the view's segment size before it joins the view's chain of the file's open
    // streams.
    bind(view, view.segmentSize);
    view.linkStream(this);
  }

  /**
   * The page number goes to the view unchanged; false means the view has no such block.
   */
  final boolean loadPage(int pageNumber) {
    return streamView.selectBlob(this, pageNumber);
  }

  public void write(byte[] data, int offset, int length) throws IOException {
    streamView.writeBlob(this, data, offset, length);
  }

  public void close() throws IOException {
    streamView.releaseStream(connection, this);
  }

  /**
   * Positions on the block of a write at offset; false if that block does not exist yet.
   */
  final boolean seekBlock(int offset, int position, boolean positioned) {
    // With no block at offset there is nothing to position in, and readPos is left as it is.
    if (!loadPage(offset)) {
      return false;
    }
    // Only the first block of a write starts inside the block; the later ones start at its head.
    if (positioned) {
      readPos += position;
    }
    return true;
  }
}
