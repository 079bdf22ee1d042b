/*
 * Builds, reads and replays the records of one connection's transaction log. Each record has a
 * five-field header (length, connection id, transaction id, timestamp, prior LSN) and a body of
 * ops, each tagged by an opcode byte. The log methods build a record in the inherited rowBytes
 * buffer, and flushIfFull closes it, hands it to the RowBuffer log manager and flushes the blocks
 * it dirtied. Reading goes forward with next() or back along one transaction's PriorLSN chain with
 * prior(), and parses the body in recordBuffer. replayRange redoes records with replayRecord,
 * tracks transactions in a ChainNode list, then undoes unfinished ones through rewindTo.
 * locateBlock rebuilds one block for an owner's recovery LSN window by pinning it and redoing or
 * undoing the records around that window.
 */
package com.borland.datastore;

import com.borland.datastore.javax.sql.JXA;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Vector;

/**
 * The inherited rowBytes and position pair is the write buffer, and headerEnd marks where the
 * current record's body starts; recordBuffer, lsn and currentLsn describe the record read last.
 */
class LogCursor extends Cursor {

  /**
   * Logical update being rebuilt during undo. It is set by a LOG_UPDATE op, filled in by the
   * DELETE and UPDATE_SHORT ops handled after it, and passed to recovery.undoUpdate once
   * pendingFlags reaches zero.
   */
  private RecordHeader header;
  boolean active;

  /**
   * True only while processRecord runs inside rewindTo, which lets isUndoing() report that a
   * logical undo is in progress.
   */
  private boolean rollingBack;
  /**
   * Byte count of the prefix chunk that readPrefixInsert copied into logBuffer; the INSERT handled
   * next appends its own bytes after it.
   */
  private int chunkLength;
  /**
   * Count of prefix bytes that a DELETE tagged by LOG_PREFIX_DELETE left in logBuffer; a
   * LOG_PREFIX op handled later shifts them up and puts its own bytes in front.
   */
  private int prefixLength;
  /**
   * Second and third variable-length fields of a LOG_FILE_WRITE op, held until the SET or CLEAR
   * handled next passes them to undoWrite.
   */
  private int streamOffset;
  private int streamId;
  /**
   * Scratch buffer for reassembling stream bytes during logical undo; ensureBufferSize grows it
   * and rewindTo drops it when it finishes.
   */
  private byte[] logBuffer;
  /**
   * Table id read from the first variable-length field of the most recent logical op.
   */
  private int tableId;
  /**
   * Opcode of a logical op (30, 31, 33, 34, 38 or 39) that waits for the physical op carrying its
   * data; it is reset to 0 once that op consumes it.
   */
  private int pendingOp;
  boolean autoCommit;
  /**
   * Last LSN of the range most recently passed to replayRange.
   */
  private long targetLsn;
  private boolean recovering;
  /**
   * Set by locateBlock when it picks up a copy that qualifies only through status bit 4;
   * unregister clears it.
   */
  boolean stale;
  long checkpointLsn;
  LogCursor sibling;
  /**
   * LSN a running dump reads up to. Other threads read it through getStopLsn under the logManager
   * lock, and it holds Long.MAX_VALUE when no dump is running.
   */
  private long stopLsn = Long.MAX_VALUE;
  /**
   * Singly linked list of transactions seen during replay. Each node is keyed by connection id
   * (key1) and transaction id (key2) and holds its last LSN, prepare state, xid, user name and
   * locked streams.
   */
  private ChainNode pendingTransactions;
  /**
   * True for the whole of replayRange. It makes recordBlock resolve FIXED_UPDATEKEY and CHECK ops,
   * and it lets applyPendingRecord stop at an ACTION_COMPLETE.
   */
  boolean replaying;
  /**
   * Keeps flushDirtyBlocks from re-entering itself through appendRawRecord, which calls
   * flushIfFull.
   */
  private boolean flushing;
  /**
   * LSN taken from a BACKLINK op for the pinned block; reapplyRange jumps there to continue its
   * backward walk.
   */
  private long deferredLsn;
  /**
   * Set when an op touched the block being redone or undone. Callers use it to decide whether the
   * current LSN becomes the block's sequence.
   */
  private boolean skipApply;
  /**
   * Block being rebuilt by locateBlock. While it is set, lookupBlock resolves only this block,
   * nothing is logged for the changes, and no block goes back to the cache.
   */
  private LockRequest pinnedBlock;
  int rowCount;
  /**
   * LSN of the record loaded last, while lsn may already point to the record after it.
   */
  long currentLsn;
  /**
   * Back-link LSN saved into PREPARE and heuristic records and put back by restoreTransaction.
   */
  long backLinkLsn;
  /**
   * LSN of the last record written for the current transaction; writeHeader stores it in the
   * PriorLSN field of each new header.
   */
  long priorRecordLsn;
  /**
   * Lower bound for rewindTo, which stops walking back once the cursor reaches it. It is also the
   * start LSN written into PREPARE records, and other threads read it under the logManager lock.
   */
  long startLsn;
  LogCursor parent;
  /**
   * Block cache for one replay or rewind; it is created at the start of each and reset by
   * flushCacheLsn.
   */
  private LockOwner cache;
  Object lockObject;
  /**
   * Blocks changed under the current record, chained through LockRequest.chain; statusFlags bit 16
   * marks membership so each block is linked once.
   */
  LockRequest dirtyBlocks;
  /**
   * User name encoded once by the constructor and written into every NAME op.
   */
  private byte[] nameBytes;
  /**
   * Codec of the Length field. It is kept so that finishBlock can patch the record length and
   * readers can fetch recordEnd directly.
   */
  private IntCodec headerElement;
  /**
   * Column definitions shared by all cursors; they are rebuilt when a different inline size is
   * requested.
   */
  private static Column[] columnDefs;
  RowBuffer logManager;
  /**
   * True while rewindTo walks a chain.
   */
  boolean positioning;
  private TableOwner dataFile;
  DataStoreConnection connection;
  int transactionId;
  /**
   * Read position. After next() it is the LSN of the following record; after prior() or goToLsn()
   * it is the LSN of the loaded or target record.
   */
  private long lsn;
  /**
   * Position of the 3-byte body prefix of the record being built.
   */
  private int headerStart;
  private int mark;
  /**
   * Write position right after the header and body prefix; when position equals it, the record
   * holds no ops yet.
   */
  int headerEnd;
  private boolean checked;
  private boolean skipUnknown;
  /**
   * Set once an ACTION_COMPLETE has been undone in rewindTo. From then on, FIXED_UPDATEKEY undo
   * locates its row by key.
   */
  private boolean completing;
  /**
   * Set by replayRange only for its second rollback pass. While it is false, undo stops at an
   * ACTION_COMPLETE when the cursor is replaying or auto-committing.
   */
  private boolean flushedAll;
  /**
   * End of the loaded record's bytes, taken from its Length field; op parsing stops there.
   */
  int recordEnd;
  /**
   * Read buffer parsed by the redo, undo and dump code. It is kept apart from rowBytes so that
   * records can be written while others are being replayed.
   */
  byte[] recordBuffer;
  StorageNode listNode = new StorageNode();
  /**
   * Last write position at which an op may end: rowSize less the 3 bytes reserved for the
   * BACKLENGTH trailer.
   */
  private int capacityLimit;
  /**
   * Smallest offset set in pageBitmap since the bitmap was created.
   */
  private int minOffset;
  /**
   * Sparse bit set of offsets holding 1024 bits per page; a page is allocated only when a bit on
   * it is set.
   */
  private byte[][] pageBitmap;
  private static final int BITS_PER_PAGE = 1024;
  private static final int BYTES_PER_PAGE = BITS_PER_PAGE / 8;

  /**
   * Connection mode 1 counts as not connected; initBlockRange skips such connections as well.
   */
  final boolean isConnected() {
    return connection.connectionMode != 1;
  }

  /**
   * Prints one line per op, starting at offset, to the end of the loaded record. Ops that carry a
   * block id print it along with the offset or value fields that follow the opcode and the 4-byte
   * id. It returns the offset of the last op, found when offset plus that op's length equals
   * recordEnd.
   */
  private int dumpRecords(PrintStream dump, byte[] recBuf, int offset) {
    while (true) {
      int recordLen = recordLength(recBuf, offset);
      dump.print(new StringBuffer(" ").append(opName(recBuf, offset)).append(" length:  ").append(recordLen));
      int block = recordBlockId(recBuf, offset);
      if (block != -1) {
        dump.print(" block:  " + block);
        switch (recBuf[offset]) {
          case 1: {
            int len = recordLen - 9;
            dump.println(" off:  " + readRecordOffset(offset));
            break;
          }
          case 2:
            dump.println(" off:  " + readRecordOffset(offset));
            break;
          case 3: {
            int len = recordLen - 9;
            dump.println();
            break;
          }
          case 4:
            dump.println(" off:  " + readRecordOffset(offset));
            break;
          case 7:
            dump.print(" off:  " + Packer.unpackShort(recBuf, offset + 1 + 4));
            dump.println(" count:  " + Packer.unpackInt(recBuf, offset + 1 + 4 + 2));
            break;
          // UPDATE_BYTE holds the old byte and then the new one after the offset short, so the new
          // byte sits 8 bytes past the opcode.
          case 8:
            dump.print(" off:  " + Packer.unpackShort(recBuf, offset + 1 + 4));
            dump.println(" new byte:  0x" + Integer.toHexString(recBuf[offset + 1 + 4 + 2 + 1] & 255));
            break;
          // UPDATE_SHORT, UPDATE_INT and UPDATE_LONG likewise store the old value before the new
          // one, so only the second value is printed.
          case 9:
            dump.print(" off:  " + Packer.unpackShort(recBuf, offset + 1 + 4));
            dump.println(" new short:  0x" + Integer.toHexString(Packer.unpackShort(recBuf, offset + 1 + 4 + 2 + 2)));
            break;
          case 10:
            dump.print("  off:  " + Packer.unpackShort(recBuf, offset + 1 + 4));
            dump.println(" new int:  0x" + Integer.toHexString(Packer.unpackInt(recBuf, offset + 1 + 4 + 2 + 4)));
            break;
          case 11:
            dump.print(" off:  " + Packer.unpackShort(recBuf, offset + 1 + 4));
            dump.println(" new long:  0x" + Long.toHexString(Packer.unpackLong(recBuf, offset + 1 + 4 + 2 + 8)));
            break;
          case 13:
          case 14:
          case 15:
          case 16:
          case 22:
            dump.println();
            break;
          case 19:
            BlockLog.dump(dump, null, recBuf, offset, recordLen);
            break;
          default:
            break;
        }
      } else {
        // Ops without a block id: ALLOC_BLOCK and DELETE_BLOCK print their id, BACKLINK prints its
        // block and the 8-byte LSN after it, and NAME is handed to BlockLog.dump.
        switch (recBuf[offset] & 255) {
          case 5:
          case 6:
            dump.println("block:  " + Packer.unpackInt(recBuf, offset + 1));
            break;
          case 12:
          case 17:
          case 18:
          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
            dump.println();
            break;
          case 20:
            dump.println();
            BlockLog.dump(dump, null, recBuf, offset, recordLen);
            break;
          case 21:
            dump.println(new StringBuffer("block:  ").append(Packer.unpackInt(recBuf, offset + 1)).append(" lsn:  ").append(Long.toHexString(Packer.unpackLong(recBuf, offset + 1 + 4))));
            break;
          default:
            break;
        }
      }
      // finishBlock ends every record it writes with the 3-byte BACKLENGTH op, so the walk ends on
      // that op.
      if (offset + recordLen == recordEnd) {
        return offset;
      }
      offset += recordLen;
    }
  }

