package com.borland.datastore;

/**
 * Codec of the data column of a segmented stream's table (ColumnWriter.currentPage): the bytes of
 * one block of a file, as many as fit in a row beside the key (StreamIndexView.createProperties);
 * TailCodec is the one of a blob store (StreamWriter).
 */
class BlockInfo extends BinaryColumn {
  BlockInfo(int length) {
    super(length);
  }
}
