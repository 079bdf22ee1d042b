package com.borland.datastore;

import java.io.File;

import com.borland.jb.util.EventMulticaster;

/**
 * The log manager of a store: it owns the log files (CachedStore) and serves the connections'
 * log writers (LogCursor) with reading, writing and flushing of log records, addressed by log
 * sequence numbers ((file number << 32) + byte offset). For a commit it keeps a copy of the
 * tail block of the log (CachedStore.prepareRead / commitTx).
 */
class RowBuffer {
  // Held while log blocks are written out (BlockCache).
  final Object writeLock = new Object();
  // The log header: first and last log sequence numbers and counters.
  Listener txInfo = new Listener();

  LockRequest tailBlock;
  byte[] tailData;
  long tailPosition;
  boolean hasTailCopy;
  boolean useAlternateBlock;
  boolean inCurrentStore;
  boolean blockAdvanced;

  // Anchor states: 0 new, 2 open, 3 closed cleanly.
  static final int OPEN = 2;
  static final int CLOSED = 3;
  // Used when no maximum log file size is given.
  static final int DEFAULT_MAX_SIZE = 64 << 20;
  // Every log file begins with the 13-byte link record at offset 9 (CachedStore.appendRecord),
  // so its first record starts at 22.
  private static final int FIRST_RECORD = 9 + 13;

  private String primaryBase;
  private String mirrorBase;
  private int blockSize;
  private int maxSize;
  private EventMulticaster listeners;
  private BlockTransform transform;
  private AnchorFile anchorFile;
  // The file being written, and by file number the files of the log with their end positions.
  private CachedStore current;
  private CachedStore[] files = new CachedStore[4];
  private long[] fileEnds = new long[4];
  // Start of the last record written, which the link record of the next file points to; -1
  // while not known since the log was opened.
  private long lastRecordLsn;
  // Everything before this position is on disk.
  private long flushedLsn;
  // The anchor state found when the log was opened.
  private int openState;

  // Log files are named after the store file without its ".jds": NAME_LOGA_0000000000 (the file
  // number in ten digits) in the "A" directory, which is the store file's own when none is given,
  // mirrored as NAME_LOGB_0000000000 in the "B" directory when one is given. The anchor is
  // NAME_LOGA_ANCHOR in the "A" directory.
  private RowBuffer(String storeFileName, String aDir, String bDir, int blockSize, int maxSize,
                    EventMulticaster listeners, BlockTransform transform) {
    String name = storeFileName;
    // The suffix is matched in any case: "data.JDS" becomes "data". Other names are used whole.
    if (name.toLowerCase().endsWith(".jds")) {
      name = name.substring(0, name.length() - 4);
    }
    // With a directory, only the file's own name is kept: "/x/data" in "/logs" gives "/logs/data".
    primaryBase = aDir == null ? name : new File(aDir, new File(name).getName()).getPath();
    if (bDir != null) {
      mirrorBase = new File(bDir, new File(name).getName()).getPath();
    }
    this.blockSize = blockSize;
    // A maxSize of 0 or less takes DEFAULT_MAX_SIZE, 64 << 20 = 67,108,864 bytes.
    this.maxSize = maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE;
    this.listeners = listeners;
    this.transform = transform;
  }

  /**
   * The anchor file of the store's log; it exists once the store has a log.
   */
  static String anchorName(String storeFileName, String aDir) {
    // The instance only builds the name; nothing is opened.
    return new RowBuffer(storeFileName, aDir, null, 0, 0, null, null).anchorName();
  }

  private String anchorName() {
    return primaryBase + "_LOGA_ANCHOR";
  }

  final String fileName(int number, boolean mirror) {
    String digits = Integer.toString(number);
    // Pads to ten digits: 7 gives "0000000007".
    digits = "0000000000".substring(digits.length()) + digits;
    return mirror ? mirrorBase + "_LOGB_" + digits : primaryBase + "_LOGA_" + digits;
  }