  /**
   * Prints the header fields of the loaded record and then its ops; the body starts 3 bytes into
   * column 5, past the prefix that finishBlock writes.
   */
  private final void dumpHeader(PrintStream dump) {
    dump.print(new StringBuffer("LSN:  0x").append(Long.toHexString(currentLsn)).append(" Length:  ").append(readField(0).getInt()).append(" Connection id:  ").append(readField(1).getInt()).append(" Transaction id:  ").append(readField(2).getInt()));
    Variant timestamp = readField(3);
    if (!timestamp.isNull()) {
      dump.print(new StringBuffer(" Timestamp:  ").append(new Timestamp(timestamp.getLong())));
    }

    dump.println(new StringBuffer(" Prior record:  0x").append(Long.toHexString(readField(4).getLong())));
    int bodyOffset = keyElements[5].columnIndex + 3;
    dumpRecords(dump, recordBuffer, bodyOffset);
  }

  /**
   * Prints every record from the one reached near id up to the end of the log. While the dump
   * runs, stopLsn is published under the logManager lock for other threads. Both lsn and stopLsn
   * are restored even if reading fails.
   */
  final void dumpFrom(PrintStream dump, long id) {
    long savedLsn = lsn;
    try {
      synchronized (logManager) {
        stopLsn = id;
      }
      long endLsn = logManager.getEndLsn();
      goToLsn(logManager.lookupLsn(id));
      // next() leaves lsn at the following record, so the loop stops with the record whose
      // successor is at or past id, or at the end of the log.
      for (next(); (lsn < id && lsn < endLsn); ) {
        next();
      }
      dumpHeader(dump);
      while (lsn < endLsn) {
        next();
        dumpHeader(dump);
      }
    } finally {
      lsn = savedLsn;
      stopLsn = Long.MAX_VALUE;
    }
  }

  /**
   * Read under the same lock that dumpFrom takes to set it.
   */
  final long getStopLsn() {
    synchronized (logManager) {
      return stopLsn;
    }
  }

  /**
   * Returns the smallest non-zero prepareLsn among transactions in PREPARE (26) or heuristic (28,
   * 29) state, or 0 if there are none. Example: prepared nodes at 0x500 and 0x300 give 0x300.
   */
  final long getMinPendingLsn() {
    ChainNode txNode = pendingTransactions;
    long lowest = 0L; while (true) {
      if (txNode == null)
        break;
      switch (txNode.state) {
        case 26:
        case 28:
        case 29:
          if (lowest == 0L || txNode.prepareLsn < lowest) lowest = txNode.prepareLsn;
        default:
      }
      txNode = txNode.next;
    }
    return lowest;
  }

  /**
   * Returns each listed transaction to a connection of its own. The node is unlinked first, and a
   * connection is opened with its user name and keys. For PREPARE and heuristic states, that
   * connection's log gets the saved header back, and JXA.rePrepare receives the xid, the stream
   * names, the state and the prepare LSN. PREPARE transactions are also marked started and pass
   * their locked stream names. Nodes in other states are skipped by the continue after their
   * connection has been opened.
   */
  final void rePrepareAll(DataStore store) {
    while (pendingTransactions != null) {
      ChainNode tx = pendingTransactions;
      pendingTransactions = pendingTransactions.removeNode(tx.key1, tx.key2);
      DataStoreConnection con = store.openConnection(tx.userName, tx.key1, tx.key2);
      Vector children = null;
      switch (tx.state) {
        case 26:
          con.markTxStarted();
          children = tx.lockedStreams;
          break;
        case 28:
        case 29:
          break;
        default:
          continue;
      }
      con.txLog.restoreTransaction(tx);
      // Also begins a new header on this cursor's own buffer.
      writeHeader();
      JXA.rePrepare(con, tx.xid, children, tx.state, tx.prepareLsn);
    }
    pendingTransactions = null;
  }

  /**
   * Puts a prepared transaction's saved chain links back into this cursor so that new records
   * continue its chain. startLsn becomes the prepare point, PriorLSN the saved prior record, and
   * the timestamp is left null.
   */
  private final void restoreTransaction(ChainNode txNode) {
    transactionId = txNode.key2;
    startLsn = txNode.prepareLsn;
    priorRecordLsn = txNode.priorLsn;
    backLinkLsn = txNode.backLinkLsn;
    rowVariants[3].setUnassignedNull();
    rowVariants[1].setInt(txNode.key1);
    rowVariants[2].setInt(transactionId);
    writeHeader();
  }

  /**
   * Rolls back one replayed transaction. It writes a NAME record under the transaction's ids, then
   * rewinds from its last LSN with startLsn 0, so the walk runs to the start of the chain, and
   * finally unlinks the node. If rollbackTo throws, the node stays linked.
   */
  private final void replayTransaction(ChainNode txNode, boolean undoOnly) {
    connection.txPriority = txNode.key1;
    logNameBlock(txNode.key2, txNode.key1);
    priorRecordLsn = txNode.lastLsn;
    startLsn = 0L;
    rollbackTo(txNode.lastLsn, undoOnly);
    pendingTransactions = pendingTransactions.removeNode(txNode.key1, txNode.key2);
  }

  /**
   * Undoes, at the logical stream level, each replayed transaction that still has records (lastLsn
   * non-zero) and no xid; prepared ones are left for rePrepareAll. The connection's streams and
   * the store directory are closed even if an undo fails.
   */
  final void recoverUncommitted() {
    try {
      for (ChainNode current = pendingTransactions; current != null; current = current.next) {
        if (current.lastLsn != 0L && current.xid == null) {
          replayTransaction(current, true);
        }
      }
    } finally {
      connection.closeStreams();
      connection.store.closeDirectory();
    }
  }

  final boolean hasPendingTransactions() {
    return pendingTransactions != null;
  }

  /**
   * Recovery pass from start to stop. First each record is redone in order: each (connection,
   * transaction) pair seen gets a ChainNode whose lastLsn tracks its newest record, and dirty
   * blocks are flushed after each record. Then each transaction without an xid is rolled back
   * physically. A rollback that meets an ACTION_COMPLETE stops with error 6023; its lastLsn moves
   * to where it stopped and the action boundary is logged. After storeManager.post, a second pass
   * with flushedAll set finishes those that still have records and either logged LOG_PHYS_UNDO or
   * run without autoCommit.
   */
  final void replayRange(long start, long stop) {
    pinnedBlock = null;
    goToLsn(start);
    next();
    // replayTransaction changes txPriority for each transaction, so the caller's value is restored
    // in the finally.
    int saveTxPriority = connection.txPriority;
    recovering = true;
    recovering = false;
    targetLsn = stop;
    try {
      cache = new LockOwner();
      replaying = true;
      // After next(), lsn is the position of the following record; 0 means nothing was read.
      if (lsn > 0L && lsn <= stop) {
        while (true) {
          int conId = readField(1).getInt();
          int txId = readField(2).getInt();
          ChainNode conn;
          // A pair seen for the first time is pushed at the head of the list with beginLsn 0.
          if (pendingTransactions == null || (conn = pendingTransactions.findNode(conId, txId)) == null) {
            conn = new ChainNode();
            conn.key1 = conId;
            conn.key2 = txId;
            conn.beginLsn = 0L;
            conn.next = pendingTransactions;
            pendingTransactions = conn;
          }
          conn.lastLsn = currentLsn;
          replayRecord(keyElements[5].columnIndex + 3);
          // Passing currentLsn ties each flushed block to the record just redone.
          flushDirtyBlocks(currentLsn);
          if (lsn >= stop) {
            break;
          }
          next();
        }
      }
      recovering = false;
      flushCacheLsn();
      flushedAll = false;
      for (ChainNode conn = pendingTransactions; conn != null; conn = conn.next) {
        try {
          if (conn.xid == null) {
            replayTransaction(conn, false);
            conn.lastLsn = 0L;
          }
        } catch (TxException witness) {
          // Only error 6023, thrown by applyPendingRecord at an ACTION_COMPLETE while flushedAll
          // is false, is handled here. The node keeps the lower of its lastLsn and the stop point,
          // and it stays linked because replayTransaction unlinks only on success, so the second
          // pass resumes from there.
          if (witness.getErrorCode() != 6023) throw witness;
          if (lsn <= conn.lastLsn) {
            conn.lastLsn = lsn;
          }
          logActionComplete();
        }
      }
      connection.storeManager.post(connection, 4);
      flushedAll = true;
      for (ChainNode conn = pendingTransactions; conn != null; conn = conn.next) {
        if (conn.lastLsn != 0L && (conn.needsUndo || !autoCommit) && conn.xid == null) {
          replayTransaction(conn, false);
        }
      }
    } finally {
      // The cleanup repeats the normal-path resets so that a failure leaves no replay state
      // behind.
      recovering = false;
      flushCacheLsn();
      flushedAll = false;
      replaying = false;
      connection.txPriority = saveTxPriority;
    }
    connection.storeManager.post(connection, 4);
  }

  /**
   * Resets and drops the replay block cache; does nothing when no cache exists.
   */
  private final void flushCacheLsn() {
    if (cache != null) {
      cache.reset();
      cache = null;
    }
  }

  final long getStartLsn() {
    synchronized (logManager) {
      return startLsn;
    }
  }

