package com.borland.datastore;

/**
 * Codec of the data column of a file stream's table: the bytes of one block of the file, as
 * many as fit in a row beside the key (StreamIndexView.createProperties).
 */
class BlockInfo extends BinaryColumn {
  BlockInfo(int length) {
    super(length);
  }
}
