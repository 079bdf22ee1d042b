package com.borland.datastore;

import java.beans.Beans;

/**
* Pool of in memory block buffers shared across segments. Buffers are kept in a
* slot cycle with a clock hand that picks slots for reuse, and are hashed by
* block number for lookup.
*/

class BlockCache {
  /**
   * Registered with the runtime when the cache is constructed.
   */
  private ShutdownThread shutdownHook;

  /**
  * Set to this cache unless the cache is dedicated.
  */

  BlockCache owner;

  /**
  * The head of the list of deltas.
  */

  private TimerDaemon deltaList;

  /**
  * The one and only cache.
  */

  private static BlockCache instance;

  /**
  * The insertion point in the slot cycle.
  */

  int clockHand;

  /**
  * Size of the lock request cache.
  */

  private int capacity;

  /**
  * Size of the hash table, a prime near
  * 1/4 the size of the cache.
  */

  private int hashSize;

  /**
  * Hash table of lock requests by the blockNumber owned.
  */

  private LockRequest[] hashTable;

  /**
  * Table of all the lock requests.
  */

  private LockRequest[] slots;

  static final void clearDeltasIfPresent() {
    BlockCache cache = getInstance();

    if (cache != null && cache.deltaList != null) {
      cache.deltaList.visitAll();
    }
  }

  /**
   * Clears lock bit 8, the pending mark set by flushAllBlocks.
   */
  final synchronized void clearPending(LockRequest lrid) {
    lrid.lockFlags = lrid.lockFlags & ~8;
  }

  /**
   * Appends this agent's pending blocks in slots 0 to length-1 to the write buffer; a negative
   * length covers the whole cache. Returns false when canFlush refused any of them.
   */
  final boolean flushBlocks(LogCursor writeBuffer, TableOwner storageAgent,
                            int length, boolean failOnPin) {
    RowBuffer lm = writeBuffer.logManager;
    int i = 0;
    int firstSkipped = 0;
    int skipped = 0;
    LockRequest rec;

    // Flush the cycle
    if (length < 0) {
      length = capacity;
    }

    // Each pass flushes at most one block, then resumes at the same slot.
    while (i < length) {
      // Locks are taken as writeLock, then the log manager, then this cache. Other code taking
      // them must keep this order.
      synchronized (writeBuffer.logManager.writeLock) {
        synchronized (writeBuffer.logManager) {
          synchronized (this) {
            for (; i < length; i++) {
              rec = slots[i];
              if (rec != null && rec.segment == storageAgent
                  && (rec.lockFlags & 8) != 0) {
                // Pending blocks with neither status bit 2 nor 4 only lose their pending mark.
                if ((rec.statusFlags & 6) != 0) {
                  try {
                    if (!canFlush(rec)) {
                      skipped++;
                      if (firstSkipped < 1) {
                        firstSkipped = i;
                      }

                      continue;
                    }

                    int blockNumber = rec.blockNumber;
                    int blockLength = LogCursor.blockLengthOf(rec.data);
                    writeBuffer.appendRawRecord(blockNumber,
                                                          rec.data,
                                                          blockLength);
                    clearPending(rec);
                  }
                  finally {
                    rec.lockFlags &= ~2;
                  }
                  // Leaves without advancing i, so all three locks are released between blocks. On
                  // the next pass this slot is passed over, because clearPending removed its
                  // pending bit. Skipped blocks keep theirs.
                  break;
                }
                rec.lockFlags &= ~8;
              }
            }
          }
        }
      }
    }

    return skipped == 0;
  }

  /**
   * Marks the agent's blocks as pending, then flushes them over the whole cache with the agent's
   * lock timeout set to 0. Blocks with bit 0x80 of data[10] set are never marked.
   */
  final boolean flushAllBlocks(LogCursor writeBuffer, TableOwner storageAgent,
                               long timeout) {
    int length = -1;
    int i = 0;
    RowBuffer lm = writeBuffer.logManager;

    // Mark the agent's blocks as pending in batches of 100 slots until the
    // whole cycle has been covered.
    while (true) {
      synchronized (this) {
        // With capacity 512 the batches end at 100, 200, 300, 400, 500 and 512. The cache lock is
        // released between batches.
        int n = i + 100;
        if (n > capacity) {
          n = capacity;
        }
        length = n;

        for (; i < n; i++) {
          LockRequest rec = slots[i];
          if (rec != null && rec.segment == storageAgent &&
              ( (rec.data[10] & 0x80) == 0)) {
            rec.lockFlags |= 8;
          }
        }

        if (n != capacity) {
          continue;
        }
      }

      storageAgent.setLockTimeout(0);

      return flushBlocks(writeBuffer, storageAgent, length, true);
    }
  }