  /**
   * Finds or builds the version of block blockNo that owner should see. Among cached copies of the
   * block in the same pool, a copy is eligible if its LSN (bytes 1 to 8) lies in or after the
   * 32-bit window of owner.recoveryStartLsn. A copy with status bit 4 is also eligible, and
   * picking it up sets stale. The chosen copy is duplicated into a new block, or a fresh record is
   * allocated. The result is then redone forward or undone back to fit the window.
   */
  private final LockRequest locateBlock(int blockNo, TableOwner owner, CountingBase rowState) {
    BlockCache bc = owner.blockCache;
    TableOwner pool = ((BlobStore)owner).owner;
    LockRequest pickedBlock = null;
    LockRequest allocBlock = null;
    long bestLsn = 0L;
    long bestLimit = 0L;
    long fileOffset = 0L;
    int bestFlags = 0;
    BlobStore bestOwner = null;
    int staleFlag = 0;
    stale = false;
    synchronized (bc) {
      for (LockRequest block = bc.getHashHead(blockNo); block != null; block = block.hashNext) {
        if (block.blockNumber == blockNo && block.segment.owner == pool && (block.lockFlags & 4) == 0
          && (block.segment == pool || (block.statusFlags & 64) == 0)) {
          long blkLsn = Packer.unpackLong(block.data, 1);
          if (blkLsn > bestLsn) bestLsn = blkLsn;
          boolean allow = false;
          // Only the high 32 bits of the two LSNs are compared.
          if (blkLsn >> 32 >= owner.recoveryStartLsn >> 32) {
            allow = true;
          } else if ((block.statusFlags & 4) != 0) {
            stale = true;
            allow = true;
          }
          if (allow) {
            long thisOffset;
            if (blkLsn < owner.recoveryStartLsn) {
              long logWin = (blkLsn & ~0xffffffffL) + (int)blkLsn / 4;
              thisOffset = owner.recoveryStartLsn - logWin;
            } else {
              thisOffset = blkLsn - owner.recoveryStartLsn;
            }
            boolean thisFlush = (blkLsn >= owner.recoveryStartLsn) && (blkLsn <= owner.recoveryEndLsn);
            boolean best;
            // The first eligible copy is always taken. After that, a copy inside
            // [recoveryStartLsn, recoveryEndLsn] replaces one outside it, a newer in-window copy
            // replaces an older one, and an out-of-window copy replaces only another out-of-window
            // copy with a larger computed distance from recoveryStartLsn.
            if (bestLimit == 0L) {
              best = true;
            } else if (thisFlush) {
              best = bestFlags != 0 ? blkLsn > bestLimit : true;
            } else {
              best = bestFlags != 0 ? false : thisOffset < fileOffset;
            }
            // A copy with bit 16 of byte 9 set is picked only if it is newer than recoveryEndLsn
            // or belongs to the pool's own segment.
            if (best && ((block.data[9] & 16) == 0 || blkLsn > owner.recoveryEndLsn || block.segment == pool)) {
              bestLimit = blkLsn;
              pickedBlock = block;
              fileOffset = thisOffset;
              bestFlags = thisFlush ? 1 : 0;
              bestOwner = block.segment;
            }
          }
        }
      }
      if (pickedBlock != null) {
        // Lock bit 16 is held on the source while the new block is allocated and cleared
        // afterwards. The new block gets status bit 8 and lock bit 4, which the wait loop below
        // polls.
        pickedBlock.lockFlags |= 16;
        allocBlock = bc.allocateBlock(blockNo, pool.store.pageSize, owner, rowState);
        pickedBlock.lockFlags &= ~16;
        allocBlock.statusFlags |= 8;
        allocBlock.lockFlags |= 4;
        ((BlobStore)owner).source = pickedBlock.segment;
        pickedBlock.lockFlags |= 1;
        DataStoreCursor blocked = pickedBlock.store;
        // When flushBlock(..., -1) returns true, the new block is used at once and the wait below
        // is skipped.
        if (bc.flushBlock(pickedBlock, -1)) {
          bestLimit = Packer.unpackLong(allocBlock.data, 1);
          pickedBlock = allocBlock;
          allocBlock = null;
        }
      }
    }
    if (allocBlock != null) {
      // Wait until the copy source has let go of the block.
      int spin = 0;
      while (true) {
        boolean waiting;
        // The wait ends when lock bit 4 of the new block clears, or when the source still has a
        // store, is still owned by the chosen segment and flushBlock(..., -2) succeeds. Between
        // polls the thread yields and sleeps 10 ms on every tenth poll; an interrupt is swallowed
        // and polling goes on.
        synchronized (bc) {
          waiting = (allocBlock.lockFlags & 4) != 0
            && (pickedBlock.store == null || pickedBlock.segment != bestOwner || !bc.flushBlock(pickedBlock, -2));
        }
        if (!waiting) {
          bestLimit = Packer.unpackLong(allocBlock.data, 1);
          pickedBlock = allocBlock;
          break;
        }
        if (++spin % 10 == 0) {
          try {
            Thread.sleep(10L);
          } catch (InterruptedException wakeup) {
          }
          continue;
        }
        Thread.yield();
      }
    } else if (pickedBlock == null) {
      // No cached copy was eligible, so a new record is allocated and treated as fresh through
      // staleFlag, with its sequence set to its own LSN.
      pickedBlock = owner.allocRecord(blockNo, rowState);
      pickedBlock.statusFlags |= 8;
      bestLimit = Packer.unpackLong(pickedBlock.data, 1);
      bestLsn = bestLimit;
      pickedBlock.sequence = bestLimit;
      staleFlag = 1;
    }
    long logWindow = pickedBlock.sequence;
    if (bestLimit > bestLsn) {
      bestLsn = bestLimit;
    }
    // The chosen copy is the newest one seen, predates the window and comes from the pool itself,
    // so it is returned unchanged.
    if (bestLimit == bestLsn &&
      bestLimit < owner.recoveryStartLsn &&
      bestOwner == pool) {
      pickedBlock.statusFlags &= ~0x48;
      return pickedBlock;
    }
    // For copies older than the window: if the copy comes from the pool, is freshly allocated or
    // is already sequenced into the window, it is returned with its sequence raised to at least
    // recoveryStartLsn. Otherwise replayTail redoes it up to recoveryStartLsn.
    if (bestLimit < owner.recoveryStartLsn) {
      if ((bestOwner == pool) || (staleFlag != 0) || logWindow >= owner.recoveryStartLsn) {
        if (pickedBlock.sequence < owner.recoveryStartLsn) {
          pickedBlock.sequence = owner.recoveryStartLsn;
        }
        pickedBlock.statusFlags &= ~0x48;
        return pickedBlock;
      }
      replayTail(pickedBlock, bestLimit, owner.activeTransactions, owner.recoveryStartLsn);
    } else {
      // An in-window copy whose last record belongs to no active transaction needs no undo.
      // Otherwise reapplyRange undoes changes back to recoveryStartLsn.
      if (bestLimit < owner.recoveryEndLsn) {
        goToLsn(bestLimit);
        next();
        if (owner.activeTransactions.findNode(readField(1).getInt(), readField(2).getInt()) == null) {
          pickedBlock.statusFlags &= ~0x48;
          return pickedBlock;
        }
      }
      reapplyRange(pickedBlock, bestLimit, owner.activeTransactions, owner.recoveryStartLsn, owner.recoveryEndLsn);
    }
    // Status bits 8 and 64 are cleared on every return path.
    pickedBlock.statusFlags &= ~0x48;
    return pickedBlock;
  }

  /**
   * Entry point for block lookups, synchronized on the cursor so that callers run one at a time.
   * When a rebuild has a block pinned, the pin is lifted for the nested lookup, because the nested
   * locateBlock moves this cursor. Afterwards the pin is restored, and the record that was current
   * is reloaded by going to it and calling next().
   */
  final synchronized LockRequest getBlock(int blockNo, TableOwner owner, CountingBase state) {
    if (pinnedBlock != null) {
      LockRequest pinned = pinnedBlock;
      long saveLsn = lsn;
      long saveCurrentLsn = currentLsn;
      pinnedBlock = null;
      try {
        return locateBlock(blockNo, owner, state);
      } finally {
        pinnedBlock = pinned;
        lsn = saveCurrentLsn;
        next();
      }
    }
    return locateBlock(blockNo, owner, state);
  }

  /**
   * Undoes records onto the pinned block, walking back from start while the cursor stays at or
   * above haveLsn. A record is undone when it lies at or past wantLsn or belongs to a transaction
   * listed in conn. loadLsnBlock finds the previous record by position, not through PriorLSN. When
   * an undone op touched the block and a BACKLINK for it was met, the walk jumps to that LSN, or
   * it stops if that LSN is below haveLsn. The last LSN reached is written into the block's LSN
   * bytes.
   */
  private final void reapplyRange(LockRequest block, long start, ChainNode conn, long haveLsn, long wantLsn) {
    long resultLsn = 0L;
    if (start > haveLsn) {
      try {
        pinnedBlock = block;
        goToLsn(start);
        next();
        // next() moves lsn past the loaded record, so lsn is set back to start to match the record
        // in recordBuffer.
        goToLsn(start);
        deferredLsn = 0L;
        do {
          int txId = readField(2).getInt();
          if ((lsn >= wantLsn) || (conn != null && conn.findNode(readField(1).getInt(), txId) != null)) {
            skipApply = false;
            applyPendingRecord(keyElements[5].columnIndex + 3);
          }
          loadLsnBlock();
          if (lsn > 0L) {
            if (skipApply) {
              // The block's sequence follows the walk only while ops still touch the block.
              block.sequence = lsn;
            }
            resultLsn = lsn;
          }
          if (deferredLsn != 0L && skipApply) {
            if (deferredLsn < haveLsn) {
              break;
            }
            goToLsn(deferredLsn);
            next();
            goToLsn(deferredLsn);
            deferredLsn = 0L;
          }
        }
        while (lsn >= haveLsn);
        if (resultLsn > 0L) {
          Packer.packLong(block.data, 1, resultLsn);
        }
      } finally {
        pinnedBlock = null;
      }
    }
  }

  /**
   * Decodes one header field of the loaded record (0 Length, 1 connection id, 2 transaction id, 3
   * timestamp, 4 PriorLSN) into its shared RowVariant, which the next call for the same index
   * overwrites.
   */
  private final Variant readField(int index) {
    keyElements[index].unpackField(keyElements[index].columnIndex, rowVariants[index]);
    return rowVariants[index];
  }

  /**
   * Redoes records onto the pinned block, moving forward from the later of start and
   * block.sequence until endLsn. It stops before redoing the first record of a transaction in
   * extraCache that began at or before that record, setting sequence to the last record that
   * changed the block. When it reaches endLsn, sequence becomes endLsn. The LSN of the last record
   * that changed the block is written into its LSN bytes.
   */
  private final void replayTail(LockRequest block, long start, ChainNode extraCache, long endLsn) {
    long finalLsn = 0L;
    try {
      pinnedBlock = block;
      if (start > block.sequence) {
        goToLsn(start);
      } else {
        goToLsn(block.sequence);
      }
      // When the walk starts from block.sequence, the record there is loaded and passed over
      // before the loop.
      if (start <= block.sequence) {
        next();
      }
      if (lsn < endLsn) {
        next();
        if (lsn <= endLsn) {
          while (true) {
            int txId = readField(2).getInt();
            ChainNode node;
            if (extraCache != null && (node = extraCache.findNode(readField(1).getInt(), txId)) != null && node.beginLsn <= currentLsn) {
              if (finalLsn != 0L) {
                block.sequence = finalLsn;
              }
              break;
            }
            replayRecord(keyElements[5].columnIndex + 3);
            if (skipApply) {
              finalLsn = currentLsn;
            }
            if (lsn >= endLsn) {
              block.sequence = endLsn;
              break;
            }
            next();
          }
        }
      }
      if (finalLsn != 0L) {
        Packer.packLong(block.data, 1, finalLsn);
      }
    } finally {
      pinnedBlock = null;
    }
  }

  /**
   * Sets range's recovery window to commitPoint and lists the open transactions of owner's
   * connections that have written at least one record (priorRecordLsn non-zero) and are connected.
   * Each gets a ChainNode holding txPriority, txCounter and startLsn as beginLsn. recoveryStartLsn
   * drops to the earliest such startLsn unless it is 0. Example: commitPoint 0x900 with
   * transactions starting at 0x700 and 0x400 gives a window from 0x400 to 0x900.
   */
  static final void initBlockRange(DataStoreConnection connection, TableOwner owner, TableOwner home, TableOwner range, long commitPoint) {
    range.recoveryStartLsn = commitPoint;
    range.recoveryEndLsn = commitPoint;
    range.activeTransactions = null;
    for (DataStoreConnection con = owner.connections; con != null; con = con.sharedConnection) {
      LogCursor logCur = con.txLog;
      if (con.inTransaction && logCur.priorRecordLsn != 0L && con.connectionMode != 1) {
        if (logCur.startLsn < range.recoveryStartLsn && range.recoveryStartLsn != 0L) {
          range.recoveryStartLsn = logCur.startLsn;
        }
        ChainNode entry = new ChainNode();
        entry.key1 = con.txPriority;
        entry.key2 = con.txCounter;
        entry.beginLsn = logCur.startLsn;
        entry.next = range.activeTransactions;
        range.activeTransactions = entry;
      }
    }
  }

  /**
   * Returns the smallest offset marked since the bitmap was created and discards the bitmap, or
   * returns -1 if nothing was marked.
   */
  final int takeMinOffset() {
    if (pageBitmap != null) {
      pageBitmap = null;
      return minOffset;
    }
    return -1;
  }

  /**
   * Offsets on pages that were never allocated read as clear. Example: offset 2500 falls on page 2
   * as bit 452 of that page, which is byte 56, bit 4.
   */
  final boolean isBitSet(int offset) {
    if (pageBitmap != null) {
      int page = offset / 1024;
      if (pageBitmap.length > page && pageBitmap[page] != null) {
        int topLimit = offset - page * 1024;
        int byteOffset = topLimit / 8;
        return (pageBitmap[page][byteOffset] & (1 << topLimit % 8)) != 0;
      }
    }
    return false;
  }

  /**
   * Marks offset in the sparse bitmap and tracks the smallest offset marked. The page array grows
   * to page + 1 entries and keeps the existing pages. The first mark after the bitmap is created
   * also attaches this cursor to the store's recovery object. Each page is a 128-byte array
   * created on first use.
   */
  final void setBit(int offset) {
    int page = offset / 1024;
    int topLimit = offset - page * 1024;
    int byteOffset = topLimit / 8;
    byte[][] oldMap = null;
    if (pageBitmap == null) {
      minOffset = offset;
    } else if (offset < minOffset) {
      minOffset = offset;
    }
    if (pageBitmap == null || pageBitmap.length <= page) {
      oldMap = pageBitmap;
      pageBitmap = new byte[page + 1][];
      if (oldMap == null) {
        connection.store.recovery.attach(this);
      } else {
        System.arraycopy(oldMap, 0, pageBitmap, 0, oldMap.length);
      }
    }
    if (pageBitmap[page] == null) {
      pageBitmap[page] = new byte[BYTES_PER_PAGE];
    }
    pageBitmap[page][byteOffset] |= 1 << topLimit % 8;
  }

