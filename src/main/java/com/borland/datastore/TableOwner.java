package com.borland.datastore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Vector;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * The store manager of one open store file (DataStoreConnection.storeManager,
 * DataStore.storeHandle). As the storage agent of the file's blocks in the BlockCache it
 * allocates, frees and recovers blocks; above that it keeps the directory of streams and the
 * open tables and indexes, the connections and their transactions, and does the logical undo
 * of recovery (DataStore.recovery).
 */
class TableOwner extends BlobStore {
  DataStore store;
  BlockCache blockCache;
  FreeStreamDeleter directory;
  RowSetImpl rowSet;
  StoreDispatcher lockTable;
  // Head of the list of connections on this store, linked through sharedConnection.
  DataStoreConnection connections;
  Vector listeners = new Vector();
  ChainNode activeTransactions;
  long recoveryStartLsn;
  long recoveryEndLsn;
  boolean inRecovery;
  long stamp;
  // Blocks in the file.
  int blockCount;
  int lockCount;
  int openCount;
  final Object lock = new Object();
  final Object syncLock = new Object();
  final Object roMonitor = new Object();
  private Listener channel;
  // The tables open on the store, one chain of data sets a table.
  DataSetChain tables;
  // The blob stores of the tables by page (describeTable).
  private final java.util.Hashtable blobWriters = new java.util.Hashtable();
  // the open tables of openDataSet
  private final Vector temporaries = new Vector();
  // The open views of file streams by name (findStreamView).
  private final java.util.Hashtable streamViews = new java.util.Hashtable();
  // The store file; null for a memory-only store.
  BlockStream file;
  // Pages 0 and 1 hold the header in turn (see openFile).
  private byte[] header;
  /**
   * The slot the next writeHeader writes. It alternates, so a write never touches the copy that
   * was read or written last.
   */
  private int headerSlot;
  // Head of the list of freed pages, linked through the int at 11 of each; -1 when empty.
  private int freeHead = -1;
  // Pages the file holds on disk; pages past it read as empty.
  private int diskBlocks;
  // The header says the store keeps a log (DataStore.openStore).
  boolean transactional;
  // The pages past the header go through the file's transform (DataStore.applyEncryption).
  boolean encrypted;
  /**
   * The value at byte 11 of each header copy; a page without it is not taken as a header.
   */
  static final int SIGNATURE = 0x4A445331;
  static final int DIRECTORY_SLOT = 2;

  TableOwner(DataStore store) {
    this.store = store;
    // The store manager is the pool of its own blocks (BlobStore.owner).
    owner = this;
  }

  // ---- the store and its configuration

  final boolean isReadOnly() {
    return ((DataStoreConnection) store).readOnly;
  }

  final int getBlockSize() {
    return store.blockSize;
  }

  final Locale getLocale() {
    return store.locale;
  }

  final BlockCache getStoreIndex() {
    return blockCache;
  }

  final RowSetImpl getRowSet() {
    return rowSet;
  }

  final int getId() {
    return id;
  }

  /**
   * Fails when the store file has been closed.
   */
  final void checkNotClosed() {
    if (store.closed) {
      DataStoreException.throwDatastoreNotOpen(store.getFileName(), store.getUserName());
    }
  }

  /**
   * A change of the directory (FreeStreamDeleter): without a log it is made lasting at once.
   */
  void notifyDataChanged() {
    if (channel == null) {
      flushStore();
    }
  }

  final Listener getChannel() {
    return channel;
  }

  final void setChannel(Listener channel) {
    this.channel = channel;
  }

  /**
   * The block size code of the file (DataStore.getRowLength).
   */
  int getConfig() {
    return store.blockSizeCode();
  }

  /**
   * Bytes a character may take in a row: StringEncoder writes UTF-8.
   */
  int getCharSize() {
    return 3;
  }

  /**
   * Factor from the byte lengths the directory keeps to bytes (CursorWrapper.getFixedRowSize).
   */
  int getScale() {
    return 1;
  }

  /**
   * Drops the cached blocks of the file so that a read-only connection sees what others wrote.
   */
  void refresh(DataStoreConnection connection) {
    if (isReadOnly() && file != null) {
      blockCache.releaseSegment(this, null);
      readHeader();
    }
  }

  /**
   * The lock wait time of the store's own work (its own connection), as the block cache's full
   * flush sets it.
   */
  void setLockTimeout(int timeout) {
    store.setLockWaitTime(timeout);
  }

  /**
   * A holder for a connection's log writer; none on a store without a log.
   */
  ContextHolder newContext() {
    return store.rowBuffer == null ? null : new ContextHolder();
  }

  // ---- BlobStore / DataStoreCursor: the file as a block owner in the cache

  boolean isOpen() {
    return !store.closed;
  }

  String describe() {
    return store.getFileName();
  }

  /**
   * A block may leave the cache unless it is pinned; a memory-only store keeps all of them.
   */
  boolean isAvailableFor(LockRequest request) {
    // With no file, every block stays in the cache. Header pages are never let go either.
    return file != null && !isPinned(request.blockNumber);
  }

  boolean lockFor(LockRequest request) {
    return isAvailableFor(request);
  }

  /**
   * Writes a changed block to its page of the file.
   */
  void bindRecord(LockRequest request) {
    if (file != null && !isReadOnly()) {
      // The log is on disk before any page it describes.
      if (store.rowBuffer != null) {
        store.rowBuffer.flush(null, store.rowBuffer.getEndLsn(), true);
      }
      // Header pages are written without the transform, the other pages with it when the store is
      // encrypted.
      file.writePage(request.blockNumber, getBlockSize(), request.data, 0, getBlockSize(),
                     encrypted);
      request.discard();
      // The file now covers this page, so a later fetch reads it instead of clearing it.
      if (request.blockNumber >= diskBlocks) {
        diskBlocks = request.blockNumber + 1;
      }
    }
  }

  void releaseRecord(LockRequest request) {
    request.discard();
  }

  boolean moveTo(int position) {
    return !isReadOnly();
  }

  boolean removeRow(LockRequest block) {
    return true;
  }

  boolean hasPendingRows() {
    return false;
  }

  boolean findRow(LockRequest block) {
    return false;
  }

  void reset() {
  }

  /**
   * The store manager holds none of its blocks between calls.
   */
  boolean hasRow(LockRequest block) {
    return true;
  }

  boolean isPositioned(CountingBase store, LockRequest block) {
    return true;
  }

  // ---- the file

  /**
   * Opens the store file, or makes it: pages 0 and 1 hold two copies of the header, written in
   * turn with a rising sequence at 1 (as AnchorFile keeps the log anchor), and the newer readable
   * one is used. The directory is page 2, its blob stream page 3
   * (FreeStreamDeleter.createInitialProps). Header: signature 11, version 15, block size 19, block
   * count 23, free list 27, 1 at 31 when the store keeps a log, 1 at 35 when it is encrypted.
   */
  void openFile(boolean make) {
    int size = getBlockSize();
    file = new BlockStream(store.getResponseListeners(), store.getFileName(),
                           isReadOnly() ? "r" : "rw", size, make);
    header = BlockCache.newBlockData(size);
    if (make) {
      // Pages 0 and 1 (header copies) and 2 (the directory's root) count as used, so blockCount
      // starts at 3.
      blockCount = DIRECTORY_SLOT + 1;
      // The header is written twice so that both slots hold a valid copy; the second carries a
      // sequence one higher.
      writeHeader();
      writeHeader();
      return;
    }
    readHeader();
  }

  private void readHeader() {
    int size = getBlockSize();
    long length = file.fileLength();
    byte[] copy = BlockCache.newBlockData(size);
    // A file shorter than two pages has no header. Each copy counts only if it reads and holds the
    // signature.
    boolean first = length >= 2L * size && file.tryReadPage(0, size, header, 0, size, false)
        && Packer.unpackInt(header, 11) == SIGNATURE;
    boolean second = length >= 2L * size && file.tryReadPage(1, size, copy, 0, size, false)
        && Packer.unpackInt(copy, 11) == SIGNATURE;
    // The slot not chosen is the one writeHeader fills next, so the copy in use is kept until a
    // newer one is on disk.
    headerSlot = 1;
    // The second copy wins when the first is bad or its sequence is higher. On a tie the copy of
    // page 0 is used.
    if (second && (!first || Packer.unpackLong(copy, 1) > Packer.unpackLong(header, 1))) {
      header = copy;
      headerSlot = 0;
    }
    else if (!first) {
      // Neither copy is a header.
      DataStoreException.throwDatastoreInvalid(store.getFileName());
    }
    // A file of a later version is refused before any of its other fields are taken.
    if (Packer.unpackInt(header, 15) > DataStore.CURRENT_VERSION) {
      DataStoreException.throwNewerVersion(store.getFileName());
    }
    // The block size must match the store's, and the file must be a whole number of pages.
    if (Packer.unpackInt(header, 19) != size || length % size != 0) {
      DataStoreException.throwDatastoreInvalid(store.getFileName());
    }
    store.version = Packer.unpackInt(header, 15);
    blockCount = Packer.unpackInt(header, 23);
    freeHead = Packer.unpackInt(header, 27);
    transactional = Packer.unpackInt(header, 31) != 0;
    encrypted = Packer.unpackInt(header, 35) != 0;
    // Pages the file holds now; fetch reads these and clears the ones past them.
    diskBlocks = (int) (length / size);
  }

