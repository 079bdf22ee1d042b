package com.borland.datastore;

/**
* A BlobStream that reads its pages through a block, falling back to the
* block's previous block for page 0.
*/

class BlobStreamImpl extends BlobStream {
  //Instance Declarations...
  
  /**
   * Block number
   */
  long blockNumber;
  /**
   * Block index
   */
  int blockIndex;
  /**
   * Block that pages are read through
   */
  private StreamWriter currentBlock;
  /**
   * Connection
   */
  DataStoreConnection connection;
  
  /**
   * Reads the given page through the current block. For page 0 the previous
   * block is tried when the current block fails, and becomes the current block.
   * @param pageBufferParam page to read
   * @return true if the page was read and false otherwise
   */
  final boolean loadPage(int pageBufferParam) {
    // The result of writeRowData decides whether the page counts as read.
    if (currentBlock.writeRowData(this, pageBufferParam)) {
      return true;
    }
    else if (pageBufferParam == 0 && currentBlock.previous != null) {
      currentBlock = currentBlock.previous;
      ownerRef = currentBlock;
      return currentBlock.writeRowData(this, pageBufferParam);
    }
    return false;
  }

  /**
   * Initialize the blob stream with block information
   * @param block block to read through
   * @param currentBlock block number
   * @param currentBlockIndex block index
   * @param pageBuffer
   */
  void initialize(StreamWriter block, long currentBlock, int currentBlockIndex, int pageBuffer) {
    // The block is both bound in the superclass and kept as the block pages are read through.
    // blockNumber and blockIndex are only stored.
    super.bind(block, pageBuffer);
    this.blockNumber = currentBlock;
    this.blockIndex = currentBlockIndex;
    this.currentBlock = block;
  }
}
