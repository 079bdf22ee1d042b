package com.borland.datastore;

/**
* Block buffer held by the block cache, chained by block number in the
* cache's hash table.
*/

class LockRequest {
  /**
  * Sequence value of the block.
  */

  long sequence;

  /**
  * Context that owns the block.
  */

  DataStoreCursor store;

  /**
  * Block contents.
  */

  byte[] data;

  /**
  * Version of the owning context when the block was last used.
  */

  int contextVersion;

  /**
  * Lock flags.
  */

  int lockFlags;

  /**
  * Status flags.
  */

  int statusFlags;

  /**
  * Block number of record in segment. Set to -1 when released.
  */
  int blockNumber;

  /**
  * Segment the block belongs to.
  */

  BlobStore segment;

  /**
   * Next link for a recency chain; allocateBlock resets it to null when a request is reused.
   */
  LockRequest lruNext;

  /**
  * Hash slot next link.
  */

  LockRequest hashNext;

  /**
   * Next block on a transaction log's chain of dirty blocks.
   */
  LockRequest chain;

  /**
   * Bit 1 of statusFlags is the dirty flag that writeHeader sets.
   */
  final void clearDirty() {
     statusFlags &= ~1;
  }

  final void clearMarked() {
     statusFlags &= ~0x40;
  }

  final boolean matchesOwner(DataStoreCursor otherStore,
                             BlobStore otherSegment) {

    // True when both arguments are the same object, or when this block is the segment's header
    // block. Block 0 never matches as a header.
    if (otherStore == otherSegment) {
      return true;
    }
    else if (blockNumber != 0 && blockNumber == otherSegment.pageIndex) {
      return true;
    }
    else {
      return false;
    }
  }

  final boolean checkStorage() {
     return store.hasVersion(contextVersion);
  }

  /**
   * Zeroes the int at byte 11 and the short at byte 15, in the write buffer's table when one is
   * given and always in data, then marks the block dirty.
   */
  final void writeHeader(ContextHolder writeBuffer) {
    applySegmentFlags();
    if (writeBuffer != null) {
       writeBuffer.table.logUpdateIntValue(this , 11, 0);
       writeBuffer.table.logUpdateShort(this , 15, (short) 0);
    }
    Packer.packInt(data, 11, 0);
    Packer.packShort(data, 15, 0);
    statusFlags |= 1;
  }

  /**
   * Marks the block changed, with its segment's flags, as writeHeader does.
   */
  final void markModified() {
    applySegmentFlags();
    statusFlags |= 1;
  }

  /**
   * Drops the changed and to-be-written bits of a block whose storage was freed, so it is not
   * written back.
   */
  final void discard() {
    statusFlags &= ~5;
  }

  final void applySegmentFlags() {
    statusFlags |= segment.state;
  }

  LockRequest(int block, BlobStore storageAgent, byte[] storageBuffer,
              CountingBase store) {
    blockNumber = block;
    segment = storageAgent;
    data = storageBuffer;
    this.store = store;
  }
}