  private void writeHeader() {
    // Each write raises the sequence by one, and readHeader prefers the higher one.
    Packer.packLong(header, 1, Packer.unpackLong(header, 1) + 1);
    Packer.packInt(header, 11, SIGNATURE);
    Packer.packInt(header, 15, store.version);
    Packer.packInt(header, 19, getBlockSize());
    Packer.packInt(header, 23, blockCount);
    Packer.packInt(header, 27, freeHead);
    Packer.packInt(header, 31, store.isTransactional() ? 1 : 0);
    Packer.packInt(header, 35, encrypted ? 1 : 0);
    file.writePage(headerSlot, getBlockSize(), header, 0, getBlockSize(), false);
    headerSlot = 1 - headerSlot;
  }

  /**
   * Makes the directory of a new store (its root page reserved when the file was made) or opens
   * the one the file holds.
   */
  void initDirectory(boolean make) {
    // The directory is the row set the log finds its keyed updates in (LogCursor.applyBlockUpdate).
    rowSet = directory = new FreeStreamDeleter();
    if (make) {
      directory.initialize(this, DIRECTORY_SLOT, null);
    }
    else {
      directory.reinitialize(this, DIRECTORY_SLOT, null);
    }
  }

  /**
   * Closes the directory's row sets, so that their current pages can be written.
   */
  void closeDirectory() {
    // The blob writers of the tables close before the directory's own row set and writer.
    for (java.util.Enumeration e = blobWriters.elements(); e.hasMoreElements(); ) {
      ((StreamWriter) e.nextElement()).close(false);
    }
    blobWriters.clear();
    if (directory != null && directory.navView != null) {
      ColumnWriter writer = ((Cursor) directory.navView).rowCache;
      if (writer != null) {
        writer.close(false);
      }
      directory.detach();
    }
  }

  void closeFile() {
    if (file != null) {
      file.closeFiles();
      file = null;
    }
  }

  // ---- blocks

  /**
   * The root page of a new stream, logged as a new stream that a rollback lets go again
   * (releaseNode).
   */
  int allocateSlot(TableOwner owner, ContextHolder context, boolean table) {
    int slot = allocatePage(null, context, !table);
    if (context != null) {
      context.table.logNewStream();
    }
    return slot;
  }

  /**
   * A page for a row set: the head of the free list, else a new page at the end of the file. It
   * comes back empty (zeros between the markers) and changed.
   */
  int allocatePage(RowSetImpl rowSet, ContextHolder context, boolean leaf) {
    synchronized (lock) {
      // A page from the free list has its link to the next free page read before clearBlock zeros
      // it.
      int pageNo = freeHead;
      LockRequest block;
      if (pageNo != -1) {
        block = fetch(pageNo, rowSet == null ? this : rowSet);
        freeHead = Packer.unpackInt(block.data, 11);
      }
      else {
        // A new page at the end of the file; e.g. with blockCount 3 it is page 3 and blockCount
        // becomes 4.
        pageNo = blockCount++;
        block = fetch(pageNo, rowSet == null ? this : rowSet);
      }
      if (context != null) {
        // The allocation is logged before the page is cleared.
        context.table.logAllocBlock(block, pageNo);
      }
      clearBlock(block);
      return pageNo;
    }
  }

  /**
   * Redo of a page allocation the log recorded: the file covers the page.
   */
  void allocBlock(int blockNo, ContextHolder context) {
    synchronized (lock) {
      // Redo only ever raises the count, so replaying an older allocation leaves a larger file
      // count alone.
      if (blockNo >= blockCount) {
        blockCount = blockNo + 1;
      }
    }
  }

  /**
   * The block of blockNo for a log's owner (LogCursor), read from the file when not cached.
   */
  LockRequest allocRecord(int blockNo, CountingBase state) {
    return fetch(blockNo, state);
  }

  /**
   * Redo of a page freed in the log: it goes on the free list.
   */
  void deleteBlock(int blockNo, ContextHolder context) {
    freePage(blockNo, null, context);
  }

  /**
   * Puts the page at the head of the free list, linked through the int at 11.
   */
  void freePage(int pageNo, RowSetImpl rowSet, ContextHolder context) {
    synchronized (lock) {
      LockRequest block = fetch(pageNo, rowSet == null ? this : rowSet);
      if (context != null) {
        // The free is logged before the page is cleared.
        context.table.logDeleteBlock(block, pageNo);
      }
      clearBlock(block);
      // The link is written after clearBlock, which would otherwise zero it.
      Packer.packInt(block.data, 11, freeHead);
      freeHead = pageNo;
    }
  }

  LockRequest lockFor(int pageNo, RowSetImpl rowSet) {
    return fetch(pageNo, rowSet);
  }

  /**
   * The block of a LockOwner's version (LockOwner.acquire). The log's undo changes a page in place
   * while an open row set holds it, which reads it again when the rollback ends (refetchRow), so
   * such a block stays the row set's.
   */
  LockRequest lockVersion(int version, LockOwner owner) {
    synchronized (blockCache) {
      // A block of this page held by an open RowSetImpl of this store is returned as it is, so
      // undo changes the row set's own copy.
      for (LockRequest block = blockCache.getHashHead(version); block != null;
           block = block.hashNext) {
        if (block.blockNumber == version && block.segment == this
            && block.store instanceof RowSetImpl && block.store.isOpen()) {
          return block;
        }
      }
      return fetch(version, owner);
    }
  }

  /**
   * The block of the cache that holds page pageNo, for owner: found in the cache, else read from
   * the file (a page the file does not hold yet reads as empty).
   */
  private LockRequest fetch(int pageNo, CountingBase owner) {
    synchronized (blockCache) {
      LockRequest block = blockCache.findBlock(pageNo, this, owner);
      if (block == null) {
        block = blockCache.allocateBlock(pageNo, getBlockSize(), this, owner);
        // Pages the file holds are read (through the transform when encrypted); pages past its end
        // start empty.
        if (pageNo < diskBlocks) {
          file.readPage(pageNo, getBlockSize(), block.data, 0, getBlockSize(), encrypted);
        }
        else {
          // Not in the file yet: it is written out even if nothing is put in it.
          clearBlock(block);
        }
        block.clearMarked();
      }
      return block;
    }
  }

  /**
   * Zeros a block between its markers and marks it changed.
   */
  private void clearBlock(LockRequest block) {
    byte[] data = block.data;
    // Bytes 0 and the last are the markers. Everything between them is zeroed, including the
    // sequence at 1 and the free link at 11.
    java.util.Arrays.fill(data, 1, data.length - 1, (byte) 0);
    // The end marker is made equal to the start marker.
    data[data.length - 1] = data[0];
    block.markModified();
  }

  /**
   * Pages are not moved, so a page's block is its page number.
   */
  int blockIdFor(int blockNo) {
    return blockNo;
  }

  /**
   * The header pages are never cache blocks.
   */
  boolean isPinned(int blockNo) {
    // Pages 0 and 1 are the two header copies.
    return blockNo < DIRECTORY_SLOT;
  }

  /**
   * Stamps a block with the log sequence number of its last change and marks it to be written.
   */
  void flushBlock(LockRequest block, long lsn) {
    // The sequence sits at byte 1, where recoverBlock compares it with a log record's.
    Packer.packLong(block.data, 1, lsn);
    block.sequence = lsn;
    block.markModified();
  }

  /**
   * Writes the changed blocks of the file and its header, then syncs the file.
   */
  void flushStore() {
    if (file != null && !isReadOnly() && !store.closed) {
      synchronized (lock) {
        // Blocks go out before the header, so the header's block count and free list never name
        // pages that are not yet written. The sync comes last.
        blockCache.flush(this, null);
        writeHeader();
        file.syncFile();
      }
    }
  }