  /**
  * Release all lock request slots that map to segment.
  *
  * @param segment segment to release
  * @param store context bound to segment, or null for all
  */

  final void releaseSegment(BlobStore segment, CountingBase store) {
    // Unlocked check first, then the slot is re-read under the lock because it may have changed in
    // between.
    for (int i = 0; i < capacity; i++) {
      LockRequest rec = slots[i];
      if (rec != null && rec.segment == segment) {
        synchronized (this) {
          rec = slots[i];
          if (rec != null && rec.segment == segment) {
            // A block awaiting propagation is copied on before its slot is dropped.
            if ( (rec.lockFlags & 1) != 0) {
              propagateBlock(rec, 3);
            }
            if (store == null ||
                (rec.store.isPositioned(store, rec) && store == rec.store)) {
              unhashBlock(rec);
              slots[i] = null;
              // -1 marks the request as released.
              rec.blockNumber = -1;
              rec.store = null;
            }
          }
        }
      }
    }
  }

  /**
  * Resets the segment's scan offset and flushes its blocks.
  *
  * @param segment segment to invalidate
  */

  final synchronized void invalidateSegment(BlobStore segment) {
    // -1 makes the next flushSegmentBlocks start from the clock hand.
    segment.offset = -1;
    flushSegment(segment, capacity);
  }

  /**
   * Refuses blocks awaiting propagation. Otherwise sets busy bit 2 and leaves it set even when
   * returning false, so callers must clear it.
   */
  private final boolean canFlush(LockRequest lrid) {
    if ((lrid.lockFlags & 1) != 0) {
      return false;
    }

    lrid.lockFlags |= 2;

    if (lrid.store.hasRow(lrid) &&
        (lrid.statusFlags & 4) == 4 &&
        (!(lrid.checkStorage() && lrid.store.isReadOnly()))) {
      return true;
    }

    return false;
  }

  /**
  * Flush the desired number of blocks of the specified storage agent. The
  * storage agent must be open.
  * @param storageAgent storage agent for search target
  * @param desiredLength desired number of blocks to flush
  * @param stateMask state mask to select modified blocks
  * @return actual number of blocks written
  */

  final synchronized int flushSegmentBlocks(BlobStore storageAgent,
                                            int desiredLength,
                                            int stateMask) {
    LockRequest rec = null;
    int length = 0;
    int i = 0;
    int n = 0;

    if (!storageAgent.isOpen()) {
      return 0;
    }

    i = storageAgent.offset;
    // Scans at most twice the desired count; for example 10 requested allows 20 slots. A negative
    // doubled value scans the whole cache.
    n = desiredLength << 1;
    if (n < 0) {
      n = capacity;
    }

    // offset is where the last scan stopped. An out of range value, such as -1 after
    // invalidateSegment, restarts from the clock hand.
    if (i < 0 || i > capacity) {
      i = clockHand;
    }

    int firstBlockNumber = i;
    try {
      do {
        // Each step moves to the next slot, wrapping at capacity, and the scan stops after one
        // full cycle.
        if (length >= desiredLength || --n <= 0) {
          break;
        }
        if (++i >= capacity) {
          i = 0;
        }
        rec = slots[i];
        if (rec != null && rec.segment == storageAgent &&
            (rec.statusFlags & stateMask) == stateMask) {
          if ( (rec.lockFlags & 1) != 0) {
            rec.lockFlags |= 2;
            if (rec.store.hasRow(rec)) {
              propagateBlock(rec, 2);
            }
          }

          if (canFlush(rec) && storageAgent.lockFor(rec)) {
            if ( (rec.lockFlags & 2) != 0) {
              rec.segment.bindRecord(rec);
              length++;
            }
          }

          rec.lockFlags &= ~2;
        }
      }
      while (i != firstBlockNumber);
    }
    finally {
      if (rec != null) {
        rec.lockFlags &= ~2;
      }
    }
    // Saved so the next call continues round the cycle from here.
    storageAgent.offset = i;
    return length;
  }

  /**
  * Flush the desired number of blocks for storage agent, first those with
  * status 6, then those with status 4.
  * @param storageAgent storage agent for search target
  * @param desiredLength desired number of blocks to flush
  * @return actual number of blocks flushed
  */