  /**
   * Walks a transaction back from entryPoint along PriorLSN links, undoing the body of each
   * record, until the cursor reaches startLsn or the chain ends at 0. With undoOnly, processRecord
   * undoes logical stream ops; otherwise applyPendingRecord undoes physical ops and logs
   * compensating ones. A fresh block cache is used and released in the finally, which also drops
   * logBuffer and clears the flags.
   */
  final void rewindTo(long entryPoint, boolean undoOnly) {
    if (cache != null) flushCacheLsn();
    cache = new LockOwner();
    completing = false;
    try {
      goToLsn(entryPoint);
      next();
      // next() leaves lsn at the following record, so setting it back to entryPoint keeps lsn
      // equal to the loaded record, the convention that prior() uses.
      goToLsn(entryPoint);
      positioning = true;
      for (long firstLsn = startLsn; firstLsn < lsn && lsn != 0L; prior()) {
        int bodyOffset = keyElements[5].columnIndex + 3;
        if (undoOnly) {
          rollingBack = true;
          processRecord(bodyOffset);
          rollingBack = false;
        } else {
          applyPendingRecord(bodyOffset);
        }
      }
    } finally {
      rollingBack = false;
      logBuffer = null;
      flushCacheLsn();
      positioning = false;
    }
  }

  final boolean isUndoing() {
    return rollingBack;
  }

  /**
   * Rewinds, flushes the compensating ops that a physical undo wrote, then logs a COMMIT, which
   * flushes as well.
   */
  final void rollbackTo(long entryPoint, boolean realRollback) {
    rewindTo(entryPoint, realRollback);
    if (!realRollback) flushIfFull();
    logCommit();
  }

  final boolean isReady() {
    return true;
  }

  /**
   * Maps an opcode byte to the name the dump prints; an unknown opcode gives null.
   */
  private String opName(byte[] buf, int offset) {
    switch (buf[offset] & 255) {
      case 1:
        return "INSERT";
      case 2:
        return "DELETE";
      case 3:
        return "SET";
      case 4:
        return "CLEAR";
      case 5:
        return "ALLOC_BLOCK";
      case 6:
        return "DELETE_BLOCK";
      case 7:
        return "INC_INT";
      case 8:
        return "UPDATE_BYTE";
      case 9:
        return "UPDATE_SHORT";
      case 10:
        return "UPDATE_INT";
      case 11:
        return "UPDATE_LONG";
      case 12:
        return "ACTION_COMPLETE";
      case 13:
        return "INC_ROWCOUNT";
      case 14:
        return "DEC_ROWCOUNT";
      case 15:
        return "INC_NEXTROW";
      case 16:
        return "DEC_NEXTROW";
      case 17:
        return "ADDKEY";
      case 18:
        return "DELETEKEY";
      case 19:
        return "FIXED_UPDATEKEY";
      case 20:
        return "NAME";
      case 21:
        return "BACKLINK";
      case 22:
        return "CHECK";
      case 23:
        return "COMMIT";
      case 24:
        return "BACKLENGTH";
      case 25:
        return "LOCKSTREAM";
      case 26:
        return "PREPARE";
      case 27:
        return "FORGET";
      case 28:
        return "HEURISTIC_COMMIT";
      case 29:
        return "HEURISTIC_ROLLBACK";
      case 30:
        return "LOG_INSERT";
      case 31:
        return "LOG_DELETE";
      case 32:
        return "LOG_UPDATE";
      case 33:
        return "LOG_PREFIX_INSERT";
      case 34:
        return "LOG_PREFIX_DELETE";
      case 35:
        return "LOG_PREFIX";
      case 36:
        return "LOG_APPEND_BLOCK";
      case 37:
        return "LOG_PHYS_UNDO";
      case 38:
        return "LOG_FILE_WRITE";
      case 39:
        return "LOG_NEW_STREAM";
      default:
        return null;
    }
  }

  // Size in bytes of the log operation that starts at offset.
  private final int recordLength(byte[] buf, int offset) {
    // Fixed sizes count the opcode, the 4-byte block id and the value fields, while variable ones
    // add a stored length. The variable-length ints of logical ops take (first byte & 31) + 1
    // bytes. Example: an INSERT of 20 bytes stores 20 as a short after the block id and measures
    // 20 + 9 (opcode 1, block 4, length 2, offset 2). An unknown opcode gives 0.
    switch (buf[offset] & 255) {
      case 1:
      case 2:
      case 3:
      case 4:
        return Packer.unpackShort(buf, offset + 1 + 4) + 9;
      case 5:
      case 6:
        return 5;
      case 7:
        return 11;
      case 8:
        return 9;
      case 9:
        return 11;
      case 10:
        return 15;
      case 11:
        return 23;
      case 12:
        return 1;
      case 13:
      case 14:
      case 15:
      case 16:
        return 5;
      case 17:
      case 18:
        return Packer.unpackShort(buf, offset + 1 + 4) + 7;
      // FIXED_UPDATEKEY holds the key bytes followed by the old and new fixed images; its second
      // short already counts both images.
      case 19: {
        int varsize = Packer.unpackShort(buf, offset + 1 + 4);
        int fixsize = Packer.unpackShort(buf, offset + 1 + 4 + 2);
        return 13 + varsize + fixsize;
      }
      case 20:
        return Packer.unpackShort(buf, offset + 1) + 3;
      case 21:
        return 13;
      case 22:
        return 7 + Packer.unpackShort(buf, offset + 1 + 4);
      case 23:
      case 27:
        return 1;
      case 24:
        return 3;
      case 25:
        return 3 + Packer.unpackShort(buf, offset + 1);
      case 26:
      case 28:
      case 29:
        // PREPARE and heuristic ops hold the opcode and three longs, then a short name length at
        // byte 25 and the name, giving 27 plus that length.
        return 27 + Packer.unpackShort(buf, offset + 27 - 2);
      case 30:
        return 1 + (buf[offset + 1] & 31) + 1;
      case 31:
      case 34:
        return 1 + (buf[offset + 1] & 31) + 1;
      // LOG_UPDATE holds two variable-length ints, one flag byte and one more variable-length
      // field.
      case 32: {
        int first = 1;
        int second = first + ((buf[offset + first] & 31) + 1);
        int third = second + ((buf[offset + second] & 31) + 1);
        third++;
        return third + ((buf[offset + third] & 31) + 1);
      }
      case 33: {
        int start = offset;
        offset++;
        int prefixPos = offset + ((buf[offset] & 31) + 1);
        // The chunk's one-byte length follows the table id, and that many bytes come after it.
        return prefixPos + ((recordBuffer[prefixPos] & 255) + 1) - start;
      }
      case 35:
        return 2 + (buf[offset + 1] & 255);
      case 36: {
        int start = offset;
        offset++;
        int second = offset + ((buf[offset] & 31) + 1);
        return second + ((buf[second] & 31) + 1) - start;
      }
      case 37:
        return 1;
      case 38: {
        int first = 1;
        int second = first + ((buf[offset + first] & 31) + 1);
        int third = second + ((buf[offset + second] & 31) + 1);
        return third + ((buf[offset + third] & 31) + 1);
      }
      case 39:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * With a block pinned, only that block number resolves and any other gives null, so ops on other
   * blocks are passed over. Otherwise the block is acquired from the replay cache under its lock,
   * so that cache must exist.
   */
  private final LockRequest lookupBlock(int blockId) {
    if (pinnedBlock != null) {
      if (blockId == pinnedBlock.blockNumber) {
        return pinnedBlock;
      }
      return null;
    }
    LockRequest block;
    synchronized (cache) {
      block = cache.acquire(dataFile, blockId);
    }
    return block;
  }

  /**
   * Returns the block id of ops that address a block, or -1 for all other ops.
   */
  private final int recordBlockId(byte[] buf, int offset) {
    switch (buf[offset] & 255) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
      case 22:
        return Packer.unpackInt(buf, offset + 1);
      default:
        return -1;
    }
  }

  /**
   * Returns the block an op changes. FIXED_UPDATEKEY and CHECK resolve only during replay, and ops
   * without a block id give null.
   */
  private final LockRequest recordBlock(byte[] buf, int offset) {
    switch (buf[offset] & 255) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
        break;
      case 19:
      case 22:
        if (!replaying) return null;
        break;
      default:
        return null;
    }
    return lookupBlock(Packer.unpackInt(buf, offset + 1));
  }

  /**
   * Returns a block to the replay cache; pinned blocks are never released there.
   */
  private final void cacheBlock(LockRequest block) {
    if (block != null && pinnedBlock == null) {
      cache.release(block, dataFile);
    }
  }