  /**
   * Redo of a page allocation (redo set) or of a page freed, in the log at lsn: the file covers
   * the page; an allocated page leaves the free list and, when its page does not hold a later
   * change, comes back empty as allocatePage left it; a freed page that holds no later change
   * goes on the free list unless it is there already.
   */
  void recoverBlock(LogCursor log, int blockNo, long lsn, boolean redo) {
    synchronized (lock) {
      if (blockNo >= blockCount) {
        blockCount = blockNo + 1;
      }
      LockRequest block = fetch(blockNo, this);
      // True when the page was last stamped before this log record, so the record's effect is not
      // yet in the page.
      boolean older = Packer.unpackLong(block.data, 1) < lsn;
      LockRequest prev = null;
      // This walks the free list to blockNo, keeping the page before it in prev. pageNo ends at -1
      // when blockNo is not on the list.
      int pageNo = freeHead;
      while (pageNo != -1 && pageNo != blockNo) {
        prev = fetch(pageNo, this);
        pageNo = Packer.unpackInt(prev.data, 11);
      }
      if (redo) {
        if (pageNo != -1) {
          // The page's own link is read before a possible clearBlock below zeros it.
          int next = Packer.unpackInt(block.data, 11);
          if (prev == null) {
            freeHead = next;
          }
          else {
            Packer.packInt(prev.data, 11, next);
            prev.markModified();
          }
        }
        if (older) {
          clearBlock(block);
        }
      }
      else if (older && pageNo == -1) {
        Packer.packInt(block.data, 11, freeHead);
        block.markModified();
        freeHead = blockNo;
      }
    }
  }

  /**
   * The store holds nothing back for the positions a log marked (LogCursor.setBit, which no writer
   * calls), so there is nothing to let go of.
   */
  void releaseOffset(int offset) {
  }

  /**
   * A row set takes its pages back after a rollback or recovery, once it has read its header again
   * (RowSetImpl.handleEvent). The log's undo left them the row set's (lockVersion), and the block
   * cache holds no page for a context, so there is nothing to take.
   */
  void lockRow(ContextHolder context, RowSetImpl rowSet) {
  }

  /**
   * A changed row set lets go of its pages when its changes end (RowSetImpl.releaseRowLock). Its
   * changes are in the connection's log already and the block cache writes its pages; no page is
   * held for the context, so there is nothing to let go.
   */
  void releaseLockOwner(ContextHolder context, RowSetImpl rowSet) {
  }

  /**
   * Undoes the making of a stream (LOG_NEW_STREAM): the file stream or table whose root page is id
   * is deleted, with its parts, as deleteStream deletes one. The other pages a stream is made with
   * (its parts, its blob store) are no stream's root and go with it.
   */
  void releaseNode(int id, CountingBase node, ContextHolder context) {
    String name = null;
    synchronized (directory) {
      // The rows are read through the directory's shared row variants under its lock, so no other
      // scan moves them meanwhile.
      RowVariant[] row = ((Cursor) directory.navView).rowVariants;
      for (int n = 0; n < directory.getRowCount() && name == null; n++) {
        directory.seekRow(n);
        directory.navView.assignVariantOffsets(row);
        int type = row[3].getShort();
        // Only entries with state 1 whose id is this root page and whose type is 8192 (file
        // stream) or -32768 (table) match.
        if (row[0].getShort() == 1 && row[4].getInt() == id && (type == 8192 || type == -32768)) {
          name = row[2].getString();
        }
      }
    }
    if (name != null) {
      // A matching entry needs a context, whose connection deletes the stream.
      DataStoreConnection connection = context.table.connection;
      deleteStream(connection, name);
    }
  }

  /**
   * An active writer (a blob store of createBlobStream) gives its pages back when it closes
   * (ColumnWriter.close): its rows and its root page.
   */
  void releaseSet(RowSetImpl rowSet, ContextHolder context) {
    // The rows go first, then the root page goes on the free list.
    rowSet.deleteRow();
    freePage(rowSet.ownId, rowSet, null);
  }

  // ---- connections and transactions

  /**
   * Puts the connection on the store's list (once); its Internals lets the block cache find the
   * store again for it (DataStoreConnection.open).
   */
  void attach(DataStoreConnection connection) {
    synchronized (lock) {
      // A connection already on the list is not added again, so listeners gets one Internals for
      // each connection.
      for (DataStoreConnection c = connections; c != null; c = c.sharedConnection) {
        if (c == connection) {
          return;
        }
      }
      connection.sharedConnection = connections;
      connections = connection;
      listeners.addElement(connection.getStoreInternals());
    }
  }

  /**
   * A log writer that marks positions is listed with the lock manager (StoreDispatcher.hasResource)
   * until its connection detaches.
   */
  void attach(LogCursor log) {
    if (store.lockManager != null) {
      store.lockManager.registerResource(log);
    }
  }

  /**
   * A file's view is open again (StreamIndexView.repositionStreams).
   */
  void attach(ContextHolder context, StreamIndexView view) {
    streamViews.put(view.tableName, view);
  }

  /**
   * The last stream of the file name is closed (StreamIndexView.releaseStream): its length goes to
   * the directory and the view is no longer open.
   */
  void detach(DataStoreConnection connection, String name) {
    StreamIndexView view = (StreamIndexView) streamViews.remove(name);
    if (view != null && view.rowSet != null && !isReadOnly()) {
      // The view's length is written to the directory only on a writable store.
      view.rowSet.byteLength = view.segmentSize;
      directory.persistStream(connection == null ? null : connection.txState, view.rowSet);
    }
  }

  /**
   * Takes the connection off the store's list.
   */
  void removeConnection(DataStoreConnection connection) {
    synchronized (lock) {
      DataStoreConnection prev = null;
      for (DataStoreConnection c = connections; c != null; prev = c, c = c.sharedConnection) {
        if (c == connection) {
          if (prev == null) {
            connections = c.sharedConnection;
          }
          else {
            prev.sharedConnection = c.sharedConnection;
          }
          // The removed connection's link is cleared so it no longer points into the list.
          c.sharedConnection = null;
          break;
        }
      }
      // This runs even when the connection was not on the list.
      listeners.removeElement(connection.getStoreInternals());
    }
  }

  /**
   * A closing connection leaves the store; when only the store's own connection is left (and the
   * connection is not just reopening), the store closes.
   */
  void closeConnection(DataStoreConnection connection, boolean reopening, boolean force) {
    removeConnection(connection);
    // The store closes when the closing connection is the store itself. When not reopening, it
    // also closes when no connection is left, or only the store's own with nothing linked after
    // it.
    if (connection == store || !reopening
        && (connections == null || connections == store && store.sharedConnection == null)) {
      store.closeStore(force, false);
    }
  }

  /**
   * Closes the connection's data sets on the store's tables; those that were open go to dataSets
   * (when given) to be opened again. For reopening only their storage is closed.
   */
  void closeSets(DataStoreConnection connection, boolean reopening, Vector dataSets) {
    if (tables != null) {
      tables.closeSets(connection, this, reopening, dataSets);
    }
  }

  /**
   * The chains of the tables open on the store, for the connection to check again once its
   * transaction has changed the directory (DataStoreConnection.unregisterListeners).
   */
  void addListeners(DataStoreConnection connection, Vector list) {
    for (DataSetChain chain = tables; chain != null; chain = chain.getNext()) {
      if (!list.contains(chain)) {
        list.addElement(chain);
      }
    }
  }

  /**
   * Delivers a store event to the data set chains registered with addListeners, the posting
   * connection marked as originator while it runs.
   */
  void post(DataStoreConnection originator, int eventId) {
    // The flag is reset in the finally block, even when a chain throws.
    originator.originator = true;
    try {
      for (DataSetChain chain = tables; chain != null; chain = chain.getNext()) {
        chain.onEvent(originator, eventId);
      }
    }
    finally {
      originator.originator = false;
    }
  }

  /**
   * The open views of file streams, for the connection to check again once its transaction has
   * changed the directory.
   */
  void addStreams(DataStoreConnection connection, Vector list) {
    for (java.util.Enumeration e = streamViews.elements(); e.hasMoreElements(); ) {
      Object view = e.nextElement();
      if (!list.contains(view)) {
        list.addElement(view);
      }
    }
  }

  /**
   * The step of a transaction's end (1 commit, 2 rollback begins, 3 rollback done) goes to the
   * tables and file streams the connection holds locks on (StoreDispatcher.notifyLocks).
   */
  void setTxPhase(DataStoreConnection connection, int phase) {
    if (store.lockManager != null) {
      store.lockManager.notifyLocks(connection, phase);
    }
  }

  /**
   * True when the connection may hold locks, so that the commit or rollback lets them go
   * (StoreDispatcher.releaseLocks). A connection that resolves its transaction because it closes
   * is detached from the lock manager here, while it still has its log.
   */
  boolean releaseLocks(DataStoreConnection connection, boolean resolving) {
    if (store.lockManager == null) {
      return false;
    }
    // Only a connection that resolves and still has its log is detached here.
    if (resolving && connection.txLog != null) {
      store.lockManager.detachConnection(connection, false);
    }
    return true;
  }

  /**
   * A transaction that is prepared gives up the cache locks it holds; its locks stay.
   */
  void unlockConnection(DataStoreConnection connection) {
    if (store.lockManager != null) {
      store.lockManager.releaseConnectionLocks(connection);
    }
  }

  // ---- logical undo of recovery

  // Each undo reaches the table or file stream of its id through the lock manager, which finds it
  // among the ones the connection has open, or opens it (StoreDispatcher.acquire).

