package com.borland.datastore;

/**
 * Codec of the data column of a segmented stream's table (ColumnWriter.currentPage): the bytes of
 * one block of a file, as many as fit in a row beside the key (StreamIndexView.createProperties);
 * TailCodec is the one of a blob store (StreamWriter).
 */
class BlockInfo extends BinaryColumn {
  /**
   * The block's bytes fill the rest of the row as they are, with no header (appendBytes), as
   * TailCodec's do.
   */
  int fixedSize() {
    // The fixed size is the whole maximum length, so every stored block takes the full column.
    return maxLength;
  }

  BlockInfo(int length) {
    super(length);
  }
}