  final int flushSegment(BlobStore storageAgent, int desiredLength) {
    // Mask 6 first selects blocks with both status bits 2 and 4, and only when the agent has
    // length. The mask 4 pass then fills up to desiredLength.
    int n = 0;

    if (storageAgent.length > 0) {
      n = flushSegmentBlocks(storageAgent, desiredLength, 6);
    }
    if (n < desiredLength) {
      n += flushSegmentBlocks(storageAgent, desiredLength, 4);
    }
    return n;
  }

  /**
   * Writes out the modified blocks of the storage agent: through the write buffer's log as
   * flushAllBlocks does, or, without a write buffer, straight to the agent's storage.
   */
  final void flush(TableOwner storageAgent, LogCursor writeBuffer) {
    if (writeBuffer != null) {
      flushAllBlocks(writeBuffer, storageAgent, 0L);
    }
    else {
      flushSegment(storageAgent, capacity);
    }
  }

  /**
   * Puts 85 in the first and last byte. length must be at least 1.
   */
  static final byte[] newBlockData(int length) {
    byte[] block = new byte[length];
    block[0] = 85;
    block[length - 1] = 85;
    return block;
  }

  final synchronized LockRequest allocateBlock(int blockNumber, int length,
      BlobStore storageAgent, CountingBase context) {
    int sequence = 0;
    int retries = 0;
    int n = 0;
    byte[] buffer = null;
    int i = clockHand;
    LockRequest rec = null;

    // Advance the clock hand until an empty or reclaimable slot is found.
    while (true) {
      // The hand advances before use, so the slot after the last allocation is tried first.
      if (++clockHand >= capacity) {
        clockHand = 0;
      }

      sequence++;
      // Once more slots have been scanned than the cache holds, the cache grows by 128 slots.
      if (sequence > capacity) {
        // A full cycle found nothing to reclaim.
        if (retries < 10) {
          grow();
        }
        else {
          Thread.yield();
        }
      }

      LockRequest slot = slots[clockHand];
      if (slot == null) {
        break;
      }

      // A slot is only considered when lock bits 1 and 0x10 are both clear. Bit 2 marks it busy
      // while it is inspected.
      if ( (slot.lockFlags & 0x11) == 0) {
        slot.lockFlags |= 2;
        if (slot.segment.isAvailableFor(slot) && !slot.checkStorage() &&
            !slot.checkStorage()) {
          // Blocks with status bit 4 are bound to their segment before reuse.
          if ( (slot.statusFlags & 4) == 4) {
            slot.segment.bindRecord(slot);
          }

          // Reclaim it.
          unhashBlock(slot);
          buffer = slot.data;
          // For the same context the request object itself is reset and reused. Otherwise it is
          // detached and only its buffer is kept.
          if (slot.store == context) {
            rec = slot;
            rec.lockFlags = 0;
            rec.statusFlags = 0;
            rec.hashNext = null;
            rec.lruNext = null;
            rec.sequence = 0;
            rec.contextVersion = 0;
            rec.blockNumber = blockNumber;
            break;
          }
          slot.store = null;
          slot.segment = null;
          slot.data = null;
          break;
        }
      }
      // Reached when a slot was inspected but not reclaimed.
      slot.lockFlags &= ~2;
    }

    // A reclaimed buffer is kept only if it has exactly the requested length.
    if (buffer == null || buffer.length != length) {
      buffer = newBlockData(length);
    }

    if (rec == null) {
      rec = new LockRequest(blockNumber, storageAgent, buffer, context);
    }

    rec.segment = storageAgent;
    rec.data = buffer;
    rec.store = context;
    rec.contextVersion = context.version;
    // Every new or reused request starts with status bit 0x40 set; clearMarked removes it.
    rec.statusFlags |= 0x40;
    slots[clockHand] = rec;

    hashBlock(rec);
    return rec;
  }

  // Remove from hash chain
  private final void unhashBlock(LockRequest rec) {
    LockRequest prev = null;
    LockRequest slot;
    // Requires rec to be in its chain and blockNumber to be non-negative. A negative remainder
    // would be an invalid index.
    int i = rec.blockNumber % hashSize;
    slot = hashTable[i];
    if (slot == rec) {
      hashTable[i] = slot.hashNext;
    }
    else {
      do {
        prev = slot;
        slot = slot.hashNext;
      }
      while (slot != rec);

      prev.hashNext = slot.hashNext;
    }
    rec.hashNext = null;
  }