  /**
   * An inserted row is deleted again by its key (RowSetImpl.writeRawRowAndAdvance).
   */
  void undoInsert(DataStoreConnection connection, int tableId, byte[] record, int offset,
                  int length) {
    // The undo methods need a lock manager; store.lockManager is used without a null check.
    store.lockManager.appendBytes(connection, tableId, record, offset, length);
  }

  /**
   * A deleted row is inserted again (RowSetImpl.writeRawRow).
   */
  void undoDelete(DataStoreConnection connection, int tableId, byte[] record, int offset,
                  int length) {
    store.lockManager.writeRecordBytes(connection, tableId, record, offset, length);
  }

  /**
   * An updated row gets its old values back (RowSetImpl.applyRow).
   */
  void undoUpdate(DataStoreConnection connection, RecordHeader header) {
    store.lockManager.applyValues(connection, header);
  }

  /**
   * A write to a file stream: the bytes it overwrote (none when it wrote past the end) go back at
   * streamId, the position written, and the stream ends at streamOffset, its length before.
   */
  void undoWrite(DataStoreConnection connection, int tableId, byte[] record, int offset,
                 int length, int streamId, int streamOffset) {
    store.lockManager.writeBlock(connection, tableId, record, offset, length, streamId,
                                 streamOffset);
  }

  /**
   * A new stream is let go of again.
   */
  void undoNewStream(DataStoreConnection connection, int streamId) {
    store.lockManager.releaseRow(connection, streamId);
  }

  /**
   * An appended block: the table goes back to the position before it.
   */
  void undoAppend(DataStoreConnection connection, int tableId, int blockAddress) {
    store.lockManager.setPosition(connection, tableId, blockAddress);
  }

  // ---- directory and streams

  /**
   * The entries of the directory as a data set, one row an entry in the directory's order
   * (state, deletion time, name, type, id), with the columns of FreeStreamDeleter's rows.
   */
  StorageDataSet openDirectory(DataStoreConnection connection) {
    StorageDataSet dataSet = new StorageDataSet();
    // The names follow the order of the directory row's variants: column i takes row[i].
    String[] names = {"State", "DelTime", "StoreName", "Type", "Id", "Properties", "ParentId",
                      "Time", "Length", "BlobLength"};
    int[] types = {Variant.SHORT, Variant.LONG, Variant.STRING, Variant.SHORT, Variant.INT,
                   Variant.STRING, Variant.INT, Variant.LONG, Variant.LONG, Variant.LONG};
    Column[] columns = new Column[names.length];
    for (int i = 0; i < names.length; i++) {
      columns[i] = new Column(names[i], names[i], types[i]);
    }
    dataSet.setColumns(columns);
    dataSet.open();
    // The directory is locked while the rows are copied, since its row variants are shared.
    synchronized (directory) {
      RowVariant[] row = ((Cursor) directory.navView).rowVariants;
      for (int n = 0; n < directory.getRowCount(); n++) {
        directory.seekRow(n);
        directory.navView.assignVariantOffsets(row);
        dataSet.insertRow(false);
        for (int i = 0; i < names.length; i++) {
          dataSet.setVariant(names[i], row[i]);
        }
        dataSet.post();
      }
    }
    // The data set is returned positioned on its first row.
    dataSet.first();
    return dataSet;
  }

  boolean tableExists(DataStoreConnection connection, String name, int type) {
    return hasStream(connection, name, type);
  }

  /**
   * True when the directory holds a live entry of that name and type.
   */
  boolean hasStream(DataStoreConnection connection, String name, int type) {
    checkNotClosed();
    return directory.hasStreamOfType(name, type);
  }

  boolean hasIndex(DataStoreConnection connection, String name, int type) {
    return hasStream(connection, name, type);
  }

  /**
   * The directory entry of a live stream of that name and type, its description parsed; null when
   * there is none.
   */
  StreamProperties getStreamProperties(DataStoreConnection connection, String name, short type) {
    ContextHolder context = connection == null ? null : connection.txState;
    StreamProperties properties = directory.findStream(context, name, type);
    // File streams (8192) keep no description, so their text is not parsed.
    if (properties != null && properties.tableIdentifier != 8192) {
      parseProperties(properties, type, context);
    }
    return properties;
  }

  /**
   * The entry of a live table of that name.
   */
  StreamProperties getStreamProperties(ContextHolder context, String name) {
    StreamProperties properties = directory.findStream(context, name, -32768);
    if (properties != null) {
      parseProperties(properties, -32768, context);
    }
    return properties;
  }

  /**
   * The entry a row of openDirectory() stands for.
   */
  StreamProperties getProperties(DataStoreConnection connection, ReadRow row) {
    StreamProperties properties = directory.readRow(connection.txState, row);
    // a table's own entry holds its columns; its parts and indexes hold other texts
    if (properties != null && properties.tableIdentifier == -32768) {
      parseProperties(properties, properties.tableIdentifier, connection.txState);
    }
    return properties;
  }

  /**
   * Reads a table's description from the text of its directory entry (formatColumns): its
   * columns, their codecs and the blob store of its long values. False when the text holds none.
   * The text of an index (formatSort) gives its name, whether it is unique and its key columns,
   * then the row key the store keeps after them; its codecs only when it names no key column (a
   * key column's codec comes with its table, describeIndex).
   */
  boolean parseProperties(StreamProperties properties, int type, ContextHolder context) {
    if (properties.text == null || properties.text.length() == 0) {
      return false;
    }
    String[] lines = properties.text.split("\n");
    // A tab in the first line marks an index text (formatSort). A table text's first line is only
    // its blob page number.
    if (lines[0].indexOf('\t') > -1) {
      String[] head = lines[0].split("\t");
      // The head holds flags, mode, asInserted, unique, caseInsensitive, then the index name only
      // when the sort has one.
      properties.indexName = head.length > 5 ? head[5] : null;
      properties.unique = Boolean.valueOf(head[3]).booleanValue();
      properties.descending = new boolean[lines.length - 1];
      // There is one column more than the key lines, for the row key; e.g. two key lines give
      // lines.length 3 and columnList of 3, the last being INTERNALROW.
      properties.columnList = new Column[lines.length];
      for (int i = 1; i < lines.length; i++) {
        String[] key = lines[i].split("\t");
        properties.columnList[i - 1] = new Column(key[0], key[0], 0);
        properties.descending[i - 1] = Boolean.valueOf(key[1]).booleanValue();
      }
      properties.columnList[lines.length - 1] = new Column("INTERNALROW", "", 5);
      // With no key lines, describeIndex never reads the descriptor, so null is passed.
      if (lines.length == 1) {
        describeIndex(properties, type, null, context);
      }
      return true;
    }
    // A table text: the blob page on the first line, then one line for each column with name,
    // type, precision and scale.
    Column[] columns = new Column[lines.length - 1];
    for (int i = 0; i < columns.length; i++) {
      String[] fields = lines[i + 1].split("\t");
      columns[i] = new Column(fields[0], fields[0], Integer.parseInt(fields[1]));
      columns[i].setPrecision(Integer.parseInt(fields[2]));
      columns[i].setScale(Integer.parseInt(fields[3]));
    }
    describeTable(properties, type, columns, Integer.parseInt(lines[0]), context, false);
    return true;
  }

  /**
   * The text of a table's directory entry: the page of its blob store, then a line a column with
   * its name, type, precision and scale, separated by tabs.
   */
  static String formatColumns(int blobSlot, Column[] columns) {
    // E.g. blob page 7 and columns A and B give "7", then one tab-separated line for A and one for
    // B.
    StringBuffer text = new StringBuffer().append(blobSlot);
    for (int i = 0; i < columns.length; i++) {
      text.append('\n').append(columns[i].getColumnName()).append('\t')
          .append(columns[i].getDataType()).append('\t').append(columns[i].getPrecision())
          .append('\t').append(columns[i].getScale());
    }
    return text.toString();
  }

  /**
   * Fills in the row set description of a table of type with columns: one codec a column, its
   * long values in the blob store at blobSlot (made anew when create is set).
   */
  private void describeTable(StreamProperties properties, int type, Column[] columns,
                             int blobSlot, ContextHolder context, boolean create) {
    properties.lock = this;
    properties.storeType = type;
    properties.tableIdentifier = type;
    properties.sequenceId = properties.tableSlot;
    properties.pageSize = blobSlot;
    properties.columnList = columns;
    properties.columnInfo = 0;
    // A table's blob store is one writer for as long as the store is open: its page may have one
    // row set in the cache.
    StreamWriter blobs = (StreamWriter) blobWriters.get(new Integer(blobSlot));
    if (blobs == null) {
      blobs = new StreamWriter(StreamWriter.createProperties(
          this, 0, properties.streamName, blobSlot, properties.tableSlot, 0, 0), context, true);
      blobWriters.put(new Integer(blobSlot), blobs);
      // Only a writer made here is reset, and only when create is set. A writer already open is
      // reused as it is.
      if (create) {
        blobs.reset();
      }
    }
    properties.listener = blobs;
    properties.columns = new BlobCodec[columns.length];
    for (int i = 0; i < columns.length; i++) {
      // A column without MaxInline keeps up to 64 bytes in the row.
      properties.columns[i] = createCodec(columns[i], false, false, 64, false, false, getLocale(),
                                          blobs, 0, store.version, false, false, false);
    }
  }

