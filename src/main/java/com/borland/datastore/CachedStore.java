/*
 * Manages a block-structured log file, optionally duplicated to a mirror file. Each block carries
 * a 9-byte header (salt, store number, 16-bit block key, used length), and its last byte is kept
 * out of record data. Records are appended into the in-memory tail block held in current, spilling
 * into fresh blocks from the shared BlockCache, and are read forward with readRecord and readBytes
 * or backward with findPreviousRecord. Every position is a long with the store number in the high
 * 32 bits and the file offset in the low 32. Dirty blocks reach disk through flushUpTo, bindRecord
 * and commitTx, and on open, openStreams or reopenStreams run before seekPosition scans for the
 * last valid block, repairs the mirror and positions the tail.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.EventMulticaster;

/**
 * Every pool lookup passes this store as owner, and the predicates below (lockFor, isPositioned,
 * removeRow, isEvictableNow) answer from pins, the tail block and flush state whether a block of
 * this store may leave the cache.
 */
class CachedStore extends BlobStore {
    /**
     * Shared by all instances; only unpackHeader uses it, and that method is static synchronized,
     * so its decodes do not interleave.
     */
    private static StringDecoder decoder;

    static {
        decoder = new StringDecoder(true);
    }

    /**
     * When true, writeDirtyBlock, flushStreams, seekPosition and prepareRead skip their disk work,
     * and isEvictableNow keeps every block of an active store in the cache.
     */
    boolean readOnly;
    private String primaryName;
    private String mirrorName;
    private BlockStream primaryStream;
    private BlockStream mirrorStream;
    /**
     * Equals storeNumber shifted into the high 32 bits once initState runs; appendBytes adds
     * in-file offsets to it.
     */
    private long baseOffset = -1L;
    /**
     * Written at header offset 1 of every block this store allocates, checked on each read, and
     * placed in the high half of every returned position.
     */
    int storeNumber = -1;
    private byte[] spareBuf;
    private byte[] zeroBuf;
    /**
     * Block most recently loaded or allocated; isEvictableNow and removeRow both single it out.
     */
    private int currentBlock = -1;
    /**
     * Blocks numbered at or above this stay in the cache; setSyncMode switches it between
     * flushedBlock and Integer.MAX_VALUE.
     */
    private int syncLimit = Integer.MAX_VALUE;
    /**
     * Starts at maxSize less 10 bytes per block, drops by blockSize for each started block and by
     * the offset passed to appendRecord; hasFreeSpace compares against it.
     */
    private int freeBytes;
    private int maxSize;
    /**
     * Only its low 16 bits are kept; written at header offset 1 and compared on each readBlock.
     */
    private int headerSalt;
    private int blockSize;
    private int maxRecord;
    /**
     * blockSize - 1: the largest used length a valid header may carry, and the fill level at which
     * appendBytes starts a new block.
     */
    private int blockLimit;
    /**
     * Next block number flushUpTo will write; blocks below it have already been written.
     */
    private int flushedBlock;
    /**
     * The tail block: flags holds its block number (-1 when none), usedCount the bytes used
     * including the 9-byte header, and data the cached bytes.
     */
    StorageNode current;
    /**
     * Scratch node that flushUpTo loads each block into; appendRecord creates it, so it must be
     * set before any flush, and advanceBlock flushes only when it is non-null.
     */
    private StorageNode pendingRef;
    /**
     * Singly linked list of nodes whose blocks isEvictableNow keeps in the cache.
     */
    private StorageNode pinList;
    /**
     * Set only while flushUpTo runs; during that time blocks with status bit 4 are not evictable.
     */
    private boolean flushing;
    private boolean initialized;
    /**
     * Picks the slot for the next tail snapshot in prepareRead: true means the block after the
     * tail, false its own slot. prepareRead toggles it and startBlock resets it to true.
     */
    private boolean newBlock = true;
    private BlockCache bufferPool;
    private EventMulticaster listeners;
    private transient BlockTransform cacheListener;
    /**
     * Shared by all instances and used only in packHeader, which is static synchronized.
     */
    private static StringEncoder encoder = new StringEncoder();
    private RowBuffer owner2;
    private boolean forceLog;
    private String dirName;
    /**
     * Set by openStreams and reopenStreams, cleared by release; while false, isEvictableNow lets
     * every block go.
     */
    private boolean active;
    private DataStoreLog log;
    /**
     * Byte offset where the tail block starts (block number times blockSize); reads at or beyond
     * it are served from current rather than from disk.
     */
    int flushedOffset;
    /**
     * True only while appendBytes is copying.
     */
    boolean appending;
    
    final void setForceLog(boolean flush) {
        forceLog = flush;
    }
    
    /**
     * Number of blocks between the next block to flush and the tail block.
     */
    final int unflushedCount() {
        return current.flags - flushedBlock;
    }
    
    /**
     * Prepends the node and sets page to this, which also lets loadBlock's fast path reuse the
     * node's buffer.
     */
    final synchronized void pin(StorageNode node) {
        node.next = pinList;
        pinList = node;
        node.page = this;
    }
    
    /**
     * Removes the first matching entry, or leaves the list unchanged when the node is absent; in
     * every case the node is reset (page null, flags -1), so a later loadBlock reloads it.
     */
    final synchronized void unpin(StorageNode node) {
        StorageNode curr = pinList, prev;
        if (curr == node) {
            pinList = pinList.next;
        } else if (curr != null) {
            for(;;) {
                prev = curr;
                curr = curr.next;
                if (curr == null) {
                    break;
                }
                if (curr == node) {
                    prev.next = curr.next;
                    break;
                }
            }
        }
        node.page = null;
        node.flags = -1;
        node.next = null;
    }
    
    final void pinCurrent() {
        pin(current);
    }
    