  // Add to hash chain
  private final void hashBlock(LockRequest rec) {
    // New entries go to the head of the chain.
    int i = rec.blockNumber % hashSize;
    if (hashTable[i] == null) {
      hashTable[i] = rec;
    }
    else {
      rec.hashNext = hashTable[i];
      hashTable[i] = rec;
    }
  }

  final synchronized void touchBlock(LockRequest rec) {
  }

  /**
  * Propagates the block if its owning context has it.
  * @param rec the block buffer to flush
  * @param options propagation option
  * @return true iff flushed
  */

  final boolean flushBlock(LockRequest rec, int options) {
    boolean flushed = false;
    rec.lockFlags |= 2;

    if (rec.store.hasRow(rec)) {
      propagateBlock(rec, options);
      flushed = true;
    }
    rec.lockFlags &= ~2;
    return flushed;
  }

  private final void propagateBlock(LockRequest rec, int options) {
    // Copy the block into the matching blocks of the next segment
    if ( (rec.lockFlags & 1) != 0) {
      // Targets are requests for the same block number with lock bit 4 set whose segment's next is
      // rec's segment. When rec's sequence is 0, the sequence is read from byte 1 of the copied
      // data. Bit 1 on rec is cleared whether or not anything was copied.
      LockRequest synchWith = getHashHead(rec.blockNumber);
      for (; synchWith != null; synchWith = synchWith.hashNext) {
        if (synchWith.blockNumber == rec.blockNumber &&
            (synchWith.lockFlags & 4) != 0 &&
            synchWith.segment.next == rec.segment) {

          System.arraycopy(rec.data, 0, synchWith.data, 0, rec.data.length);

          if (rec.sequence == 0) {
            synchWith.sequence = Packer.unpackLong(synchWith.data, 1);
          }
          else {
            synchWith.sequence = rec.sequence;
          }

          synchWith.lockFlags &= ~4;
        }
      }
    }
    rec.lockFlags &= ~1;
  }

  /**
  * Retrieval along hash table chain.
  */

  final LockRequest findBlock(int blockNumber, BlobStore storageAgent,
                              CountingBase rowContext) {
    LockRequest rec = hashTable[blockNumber % hashSize];
    while (rec != null &&
           (rec.blockNumber != blockNumber || rec.segment != storageAgent)) {
      rec = rec.hashNext;
    }

    if (rec == null) {
      return rec;
    }

    // A busy request (bit 2) is not returned. A request awaiting propagation (bit 1) is propagated
    // first, under the cache lock, after rechecking the busy bit.
    if ( (rec.lockFlags & 3) != 0) {
      if ( (rec.lockFlags & 2) != 0) {
        return null;
      }
      else {
        if ( (rec.lockFlags & 1) != 0) {
          synchronized (this) {
            if ( (rec.lockFlags & 2) == 0) {
              rec.lockFlags |= 2;
              if (rec.store.hasRow(rec)) {
                propagateBlock(rec, 1);
              }
              rec.lockFlags &= ~2;
            }
          }
        }
      }
    }

    // Stamps last use with the caller's version; checkStorage compares against it.
    rec.contextVersion = rowContext.version;

    if ( (rec.lockFlags & 2) != 0) {
      return null;
    }

    // Ownership changes under the cache lock, rechecked because the request may have been released
    // or reassigned meanwhile. A closed or matching owner is replaced directly; otherwise the
    // owner transfers it.
    if (rec.store != rowContext) {
      synchronized (this) {
        if (rec.store == null) {
          return null;
        }
        else if (rec.blockNumber != blockNumber || rec.segment != storageAgent) {
          return null;
        }
        else if (!rec.store.isOpen()) {
          rec.store = rowContext;
        }
        else if (rec.matchesOwner(rec.store, storageAgent)) {
          rec.store = rowContext;
        }
        else {
        	rec.store = rec.store.openCursor(rowContext, rec);
        }
      }
    }
    return rec;
  }

  /**
  * Returns the head of the hash chain for the block number.
  * @param blockNumber index of the block
  * @return possibly null lock request without context test
  */

  final LockRequest getHashHead(int blockNumber) {
    return hashTable[blockNumber % hashSize];
  }

  /**
   * Recursion re-inserts the tail first, so head insertion keeps the chain's order. Recursion
   * depth equals the chain length.
   */
  private final void rehashChain(LockRequest rec) {
    if (rec != null) {
      rehashChain(rec.hashNext);
      rec.hashNext = null;
      hashBlock(rec);
    }
  }