  /**
   * Keeps the data set's columns (names, precision, scale) as its table's description, when they
   * are the table's columns by type.
   */
  void updateProperties(DataStoreConnection connection, StorageDataSet dataSet) {
    StreamProperties entry = directory.findStream(connection.txState, dataSet.getStoreName(),
                                                  -32768);
    if (entry != null && parseProperties(entry, -32768, connection.txState)
        && checkColumns(dataSet, entry.columnList, true)) {
      String text = formatColumns(entry.pageSize, dataSet.getColumns());
      // The directory is written only when the text changes.
      if (!text.equals(entry.text)) {
        directory.setStreamData(connection, dataSet.getStoreName(), -32768, text);
      }
    }
  }

  /**
   * True when the data set has each of columns, in their order and of their type; with strict, and
   * no others.
   */
  boolean checkColumns(StorageDataSet dataSet, Column[] columns, boolean strict) {
    Column[] own = dataSet.getColumns();
    // Without strict, the data set may have more columns after the table's; with strict, the
    // counts must be equal.
    if (own.length < columns.length || strict && own.length != columns.length) {
      return false;
    }
    for (int i = 0; i < columns.length; i++) {
      if (!MatrixData.identifierEquals(own[i].getColumnName(), columns[i].getColumnName())
          || own[i].getDataType() != columns[i].getDataType()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Renames a stream (a table with its parts); the new name must be free.
   */
  void rename(DataStoreConnection connection, String name, String newName) {
    // The new name must be free of both file streams (8192) and tables (-32768).
    if (hasStream(connection, newName, 8192) || hasStream(connection, newName, -32768)) {
      DataStoreException.throwNameNotUnique(newName);
    }
    // Open streams and data sets on the old name close before the entries are renamed.
    closeStream(connection, name);
    closeTable(connection, name);
    directory.renameStreamPath(connection, name, newName);
  }

  /**
   * Renames a table with its parts; a table of the new name is replaced (a restructure renames its
   * copy over the table, StoreLoader).
   */
  void renameTable(DataStoreConnection connection, String name, String newName) {
    closeTable(connection, name);
    if (hasStream(connection, newName, -32768)) {
      directory.replaceStream(connection, newName, false);
    }
    directory.renameStreamPath(connection, name, newName);
  }

  /**
   * Renames a column in the description of a table or of an index of one.
   */
  void renameColumn(DataStoreConnection connection, RowSetImpl table, String name,
                    String newName) {
    String tableName = ((DataStoreCursor) table).name;
    StreamProperties entry = directory.findStreamWithMode(connection.txState, tableName,
                                                          table.storeType, table.ownId);
    if (entry == null || entry.text == null) {
      return;
    }
    String[] lines = entry.text.split("\\n");
    StringBuffer text = new StringBuffer(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      // Each column line keeps everything from its first tab on; only the name before it may
      // change. The first line is kept as it is.
      int tab = lines[i].indexOf('\t');
      String column = lines[i].substring(0, tab);
      text.append('\n').append(MatrixData.identifierEquals(column, name) ? newName : column)
          .append(lines[i].substring(tab));
    }
    directory.setStreamData(connection, tableName, table.storeType, text.toString());
  }

  /**
   * Marks a stream (a table with its parts) deleted in the directory; undelete brings it back
   * until its pages are freed.
   */
  void deleteStream(DataStoreConnection connection, String name) {
    closeStream(connection, name);
    closeTable(connection, name);
    directory.replaceStream(connection, name, false);
  }

  boolean undelete(DataStoreConnection connection, ReadRow row) {
    return directory.undeleteStream(connection, row);
  }

  /**
   * Closes a table and marks it and its parts deleted.
   */
  void deleteTable(DataStoreConnection connection, String name) {
    closeTable(connection, name);
    directory.replaceStream(connection, name, false);
  }

  /**
   * Removes every row of the data set's table: the table is deleted and made again, empty, with
   * its columns. Returns the data sets that were open on it, closed.
   */
  StorageDataSet[] emptyTable(DataStoreConnection connection, StorageDataSet dataSet) {
    String name = dataSet.getStoreName();
    DataSetChain chain = tables == null ? null : tables.findByName(name);
    // The open data sets are copied before deleteTable closes them and drops the chain.
    StorageDataSet[] open = chain == null || chain.dataSets == null ? new StorageDataSet[0]
        : chain.dataSets.clone();
    StreamProperties entry = directory.findStream(connection.txState, name, -32768);
    // The columns are read from the entry before the table is deleted. The new, empty table is
    // made by opening and closing a data set with them.
    if (entry != null && parseProperties(entry, -32768, connection.txState)) {
      deleteTable(connection, name);
      TableDataSet table = new TableDataSet();
      table.setStore(connection);
      table.setStoreName(name);
      table.setColumns(entry.columnList);
      table.open();
      table.close();
    }
    return open;
  }

  /**
   * Writes the rows of table name in the order of sort into table newName, or, without a new
   * name, into the table itself.
   */
  void sort(DataStoreConnection connection, String name, String newName, SortDescriptor sort) {
    // Without a new name, rows go to a table of a temporary name (the name plus the current time),
    // which replaces the original at the end.
    String target = newName == null ? name + ":sort:" + System.currentTimeMillis() : newName;
    TableDataSet source = new TableDataSet();
    source.setStore(connection);
    source.setStoreName(name);
    source.open();
    source.setSort(sort);
    TableDataSet copy = new TableDataSet();
    copy.setStore(connection);
    copy.setStoreName(target);
    copy.setColumns(source.cloneColumns());
    copy.open();
    Variant value = new Variant();
    for (boolean more = source.first(); more; more = source.next()) {
      copy.insertRow(false);
      for (int i = 0; i < source.getColumnCount(); i++) {
        source.getVariant(i, source.getRow(), value);
        // Values are set by column name, so the copy takes the source's columns in any order.
        copy.setVariant(source.getColumn(i).getColumnName(), value);
      }
      copy.post();
    }
    copy.close();
    source.close();
    if (newName == null) {
      renameTable(connection, target, name);
    }
  }

  /**
   * An object is kept serialized in a file stream of its name.
   */
  Object readObject(DataStoreConnection connection, String name) {
    try {
      ObjectInputStream in = new ObjectInputStream(openFileStream(connection, name));
      try {
        return in.readObject();
      }
      finally {
        // The stream closes in the finally block, whether or not the object reads.
        in.close();
      }
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
    catch (ClassNotFoundException e) {
      DataSetException.throwExceptionChain(e);
    }
    return null;
  }

  void writeObject(DataStoreConnection connection, String name, Object value) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      // Closing the object stream first puts every buffered byte into the array before it is
      // copied.
      out.close();
      FileStream stream = connection.createFileStream(name);
      stream.write(bytes.toByteArray(), 0, bytes.size());
      stream.close();
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
  }

  /**
   * A new, empty file stream; one of the same name is replaced (deleted), a table of that name
   * refuses it.
   */
  FileStream createFileStream(DataStoreConnection connection, String name,
                              ContextHolder context) {
    checkNotClosed();
    directory.checkReadRights(connection, name);
    // A table of the name refuses the file stream. An existing file stream of the name is deleted
    // first.
    if (directory.hasStreamOfType(name, -32768)) {
      DataStoreException.throwDatasetExists(name);
    }
    if (directory.hasStreamOfType(name, 8192)) {
      deleteStream(connection, name);
    }
    // The new root page serves both as the view's page and as the directory entry's id.
    int slot = allocateSlot(this, context, false);
    StreamIndexView view = new StreamIndexView(
        StreamIndexView.createProperties(this, 0, name, slot, slot, 0, 0), context);
    view.reset();
    // A file stream's entry has empty text; getStreamProperties never parses it.
    directory.addStream(connection, name, 8192, "", slot);
    streamViews.put(name, view);
    return newFileStream(connection, view);
  }

  /**
   * A stream on an existing file; the file's view is shared by the streams open on it.
   */
  FileStream openFileStream(DataStoreConnection connection, String name) {
    checkNotClosed();
    StreamIndexView view = findStreamView(name);
    // A name without an open view is looked up in the directory; the view made here is shared by
    // later streams on it.
    if (view == null) {
      StreamProperties entry = directory.findStream(connection.txState, name, 8192);
      if (entry == null) {
        DataStoreException.throwFileNotFound(store.getFileName(), name);
      }
      view = new StreamIndexView(StreamIndexView.createProperties(
          this, 0, name, entry.tableSlot, entry.tableSlot, 0, entry.blockSize), connection.txState);
      view.ensureOpen();
      streamViews.put(name, view);
    }
    return newFileStream(connection, view);
  }

  /**
   * Without a lock manager a stream takes no locks.
   */
  private FileStream newFileStream(DataStoreConnection connection, StreamIndexView view) {
    if (store.dispatcher == null) {
      return new FileStream(connection, view);
    }
    return new StoreFileStream(connection, view);
  }

  /**
   * Closes the connection's streams on the file name.
   */
  void closeStream(DataStoreConnection connection, String name) {
    StreamIndexView view = findStreamView(name);
    if (view != null) {
      view.closeStreams(connection);
    }
  }

  /**
   * Closes every connection's streams on the file name.
   */
  void closeStoreStreams(DataStoreConnection connection, String name) {
    // A null connection closes the streams of every connection.
    closeStream(null, name);
  }

  /**
   * A new blob store (StreamWriter) under name, on a page of its own.
   */
  StreamWriter createBlobStream(DataStoreConnection connection, String name,
                                ContextHolder context) {
    int slot = allocateSlot(this, context, false);
    StreamWriter writer = new StreamWriter(
        StreamWriter.createProperties(this, 0, name, slot, slot, 0, 0), context, true);
    writer.reset();
    // SQL's work space: closing it gives its pages back (releaseSet)
    writer.active = true;
    return writer;
  }

  StreamIndexView findStreamView(String name) {
    return (StreamIndexView) streamViews.get(name);
  }

  // ---- tables

  /**
   * The sort of an index entry, from its text (formatSort).
   */
  SortDescriptor getSort(StreamProperties properties) {
    String[] lines = properties.text.split("\\n");
    String[] head = lines[0].split("\t");
    String[] keys = new String[lines.length - 1];
    boolean[] descending = new boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      String[] key = lines[i + 1].split("\t");
      keys[i] = key[0];
      descending[i] = Boolean.valueOf(key[1]).booleanValue();
    }
    // Arguments: head[4] is case insensitivity and head[3] uniqueness, in formatSort's order.
    return new SortDescriptor(null, keys, descending, Boolean.valueOf(head[4]).booleanValue(),
                              Boolean.valueOf(head[3]).booleanValue(), null);
  }

  /**
   * A stream copied from another store (FreeStreamDeleter.copyStreamTo): made new under name with
   * the description of the source, its directory entry carrying the source's text (a table's names
   * the page of its own blob store).
   */
  RowSetImpl createView(String name, StreamProperties properties, String encodingName,
                        String[] columnNames, int header, SortDescriptor sort,
                        String filterClassName, int blockCount, int columnCount, int type,
                        int headerSize, BlobCodec[] columns, int rootSlot, Object unused,
                        DataStoreConnection connection, ContextHolder context) {
    StreamProperties target = new StreamProperties();
    target.streamName = name;
    target.text = properties.text;
    // The copy gets its own root page and, for a table, its own blob page. Nothing of the source's
    // pages is reused.
    target.tableSlot = allocateSlot(this, context, true);
    if (type == -32768) {
      describeTable(target, type, properties.columnList, allocateSlot(this, context, false),
                    context, true);
      // The table's text is rewritten to name its new blob page, not the source's.
      target.text = formatColumns(target.pageSize, properties.columnList);
    }
    else {
      target.columns = columns;
      target.fixedColumnCount = headerSize;
      target.columnInfo = properties.columnInfo;
      target.lock = this;
      target.storeType = type;
      target.sequenceId = target.tableSlot;
    }
    RowSetImpl rows = new RowSetImpl();
    rows.open(target, context);
    directory.addStream(connection, name, type, target.text == null ? "" : target.text,
                        target.tableSlot);
    return rows;
  }

  /**
   * A table of its own with columns under name, for the rows SQL works through (temporary tables
   * of SqlHelp, duplicates of a sort): not in the directory and not logged; its cursor is the
   * view of its row set.
   */
  CursorWrapper openDataSet(DataStoreConnection connection, String name, Column[] columns,
                            int flags) {
    checkNotClosed();
    StreamProperties properties = new StreamProperties();
    properties.streamName = name;
    properties.tableSlot = allocateSlot(this, null, true);
    describeTable(properties, -32768, columns, allocateSlot(this, null, false), null, true);
    RowSetImpl rows = new RowSetImpl();
    rows.open(properties, null);
    ((Cursor) rows.navView).rowVariants = CursorEvent.createRowVariants(columns);
    temporaries.addElement(rows);
    return rows.navView;
  }

  /**
   * A table of openDataSet gives its pages back when its cursor closes (CursorWrapper.close):
   * its rows, its blob store's and its root page. One whose pages another cursor shares
   * (SqlHelp.openCursor marks both dirty) keeps them.
   */
  void closeTemporary(RowSetImpl rows) {
    // A table is handled once: only while on the list, not shared (dirty), and still open.
    if (temporaries.removeElement(rows) && !rows.dirty && rows.isOpen()) {
      int blobSlot = rows.pageBuffer.metaData.pageSize;
      StreamWriter blobs = (StreamWriter) blobWriters.remove(new Integer(blobSlot));
      Cursor view = (Cursor) rows.navView;
      // a blob store closed with its connection holds nothing more to delete
      if (view.rowCache != null && view.rowCache.owner == null) {
        view.rowCache = null;
      }
      // The table's rows and root page go first, then the blob store's rows and its page.
      rows.deleteRow();
      freePage(rows.ownId, rows, null);
      rows.detach();
      if (blobs != null) {
        if (blobs.owner != null) {
          blobs.ensureOpen();
          blobs.rowSet.deleteRow();
          blobs.close(true);
        }
        freePage(blobSlot, null, null);
      }
    }
  }

  /**
   * The tables of openDataSet whose cursors are still open when the store closes (results of
   * statements never closed) give their pages back too.
   */
  void closeTemporaries() {
    // closeTemporary takes the last element off the list, so each pass makes the list shorter.
    while (!temporaries.isEmpty()) {
      closeTemporary((RowSetImpl) temporaries.lastElement());
    }
  }

  /**
   * The cursor of a table for SQL (SqlHelp.openCursor): a data set with the table's columns opens
   * the table and takes its writes; the cursor is the view of the table's row set (a page has one
   * row set in the cache), the data set its own. Closing the cursor closes the data set
   * (CursorWrapper.close).
   */
  CursorWrapper openDataSetDefault(DataStoreConnection connection, String name) {
    com.borland.dx.dataset.TableDataSet dataSet = new com.borland.dx.dataset.TableDataSet();
    dataSet.setStoreName(name);
    dataSet.setStore(connection);
    dataSet.open();
    // After open, the table's chain and its IndexRef exist, and its row set's view is returned.
    CursorWrapper view = tables.findByName(name).renameLog.rowStore.navView;
    view.dataSet = dataSet;
    return view;
  }

  /**
   * The store side of a data set bound to a table of the store: the table's IndexRef (opened by
   * the data set through openData and openTableStore), under the connection's table lock when the
   * store has a lock manager.
   */
  MatrixData openTable(DataStoreConnection connection, StorageDataSet dataSet, MatrixData data,
                       int requiredRights, int rowTimeout, AggManager aggManager,
                       boolean filterOnServer) {
    checkNotClosed();
    String name = dataSet.getStoreName();
    if (name == null) {
      DataStoreException.throwStoreNameNotSet();
    }
    // A table the data set would make needs the rights to create one (as a copy's streams do).
    if (store.isAutoCreate() && directory.findStream(connection.txState, name, -32768) == null) {
      directory.checkReadRights(connection, name);
    }
    // A data set with no columns of its own takes the table's.
    if (dataSet.getColumnCount() == 0) {
      StreamProperties entry = directory.findStream(connection.txState, name, -32768);
      if (entry != null && parseProperties(entry, -32768, connection.txState)) {
        dataSet.setColumns(entry.columnList);
      }
    }
    // The data sets open on one table share its chain and the chain's IndexRef.
    DataSetChain chain = tables == null ? null : tables.findByName(name);
    // The first data set on a table makes its chain; a data set already in the chain is not added
    // twice.
    if (chain == null) {
      chain = new DataSetChain();
      chain.attach(dataSet);
      tables = DataSetChain.append(tables, chain);
    }
    else if (!chain.containsDataSet(dataSet)) {
      chain.addDataSet(dataSet);
    }
    IndexRef ref = chain.renameLog;
    // The IndexRef is made once for each chain and bound to the connection that first opens the
    // table.
    if (ref == null) {
      ref = new IndexRef(this, connection.txState, name, null);
      ref.descriptor = chain;
      chain.renameLog = ref;
      // The table works for the connection that opened it, whose rights decide whether it may be
      // written; on a store with a lock manager, for each connection that takes its cache lock
      // (LockContext.acquireLock).
      ref.bindConnection(connection);
    }
    RowLock key = null;
    LockContext lock = null;
    // A table lock is taken only when the store has a dispatcher; without it openStore returns the
    // IndexRef.
    if (store.dispatcher != null) {
      key = new RowLock(name, 1);
      lock = connection.openStream(name, key, 1, connection.openFlags, 0);
    }
    return openStore(connection, ref, null, lock, key);
  }

  /**
   * A data set leaves its table's chain; with the last one the table closes. A chain that is
   * closing (DataSetChain.closeAllSets, closeSets) is dropped by its closer.
   */
  MatrixData closeDataSet(StorageDataSet dataSet, int reason, boolean force, int status,
                          boolean flag) {
    DataSetChain chain = tables == null ? null : tables.findByName(dataSet.getStoreName());
    if (chain != null && chain.containsDataSet(dataSet)
        && chain.closeAll(dataSet, reason, force, true) == 0 && !chain.closing) {
      tables = DataSetChain.removeChain(this, (DataStoreConnection) dataSet.getStore(), tables,
                                        chain.storeName);
    }
    return null;
  }

  /**
   * Closes every data set on the table name.
   */
  void closeTable(DataStoreConnection connection, String name) {
    DataSetChain chain = tables == null ? null : tables.findByName(name);
    if (chain != null) {
      // The data sets are dropped and the IndexRef released before the chain leaves the list.
      chain.drop(name);
      if (chain.renameLog != null) {
        chain.renameLog.release();
        chain.renameLog = null;
      }
      tables = DataSetChain.removeChain(this, connection, tables, name);
    }
  }

  /**
   * The row set of the table ref stands for, with the data set's columns: found in the directory
   * and reopened, or, when the store may make tables, made new with its directory entry.
   */
  RowSetImpl openTableStore(StorageDataSet dataSet, IndexRef ref, int type, int mode,
                            int options, boolean openMode, DataStoreConnection connection,
                            ContextHolder context) {
    String name = ref.indexName;
    StreamProperties properties = directory.findStream(context, name, type);
    if (properties != null && parseProperties(properties, type, context)) {
      // The data set took its columns from this entry (openTable): the row set keeps the data
      // set's, so a column of the table's cursor has its ordinal in the data set.
      if (dataSet.getColumnCount() == properties.columnList.length) {
        properties.columnList = dataSet.getColumns();
      }
      return new RowSetImpl(properties, context);
    }
    // A table not in the directory is made only on an auto-creating store.
    if (!store.isAutoCreate()) {
      DataStoreException.throwFileNotFound(store.getFileName(), name);
    }
    Column[] columns = dataSet.getColumns();
    properties = new StreamProperties();
    properties.streamName = name;
    properties.tableSlot = allocateSlot(this, context, true);
    describeTable(properties, type, columns, allocateSlot(this, context, false), context, true);
    RowSetImpl rows = new RowSetImpl();
    rows.open(properties, context);
    directory.addStream(connection, name, type, formatColumns(properties.pageSize, columns),
                        properties.tableSlot);
    return rows;
  }

  /**
   * What the data set reads and writes through: with a lock manager the handle that takes the
   * connection's locks, else the table's store itself.
   */
  MatrixData openStore(DataStoreConnection connection, IndexRef baseStore, DataSetStore store,
                       LockContext storeCursor, RowLock key) {
    // Without a lock, the data set works on its own store when given, else on the table's.
    if (storeCursor == null) {
      return store == null ? baseStore : store;
    }
    return new StreamDataHandle(connection, baseStore, store == null ? baseStore : store,
                                storeCursor, key);
  }

  /**
   * A store of the data set's columns beside the table of ref, for the life of the table
   * (IndexRef.getExtraMatrix): it has no directory entry.
   */
  RowSetImpl openMatrixStore(StorageDataSet dataSet, int mode, IndexRef ref) {
    StreamProperties properties = new StreamProperties();
    properties.streamName = ref.indexName;
    properties.tableSlot = allocateSlot(this, ref.context, true);
    describeTable(properties, -32768, dataSet.getColumns(), allocateSlot(this, ref.context, false),
                  ref.context, true);
    RowSetImpl rows = new RowSetImpl();
    rows.open(properties, ref.context);
    return rows;
  }

  /**
   * A store of the data set's columns kept with the table of ref under type.
   */
  RowSetImpl createMatrixStore(StorageDataSet dataSet, int mode, int type, IndexRef ref) {
    RowSetImpl rows = openMatrixStore(dataSet, mode, ref);
    directory.addStream(ref.connection, ref.indexName, type,
                        formatColumns(rows.getChildCursor().properties.tableSlot,
                                      dataSet.getColumns()), rows.ownId);
    return rows;
  }

  /**
   * After a restructure, the data set's columns are the table's description.
   */
  void commitRestructure(DataStoreConnection connection, StorageDataSet dataSet, IndexRef ref,
                         StreamProperties properties) {
    properties.text = formatColumns(properties.pageSize, dataSet.getColumns());
    directory.setStreamData(connection, dataSet.getStoreName(), -32768, properties.text);
  }

  // ---- indexes

  /**
   * The index a sort (Table) fills: an index store of the table.
   */
  RowSetImpl createIndex(DataStoreConnection connection, DataSetChain descriptor,
                         SortDescriptor sort, RowFilterListener filter, int flags, int mode,
                         int type, ContextHolder context) {
    return createIndexStore(connection, descriptor, sort, filter, flags, mode, type, context);
  }

  /**
   * A new index of the table descriptor names, of type, with its directory entry: its rows are
   * the key columns of the sort (SortedIndex.copyKeyColumns), an order number when the sort
   * keeps the order of insertion, and the row's key (LongCodec).
   */
  RowSetImpl createIndexStore(DataStoreConnection connection, DataSetChain descriptor,
                              SortDescriptor sort, RowFilterListener filter, int flags, int mode,
                              int type, ContextHolder context) {
    StreamProperties properties = new StreamProperties();
    properties.streamName = descriptor.storeName;
    properties.tableSlot = allocateSlot(this, context, true);
    properties.text = formatSort(sort, flags, mode);
    describeIndex(properties, type, descriptor, context);
    RowSetImpl rows = new RowSetImpl();
    rows.open(properties, context);
    directory.addStream(connection, descriptor.storeName, type, properties.text,
                        properties.tableSlot);
    return rows;
  }

  /**
   * The text of an index's directory entry: its flags and mode, whether its sort keeps the order
   * of insertion, is unique and ignores case, and the sort's name if it has one, then a line a key
   * column with its direction.
   */
  private static String formatSort(SortDescriptor sort, int flags, int mode) {
    String[] keys = getKeyNames(sort);
    StringBuffer text = new StringBuffer().append(flags).append('\t').append(mode)
        .append('\t').append(sort.isSortAsInserted()).append('\t').append(sort.isUnique())
        .append('\t').append(sort.isCaseInsensitive());
    if (sort.getIndexName() != null) {
      text.append('\t').append(sort.getIndexName());
    }
    for (int i = 0; i < keys.length; i++) {
      text.append('\n').append(keys[i]).append('\t').append(sort.isDescending(i));
    }
    return text.toString();
  }

  /**
   * Fills in the row set description of an index from the text of its entry; its sort goes to
   * properties.sortIndexes/descending as column ordinals of the table.
   */
  private void describeIndex(StreamProperties properties, int type, DataSetChain descriptor,
                             ContextHolder context) {
    String[] lines = properties.text.split("\n");
    String[] head = lines[0].split("\t");
    boolean asInserted = Boolean.valueOf(head[2]).booleanValue();
    properties.unique = Boolean.valueOf(head[3]).booleanValue();
    boolean caseInsensitive = Boolean.valueOf(head[4]).booleanValue();
    int keys = lines.length - 1;
    // The codecs are the keys, then an order number when as inserted, then the row key. E.g. 2
    // keys as inserted give 4 codecs, and columnInfo is 3.
    BlobCodec[] codecs = new BlobCodec[keys + (asInserted ? 2 : 1)];
    properties.columnNames = new String[keys];
    properties.descending = new boolean[keys];
    for (int i = 0; i < keys; i++) {
      String[] key = lines[i + 1].split("\t");
      properties.columnNames[i] = key[0];
      properties.descending[i] = Boolean.valueOf(key[1]).booleanValue();
      // The descriptor is read only for key columns; a key column's codec follows its table
      // column.
      codecs[i] = createCodec(descriptor.getColumn(key[0]), true, properties.unique, 64,
                              caseInsensitive, properties.descending[i], getLocale(), null, 0,
                              store.version, false, false, false);
    }
    if (asInserted) {
      codecs[keys] = new IntCodec();
    }
    codecs[codecs.length - 1] = new LongCodec();
    properties.lock = this;
    properties.storeType = type;
    properties.tableIdentifier = type;
    properties.sequenceId = properties.tableSlot;
    properties.columns = codecs;
    properties.fixedColumnCount = codecs.length;
    properties.columnInfo = codecs.length - 1;
    // head[0] and head[1] are the flags and mode formatSort wrote.
    properties.header = Integer.parseInt(head[0]);
    properties.rangeStart = Integer.parseInt(head[1]);
  }

  /**
   * Opens the indexes of type that the directory holds for the table of ref, each as the index
   * of ref it stands for: the insert index (-16381), or a sort of the table (-16377, -16379).
   */
  void openIndexStream(IndexRef ref, int type) {
    DataSetChain descriptor = ref.descriptor;
    if (descriptor == null) {
      return;
    }
    StreamProperties properties = directory.findProperties(ref.context, ref.indexName, type);
    // Entries of the type are chained through parentProperties. For the insert index only the
    // first is opened.
    for (; properties != null; properties = properties.parentProperties) {
      describeIndex(properties, type, descriptor, ref.context);
      RowSetImpl rows = new RowSetImpl(properties, ref.context);
      String[] keys = properties.columnNames;
      String[] head = properties.text.split("\n")[0].split("\t");
      SortDescriptor sort = new SortDescriptor(head.length > 5 ? head[5] : null, keys,
                                               properties.descending,
                                               Boolean.valueOf(head[4]).booleanValue(),
                                               properties.unique, null);
      if (type == -16381) {
        // The insert index always opens with 4 and 1, the values registerIndex writes.
        ref.addIndex(new SortedIndex(descriptor, ref, rows, null, null, sort, 4, 1), 4);
        return;
      }
      ref.addIndex(new SortedIndex(descriptor, ref, rows, null, null, sort,
                                    properties.header, properties.rangeStart), properties.header);
    }
  }

  /**
   * The IndexRef of the open table name, or null.
   */
  IndexRef findIndex(String name) {
    DataSetChain chain = tables == null ? null : tables.findByName(name);
    return chain == null ? null : chain.renameLog;
  }

  /**
   * The fetch index (-16378) the directory keeps for the table, opened; null when it has none.
   */
  RowSetImpl findFetchIndex(String name, IndexRef ref) {
    StreamProperties properties = directory.findStream(ref.context, name, -16378);
    if (properties == null || properties.text == null || properties.text.length() == 0) {
      return null;
    }
    describeIndex(properties, -16378, ref.descriptor, ref.context);
    return new RowSetImpl(properties, ref.context);
  }

  /**
   * Drops the table's fetch index.
   */
  void freeFetchIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    removeIndex(connection, name, index);
    index.detach();
  }

  /**
   * Gives an index stream at streamSlot a directory entry of type under name, unless it has one.
   */
  void registerIndex(DataStoreConnection connection, String name, int type, int streamSlot) {
    if (!directory.checkStream(name, type, streamSlot)) {
      // The insert index's entry holds an empty sort with flags 4 and mode 1.
      directory.addStream(connection, name, type,
                          formatSort(new SortDescriptor(new String[0]), 4, 1), streamSlot);
    }
  }

  /**
   * Moves the entry of the index of type at slot from table name to table newName.
   */
  void transferIndex(DataStoreConnection connection, String name, int type, int slot,
                     String newName) {
    directory.renameStreamTo(connection, name, type, slot, newName);
  }

  /**
   * Marks the directory entry of an index of table name deleted.
   */
  void removeIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    directory.createStream(connection, name, index.storeType, index.ownId);
  }