    final boolean hasPins() {
        return pinList != null;
    }
    
    final void setLog(DataStoreLog log) {
        this.log = log;
        primaryStream.setErrorHandler(log);
        if (mirrorStream != null) mirrorStream.setErrorHandler(log);
    }
    
    /**
     * Moves to the next block number; when pendingRef is set, every block before the new number is
     * written with no steal limit while holding the pool lock. The old tail node is then unpinned
     * and replaced by an empty node with flags -1.
     */
    final void advanceBlock() {
        if (pendingRef != null) {
            synchronized(bufferPool) {
                current.flags++;
                flushUpTo(current.flags-1, -1);
            }
        } else {
            current.flags++;
        }
        unpin(current);
        current = new StorageNode();
        current.flags = -1;
    }
    
    /**
     * Bytes past flushedOffset live only in a non-empty tail, so they are served from current and
     * the requested block number must match it; any other offset is loaded into curr from the pool
     * or from disk.
     */
    private StorageNode ensureBlock(StorageNode curr, int blockNum, int pos) {
        if (current.usedCount > 0 && pos > flushedOffset) {
            if (blockNum != current.flags) {
                TxException.throwCorrupted(primaryName, ((long)storeNumber << 32) | pos);
            }
            return current;
        }
        loadBlock(curr, blockNum);
        return curr;
    }
    
    /**
     * The buffer is allocated under the pool lock, but the disk read and key check run after the
     * lock is released.
     */
    private final LockRequest fetchBlock(StorageNode info, int blockNum) {
        LockRequest block;
        synchronized(bufferPool) {
            block = bufferPool.allocateBlock(blockNum, blockSize, this, this);
        }
        readBlock(primaryStream, block.data, info, blockNum, true);
        return block;
    }
    
    // block header: salt at 1, store number at 3, block key at 5, used length at 7
    private final void readBlock(BlockStream stream, byte[] buf, StorageNode info, int blockNum, boolean verify) {
        // pos is used only to report where corruption was found.
        long pos = (long)blockNum * blockSize;
        stream.readPage(blockNum, blockSize, buf, 0, blockSize, (cacheListener != null));
        info.key = readShort(buf, 5);
        // A block is rejected when its salt or store number differs, its used length exceeds
        // blockLimit, or (with verify) its key is not the low 16 bits of its number; block 65537,
        // for example, must carry key 1.
        if (readShort(buf, 1) != headerSalt
            || readShort(buf, 3) != storeNumber
            || readShort(buf, 7) > blockLimit
            || (verify && info.key != (blockNum & 0xffff))) {
            TxException.throwCorrupted(stream.fileName, ((long)storeNumber << 32) + pos);
        }
    }

    /**
     * Big-endian unsigned 16-bit value; bytes 0x01, 0x2C give 300.
     */
    private static final int readShort(byte[] buf, int offset) {
        return ((buf[offset] << 8) | ((buf[offset+1]) & 0xff)) & 0xffff;   
    }

    /**
     * Streams are closed only on the first call after opening; the primary is closed only if
     * writable, and the mirror reference is dropped. Later calls just clear the references again.
     */
    final void release(RowBuffer srb) {
        if (this.active) {
            this.active = false;
            if (current.buffer != null) {
                srb.releaseTail();
            }
            if (!readOnly) {
                primaryStream.closeFiles();
            }
            if (mirrorStream != null) {
                mirrorStream.closeFiles();
                mirrorStream = null;
            }
            primaryStream = null;
            currentBlock = -1;
        }
        owner2 = null;
        listeners = null;
        log = null;
        pendingRef = null;
        current = null;
        zeroBuf = null;
        spareBuf = null;
    }
    
    /**
     * With flushLog both files are synced before the zero pages are written.
     */
    void syncBlocks(int offset, int count, boolean flushLog) {
        if (flushLog) {
            primaryStream.syncFile();
            if (mirrorStream != null) mirrorStream.syncFile();
        }
        // Reduces to offset / blockSize; offset 10000 with blockSize 4096 gives block 2, and count
        // / blockSize zero pages are then written from there on both streams.
        int blkNum = ((offset / blockSize) * blockSize)/blockSize;
        if (zeroBuf == null) {
            zeroBuf = BlockCache.newBlockData(blockSize);
        }
        primaryStream.writePages(blkNum, blockSize, count/blockSize, zeroBuf);
        if (mirrorStream != null) {
            mirrorStream.writePages(blkNum, blockSize, count/blockSize, zeroBuf);
        }
    }

    final LockRequest loadBlock(StorageNode info, int blockNum) {
        // Fast path: the node already holds this block for this store.
        if (info.flags == blockNum && info.buffer != null && info.page == this) return info.buffer;
        
        LockRequest block;
        currentBlock = blockNum;
        // The first lookup runs without the pool lock and is repeated under the lock before
        // falling back to a disk read.
        block = bufferPool.findBlock(blockNum, this, this);
        if (block == null) {
            synchronized(bufferPool) {
                block = bufferPool.findBlock(blockNum, this, this);
            }
            if (block == null) {
                block = fetchBlock(info, blockNum);
            }
        }
        writeCount++;
        int usedCount = readShort(block.data, 7);
        // With an empty tail and a block that is not full, the next block may hold a second copy
        // carrying the same key. Its bytes are read into the same buffer and kept only if its used
        // length is larger; otherwise the original block is read back with key verification.
        if (current.usedCount == 0 && usedCount < block.data.length - 1) {
            int nextNum = blockNum;
            int key = readShort(block.data, 5);
            if (probeBlock(primaryStream, block.data, info, nextNum + 1) == key && readShort(block.data, 7) > usedCount) {
                usedCount = readShort(block.data, 7);
                nextNum++;
            }
            if (nextNum == blockNum) {
                readBlock(primaryStream, block.data, info, nextNum, true);
            }
        }
        // The node then records the buffer, block number, used length and key that later reads
        // rely on.
        info.buffer = block;
        info.data = block.data;
        info.flags = blockNum;
        info.usedCount = usedCount;
        info.key = readShort(block.data, 5);
        return info.buffer;
    }