  /**
   * Creates the anchor and the first log file of a new transactional store. The anchor file must
   * not exist yet; a first log file that exists already with records in it is refused.
   */
  static RowBuffer create(String storeFileName, String aDir, String bDir, int blockSize,
                          int maxSize, EventMulticaster listeners, BlockTransform transform) {
    RowBuffer rb = new RowBuffer(storeFileName, aDir, bDir, blockSize, maxSize, listeners,
                                 transform);
    String anchor = rb.anchorName();
    // txInfo still has state 0 here, so AnchorFile creates the anchor rather than opening it.
    rb.anchorFile = new AnchorFile(listeners, null, anchor, rb.txInfo, blockSize);
    // As in AnchorFile, a block size of 0 means 4096.
    rb.blockSize = blockSize == 0 ? 4096 : blockSize;
    rb.tailData = BlockCache.newBlockData(rb.blockSize);
    // The salt tells the blocks of this log from those of an earlier log of the same name.
    rb.txInfo.generator = (int)System.currentTimeMillis();
    CachedStore file = rb.newFile(0);
    file.openStreams();
    // The link record of file 0 has no earlier file, so it points at 0. end is where the first
    // record will go.
    long end = file.appendRecord(9L, 0L, true);
    rb.current = file;
    rb.setFile(0, file);
    rb.txInfo.firstLsn = end;
    rb.txInfo.lastLsn = end;
    // 0 rather than -1: a new log has no record before the link, so nextFile need not scan for
    // one.
    rb.lastRecordLsn = 0L;
    // The first file is synced before the anchor names it.
    rb.writeOut(file, end, true);
    // Both slots are written, so the anchor file has its full length of two blocks.
    rb.txInfo.state = OPEN;
    rb.writeAnchor();
    rb.writeAnchor();
    return rb;
  }

  /**
   * Opens the log of an existing transactional store: reads the anchor, finds the end of the log
   * by scanning the last file from the anchor's last position, and marks the log open. getState
   * then gives the state the anchor had (CLOSED after a clean close).
   */
  static RowBuffer open(String storeFileName, String aDir, String bDir, int blockSize,
                        int maxSize, EventMulticaster listeners, BlockTransform transform) {
    RowBuffer rb = new RowBuffer(storeFileName, aDir, bDir, blockSize, maxSize, listeners,
                                 transform);
    String anchor = rb.anchorName();
    if (!BlockStream.fileExists(anchor)) {
      TxException.throwLogMissing(anchor);
    }
    // Any state but 0 opens the existing anchor.
    Listener request = new Listener();
    request.state = OPEN;
    rb.anchorFile = new AnchorFile(listeners, null, anchor, request, blockSize);
    rb.txInfo = rb.anchorFile.getAnchor();
    rb.blockSize = rb.txInfo.blockSize;
    rb.tailData = BlockCache.newBlockData(rb.blockSize);
    rb.openState = rb.txInfo.state;
    // The file number is the high 32 bits: 0x0000000300000040 is file 3, offset 64.
    int number = (int)(rb.txInfo.lastLsn >> 32);
    CachedStore file = rb.openFile(number);
    long end = file.seekPosition(rb.txInfo.lastLsn, false);
    // A scan that ends short of the anchor's last position means records the anchor counted are
    // gone.
    if (end < rb.txInfo.lastLsn) {
      TxException.throwCorrupted(file.describe(), rb.txInfo.lastLsn);
    }
    // Cuts off what follows the end and makes the file ready for appending.
    end = file.appendRecord(end, 0L, false);
    rb.current = file;
    rb.setFile(number, file);
    rb.txInfo.lastLsn = end;
    // Everything up to the end was read from disk, so it is on disk.
    rb.flushedLsn = end;
    // -1 makes nextFile find the last record by scanning when this file fills.
    rb.lastRecordLsn = -1L;
    rb.txInfo.state = OPEN;
    // Marked open at once, so after a crash the next open sees OPEN.
    rb.writeAnchor();
    return rb;
  }

  /**
   * Writes out the whole log, marks the anchor closed cleanly and closes all files.
   */
  void close() {
    // writeLock is taken before this monitor, the same order as in flush and writeBlock.
    synchronized (writeLock) {
      synchronized (this) {
        // A second close returns at once.
        if (current == null) {
          return;
        }
        // Synced before the anchor says CLOSED.
        writeOut(current, txInfo.lastLsn, true);
        txInfo.state = CLOSED;
        writeAnchor();
        for (int i = 0; i < files.length; i++) {
          if (files[i] != null) {
            files[i].release(this);
            files[i] = null;
          }
        }
        current = null;
        anchorFile.closeStream();
      }
    }
  }

  private CachedStore newFile(int number) {
    CachedStore file = new CachedStore(transform);
    file.setBlockSize(blockSize);
    file.setMaxSize(maxSize);
    file.setStoreNumber(number);
    file.setHeaderSalt(txInfo.generator);
    file.setPrimaryName(fileName(number, false));
    if (mirrorBase != null) {
      file.setMirrorName(fileName(number, true));
    }
    // CachedStore hands its "directory name" to BlockStream as the open mode.
    file.setDirName("rw");
    file.setListeners(listeners);
    file.setOwner(this);
    return file;
  }