  /**
   * An index a sort was building when it was given up (Table.closeSort).
   */
  void dropIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    removeIndex(connection, name, index);
    index.detach();
  }

  /**
   * Marks deleted the index entry a row of openDirectory() stands for.
   */
  boolean dropIndex(DataStoreConnection connection, ReadRow row) {
    return directory.createStream(connection, row.getString("StoreName"), row.getShort("Type"),
                                  row.getInt("Id"));
  }

  /**
   * Marks deleted the stored index of table name with the sort (and no filter); false when the
   * table has none. A sort that only names an index finds it among the open ones
   * (openIndexStream).
   */
  boolean dropIndex(DataStoreConnection connection, String name, SortDescriptor sort,
                    RowFilterListener filter) {
    if (filter != null || sort == null || sort.getKeys() == null) {
      return false;
    }
    String keys = formatSort(sort, 0, 0);
    // Everything from the second tab on is kept, so an entry matches by its sort whatever flags
    // and mode it was made with; e.g. "0\t0\tfalse\ttrue..." becomes "\tfalse\ttrue...".
    keys = keys.substring(keys.indexOf('\t', keys.indexOf('\t') + 1));
    ContextHolder context = connection == null ? null : connection.txState;
    for (StreamProperties entry = directory.findProperties(context, name, -16377); entry != null;
         entry = entry.parentProperties) {
      String text = entry.text == null ? "" : entry.text;
      // A text with fewer than two tabs gives -1 and never matches.
      int head = text.indexOf('\t', text.indexOf('\t') + 1);
      if (head > -1 && text.substring(head).equals(keys)) {
        return directory.createStream(connection, name, -16377, entry.tableSlot);
      }
    }
    return false;
  }

  /**
   * Lets go of the rows and indexes of the data set's table, its data sets staying as they are (a
   * restructure, before its copy replaces the table; the data sets reopen on the copy).
   */
  void closeIndexes(StorageDataSet dataSet, int reason, boolean force, int status,
                    boolean flag) {
    DataSetChain chain = tables == null ? null : tables.findByName(dataSet.getStoreName());
    if (chain != null && chain.renameLog != null) {
      chain.renameLog.release();
      chain.renameLog = null;
    }
  }

  /**
   * The key column names of a sort, as the index directory entry stores them.
   */
  static String[] getKeyNames(SortDescriptor sort) {
    return sort.getKeys();
  }

  // ---- codecs

  static BlobCodec createCodec(Column column, boolean key, boolean allTypes, int keyFlags,
                               boolean caseInsensitive, boolean descending, Locale locale,
                               StreamWriter blobs, int codecType, int keyOption,
                               boolean packed, boolean nativeTime, boolean fixed) {
    BlobCodec codec = createElement(column, key, allTypes, keyFlags, caseInsensitive, descending,
                                    blobs, locale, null, keyOption, packed, nativeTime, fixed);
    // A column copied beside the keys is encoded as in its source: codecType is the source
    // codec's format flags (BlobCodec.getCodecType).
    if (!key) {
      // A non-key codec takes the source's format flags, replacing any createElement set.
      codec.formatFlags = codecType;
    }
    return codec;
  }

  static BlobCodec createElement(Column column, boolean key, boolean allTypes, int keyFlags,
                                 boolean caseInsensitive, boolean descending, StreamWriter blobs,
                                 Locale locale, Object unused, int keyOption, boolean packed,
                                 boolean nativeTime, boolean fixed) {
    // Strings, streams and objects keep MaxInline bytes in the row, keyFlags bytes when it is not
    // set (the same budget bounds a collated string key).
    int size = column.getMaxInline() > 0 ? column.getMaxInline() : keyFlags;
    BlobCodec codec;
    switch (column.getDataType()) {
      case 0:
        // a column of no type (an untyped NULL) stores nothing
        codec = new NullType();
        break;
      // fixed picks the fixed-width forms, which hold no null
      case Variant.SHORT:
        codec = fixed ? (BlobCodec) new LongColumn() : new AsciiShortFormat();
        break;
      case Variant.INT:
        codec = fixed ? (BlobCodec) new IntCodec() : new IntColumn();
        break;
      case Variant.LONG:
        codec = fixed ? (BlobCodec) new BooleanColumn() : new AsciiLongCodec();
        break;
      case Variant.FLOAT:
        codec = new FloatFormat();
        break;
      case Variant.DOUBLE:
        codec = new DoubleColumn();
        break;
      case Variant.BIGDECIMAL:
        codec = new DecimalCodec(column.getPrecision(), column.getScale(), 0);
        break;
      case 11:
        codec = new BooleanCodec();
        break;
      case 12:
      case 18:
        codec = new BinaryColumn(size);
        break;
      case Variant.DATE:
        codec = new DateFieldCodec(nativeTime);
        break;
      case Variant.TIME:
        codec = new TimeType(nativeTime);
        break;
      case Variant.TIMESTAMP:
        codec = new TimestampType(nativeTime);
        break;
      case Variant.STRING:
        // A string key collates (flag 1, only where the locale has no fast format; flag 2 without
        // case) unless allTypes wants it readable back, as the plain string codec stores it.
        if (key && !allTypes) {
          // E.g. a case-insensitive key in a locale without a fast format gets flags 3.
          codec = new KeyColumnFactory(size, (caseInsensitive ? 2 : 0)
                                       | (DataStore.supportsFastFormat(locale) ? 0 : 1),
                                       locale, keyOption);
        }
        else {
          codec = new LocaleStringCodec(size, locale);
        }
        break;
      case 17:
        codec = new SerializableType(size, null);
        break;
      default:
        DataSetException.invalidColumnType(column);
        return null;
    }
    // Key form: flag 1 packs so that bytes compare in value order, flag 2 inverts for descending.
    if (key) {
      // Descending sets both flags (3), ascending only 1; flags already set are kept.
      codec.formatFlags |= descending ? 3 : 1;
    }
    return codec;
  }
}