    /**
     * Clearing status bits 0x80 and 0x100 keeps writeDirtyBlock from treating the new block as a
     * committed snapshot; the used length starts at 9, just past the header.
     */
    private final void startBlock(int blockNum) {
        current.buffer = allocateBlock(blockNum);
        current.buffer.statusFlags &= ~0x180;
        current.data = current.buffer.data;
        current.usedCount = 9;
        freeBytes -= blockSize;
        newBlock = true;
    }

    /**
     * Makes the loaded block the tail and restarts flushing from it.
     */
    private final void seekBlock(int blockNum) {
        current.buffer = loadBlock(current, blockNum);
        current.data = current.buffer.data;
        current.key = readShort(current.data, 5);
        flushedBlock = blockNum;
    }
    
    private final LockRequest allocateBlock(int blockNum) {
        currentBlock = blockNum;
        LockRequest block;
        synchronized(bufferPool) {
            // Under the pool lock a cached buffer for this block is reused if present, else a new
            // one is allocated, and it is marked with state | 2.
            readCount++;
            block =  bufferPool.findBlock(blockNum, this, this);
            if (block == null) {
                block = bufferPool.allocateBlock(blockNum, blockSize, this, this);
            }
            block.applySegmentFlags();
            block.statusFlags |= (state | 2);
            ++this.length;
        }

        // The header is rewritten whatever the buffer held: salt, store number, the block number
        // as key (truncated to 16 bits, so 70000 becomes 4464) and used length 9.
        writeShort(block.data, 1, headerSalt);
        writeShort(block.data, 3, storeNumber);
        writeShort(block.data, 5, blockNum);
        writeShort(block.data, 7, 9);
        writeCount++;
        return block;
    }
    
    /**
     * Stores the low 16 bits big-endian; higher bits are dropped.
     */
    private static final void writeShort(byte[] b, int pos, int val) {
        b[pos] = (byte)(val >> 8);
        b[pos+1] = (byte)val;
    }
    
    final boolean lockFor(LockRequest block) {
        return isAvailableFor(block);
    }

    boolean isAvailableFor(LockRequest block) {
        return isEvictableNow(block);
    }

    void releaseRecord(LockRequest block) {
        
    }
    
    final void reset() {
        
    }

    /**
     * Returns false only for the block last loaded and for the tail block.
     */
    boolean removeRow(LockRequest block) {
        return currentBlock != block.blockNumber
            && block.blockNumber != current.flags;
    }

    boolean moveTo(int blockNum) {
        return true;
    }