  // Opens an existing log file, which must be there.
  private CachedStore openFile(int number) {
    CachedStore file = newFile(number);
    if (!BlockStream.fileExists(fileName(number, false))) {
      TxException.throwLogMissing(fileName(number, false));
    }
    if (mirrorBase != null && !BlockStream.fileExists(fileName(number, true))) {
      TxException.throwLogMissing(fileName(number, true));
    }
    file.reopenStreams();
    return file;
  }

  private void setFile(int number, CachedStore file) {
    if (number >= files.length) {
      // Grows to twice the number: number 4 gives 8 slots. fileEnds grows with it so the indexes
      // stay the same.
      CachedStore[] f = new CachedStore[number * 2];
      System.arraycopy(files, 0, f, 0, files.length);
      files = f;
      long[] e = new long[number * 2];
      System.arraycopy(fileEnds, 0, e, 0, fileEnds.length);
      fileEnds = e;
    }
    files[number] = file;
  }

  /**
   * The file holding lsn. A file before the current one is opened for reading on first use; its
   * end is found by scanning it.
   */
  private CachedStore fileOf(long lsn) {
    int number = (int)(lsn >> 32);
    if (number == current.storeNumber) {
      return current;
    }
    // Files after the current one, or positions before the first LSN, are not part of the log.
    if (number < 0 || number > current.storeNumber || lsn < txInfo.firstLsn) {
      TxException.throwCorrupted(current.describe(), lsn);
    }
    CachedStore file = number < files.length ? files[number] : null;
    if (file == null) {
      file = openFile(number);
      // Any position in block 0 but 9, so that an unreadable first block is not taken for an
      // empty log and rewritten.
      long end = file.seekPosition(((long)number << 32) + 10, false);
      // (int)end is the offset in the file; 9 or less means not even the link record is there.
      if ((int)end <= 9) {
        TxException.throwCorrupted(file.describe(), lsn);
      }
      setFile(number, file);
      fileEnds[number] = end;
    }
    return file;
  }

  // Writes the log up to lsn out of file, and syncs it when sync is set.
  private void writeOut(CachedStore file, long lsn, boolean sync) {
    long end;
    synchronized (this) {
      file.prepareRead(lsn, this, true);
      // The end is taken under the monitor; the write and sync run without it.
      end = tailPosition;
    }
    file.commitTx(this);
    if (sync) {
      file.flushStreams();
    }
    synchronized (this) {
      hasTailCopy = false;
      // flushedLsn only moves forward, so a shorter later flush does not lower it.
      if (end > flushedLsn) {
        flushedLsn = end;
      }
    }
  }

  private void writeAnchor() {
    txInfo.sequence++;
    anchorFile.writeAnchor(txInfo);
  }

  /**
   * The full file is written out and kept open for reading; the new file starts with a link to
   * the last record of the old one, and the anchor moves on to it.
   */
  private void nextFile(LogCursor log) {
    CachedStore old = current;
    int number = old.storeNumber + 1;
    long end = txInfo.lastLsn;
    // The old file is synced before the new file links back to it.
    writeOut(old, end, true);
    if (lastRecordLsn < 0L) {
      // Not known since the log was opened: found from the old file's end, read with scratch
      // buffers so the cursor's record is left alone.
      byte[] saveRecord = log.recordBuffer;
      StorageNode saveNode = log.listNode;
      try {
        log.recordBuffer = new byte[saveRecord.length];
        log.listNode = new StorageNode();
        lastRecordLsn = old.findPreviousRecord(log, end, true);
      } finally {
        log.recordBuffer = saveRecord;
        log.listNode = saveNode;
      }
    }
    // The end bounds reads of the old file; load moves past it into the next file.
    fileEnds[old.storeNumber] = end;
    CachedStore file = newFile(number);
    file.openStreams();
    setFile(number, file);
    // The link record points back at the last record of the old file.
    long start = file.appendRecord(9L, lastRecordLsn, true);
    current = file;
    txInfo.lastLsn = start;
    // The new file is on disk before the anchor moves to it.
    writeOut(file, start, true);
    writeAnchor();
  }

  private void append(LogCursor log, byte[] bytes, int length) {
    // A record with no prior record starts a transaction's chain (the NAME record), and its
    // position becomes the cursor's startLsn.
    boolean chainStart = log.priorRecordLsn == 0L;
    current.appendBytes(bytes, length, this, log);
    // priorRecordLsn now holds the position of the record just appended.
    lastRecordLsn = log.priorRecordLsn;
    if (chainStart) {
      log.startLsn = log.priorRecordLsn;
    }
  }