  /**
   * Only grows. Slots keep their positions, and the hash table is rebuilt at a prime near a
   * quarter of the new size; 640 gives nextPrime(160) = 163.
   */
  final synchronized void ensureCapacity(int targetCapacity) {
    if (targetCapacity > capacity) {
      LockRequest[] chains = hashTable;
      hashTable = new LockRequest[(hashSize = nextPrime(targetCapacity /
          4))];

      LockRequest[] sequence = new LockRequest[targetCapacity];

      // Set old members in the new set
      for (int i = 0; i < capacity; i++) {
        sequence[i] = slots[i];
      }

      // Switch these in
      slots = sequence;
      capacity = targetCapacity;

      // Hash them all
      for (int i = 0; i < chains.length; i++) {
        rehashChain(chains[i]);
      }
    }
  }

  private final void grow() {
    ensureCapacity(capacity + 128);
  }

  final void release() {
    shutdownHook.server = null;
    shutdownHook = null;
    TimerDaemon ml = deltaList;
    if (ml != null) {
      ml.shutdownAll();
    }
  }

  synchronized ShutdownListener getDeltas(ShutdownListener delta) {
    return TimerDaemon.findListenerOwner(deltaList, delta);
  }

  synchronized void setDeltas(ShutdownListener delta) {
    deltaList = TimerDaemon.removeListener(deltaList, delta);
  }

  synchronized void addDelta(ShutdownListener delta, long startTime) {
    deltaList = TimerDaemon.addListener(deltaList, delta, startTime);
  }

  BlockCache(int size, boolean dedicate) {
    installShutdownHook();
    clockHand = 0;
    // Sizes under 48 become 256 at design time and 512 otherwise. For 512 the hash size is
    // nextPrime(128) = 131.
    if (size < 48) {
      if (Beans.isDesignTime()) {
        size = 256;
      }
      else {
        size = 512;
      }
    }
    hashSize = nextPrime(size / 4);
    hashTable = new LockRequest[hashSize];
    capacity = size;
    slots = new LockRequest[capacity];
    // A dedicated cache leaves owner null.
    if (!dedicate) {
      owner = this;
    }
  }

  /**
   * Returns the smallest odd prime at least minimum, and 1 for minimum up to 1. Even values are
   * never returned, so 2 gives 3. Trial division by odd numbers stops near the square root.
   */
  private final int nextPrime(int minimum) {

    boolean even = false;
    boolean divides = false;

    int current = minimum;

    if (minimum <= 1) {
      return 1;
    }
    else {
      while (current < Integer.MAX_VALUE) {
        divides = false;
        int limit = current;
        if ( (even = (current & 1) == 0) == false) {
          int test = 3;
          // Odd divisors are tried up to about the square root
          while (test <= limit) {
            if (current % test == 0) {
              divides = true;
              break;
            }
            limit = current / test + 1;
            test += 2;
          }
          if (!divides) {
            return current;
          }
        }
        current++;
        continue;
      }
    }
    return -1;
  }

  static final int getCapacity() {
    if (instance == null) {
      return 0;
    }
    else {
      return instance.capacity;
    }
  }

  /**
   * Deregisters the hook, ignoring any failure, then starts the hook thread directly with its
   * server reference cleared.
   */
  private final void removeShutdownHook2() {
    if (shutdownHook != null) {
      try {
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      }
      catch (Throwable t) {

      }
      finally {
        shutdownHook.server = null;
        shutdownHook.start();
        shutdownHook = null;
      }
    }
  }

  private final void installShutdownHook() {
    try {
      shutdownHook = new ShutdownThread(this, true);
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
    catch (Throwable e) {
      removeShutdownHook2();
    }
  }

  static final BlockCache getInstance() {
    return instance;
  }

  /**
   * The instance is kept while deltas are registered. Returns whether no instance remains.
   */
  static final synchronized boolean releaseInstance() {
    // Throw instance away
    if (instance != null && instance.deltaList == null) {
      instance.removeShutdownHook2();
      instance = null;
    }
    return instance == null;
  }

  /**
   * An existing instance grows to at least size and never shrinks.
   */
  static final synchronized BlockCache getOrCreate(int size) {
    if (instance == null) {
      instance = new BlockCache(size, false);
    }
    instance.ensureCapacity(size);
    return instance;
  }
}