    boolean hasRow(LockRequest block) {
        return false;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Log blocks are never shared with another owner.
     */
    boolean findRow(LockRequest block) {
        return false;
    }

    /**
     * A request from another store is always granted; this store's own request goes through
     * isEvictableNow.
     */
    boolean isPositioned(CountingBase stealerStore, LockRequest block) {
        if (stealerStore != this) {
            return true;
        }
        return isEvictableNow(block);
    }
    
    /**
     * While inactive every block may go, and a read-only store keeps all of them. Otherwise a
     * block stays if it is pinned, is the last loaded or the tail, is at or above syncLimit, or is
     * dirty (bit 4) while flushUpTo runs.
     */
    final boolean isEvictableNow(LockRequest block) {
        if (!active) return true;
        if (readOnly) return false;
        StorageNode p = pinList;
        while (p != null) {
            if (p.flags == block.blockNumber) return false;
            p = p.next;
        }

        return currentBlock != block.blockNumber
            && block.blockNumber != current.flags && block.blockNumber < syncLimit
            && ((!flushing || (block.statusFlags & 4) == 0));
    }

    /**
     * end is the last block index in the file and pos the first block after the one holding
     * newEnd; a 40960-byte file with blockSize 4096 and newEnd 5000 gives end 9 and pos 2, so
     * pages 3 to 9 are read.
     */
    private final void truncateLog(BlockStream stream, int newEnd) {
        int end = (int)stream.fileLength()/blockSize - 1;
        int len = end;
        int pos = newEnd/blockSize + 1;
        int firstBlock = 0;
        int lastBlock = 0;
        if (end > pos) {
            if (log != null) log.truncatLog(stream.fileName, pos+1, end);
            byte[] buf = BlockCache.newBlockData(blockSize);
            try {
                int start = 1;
                int limit = buf.length - 1;
                // A page counts as used when any byte other than its first and last is non-zero;
                // firstBlock and lastBlock record the first and last such loop index.
                for (; pos < end; pos++) {
                    stream.readPage(pos+1, buf.length, buf, 0, buf.length, false);
                    for (int i = start; i < limit; ++i) {
                        if (buf[i] != 0) {
                            if (firstBlock == 0) {
                                firstBlock = pos;
                            }
                            lastBlock = pos;
                            break;
                        }
                    }
                }
            }
            catch(Exception ex) {
                // A read failure puts every block up to end into the zeroed range.
                lastBlock = end;
            }
            
            // The zeroed range runs from lastBlock down to just above firstBlock, and firstBlock
            // is first raised to at least the loop's final pos.
            if (firstBlock < pos) firstBlock = pos;
            if (lastBlock > firstBlock) {
                // notch out unused portions
                byte[] b = BlockCache.newBlockData(blockSize);
                while (lastBlock > firstBlock) {
                    stream.writePage(lastBlock, blockSize, b, 0, blockSize, false);
                    --lastBlock;
                }
            }
        }
        // The page count is set to end as computed before the scan.
        stream.setPageCount(len);
    }
    
    /**
     * Creates pendingRef, which flushUpTo needs. With commit, a fresh block is started at the tail
     * number and a link record holding blockRef is written; otherwise the tail is repositioned at
     * forcedPos and everything after it in both files is truncated.
     */
    final long appendRecord(long forcedPos, long blockRef, boolean commit) {
        int pos = (int)forcedPos;
        pendingRef = new StorageNode();
        flushedOffset = (pos/blockSize) * blockSize;
        if (commit) {
            startBlock(current.flags);
            // 13-byte link record: tag, length, position, length
            int count = 2 + 8 + 2 + 1;
            current.data[current.usedCount] = -85;
            Packer.packShort(current.data, current.usedCount + 1, count);
            Packer.packLong(current.data, current.usedCount + 2 + 1, blockRef);
            Packer.packShort(current.data, current.usedCount + 1 + 2 + 8, count);
            current.usedCount += count;
            writeShort(current.data, 7, current.usedCount);
        } else {
            int blockNum = pos/blockSize;
            seekBlock(blockNum);
            // The used length becomes the offset within the block; forcedPos 8300 with blockSize
            // 4096 gives block 2 and used 108, and the header is rewritten only when it differs.
            int used = pos % blockSize;
            if (current.usedCount != used) {
                current.buffer.applySegmentFlags();
                current.usedCount = used;
                writeShort(current.data, 7, used);
            }
            // A tail that already holds data gets its next snapshot in the alternate slot.
            if (current.usedCount > 9) {
                newBlock = true;
            }
            truncateLog(primaryStream, pos);
            if (mirrorStream != null) truncateLog(mirrorStream, pos);
        }
        freeBytes -= pos;
        // Store 2, flushedOffset 8192 and 22 used bytes give (2 << 32) + 8214.
        return ((long)storeNumber << 32) + flushedOffset + current.usedCount;
    }

    
    /**
     * Acts only on blocks older than the tail: every block before it is written first, then it is
     * written if still dirty, advancing flushedBlock when it was the next one due.
     */
    void bindRecord(LockRequest block) {
        if (block.blockNumber < current.flags) {
            flushUpTo(block.blockNumber-1, -1);
            if ((block.statusFlags & 4) != 0) {
                writeDirtyBlock(block, -1);
                if (block.blockNumber == flushedBlock) {
                    ++flushedBlock;
                }
            }
        }
    }

    /**
     * Writable stores scan from forcedPos's block to the file end for the last valid block; with a
     * mirror, the longer scan wins and its extra blocks are copied into the other file.
     */
    final long seekPosition(long forcedPos, boolean forceClear) {
        if (!readOnly) {
            byte[] b = BlockCache.newBlockData(blockSize);
            long firstLen = primaryStream.fileLength();
            int curr = (int)forcedPos/blockSize;
            int last = (int)firstLen/blockSize;
            int len = scanBlocks(primaryStream, b, curr, last);
            int good = len;
            if (mirrorStream != null) {
                int secondLen = (int)mirrorStream.fileLength()/blockSize;
                int len2 = scanBlocks(mirrorStream, b, curr, secondLen);
                if (len > len2) {
                    good = len;
                    repairDuplex(primaryStream, mirrorStream, len2, len, b);
                } else if (len < len2) {
                    good = len2;
                    repairDuplex(mirrorStream, primaryStream, len, len2, b);
                }
            }
            // No valid block at or after forcedPos: a negative result is corruption unless
            // storeNumber is 0 or less. With forceClear or forcedPos 9, blocks curr to curr+3 are
            // zeroed, and forcedPos 9 also gets a link record with reference 0.
            if (good < curr) {
                if (good < 0 && storeNumber > 0) {
                    TxException.throwCorrupted(primaryName, forcedPos);
                }
                if (forceClear || forcedPos == 9L) {
                    clearBlockRange(curr, 3);
                    if (forcedPos == 9L) {
                        appendRecord(forcedPos, 0L, true);
                    }
                }
            } else {
                // Otherwise the last valid block becomes the tail and flushing restarts there.
                flushedOffset = good * blockSize;
                seekBlock(good);
            }
        }
        return ((long)storeNumber << 32) + flushedOffset + current.usedCount;
    }
    
    /**
     * Writes count + 1 zero blocks from offset + count down to offset, syncing both files after
     * each; offset 5, count 3 clears blocks 8, 7, 6 and 5.
     */
    private final void clearBlockRange(int offset, int count) {
        if (log != null) log.clearBlocks(primaryStream.fileName, offset, count);
        byte[] block = BlockCache.newBlockData(blockSize);
        int blockNum = offset + count;
        while (blockNum >= offset) {
            writeBlock(blockNum, block);
            primaryStream.syncFile();
            if (mirrorStream != null) mirrorStream.syncFile();
            --blockNum;
        }
    }
    
    /**
     * Copies blocks end down to start + 1 from src to dest, syncing dest after each page.
     */
    private final void repairDuplex(BlockStream src, BlockStream dest, int start, int end, byte[] buf) {
        if (log != null) log.repairingDuplexLog(src.fileName, dest.fileName, start, end);
        while (end > start) {
            src.readPage(end, blockSize, buf, 0, blockSize, false);
            dest.writePage(end, blockSize, buf, 0, blockSize, false);
            dest.syncFile();
            --end;
        }
        if (log != null) log.repairedDuplexLog(dest.fileName);
    }
    
    /**
     * Advances while each block's key equals the low 16 bits of its number and stops at the first
     * mismatch, where the rules below either back up one block or rewrite the block from a
     * neighbouring copy carrying the expected key. Returns the last valid block index: start - 1
     * when the first block fails, end - 1 when all pass.
     */
    private final int scanBlocks(BlockStream stream, byte[] b, int start, int end) {
        int high = start;
        int lastUsedCount = -1;
        int key = 0;
        DataSetException err = null;
        // Error handlers are swapped for the scan so probe failures are handled here; a rewrite
        // failure is thrown only after they are restored.
        stream.swapHandlers(true);
        while (high < end) {
            key = high & 0xffff;
            int checkKey = probeBlock(stream, b, current, high);
            if (checkKey == key) {
                lastUsedCount = readShort(b, 7);
                ++high;
                continue;
            } else if (checkKey == -1) {
                if (probeBlock(stream, b, current, high + 1) == key) {
                    err = rewriteBlock(stream, high, b);
                } else {
                    high = high - 1;
                }
            } else if (checkKey == key - 1) {
                if (lastUsedCount < readShort(b, 7)) {
                    high = high - 1;
                    err = rewriteBlock(stream, high, b);
                } else if (lastUsedCount == blockLimit) {
                    if (probeBlock(stream, b, current, high + 1) == key) {
                        err = rewriteBlock(stream, high, b);
                    } else {
                        high = high - 1;
                    }
                } else {
                    high = high - 1;
                }
            } else {
                high = high - 1;
            }
            break;
        }
        stream.swapHandlers(false);
        if (err != null) {
            throw err; // error was logged when thrown
        }
        if (high == end) {
            --high;
        }
        return high;
    }
    
    /**
     * Returns the failure instead of throwing so scanBlocks can restore its handlers first.
     */
    private final DataSetException rewriteBlock(BlockStream stream, int blockNum, byte[] b) {
        DataSetException err = null;
        try {
            if (log != null) log.pingPongRewrite(stream.fileName, blockNum);
            writeBlockTo(stream, blockNum, b);
            stream.syncFile();
        } catch(DataSetException ex) {
            if (log != null) log.operationFailed(stream.fileName, ex);
            err = ex;
        }
        return err;
    }
    
    /**
     * Returns -1 for any read or header failure, which no 16-bit key can equal; the key itself is
     * not checked against nextNum.
     */
    private final int probeBlock(BlockStream stream, byte[] b, StorageNode info, int nextNum) {
        try {
            readBlock(stream, b, info, nextNum, false);
        } catch(DataSetException ex) {
            return -1;
        }
        return readShort(b, 5);
    }
    
    /**
     * True only while strictly more than pos bytes remain.
     */
    final boolean hasFreeSpace(int pos) {
        int lim = freeBytes - pos;
        if (lim > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes a zeroed block 0 to both files.
     */
    final void refreshFirstBlock() {
        byte[] b = BlockCache.newBlockData(blockSize);
        primaryStream.writePage(0, blockSize, b, 0, blockSize, (cacheListener != null));
        if (mirrorStream != null) {
            mirrorStream.writePage(0, blockSize, b, 0, blockSize, (cacheListener != null));
        }
    }
    
    boolean isOpen() {
        return false;
    }
    
    /**
     * For a read-only store no file is opened and primaryStream stays null.
     */
    void openStreams() {
        this.primaryStream = openBlockStream(primaryName);
        this.active = true;
        if (mirrorName != null) {
            this.mirrorStream = openBlockStream(mirrorName);
        }
    }
    
    /**
     * Opens existing files without the block-0 check that openBlockStream makes.
     */
    final void reopenStreams() {
        this.primaryStream = openStream(primaryName, false);
        if (mirrorName != null) {
            this.mirrorStream = openStream(mirrorName, false);
        }
        initState();
        this.active = true;
    }
    
    /**
     * An existing file is refused when block 0's used length is above 9, meaning it already holds
     * records; a missing file is created. initState runs in every case.
     */
    private BlockStream openBlockStream(String path) {
        BlockStream stream = null;
        if (!readOnly) {
            if (BlockStream.getAbsoluteFile(path).exists()) {
                stream = openStream(path, false);
                if (stream.fileLength() >= blockSize) {
                    byte[] chk = new byte[blockSize];
                    stream.readRaw(0L, chk, 0, chk.length);
                    if (readShort(chk, 7) > 9) {
                        stream.closeFiles();
                        TxException.throwLogExists(path);
                    }
                }
            } else {
                stream = openStream(path, true);
            }
        }
        initState();
        return stream;
    }
    
    private final BlockStream openStream(String path, boolean isNew) {
        final BlockStream stream = new BlockStream(listeners, path, dirName, blockSize, isNew);
        if (cacheListener != null) {
            stream.setTransform(cacheListener, 0, 0);
        }
        return stream;
    }
    
    /**
     * freeBytes reserves 10 bytes per block (9 header bytes plus the reserved last byte): maxSize
     * 1048576 with blockSize 4096 gives 1048576 - 2560 = 1046016.
     */
    private final void initState() {
        this.initialized = true;
        baseOffset = (long)storeNumber << 32;
        freeBytes = maxSize - ((maxSize/blockSize) * 10);
        blockLimit = blockSize - 1;
        bufferPool = BlockCache.getOrCreate(48).owner;
    }
    
    /**
     * Writes every block before the tail with the tail number as steal limit, then the tail
     * snapshot taken by prepareRead, into the block after the tail when useAlternateBlock was
     * chosen.
     */
    final void commitTx(RowBuffer srb) {
        int offset = srb.tailBlock.blockNumber;
        flushUpTo(offset-1, offset);
        if (srb.hasTailCopy) {
            if (srb.useAlternateBlock) {
                writeBlock(offset+1, srb.tailData);
            } else {
                writeBlock(offset, srb.tailData);
            }
        }
    }

    /**
     * Writes blocks flushedBlock through offset, loading each into pendingRef; a block still
     * marked dirty after one write is written again. flushing keeps those blocks in the cache and
     * is cleared on every exit, and failures are rethrown as a DataSetException chain.
     */
    private final void flushUpTo(int offset, int stealLimit) {
        try {
            flushing = true;
            while (flushedBlock <= offset) {
                LockRequest block = loadBlock(pendingRef, flushedBlock);
                writeDirtyBlock(block, stealLimit);
                if ((block.statusFlags & 4) != 0) {
                    writeDirtyBlock(block, stealLimit);
                }
                ++flushedBlock;
            }
        }
        catch(Throwable ex) {
            flushing = false;
            DataSetException.throwExceptionChain(ex);
        } finally {
            flushing = false;
        }
    }
    
    private final void writeBlock(int blockNum, byte[] block) {
        writeBlockTo(primaryStream, blockNum, block);
        if (mirrorStream != null) {
            writeBlockTo(mirrorStream, blockNum, block);
        }
    }

    private final void writeBlockTo(BlockStream stream, int blockNum, byte[] b) {
        stream.writePage(blockNum, blockSize, b, 0, blockSize, cacheListener != null);    
    }
    
    /**
     * Rounds length - 10 down to a multiple of 16: 4096 gives 4080.
     */
    private final int usableSize(byte[] b) {
        return (b.length-10)/16*16;
    }
    
    /**
     * Committed snapshots (bit 0x80) are synced: with bit 0x100 the block is first written to the
     * next slot and synced, then to its own slot, synced unless stealLimit is set and at most one
     * past this block. Other blocks are written without a sync, and bits 0x2, 0x4, 0x80 and 0x100
     * are cleared even for a read-only store.
     */
    private final void writeDirtyBlock(LockRequest block, int stealLimit) {
        if (!readOnly) {
            if ((block.statusFlags & 0x80) != 0) {
                if ((block.statusFlags & 0x100) != 0) {
                    writeBlock(block.blockNumber+1, block.data);
                    flushStreams();
                }
                writeBlock(block.blockNumber, block.data);
                if (stealLimit == -1 || stealLimit > block.blockNumber + 1) {
                    flushStreams();
                }
            } else {
                writeBlock(block.blockNumber, block.data);
            }
        }
        block.statusFlags &= ~0x186;
    }
    
    /**
     * Under the pool lock, forced mode keeps blocks from flushedBlock onward out of eviction.
     */
    final void setSyncMode(boolean forced) {
        synchronized(bufferPool) {
            if (forced) {
                syncLimit = flushedBlock;
            } else {
                syncLimit = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Only the low 16 bits fit the header field.
     */
    void setHeaderSalt(long val) {
        headerSalt = ((int)val) & 0xffff;
    }

    final void flushStreams() {
        if (!this.readOnly) {
            primaryStream.syncFile();
            if (mirrorStream != null) {
                mirrorStream.syncFile();
            }
        }
    }
    
    /**
     * Builds the new header in a copy and writes it into stamp only when some byte other than the
     * first and last differs, returning whether it did. State 1 resets the Listener first, and
     * comments are encoded only when lastLsn is non-zero and hasComments is set.
     */
    static synchronized boolean packHeader(byte[] stamp, Listener info) {
        byte[] copy = new byte[stamp.length];
        System.arraycopy(stamp, 0, copy, 0, copy.length);
        if (info.state == 1) {
            resetHeader(info);
        }
        // The sequence tells AnchorFile which of its two slots was written last.
        Packer.packLong(copy, 3, info.sequence);
        Packer.packLong(copy, 19, info.lastLsn);
        Packer.packLong(copy, 11, info.firstLsn);
        Packer.packLong(copy, 27, info.backstoreLsn);
        Packer.packLong(copy, 35, info.forwardstoreLsn);
        Packer.packInt(copy, 43, info.generator);
        Packer.packInt(copy, 47, info.txSequence);
        Packer.packInt(copy, 55, info.storeCount);
        Packer.packInt(copy, 59, info.txCount);
        copy[63] = (byte)info.logFormat;
        copy[64] = (byte)info.state;
        copy[65] = (byte)info.changeCount;
        if (info.lastLsn != 0 && info.hasComments) {
            encoder.encode(info.comment==null ? "" : info.comment, copy, 511, 254, true);
            encoder.encode(info.comment2==null ? "" : info.comment2, copy, 767, 254, true);
        }
        
        for (int n = 1, last2 = copy.length-1; n < last2; n++) {
            if (copy[n] != stamp[n]) {
                System.arraycopy(copy, 0, stamp, 0, copy.length);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the same offsets packHeader writes. Comments are read only when lastLsn is non-zero
     * and become null when empty; hasComments is set here but never cleared, and state 1 then
     * resets the Listener.
     */
    static synchronized void unpackHeader(byte[] stamp, Listener info) {
        info.sequence = Packer.unpackLong(stamp, 3);
        info.lastLsn = Packer.unpackLong(stamp, 19);
        info.firstLsn = Packer.unpackLong(stamp, 11);
        info.backstoreLsn = Packer.unpackLong(stamp, 27);
        info.forwardstoreLsn =
                Packer.unpackLong(stamp, 35);
        info.generator = Packer.unpackInt(stamp, 43);
        info.txSequence = Packer.unpackInt(stamp, 47);
        info.storeCount = Packer.unpackInt(stamp, 55);
        info.txCount = Packer.unpackInt(stamp, 59);
        info.logFormat = stamp[63];
        info.state = stamp[64];
        info.changeCount = stamp[65];
        if (info.lastLsn != 0) {
            CachedStore.decoder.decode(stamp, 511, 254);
            info.comment = CachedStore.decoder.getDecodedString();
            CachedStore.decoder.decode(stamp, 767, 254);
            info.comment2 = CachedStore.decoder.getDecodedString();
            if (info.comment2.length() < 1) {
                info.comment2 = null;
            }
            if (safeLength(info.comment) > 0 || safeLength(info.comment2) > 0) {
                info.hasComments = true;
            }
        } else {
            info.comment = null;
            info.comment2 = null;
        }

        if (info.state == 1) {
            CachedStore.resetHeader(info);
        }
        if (safeLength(info.comment) < 1) {
            info.comment = null;
        }
        if (safeLength(info.comment2) < 1) {
            info.comment2 = null;
        }
    }
    
    private final static int safeLength(String str) {
        return (str == null) ? 0 : str.length();
    }

    /**
     * backstoreLsn takes forwardstoreLsn's value, logFormat and changeCount become -1, and the
     * other counters and LSNs become zero.
     */
    private final static void resetHeader(Listener info) {
        info.comment = null;
        info.comment2 = null;
        info.lastLsn = 0L;
        info.storeCount = 0;
        info.lastLsn = 0L;
        info.firstLsn = 0L;
        info.backstoreLsn = info.forwardstoreLsn;
        info.generator = 0;
        info.txSequence = 0;
        info.storeCount = 0;
        info.txCount = 0;
        info.logFormat = -1;
        info.changeCount = -1;
    }

    /**
     * Ignored on a read-only store.
     */
    void setListeners(EventMulticaster list) {
        if (!this.readOnly) {
            this.listeners = list;
            if (primaryStream != null) {
                primaryStream.setEventSink(list);
            }
            if (mirrorStream != null) {
                mirrorStream.setEventSink(list);
            }
        }
    }
    
    void setMaxSize(int max) {
        this.maxSize = max;
    }

    /**
     * maxRecord leaves out the 9-byte header and the reserved last byte.
     */
    void setBlockSize(int size) {
        this.blockSize = size;
        this.maxRecord = blockSize - 9 - 1;
    }
    
    void setOwner(RowBuffer srb) {
        this.owner2 = srb;
    }
    
    void setMirrorName(String mirrorFileName) {
        mirrorName = mirrorFileName;
    }
    
    void setPrimaryName(String fileName) {
        primaryName = fileName;
    }
    
    String describe() {
        return primaryName;
    }
    
    void setStoreNumber(int serial) {
        this.storeNumber = serial;
    }
    
    final void setDirName(String dirUrl) {
        this.dirName = dirUrl;
    }
    
    /**
     * A non-null transform is attached to every stream opened later and makes page reads and
     * writes pass true.
     */
    CachedStore(BlockTransform transform) {
        current = new StorageNode();
        this.cacheListener = transform;
    }
    
    /**
     * When this store has a mirror, orig must have one too.
     */
    final void copyStateFrom(CachedStore orig) {
        primaryStream.setPageCount(orig.primaryStream.getPageCount());
        if (mirrorStream != null) {
            mirrorStream.setPageCount(orig.mirrorStream.getPageCount());
        }
    }
    
    /**
     * Walks back over the record ending just before pos using the 2-byte length stored there,
     * returning 0 when that part is still in the tail and not forced. Returns the record's start
     * position, or, when the record begins the first block, the reference held in its link record.
     */
    final long findPreviousRecord(LogCursor buf, long pos, boolean forceFetch) {
        int lpos = (int)pos;
        int off = lpos % blockSize;
        byte[] b = buf.recordBuffer;
        if (current.usedCount > 0 && lpos + 4 + 1 > flushedOffset && !forceFetch) {
            return 0L;
        }
        // At a block's first data byte the preceding byte is the previous block's last data byte;
        // pos 4105 with blockSize 4096 moves lpos to 4095 and reads byte 4094.
        if (off == 9) {
            lpos -= 9 + 1;
            off = lpos % blockSize;
        }
        readBytes(buf, pos, lpos-1, b, 1, 1, true);
        lpos -= 1;
        --off;
        if (off == 9) {
            lpos -= 9 + 1;
            off = lpos % blockSize;
        }
        readBytes(buf, pos, lpos-1, b, 0, 1, true);
        lpos -= 1;
        --off;
        // The stored length counts its own two bytes; each block boundary the record crosses adds
        // the 10 header and reserved bytes.
        int len = Packer.unpackShort(b, 0) - 2;
        int base = ((lpos/blockSize) * blockSize) + 9;
        while (lpos - len < base) {
            len += 9 + 1;
            base -= blockSize;
        }
        int start = lpos - len;
        // A record starting at the first data byte must be the link record (tag -85), whose long
        // at offset 3 is the previous position.
        if (start <= 9) {
            readBytes(buf, pos, start, b, 0, len, false);
            if (b[0] == -85) {
                return Packer.unpackLong(b, 3);
            }
            TxException.throwCorrupted(primaryName, pos);
        }
        return (long)storeNumber << 32 | start;
    }
    
    /**
     * Reads the 4-byte length, which counts itself, then the rest of the record into recordBuffer,
     * and returns the file offset just past it. It returns 0 when the data is still in the tail
     * (not forced, or the tail holds only its header) and -1 for a zero length.
     */
    final int readRecord(LogCursor buf, long pos, boolean forceFetch) {
        int lpos = (int)pos;
        byte[] b = buf.recordBuffer;
        if (current.usedCount > 0 && lpos + 4 + 1 > flushedOffset) {
            if (!forceFetch) {
                return 0;
            }
            if (current.usedCount == 9) {
                return 0;
            }
        }
        lpos = readBytes(buf, pos, lpos, b, 0, 4, true);
        int pktLen = Packer.unpackInt(b, 0);
        if (pktLen == 0) return -1;
        if (current.usedCount > 0 && lpos + pktLen + 1 > flushedOffset &&
                !forceFetch) {
            return 0;
        }
        pktLen = readBytes(buf, pos, lpos, b, 4, pktLen-4, true);
        return pktLen;
    }
    
    /**
     * Only positions whose high 32 bits match storeNumber belong here. When pos is past txBuf's
     * last position, or that position lies in the tail, the tail's used bytes and its last byte
     * are copied into tailData for commitTx.
     */
    final void prepareRead(long pos, RowBuffer txBuf, boolean dataMatters) {
        if (readOnly) return;
        int sig = (int)(pos >> 32);
        int loff = (int)pos;
        if (sig != storeNumber) {
            txBuf.inCurrentStore = false;
            txBuf.tailBlock = null;
        } else {
            txBuf.inCurrentStore = true;
            txBuf.tailBlock = current.buffer;
            long bootLsn = txBuf.getLastPosition();
            if (pos > bootLsn || ((int)bootLsn >= flushedOffset)) {
                txBuf.hasTailCopy = true;
                int size = txBuf.tailData.length;
                System.arraycopy(current.buffer.data, 0, txBuf.tailData, 0, current.usedCount);
                --size;
                txBuf.tailData[size] = current.buffer.data[size];
                txBuf.tailPosition = (((long)sig << 32) | flushedOffset) + current.usedCount;
                // A full tail that flushUpTo has not reached yet is skipped by it from now on.
                if (current.usedCount == blockLimit && flushedBlock == current.flags) {
                    flushedBlock++;
                }
                int curr = loff / blockSize;
                // Successive snapshots of one tail alternate between the block after it and its
                // own slot; loadBlock and scanBlocks later prefer whichever copy is longer. Bit
                // 0x100 makes writeDirtyBlock also update the next slot, and 0x80 marks the block
                // as a synced snapshot.
                txBuf.useAlternateBlock = newBlock;
                if (!newBlock && dataMatters) {
                    current.buffer.statusFlags |= 0x100;
                }
                newBlock = !newBlock;
                current.buffer.statusFlags &= ~6;
                if (dataMatters) {
                    current.buffer.statusFlags |= 0x80;
                }
            } else {
                txBuf.hasTailCopy = false;
                txBuf.tailPosition = bootLsn;
            }
        }
    }
    
    /**
     * Copies len bytes into the tail, filling each block to blockLimit before starting the next;
     * with blockSize 4096, used 4000 and len 200 it writes 95 bytes, starts a new block and writes
     * 105 more, leaving used at 114. The end position is stored on buffer and on srb.txInfo.
     */
    final void appendBytes(byte[] buf, int len, RowBuffer srb, LogCursor buffer) {
        int srcPos = 0;
        appending = true;
        current.buffer.applySegmentFlags();
        // Position of the record's first byte, taken before any block change.
        buffer.priorRecordLsn = baseOffset + (current.flags * blockSize + current.usedCount);
        int grow;
        while (len > 0) {
            grow = blockLimit - current.usedCount;
            if (grow > len) {
                grow = len;
            }
            System.arraycopy(buf, srcPos, current.data, current.usedCount, grow);
            len -= grow;
            current.usedCount += grow;
            srcPos += grow;
            if (current.usedCount >= blockLimit) {
                int next = current.flags + 1;
                writeShort(current.data, 7, current.usedCount);
                startBlock(next);
                current.flags = next;
                // flushedOffset follows the tail to the new block's start.
                flushedOffset = current.flags * blockSize;
                srb.blockAdvanced = true;
            }
        }
        writeShort(current.data, 7, current.usedCount);
        long newLsn = baseOffset + (current.flags * blockSize + current.usedCount);
        buffer.backLinkLsn = newLsn;
        srb.txInfo.lastLsn = newLsn;
        appending = false;
    }
    
    /**
     * Reads len bytes from file offset offset into dest, crossing block boundaries, and returns
     * the offset just past the last byte read. The offset must be at least 9, within the block's
     * used bytes, and not past the tail's end.
     */
    private final int readBytes(LogCursor buf, final long pos, int offset,
                                 byte[] dest, int destOff, int len, boolean snap) {
        int blockNum = offset / blockSize;
        int blockOff = offset % blockSize;
        StorageNode curr = ensureBlock(buf.listNode, blockNum, offset);
        if (offset < 9 || offset > curr.flags*blockSize + curr.usedCount
                || current.usedCount > 0 && (offset+len > flushedOffset+current.usedCount)) {
            TxException.throwCorrupted(primaryName, pos);
        }

        // a tagged link record at the start is skipped as a whole
        if (offset == 9 && curr.data[blockOff] == -85) {
            // With snap the link record is skipped; without it, its bytes are copied and the
            // offset after it is returned.
            blockOff += Packer.unpackShort(curr.data, blockOff + 1);
            if (!snap) {
                System.arraycopy(curr.data, offset, dest, 0, blockOff - offset);
                return blockOff;
            }
        }

        while (true) {
            int amount = curr.usedCount - blockOff;
            if (amount > len) {
                amount = len;
            }
            System.arraycopy(curr.data, blockOff, dest, destOff, amount);
            len -= amount;
            destOff += amount;
            int end = blockOff + amount;
            if (len < 1) {
                return curr.flags*blockSize + end;
            }
            // Continuing into the next block is valid only when this block was filled to
            // blockLimit; data in the next block resumes at 9.
            if (end != blockLimit) {
                TxException.throwCorrupted(primaryName, pos);
            }
            // Reads whose start reaches the tail continue from current; others load the next block
            // into the same node.
            if (current.usedCount > 0 && flushedOffset > 0
                && offset + 1 >= flushedOffset) {
                curr = current;
            } else {
                blockNum++;
                curr = ensureBlock(curr, blockNum, blockNum*blockSize + end);
            }
            blockOff = 9;
        }
    }

    boolean hasPendingRows() {
        return false;
    }
}