  /**
   * Loads the record at lsn into the cursor's recordBuffer and returns the position of the next
   * record. After a record ending at the last data byte of a block, or at the end of a file, that
   * is the position where the writer put the next one.
   */
  private long load(LogCursor log, long lsn) {
    CachedStore file = fileOf(lsn);
    int end = file.readRecord(log, lsn, true);
    if (end <= 0) {
      TxException.throwCorrupted(file.describe(), lsn);
    }
    // After the last data byte of a block, the next record follows the next block's 9-byte header.
    // With blockSize 4096, end 4095 becomes 4105.
    if (end % blockSize == blockSize - 1) {
      end += 9 + 1;
    }
    long next = ((long)file.storeNumber << 32) + end;
    // Past a closed file's end, the next record is the first one of the next file, at
    // FIRST_RECORD.
    if (file != current && next >= fileEnds[file.storeNumber]) {
      next = ((long)(file.storeNumber + 1) << 32) + FIRST_RECORD;
    }
    return next;
  }

  /**
   * Lets go of the tail block when its log file is released.
   */
  final void releaseTail() {
    tailBlock = null;
    hasTailCopy = false;
  }

  final long getEndLsn() {
    return txInfo.lastLsn;
  }

  /**
   * The anchor state found when the log was opened: 0 for a new log, CLOSED after a clean close,
   * OPEN when the log was not closed (recovery needed).
   */
  int getState() {
    return openState;
  }

  long getLength() {
    return txInfo.lastLsn;
  }

  /**
   * The position up to which the log is on disk.
   */
  long getLastPosition() {
    return flushedLsn;
  }

  /**
   * A record at or before id to read forward from: the first record of id's file, or the first
   * record of the log.
   */
  synchronized long lookupLsn(long id) {
    if (id > txInfo.lastLsn) {
      id = txInfo.lastLsn;
    }
    // Keeps the file number and sets the offset to FIRST_RECORD: 0x0000000200000500 gives
    // 0x0000000200000016.
    long start = (id & ~0xffffffffL) + FIRST_RECORD;
    if (start < txInfo.firstLsn) {
      start = txInfo.firstLsn;
    }
    return start;
  }

  /**
   * An undo found a block shorter than the bytes a record inserted into it: the log does not
   * match the store.
   */
  void expand() {
    TxException.throwCorrupted(current.describe(), txInfo.lastLsn);
  }

  /**
   * The cursor's transaction has ended: its later reads start afresh from disk or cache.
   */
  void release(LogCursor log) {
    synchronized (this) {
      if (log.listNode.page != null) {
        log.listNode.page.unpin(log.listNode);
      }
      log.listNode.buffer = null;
    }
  }

  /**
   * Writes the log out up to lsn, syncing the files when wait is set. Older files were written
   * out when the log moved on from them.
   */
  void flush(LogCursor log, long lsn, boolean wait) {
    synchronized (writeLock) {
      CachedStore file;
      synchronized (this) {
        // Nothing to do when this part is already on disk or the log is closed.
        if (lsn <= flushedLsn || current == null) {
          return;
        }
        file = current;
        if (lsn > txInfo.lastLsn) {
          lsn = txInfo.lastLsn;
        }
      }
      writeOut(file, lsn, wait);
    }
  }

  /**
   * Loads the record physically before lsn, in this or an earlier file, and returns its position,
   * or 0 before the first record of the log.
   */
  synchronized long findPreviousRecord(LogCursor log, long lsn) {
    if (lsn <= txInfo.firstLsn) {
      return 0L;
    }
    long prev = fileOf(lsn).findPreviousRecord(log, lsn, true);
    if (prev > 0L) {
      load(log, prev);
    }
    return prev;
  }

  /**
   * Loads the record at lsn into the cursor's recordBuffer and returns the position of the next
   * record, or 0 when lsn is the end of the log.
   */
  synchronized long readRecord(LogCursor log, long lsn) {
    // The end of the log and positions of 0 or below hold no record.
    if (lsn >= txInfo.lastLsn || lsn <= 0L) {
      return 0L;
    }
    return load(log, lsn);
  }

  /**
   * Appends one record (bytes 0 to length) to the log. The cursor's priorRecordLsn becomes the
   * record's position and backLinkLsn the position after it. A full file is written out under
   * writeLock before the next one is started.
   */
  void writeBlock(LogCursor log, byte[] bytes, int length) {
    // The common case holds only this monitor; writeLock is needed only when the file is full.
    synchronized (this) {
      if (current.hasFreeSpace(length)) {
        append(log, bytes, length);
        return;
      }
    }
    synchronized (writeLock) {
      synchronized (this) {
        // Checked again, because another writer may have moved to the next file between the two
        // monitors.
        if (!current.hasFreeSpace(length)) {
          nextFile(log);
        }
        append(log, bytes, length);
      }
    }
  }
}