  /**
   * Copies one fixed-size image from a FIXED_UPDATEKEY op into a block. The op holds varsize key
   * bytes, then the old fixed image and the new one, each fixsize bytes; minLogs selects the new
   * image, otherwise the old one is used. When undo is true, the block and offset come from
   * looking the key up in the table's main view, and nothing is copied unless that lookup returns
   * 513. Unless a block is pinned or minLogs is set, a compensating op is logged before the copy.
   */
  private final void applyBlockUpdate(LockRequest block, int offset, boolean undo, boolean minLogs) {
    short varsize = Packer.unpackShort(recordBuffer, offset + 1 + 4);
    // The stored size counts both images, so it is halved.
    int fixsize = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2) / 2;
    short visVarsize = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2 + 2);
    short visFixsize = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2 + 2 + 2);
    int fixBlockPos = offset + 13 + varsize;
    int logDataSpot = offset + 13;
    if (minLogs) {
      fixBlockPos += fixsize;
    }
    ContextHolder lb; if (pinnedBlock == null && !minLogs) {
      lb = connection.txState;
    } else {
      lb = null;
    }
    synchronized (dataFile.rowSet) {
      int targetOffset;
      if (undo) {
        RowSetImpl rs = dataFile.rowSet;
        CursorWrapper br = rs.mainView;
        br.loadRowBytes(true, recordBuffer, logDataSpot, varsize);
        if (rs.findInView(br) != 513) {
          rs.findInView(br);
          return;
        }
        ((Cursor)br).buffer.setPosition(visVarsize, 0);
        targetOffset = (((Cursor)br).buffer).getEnd;
        block = rs.pageBuffer.page;
      } else {
        targetOffset = visFixsize;
      }
      // The compensating op is written before the bytes change, because appendBytes copies the
      // block's current image first and the image being restored second, matching the old-then-new
      // layout.
      if (lb != null) {
        block.markModified();
        logBlockBytes(recordBuffer, logDataSpot, varsize, block, targetOffset, visVarsize, fixsize);
        appendBytes(block.data, targetOffset, fixsize);
        appendBytes(recordBuffer, fixBlockPos, fixsize);
        lb.table.flushIfFull();
      }
      System.arraycopy(recordBuffer, fixBlockPos, block.data, targetOffset, fixsize);
    }
  }

  /**
   * Redoes each op of a record body from pos to recordEnd, recursing to the next op after handling
   * this one. A block op is applied only if a block is pinned or the block's LSN is older than the
   * record, so an op already in the block is not applied twice; changed blocks are marked dirty
   * unless pinned. Ops without a block update the replay transaction list with names, commits,
   * locked streams, prepare data, forgets and LOG_PHYS_UNDO flags.
   */
  private final void replayRecord(int pos) {
    int recordLen = recordLength(recordBuffer, pos);
    LockRequest block = recordBlock(recordBuffer, pos);
    int rawOp = recordBuffer[pos] & 255;
    try {
      if (block != null) {
        // Example: a block stamped 0x500 passes over the record at 0x480 and applies the one at
        // 0x520.
        if (pinnedBlock != null || Packer.unpackLong(block.data, 1) < currentLsn) {
          skipApply = true;
          switch (rawOp) {
            case 1: {
              int byteCount = recordLen - 9;
              int byteOffset = readRecordOffset(pos);
              short oldVisible = Packer.unpackShort(block.data, 17);
              // Opens a gap: bytes from byteOffset move up by byteCount, the inserted bytes fill
              // the gap, and the used length at byte 17 grows by byteCount.
              System.arraycopy(block.data, byteOffset, block.data, byteOffset + byteCount, block.data.length - 1 - byteOffset - byteCount);
              System.arraycopy(recordBuffer, pos + 9, block.data, byteOffset, byteCount);
              Packer.packShort(block.data, 17, oldVisible + byteCount);
              break;
            }
            case 2: {
              int byteCount = recordLen - 9;
              int byteOffset = readRecordOffset(pos);
              short oldVisible = Packer.unpackShort(block.data, 17);
              System.arraycopy(block.data, byteOffset + byteCount, block.data, byteOffset, block.data.length - 1 - byteOffset - byteCount);
              Packer.packShort(block.data, 17, oldVisible - byteCount);
              break;
            }
            case 3: {
              int byteCount = recordLen - 9;
              int byteOffset = readRecordOffset(pos);
              System.arraycopy(recordBuffer, pos + 9, block.data, byteOffset, byteCount);
              break;
            }
            case 7: {
              short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
              int incVal = Packer.unpackInt(recordBuffer, pos + 1 + 4 + 2);
              Packer.packInt(block.data, off, Packer.unpackInt(block.data, off) + incVal);
              break;
            }
            case 8: {
              short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
              byte newVal = recordBuffer[pos + 1 + 4 + 2 + 1];
              block.data[off] = newVal;
              break;
            }
            case 9: {
              short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
              short newVal = Packer.unpackShort(recordBuffer, pos + 1 + 4 + 2 + 2);
              Packer.packShort(block.data, off, newVal);
              break;
            }
            case 10: {
              short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
              int newVal = Packer.unpackInt(recordBuffer, pos + 1 + 4 + 2 + 4);
              Packer.packInt(block.data, off, newVal);
              break;
            }
            case 11: {
              short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
              long newVal = Packer.unpackLong(recordBuffer, pos + 1 + 4 + 2 + 8);
              Packer.packLong(block.data, off, newVal);
              break;
            }
            case 13: {
              int rows = Packer.unpackInt(block.data, 35);
              Packer.packInt(block.data, 35, ++rows);
              break;
            }
            case 14: {
              int rows = Packer.unpackInt(block.data, 35);
              Packer.packInt(block.data, 35, --rows);
              break;
            }
            case 15: {
              long nextRow = Packer.unpackLong(block.data, 39);
              Packer.packLong(block.data, 39, nextRow + 1L);
              break;
            }
            case 16: {
              long nextRow = Packer.unpackLong(block.data, 39);
              Packer.packLong(block.data, 39, nextRow - 1L);
              break;
            }
            case 19:
              // The block is released before applyBlockUpdate and block is set to null so that the
              // finally does not release it a second time.
              cacheBlock(block);
              applyBlockUpdate(block, pos, false, true);
              block = null;
              break;
            case 22:
              if (replaying) {
                // CHECK carries a block image starting at byte 1, which is copied over the block.
                System.arraycopy(recordBuffer, pos + 7, block.data, 1, recordLen - 7);
              }
              break;
            default:
              break;
          }
          if (pinnedBlock == null && block != null) {
            block.markModified();
            markDirty(block);
          }
        }
      } else {
        switch (recordBuffer[pos] & 255) {
          case 5: {
            int blockId = Packer.unpackInt(recordBuffer, pos + 1);
            if (pinnedBlock == null) {
              // Block allocation and deletion are replayed through recoverBlock, with true for
              // ALLOC_BLOCK and false for DELETE_BLOCK; both are skipped while a pinned block is
              // being rebuilt.
              dataFile.recoverBlock(this, blockId, currentLsn, true);
            }
            break;
          }
          case 6: {
            int blockId = Packer.unpackInt(recordBuffer, pos + 1);
            if (pinnedBlock == null) {
              dataFile.recoverBlock(this, blockId, currentLsn, false);
            }
            break;
          }
          case 20: {
            ChainNode conn;
            if (pendingTransactions != null &&
              (conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt())) != null) {
              short nameLength = Packer.unpackShort(recordBuffer, pos + 1);
              super.decoder.decode(recordBuffer, pos + 1 + 2, nameLength);
              conn.userName = super.decoder.getDecodedString();
            }
            break;
          }
          case 23:
            if (pinnedBlock == null && pendingTransactions != null) {
              ChainNode conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt());
              // A COMMIT unlinks the transaction only if it never reached a prepare state (state
              // 0).
              if (conn != null && conn.state == 0) {
                pendingTransactions = pendingTransactions.removeNode(readField(1).getInt(), readField(2).getInt());
              }
            }
            break;
          case 25: {
            ChainNode conn;
            if (pendingTransactions != null &&
              (conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt())) != null) {
              short streamLength = Packer.unpackShort(recordBuffer, pos + 1);
              if (conn.lockedStreams == null) {
                conn.lockedStreams = new Vector();
              }
              super.decoder.decode(recordBuffer, pos + 3, streamLength);
              conn.lockedStreams.addElement(super.decoder.getDecodedString());
            }
            break;
          }
          case 26:
          case 28:
          case 29: {
            ChainNode conn;
            if (pendingTransactions != null &&
              (conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt())) != null) {
              // The opcode becomes the node's state, followed by the prepare, prior and back-link
              // LSNs and the xid bytes, in the order logTransactionState writes them.
              conn.state = recordBuffer[pos] & 255;
              int field = pos + 1;
              conn.prepareLsn = Packer.unpackLong(recordBuffer, field);
              field += 8;
              conn.priorLsn = Packer.unpackLong(recordBuffer, field);
              field += 8;
              conn.backLinkLsn = Packer.unpackLong(recordBuffer, field);
              field += 8;
              short logicalLen = Packer.unpackShort(recordBuffer, field);
              field += 2;
              byte[] logicalBytes = new byte[logicalLen];
              System.arraycopy(recordBuffer, field, logicalBytes, 0, logicalLen);
              conn.xid = logicalBytes;
            }
            break;
          }
          case 27: {
            ChainNode conn;
            if (pendingTransactions != null &&
              (conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt())) != null) {
              pendingTransactions = pendingTransactions.removeNode(readField(1).getInt(), readField(2).getInt());
            }
            break;
          }
          case 37: {
            ChainNode conn;
            if (pendingTransactions != null &&
              (conn = pendingTransactions.findNode(readField(1).getInt(), readField(2).getInt())) != null) {
              conn.needsUndo = true;
            }
            break;
          }
          default:
            break;
        }
      }
    } finally {
      cacheBlock(block);
    }
    // The recursion uses one stack frame per op in the body.
    int nextPos = pos + recordLen;
    if (nextPos < recordEnd) {
      replayRecord(nextPos);
    }
  }

  /**
   * Undoes the physical ops of a record body last-first, recursing to the later ops before
   * handling the one at pos. Unless a block is pinned, each undo logs a compensating op into the
   * current record. An ACTION_COMPLETE throws error 6023 when flushedAll is false and the cursor
   * is replaying or auto-committing. Otherwise it logs an ACTION_COMPLETE and sets completing,
   * which makes FIXED_UPDATEKEY ops handled after it locate their row by key.
   */
  private final void applyPendingRecord(int pos) {
    int recordLen = recordLength(recordBuffer, pos);
    if (pos + recordLen < recordEnd) {
      applyPendingRecord(pos + recordLen);
    }
    LockRequest block = recordBlock(recordBuffer, pos);
    int rawOp = recordBuffer[pos] & 255;
    if (rawOp == 12 && pinnedBlock == null) {
      completing = true;
      skipUnknown = false;
      if (!flushedAll && (replaying || autoCommit)) {
        throw new TxException(6023, null);
      }
      logActionComplete();
    }
    try {
      if (pinnedBlock != null && block != null) {
        skipApply = true;
      }
      if (rawOp == 19 && completing) {
        if (block != null) {
          cacheBlock(block);
          block = null;
        }
        applyBlockUpdate(block, pos, true, false);
      } else if (block != null) {
        switch (rawOp) {
          case 1: {
            block.markModified();
            int byteCount = recordLen - 9;
            int byteOffset = readRecordOffset(pos);
            if (pinnedBlock == null) {
              // The removed bytes are logged as a DELETE before they are shifted away, and the
              // used length at byte 17 then shrinks by byteCount. If the range runs past the used
              // length, logManager.expand() is called first.
              logDeleteBytes(block, byteOffset, byteCount);
            }
            short oldVisible = Packer.unpackShort(block.data, 17);
            if (byteOffset + byteCount > oldVisible) {
              logManager.expand();
            }
            System.arraycopy(block.data, byteOffset + byteCount, block.data, byteOffset, oldVisible - (byteOffset + byteCount));
            Packer.packShort(block.data, 17, oldVisible - byteCount);
            break;
          }
          case 2: {
            block.markModified();
            int byteCount = recordLen - 9;
            int byteOffset = readRecordOffset(pos);
            short oldVisible = Packer.unpackShort(block.data, 17);
            // The reinserted bytes are logged as an INSERT only after they are back in the block,
            // because logCopyBytes copies from the block.
            System.arraycopy(block.data, byteOffset, block.data, byteOffset + byteCount, oldVisible - byteOffset);
            System.arraycopy(recordBuffer, pos + 9, block.data, byteOffset, byteCount);
            Packer.packShort(block.data, 17, oldVisible + byteCount);
            if (pinnedBlock == null) {
              logInsertBytes(block, byteOffset, byteCount);
            }
            break;
          }
          case 3:
            undoSet(block, pos, recordLen, pinnedBlock == null);
            break;
          case 4:
            undoClear(block, pos, recordLen, pinnedBlock == null);
            break;
          case 7: {
            block.markModified();
            short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
            int cnt = Packer.unpackInt(recordBuffer, pos + 1 + 4 + 2);
            if (pinnedBlock == null) {
              // The compensating INC_INT carries the negated increment.
              logIncInt(block, off, -cnt);
            }
            Packer.packInt(block.data, off, Packer.unpackInt(block.data, off) - cnt);
            break;
          }
          case 8: {
            block.markModified();
            short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
            // The old value sits right after the offset; the compensating op records the block's
            // current value as old and this value as new.
            byte oldVal = recordBuffer[pos + 1 + 4 + 2];
            if (pinnedBlock == null) {
              logUpdateByte(block, off, oldVal);
            }
            block.data[off] = oldVal;
            break;
          }
          case 9: {
            block.markModified();
            short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
            short oldVal = Packer.unpackShort(recordBuffer, pos + 1 + 4 + 2);
            if (pinnedBlock == null) {
              logUpdateShort(block, off, oldVal);
            }
            Packer.packShort(block.data, off, oldVal);
            break;
          }
          case 10: {
            block.markModified();
            short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
            int valueUpdate = Packer.unpackInt(recordBuffer, pos + 1 + 4 + 2);
            if (pinnedBlock == null) {
              logUpdateIntValue(block, off, valueUpdate);
            }
            Packer.packInt(block.data, off, valueUpdate);
            break;
          }
          case 11: {
            block.markModified();
            short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
            long oldVal = Packer.unpackLong(recordBuffer, pos + 1 + 4 + 2);
            if (pinnedBlock == null) {
              logUpdateLong(block, off, oldVal);
            }
            Packer.packLong(block.data, off, oldVal);
            break;
          }
          case 13: {
            block.markModified();
            if (pinnedBlock == null) {
              logDecRowCount(block);
            }
            int rows = Packer.unpackInt(block.data, 35);
            Packer.packInt(block.data, 35, --rows);
            break;
          }
          case 14: {
            block.markModified();
            if (pinnedBlock == null) {
              logIncRowCount(block);
            }
            int rows = Packer.unpackInt(block.data, 35);
            Packer.packInt(block.data, 35, ++rows);
            break;
          }
          case 15: {
            block.markModified();
            if (pinnedBlock == null) {
              logDecNextRow(block);
            }
            long nextRow = Packer.unpackLong(block.data, 39);
            Packer.packLong(block.data, 39, nextRow - 1L);
            break;
          }
          case 16: {
            block.markModified();
            if (pinnedBlock == null) {
              logIncNextRow(block);
            }
            long nextRow = Packer.unpackLong(block.data, 39);
            Packer.packLong(block.data, 39, nextRow + 1L);
            break;
          }
          case 19:
            applyBlockUpdate(block, pos, false, false);
            break;
          default:
            break;
        }
      } else if (!skipUnknown) {
        switch (rawOp) {
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
            break;
          default: {
            // Other ops that are not logical carry an int right after the opcode, which is read
            // here as a block id.
            int blockId = Packer.unpackInt(recordBuffer, pos + 1);
            if (dataFile.inRecovery) {
              switch (rawOp) {
                case 5:
                case 6:
                  // While the data file is in recovery, only markers for the pinned block count:
                  // an alloc or delete of it sets skipApply, and a BACKLINK for it sets
                  // deferredLsn for reapplyRange.
                  if (pinnedBlock != null && dataFile.blockIdFor(blockId) == pinnedBlock.blockNumber) {
                    skipApply = true;
                  }
                  break;
                case 21:
                  if (pinnedBlock != null && pinnedBlock.blockNumber == blockId) {
                    deferredLsn = Packer.unpackLong(recordBuffer, pos + 1 + 4);
                    skipApply = false;
                  }
                  break;
                default:
                  break;
              }
            } else {
              switch (rawOp) {
                case 5:
                  // Outside recovery, an ALLOC_BLOCK op is passed to dataFile.allocBlock and a
                  // DELETE_BLOCK op to deleteBlock, and the deleted block's cached copy is
                  // discarded.
                  dataFile.allocBlock(blockId, pinnedBlock == null ? connection.txState : null);
                  break;
                case 6:
                  dataFile.deleteBlock(blockId, connection.txState);
                  if (pinnedBlock == null) {
                    block = lookupBlock(blockId);
                    block.discard();
                  }
                  break;
                default:
                  break;
              }
            }
            break;
          }
        }
      }
    } finally {
      cacheBlock(block);
    }
  }

  /**
   * Marks the block modified and, when log is true, logs the block's current bytes in the range as
   * a CLEAR op.
   */
  private final void undoSet(LockRequest block, int pos, int recordLen, boolean log) {
    block.markModified();
    int byteCount = recordLen - 9;
    int byteOffset = readRecordOffset(pos);
    if (log) {
      logClearBytes(block, byteOffset, byteCount);
    }
  }

  /**
   * Copies the bytes saved in a CLEAR op back into the block, then logs them as a SET when log is
   * true.
   */
  private final void undoClear(LockRequest block, int pos, int recordLen, boolean log) {
    block.markModified();
    int byteCount = recordLen - 9;
    int byteOffset = readRecordOffset(pos);
    System.arraycopy(recordBuffer, pos + 9, block.data, byteOffset, byteCount);
    if (log) {
      logSetBytes(block, byteOffset, byteCount);
    }
  }

  // Undoes the stream operations of one log record, last operation first.
  private final void processRecord(int pos) {
    // Because ops are handled last-first, a logical op (30 to 39) is met before the physical ops
    // written ahead of it. It records its kind in pendingOp, or opens header for LOG_UPDATE, and
    // the next matching INSERT, DELETE, SET, CLEAR, ALLOC_BLOCK or UPDATE_SHORT supplies the data
    // for the recovery call. An INSERT or DELETE with nothing pending adjusts the length of an
    // open header instead.
    int recordLen = recordLength(recordBuffer, pos);
    if (pos + recordLen < recordEnd) {
      processRecord(pos + recordLen);
    }
    int rawOp = recordBuffer[pos] & 255;
    switch (rawOp) {
      case 1:
        if (pendingOp == 30) {
          int byteCount = recordLen - 9;
          pendingOp = 0;
          // The first 2 of the inserted bytes are skipped before undoInsert.
          connection.store.recovery.undoInsert(connection, tableId, recordBuffer, pos + 9 + 2, byteCount - 2);
          break;
        }
        if (pendingOp == 33) {
          pendingOp = 0;
          short length = Packer.unpackShort(recordBuffer, pos + 9);
          ensureBufferSize(length + chunkLength);
          // Inside the inserted bytes, a leading short gives the data length and the data starts 3
          // bytes in; the data is appended after the prefix chunk already in logBuffer.
          System.arraycopy(recordBuffer, pos + 9 + 3, logBuffer, chunkLength, length);
          connection.store.recovery.undoInsert(connection, tableId, logBuffer, 0, chunkLength + length);
          break;
        }
        if (header != null) {
          header.length += recordLen - 9;
        }
        break;
      case 2:
        if (pendingOp == 31) {
          pendingOp = 0;
          connection.store.recovery.undoDelete(connection, tableId, recordBuffer, pos + 9 + 2, Packer.unpackShort(recordBuffer, pos + 9));
          break;
        }
        if (pendingOp == 34) {
          pendingOp = 0;
          prefixLength = Packer.unpackShort(recordBuffer, pos + 9);
          ensureBufferSize(prefixLength);
          System.arraycopy(recordBuffer, pos + 9 + 3, logBuffer, 0, prefixLength);
          break;
        }
        if (header != null) {
          int byteCount = recordLen - 9;
          pos += 9;
          header.length -= byteCount;
          // pendingFlags bit 2 takes the first deleted image met as mainData, and bit 1 takes the
          // next as extraData; once every bit is clear, the update is handed to undoUpdate.
          if ((header.pendingFlags & 2) != 0) {
            header.mainData = new byte[byteCount];
            System.arraycopy(recordBuffer, pos, header.mainData, 0, byteCount);
            header.pendingFlags &= ~2;
          } else if ((header.pendingFlags & 1) != 0) {
            header.extraData = new byte[byteCount];
            System.arraycopy(recordBuffer, pos, header.extraData, 0, byteCount);
            header.pendingFlags &= ~1;
          }
          if (header.pendingFlags == 0) {
            RecordHeader done = header;
            header = null;
            connection.store.recovery.undoUpdate(connection, done);
          }
        }
        break;
      case 3:
      case 4:
        if (pendingOp == 38) {
          int byteCount = recordLen - 9;
          pendingOp = 0;
          connection.store.recovery.undoWrite(connection, tableId, rawOp == 3 ? null : recordBuffer, pos + 9, byteCount, streamId, streamOffset);
        }
        break;
      case 5:
        if (pendingOp == 39) {
          pendingOp = 0;
          connection.store.recovery.undoNewStream(connection, Packer.unpackInt(recordBuffer, pos + 1));
        }
        break;
      case 9:
        if (header != null) {
          // Bit 4 skips one UPDATE_SHORT; bit 8 keeps the old value of the next one, stored 7
          // bytes past its opcode, as shortValue.
          if ((header.pendingFlags & 4) != 0) {
            header.pendingFlags &= ~4;
            break;
          }
          if ((header.pendingFlags & 8) != 0) {
            pos += 7;
            header.shortValue = Packer.unpackShort(recordBuffer, pos);
            header.pendingFlags &= ~8;
          }
        }
        break;
      case 11: {
        // UPDATE_LONG is undone physically even here, logging a compensating op unless a block is
        // pinned.
        LockRequest block = recordBlock(recordBuffer, pos);
        try {
          block.markModified();
          short off = Packer.unpackShort(recordBuffer, pos + 1 + 4);
          long oldVal = Packer.unpackLong(recordBuffer, pos + 1 + 4 + 2);
          if (pinnedBlock == null) {
            logUpdateLong(block, off, oldVal);
          }
          Packer.packLong(block.data, off, oldVal);
        } finally {
          cacheBlock(block);
        }
        break;
      }
      case 30:
        pendingOp = 30;
        readAsciiTableIdAt(pos);
        break;
      case 31:
      case 34:
        pendingOp = rawOp;
        readAsciiTableIdAt(pos);
        break;
      case 32: {
        // Reads the two ints, the flag byte and the key that LOG_UPDATE holds; pendingFlags starts
        // as a copy of the flags, and logTransactionHeader always sets bit 2.
        pos++;
        header = new RecordHeader();
        header.streamId = Packer.unpackAsciiInt(recordBuffer, pos);
        int second = pos + ((recordBuffer[pos] & 31) + 1);
        header.ownerId = Packer.unpackAsciiInt(recordBuffer, second);
        int third = second + ((recordBuffer[second] & 31) + 1);
        header.flags = recordBuffer[third];
        header.pendingFlags = header.flags;
        third++;
        header.key = Packer.unpackAsciiLong(recordBuffer, third);
        break;
      }
      case 33:
        pendingOp = 33;
        readPrefixInsert(pos);
        break;
      case 35: {
        pendingOp = 0;
        // The LOG_PREFIX bytes go in front of the prefix bytes the DELETE left in logBuffer, and
        // the joined bytes are passed to undoDelete. Example: 5 prefix bytes in logBuffer and a
        // LOG_PREFIX of 3 bytes give 8 bytes, with those 3 first.
        int length = recordLen - 1 - 1;
        ensureBufferSize(length + prefixLength);
        System.arraycopy(logBuffer, 0, logBuffer, length, prefixLength);
        System.arraycopy(recordBuffer, pos + 1 + 1, logBuffer, 0, length);
        connection.store.recovery.undoDelete(connection, tableId, logBuffer, 0, prefixLength + length);
        break;
      }
      case 36: {
        // Undoes an append using the op's two ints; tableId is cleared afterwards.
        int next = readAsciiTableIdAt(pos);
        int appendTable = tableId;
        tableId = 0;
        int blockAddress = Packer.unpackAsciiInt(recordBuffer, next);
        connection.store.recovery.undoAppend(connection, appendTable, blockAddress);
        break;
      }
      case 38: {
        // Keeps the three ints for the SET or CLEAR handled next.
        int next = readAsciiTableIdAt(pos);
        streamId = Packer.unpackAsciiInt(recordBuffer, next);
        int second = next + ((recordBuffer[next] & 31) + 1);
        streamOffset = Packer.unpackAsciiInt(recordBuffer, second);
        pendingOp = rawOp;
        break;
      }
      case 39:
        pendingOp = rawOp;
        break;
      default:
        break;
    }
  }

  /**
   * Copies the prefix chunk of a LOG_PREFIX_INSERT into logBuffer; its count is a single byte, so
   * the chunk holds at most 255 bytes.
   */
  private final void readPrefixInsert(int pos) {
    int next = readAsciiTableIdAt(pos);
    chunkLength = recordBuffer[next] & 255;
    next++;
    ensureBufferSize(chunkLength);
    System.arraycopy(recordBuffer, next, logBuffer, 0, chunkLength);
  }

  /**
   * Reads the variable-length int after the opcode into tableId and returns the offset of the
   * field that follows it.
   */
  private final int readAsciiTableIdAt(int pos) {
    pos += 1;
    tableId = Packer.unpackAsciiInt(recordBuffer, pos);
    return pos + (recordBuffer[pos] & 31) + 1;
  }

  /**
   * Grows logBuffer to size plus 64 spare bytes when it is too small, keeping its existing
   * contents.
   */
  private final void ensureBufferSize(int size) {
    if (logBuffer == null) {
      logBuffer = new byte[size + 64];
    } else if (logBuffer.length < size) {
      byte[] oldBuffer = logBuffer;
      logBuffer = new byte[size + 64];
      System.arraycopy(oldBuffer, 0, logBuffer, 0, oldBuffer.length);
    }
  }

  /**
   * Reads the block offset stored after the opcode, the block id and the length short.
   */
  private final int readRecordOffset(int offset) {
    return Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2);
  }

  /**
   * Appends a CHECK op holding varDataSize bytes of a block image, taken from index 1, and flushes
   * it. priorRecordLsn is saved and restored around the flush, so the CHECK record does not change
   * what the next transaction record links to.
   */
  final void appendRawRecord(int blockId, byte[] recordData, int varDataSize) {
    rowBytes[position] = 22;
    position += 1;
    Packer.packInt(rowBytes, position, blockId);
    position += 4;
    Packer.packShort(rowBytes, position, varDataSize);
    position += 2;
    System.arraycopy(recordData, 1, rowBytes, position, varDataSize);
    position += varDataSize;
    long savePriorRecordLsn = priorRecordLsn;
    flushIfFull();
    priorRecordLsn = savePriorRecordLsn;
  }

  /**
   * Number of image bytes a CHECK op saves. It is normally the used length at byte 17 minus one.
   * It is the whole block less two when flag bit 1 of byte 9 is set, or when byte 9 is 0 and the
   * length lies outside 35 to blob.length. Example: flags 0 and a length of 200 give 199 bytes.
   */
  static final int blockLengthOf(byte[] blob) {
    int flags = blob[9] & 255;
    short len = Packer.unpackShort(blob, 17);
    if (flags == 0 && (len < 35 || len > blob.length) ||
      (flags & 1) != 0) {
      return blob.length - 2;
    }
    return len - 1;
  }

  final boolean isBufferEmpty() {
    return position == headerEnd;
  }

  /**
   * Writes a 5-byte op made of the opcode and the block number, flushing first if it would not
   * fit, and marks the block dirty.
   */
  private final void writeBlockOp(LockRequest block, int cmd) {
    reserveSpace(5, block);
    rowBytes[position] = (byte)cmd;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
  }

  /**
   * The four row-count ops carry no values; redo and undo change the int at byte 35 or the long at
   * byte 39 of the block.
   */
  final void logDecNextRow(LockRequest block) {
    writeBlockOp(block, 16);
  }

  final void logIncNextRow(LockRequest block) {
    writeBlockOp(block, 15);
  }

  final void logDecRowCount(LockRequest block) {
    writeBlockOp(block, 14);
  }

  final void logIncRowCount(LockRequest block) {
    writeBlockOp(block, 13);
  }

  /**
   * Adds an ACTION_COMPLETE and flushes, but only when the current record already holds ops.
   */
  final void logActionComplete() {
    if (position > headerEnd) {
      if (position + 1 > capacityLimit)
        flushIfFull();
      rowBytes[position] = 12;
      position += 1;
      flushIfFull();
    }
  }

  /**
   * Writes an ALLOC_BLOCK or DELETE_BLOCK op for blockId and flushes at once; block is only used
   * for the space check and the dirty mark.
   */
  final void logBlockOp(int rawOpcode, LockRequest block, int blockId) {
    reserveSpace(5, block);
    rowBytes[position] = (byte)rawOpcode;
    position += 1;
    Packer.packInt(rowBytes, position, blockId);
    position += 4;
    flushIfFull();
  }

  final void logDeleteBlock(LockRequest block, int blockId) {
    logBlockOp(6, block, blockId);
  }

  final void logAllocBlock(LockRequest block, int blockId) {
    logBlockOp(5, block, blockId);
  }

  /**
   * Records the 8 bytes the block holds now as the old value, so it must be called before the
   * block changes. The layout is opcode, block, offset short, old value and new value, 23 bytes in
   * all.
   */
  final void logUpdateLong(LockRequest block, int offset, long newValue) {
    reserveSpace(23, block);
    rowBytes[position] = 11;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    System.arraycopy(block.data, offset, rowBytes, position, 8);
    position += 8;
    Packer.packLong(rowBytes, position, newValue);
    position += 8;
  }

  /**
   * Unlike logUpdateIntValue, takes the old value from the caller instead of the block.
   */
  final void logUpdateInts(LockRequest block, int offset, int oldVal, int newVal) {
    reserveSpace(15, block);
    rowBytes[position] = 10;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    Packer.packInt(rowBytes, position, oldVal);
    position += 4;
    Packer.packInt(rowBytes, position, newVal);
    position += 4;
  }

  /**
   * Records the block's current byte as the old value, so it must be called before the byte
   * changes.
   */
  final void logUpdateByte(LockRequest block, int offset, byte newValue) {
    reserveSpace(9, block);
    rowBytes[position] = 8;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    rowBytes[position] = block.data[offset];
    position += 1;
    rowBytes[position] = newValue;
    position += 1;
  }

  /**
   * Records the block's current 2 bytes as the old value before the new short.
   */
  final void logUpdateShort(LockRequest block, int offset, short newValue) {
    reserveSpace(11, block);
    rowBytes[position] = 9;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    System.arraycopy(block.data, offset, rowBytes, position, 2);
    position += 2;
    Packer.packShort(rowBytes, position, newValue);
    position += 2;
  }

  /**
   * Records the block's current 4 bytes as the old value before the new int.
   */
  final void logUpdateIntValue(LockRequest block, int offset, int newValue) {
    reserveSpace(15, block);
    rowBytes[position] = 10;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    System.arraycopy(block.data, offset, rowBytes, position, 4);
    position += 4;
    Packer.packInt(rowBytes, position, newValue);
    position += 4;
  }

  /**
   * Appends raw bytes with no space check; callers reserve room first, as logBlockBytes does for
   * both images.
   */
  final void appendBytes(byte[] buf, int offset, int length) {
    System.arraycopy(buf, offset, rowBytes, position, length);
    position += length;
  }

  /**
   * Writes the head of a FIXED_UPDATEKEY op and its key bytes. The caller must then append the old
   * and new fixed images with appendBytes, because reserveSpace already counted them and the size
   * field holds fixSize * 2.
   */
  final void logBlockBytes(byte[] buf, int offset, int varSize, LockRequest block, int recOffset, int fixOffset, int fixSize) {
    reserveSpace(13 + varSize + fixSize, block);
    rowBytes[position] = 19;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, varSize);
    position += 2;
    Packer.packShort(rowBytes, position, fixSize * 2);
    position += 2;
    Packer.packShort(rowBytes, position, fixOffset);
    position += 2;
    Packer.packShort(rowBytes, position, recOffset);
    position += 2;
    System.arraycopy(buf, offset, rowBytes, position, varSize);
    position += varSize;
  }

  /**
   * Writes a generic op: the opcode, a 4-byte int, a short length and len bytes from buf.
   */
  final void logRecordWithBytes(int cmd, int header, byte[] buf, int len) {
    if (7 + len + position > capacityLimit)
      flushIfFull();
    rowBytes[position] = (byte)cmd;
    position += 1;
    Packer.packInt(rowBytes, position, header);
    position += 4;
    Packer.packShort(rowBytes, position, len);
    position += 2;
    System.arraycopy(buf, 0, rowBytes, position, len);
    position += len;
  }

  /**
   * Writes the opcode, block, length, offset and the bytes the block holds now in that range. An
   * INSERT must therefore be logged after its bytes are in place, and a DELETE before its bytes
   * are removed.
   */
  final void logCopyBytes(int rawOpcode, LockRequest block, int offset, int length) {
    reserveSpace(9 + length, block);
    rowBytes[position] = (byte)rawOpcode;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, length);
    position += 2;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    System.arraycopy(block.data, offset, rowBytes, position, length);
    position += length;
  }

  final void logClearBytes(LockRequest block, int offset, int length) {
    logCopyBytes(4, block, offset, length);
  }

  final void logSetBytes(LockRequest block, int offset, int length) {
    logCopyBytes(3, block, offset, length);
  }

  /**
   * Writes a LOG_UPDATE op: two variable-length ints, a flag byte and the length-prefixed userName
   * field. Flag bit 2 is always set, and bits 8, 4 and 1 come from hasLogon, hasChecks and
   * hasStreams. processRecord uses these bits to know which physical ops complete the update.
   */
  final void logTransactionHeader(int txId, int conId, boolean hasChecks, boolean hasStreams, boolean hasLogon, byte[] userName) {
    int nameLen = (userName[0] & 31) + 1;
    if (12 + nameLen + position > capacityLimit)
      flushIfFull();
    rowBytes[position] = 32;
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, txId, true);
    position += Packer.packAsciiInt(rowBytes, position, conId, true);
    rowBytes[position] = (byte)((hasLogon ? 8 : 0) | (hasChecks ? 4 : 0) | 2 | (hasStreams ? 1 : 0));
    position += 1;
    System.arraycopy(userName, 0, rowBytes, position, nameLen);
    position += nameLen;
  }

  /**
   * The space checks of the ops with variable-length ints allow five bytes per int plus the
   * opcode: 6 for one int, 11 here for two, 16 for three.
   */
  final void logAppendBlock(int length, int blockAddress) {
    if (11 + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 36;
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, length, true);
    position += Packer.packAsciiInt(rowBytes, position, blockAddress, true);
  }

  /**
   * len is stored in one byte, so it must lie between 0 and 255.
   */
  final void logPrefixInsert(int tableId, byte[] buf, int len) {
    if (7 + len + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 33;
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, tableId, true);
    rowBytes[position] = (byte)len;
    position += 1;
    if (len > 0) {
      System.arraycopy(buf, 0, rowBytes, position, len);
      position += len;
    }
  }

  /**
   * The length is again a single byte, so at most 255 bytes can be logged.
   */
  final void logPrefix(byte[] buf, int len) {
    if (2 + len + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 35;
    position += 1;
    rowBytes[position] = (byte)len;
    position += 1;
    System.arraycopy(buf, 0, rowBytes, position, len);
    position += len;
  }

  /**
   * Writes opcode 34 when prefix is true, otherwise 31, followed by the block address.
   */
  final void logDeleteStream(boolean prefix, int blockAddress) {
    if (6 + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = (byte)(prefix ? 34 : 31);
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, blockAddress, true);
  }

  final void logInsertStream(int blockAddress) {
    if (6 + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 30;
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, blockAddress, true);
  }

  /**
   * processRecord reads these three ints back as table id, stream id and stream offset, in that
   * order.
   */
  final void logFileWrite(int offset, int tableId, int len) {
    if (16 + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 38;
    position += 1;
    position += Packer.packAsciiInt(rowBytes, position, offset, true);
    position += Packer.packAsciiInt(rowBytes, position, tableId, true);
    position += Packer.packAsciiInt(rowBytes, position, len, true);
  }

  final void logNewStream() {
    if (position + 1 > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 39;
    position += 1;
  }

  final void logInsertBytes(LockRequest block, int offset, int length) {
    logCopyBytes(1, block, offset, length);
  }

  final void logDeleteBytes(LockRequest block, int offset, int length) {
    logCopyBytes(2, block, offset, length);
  }

  final void logIncInt(LockRequest block, int offset, int increment) {
    reserveSpace(11, block);
    rowBytes[position] = 7;
    position += 1;
    Packer.packInt(rowBytes, position, block.blockNumber);
    position += 4;
    Packer.packShort(rowBytes, position, offset);
    position += 2;
    Packer.packInt(rowBytes, position, increment);
    position += 4;
  }

  /**
   * Sets status bits 4 and 8 and links the block into dirtyBlocks only once; bit 16 records that
   * it is linked.
   */
  final void markDirty(LockRequest block) {
    block.statusFlags |= 0xc;
    if ((block.statusFlags & 16) == 0) {
      block.statusFlags |= 16;
      block.chain = dirtyBlocks;
      dirtyBlocks = block;
    }
  }

  /**
   * Flushes first if an op of force bytes would not fit below capacityLimit, so an op never spans
   * two records.
   */
  private final void reserveSpace(int force, LockRequest block) {
    if (force + position > capacityLimit) flushIfFull();
    markDirty(block);
  }

  /**
   * Linear scan of the blocks dirtied under the current record.
   */
  final boolean containsBlock(int block) {
    for (LockRequest blk = dirtyBlocks; blk != null; blk = blk.chain) {
      if (blk.blockNumber == block) {
        return true;
      }
    }
    return false;
  }

  final void releaseLog() {
    logManager.release(this);
  }

  final void flushTo(long target, boolean wait) {
    logManager.flush(this, target, wait);
  }

  public final void close() {
    unregister(false);
  }

  /**
   * Acts only when inTx matches the active flag: it clears stale and unpins the page holding
   * listNode.
   */
  final void unregister(boolean inTx) {
    if (inTx == active) {
      stale = false;
      if (listNode.page != null) {
        listNode.page.unpin(listNode);
      }
    }
  }

  public final long getLsn() {
    return lsn;
  }

  /**
   * Only moves the read position; nothing is loaded until next() is called.
   */
  public final void goToLsn(long position) {
    lsn = position;
  }

  /**
   * Steps to the record physically before lsn through findPreviousRecord, not along PriorLSN, and
   * returns false at the start of the log.
   */
  private final boolean loadLsnBlock() {
    if (lsn > 0L) {
      lsn = logManager.findPreviousRecord(this, lsn);
      currentLsn = lsn;
      if (lsn > 0L) {
        getRowOffsets(keyElements.length);
        recordEnd = headerElement.readInt(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the loaded record's PriorLSN field to the previous record of the same chain and loads
   * it, so lsn and currentLsn both become its LSN. Returns false once the link is 0, which marks
   * the start of a chain written by logNameBlock.
   */
  public final boolean prior() {
    if (lsn > 0L) {
      getRowOffsets(keyElements.length);
      keyElements[4].unpackField(keyElements[4].columnIndex, rowVariants[4]);
      lsn = rowVariants[4].getLong();
      if (lsn > 0L) {
        currentLsn = lsn;
        logManager.readRecord(this, lsn);
        getRowOffsets(keyElements.length);
        recordEnd = headerElement.readInt(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Loads the record at lsn. currentLsn becomes that LSN, and lsn becomes the LSN that readRecord
   * returns for the following record, or 0 when there is none.
   */
  public final boolean next() {
    currentLsn = lsn;
    lsn = logManager.readRecord(this, lsn);
    if (lsn > 0L) {
      getRowOffsets(keyElements.length);
      recordEnd = headerElement.readInt(0);
      return true;
    }
    return false;
  }

  /**
   * Writes the five header fields, taking PriorLSN from priorRecordLsn, then leaves 3 bytes for
   * the body prefix that finishBlock fills in. The timestamp is cleared afterwards, so only the
   * header written right after logNameBlock carries one.
   */
  final void writeHeader() {
    rowVariants[4].setLong(priorRecordLsn);
    writeVariants(rowVariants, 0, 5);
    headerStart = position;
    position = headerStart + 3;
    headerEnd = position;
    rowVariants[3].setUnassignedNull();
  }

  /**
   * Before the blocks of a record are flushed, each unpinned block whose LSN lies more than 4096
   * below startLsn gets a BACKLINK op holding its number and current LSN, provided a pending store
   * exists. These ops form a record of their own, and newPrior is taken from priorRecordLsn once
   * it is written. Each dirty block is then flushed with newPrior and unlinked. Blocks with lock
   * bit 8 are also saved as a CHECK record and released, with flushing guarding the nested flush.
   */
  private final void flushDirtyBlocks(long newPrior) {
    boolean backLinked = false;
    for (LockRequest block = dirtyBlocks; block != null; block = block.chain) {
      if (dataFile.store.pendingStore != null &&
        !dataFile.isPinned(block.blockNumber) &&
        Packer.unpackLong(block.data, 1) < startLsn - 4096L) {
        backLinked = true;
        if (13 + position > capacityLimit) {
          finishBlock();
          writeHeader();
        }
        rowBytes[position] = 21;
        position += 1;
        Packer.packInt(rowBytes, position, block.blockNumber);
        position += 4;
        System.arraycopy(block.data, 1, rowBytes, position, 8);
        position += 8;
      }
    }
    if (backLinked) {
      finishBlock();
      newPrior = priorRecordLsn;
      writeHeader();
    }
    while (dirtyBlocks != null) {
      dataFile.flushBlock(dirtyBlocks, newPrior);
      LockRequest entry = dirtyBlocks;
      dirtyBlocks = dirtyBlocks.chain;
      entry.chain = null;
      if ((entry.lockFlags & 8) != 0 && !flushing) {
        try {
          flushing = true;
          appendRawRecord(entry.blockNumber, entry.data, blockLengthOf(entry.data));
          dataFile.store.lockPool.releaseRecord(entry);
        } finally {
          flushing = false;
        }
      }
    }
    dirtyBlocks = null;
  }

  /**
   * Closes the record being built. It writes the body prefix (a tag byte and the 16-bit body
   * length) at headerStart, appends the BACKLENGTH op holding the total length, patches the Length
   * field and hands the bytes to the log manager. Example: with headerStart 60 and 100 bytes of
   * ops, position goes from 163 to 166, and both Length and BACKLENGTH hold 166.
   */
  private final void finishBlock() {
    int thisBlobLen = position - headerStart - 3;
    rowBytes[headerStart] = 16;
    rowBytes[headerStart + 1] = (byte)(thisBlobLen >> 8);
    rowBytes[headerStart + 2] = (byte)thisBlobLen;
    position += 3;
    headerElement.writeInt(rowBytes, 0, position);
    rowBytes[position - 3] = 24;
    Packer.packShort(rowBytes, position - 2, position);
    logManager.writeBlock(this, rowBytes, position);
  }

  /**
   * PREPARE and heuristic states write startLsn, priorRecordLsn, backLinkLsn and the xid bytes,
   * which replayRecord reads back into the transaction node. FORGET writes only its opcode, and
   * other states write nothing. The record is flushed in every case.
   */
  final void logTransactionState(byte[] logicalName, int state) {
    switch (state) {
      case 26:
      case 28:
      case 29:
        if (27 + logicalName.length + position > capacityLimit) {
          flushIfFull();
        }
        rowBytes[position] = (byte)state;
        position += 1;
        Packer.packLong(rowBytes, position, startLsn);
        position += 8;
        Packer.packLong(rowBytes, position, priorRecordLsn);
        position += 8;
        Packer.packLong(rowBytes, position, backLinkLsn);
        position += 8;
        Packer.packShort(rowBytes, position, logicalName.length);
        position += 2;
        System.arraycopy(logicalName, 0, rowBytes, position, logicalName.length);
        position += logicalName.length;
        break;
      case 27:
        if (1 + position > capacityLimit) {
          flushIfFull();
        }
        rowBytes[position] = (byte)state;
        position += 1;
        flushIfFull();
        break;
      default:
        break;
    }
    flushIfFull();
  }

  /**
   * Writes a LOCKSTREAM op with the encoded name; replay adds the decoded name to the
   * transaction's locked streams.
   */
  final void logStringValue(String name) {
    byte[] ba = new byte[name.length() * 2];
    super.encoder.encode(name, ba, 0, 128, false);
    int size = super.encoder._available();
    if (3 + size + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 25;
    position += 1;
    Packer.packShort(rowBytes, position, size);
    position += 2;
    System.arraycopy(ba, 0, rowBytes, position, size);
    position += size;
  }

  /**
   * The COMMIT is flushed at once, so it reaches the log manager together with its record.
   */
  final void logCommit() {
    if (1 + position > capacityLimit) {
      flushIfFull();
    }
    rowBytes[position] = 23;
    position += 1;
    flushIfFull();
  }

  /**
   * Flushes whenever the current record holds any op. It closes the record, starts the next
   * header, then flushes the blocks the record dirtied against the new prior LSN.
   */
  final void flushIfFull() {
    if (position > headerEnd) {
      finishBlock();
      long newPrior = priorRecordLsn;
      writeHeader();
      flushDirtyBlocks(newPrior);
    }
  }

  /**
   * Starts a new transaction chain with a header holding PriorLSN 0, the current time, conId and
   * txId, then a NAME op with the user name. When autoCommit is off, a LOG_PHYS_UNDO op is added
   * so that replay marks the transaction needsUndo. The record is flushed at once.
   */
  final void logNameBlock(int txId, int conId) {
    transactionId = txId;
    rowVariants[3].setLong(System.currentTimeMillis());
    rowVariants[1].setInt(conId);
    rowVariants[2].setInt(txId);
    priorRecordLsn = 0L;
    writeHeader();
    rowBytes[position] = 20;
    position += 1;
    int withSize = position;
    position += 2;
    System.arraycopy(nameBytes, 0, rowBytes, position, nameBytes.length);
    position += nameBytes.length;
    Packer.packShort(rowBytes, withSize, nameBytes.length);
    if (!autoCommit) {
      rowBytes[position] = 37;
      position += 1;
    }
    flushIfFull();
  }

  /**
   * Rebuilt when maxInline differs from the cached definitions; synchronized because the array is
   * static and shared.
   */
  private static synchronized Column[] getColumnDefs(int maxInline) {
    if (columnDefs == null || columnDefs[5].getMaxInline() != maxInline) {
      columnDefs = new Column[6];
      columnDefs[0] = createColumn("Length", 4);
      columnDefs[1] = createColumn("ConId", 4);
      columnDefs[2] = createColumn("Sequence", 4);
      columnDefs[3] = createColumn("TimeStamp", 5);
      columnDefs[4] = createColumn("PriorLSN", 5);
      columnDefs[5] = createColumn("Body", 18);
      columnDefs[5].setFixedPrecision(true);
      columnDefs[5].setMaxInline(maxInline);
    }
    return columnDefs;
  }

  private static final Column createColumn(String name, int type) {
    return new Column(name, name, type);
  }

  /**
   * Column 0 uses the IntCodec kept in headerElement, and the other columns come from
   * TableOwner.createElement, each adding its fixed size to rowSize.
   */
  public LogCursor(DataStoreConnection connection, TableOwner dataFile, RowBuffer logManager, Locale locale, int storageSize, String userName, boolean autoCommit) {
    this.logManager = logManager;
    this.connection = connection;
    this.dataFile = dataFile;
    lsn = 0L;
    this.autoCommit = autoCommit;
    Column[] defs = getColumnDefs(storageSize);
    this.keyElements = new BlobCodec[defs.length];
    rowVariants = new RowVariant[defs.length];
    headerElement = new IntCodec();
    keyElements[0] = headerElement;
    rowVariants[0] = new RowVariant(4);
    for (int i = 1; i < defs.length; i++) {
      keyElements[i] = TableOwner.createElement(defs[i],
                     false, false, 64,
                     false, false, null, locale, null, 524288, true, false, false);
      rowVariants[i] = new RowVariant(defs[i].getDataType());
      rowSize += keyElements[i].fixedSize();
    }
    // Keeps 3 bytes free at the end of each record for the BACKLENGTH trailer that finishBlock
    // appends.
    capacityLimit = rowSize - 3;
    allocateBuffer();
    super.encoder = new StringEncoder();
    super.decoder = new StringDecoder(false);
    // The read buffer matches the write buffer's size.
    recordBuffer = new byte[rowBytes.length];
    setBuffer(new NodeBuffer(logManager, this));
    StringEncoder enc = new StringEncoder();
    // The user name is cut to 64 characters and encoded into at most 130 bytes, and nameBytes is
    // trimmed to the bytes actually produced.
    if (userName.length() > 64) {
      userName = userName.substring(0, 64);
    }
    byte[] nameBuffer = new byte[130];
    enc.encode(userName, nameBuffer, 0, 130, false);
    nameBytes = new byte[enc._available()];
    System.arraycopy(nameBuffer, 0, nameBytes, 0, nameBytes.length);
  }
}
