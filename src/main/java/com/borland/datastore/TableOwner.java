package com.borland.datastore;

import java.util.Locale;
import java.util.Vector;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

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

  TableOwner(DataStore store) {
    this.store = store;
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

  void notifyDataChanged() {
    // PENDING
  }

  final Listener getChannel() {
    return channel;
  }

  final void setChannel(Listener channel) {
    this.channel = channel;
  }

  int getConfig() {
    // PENDING
    return 0;
  }

  int getCharSize() {
    // PENDING
    return 0;
  }

  int getScale() {
    // PENDING
    return 0;
  }

  /**
   * Drops the cached blocks of the file so that a read-only connection sees what others wrote.
   */
  void refresh(DataStoreConnection connection) {
    // PENDING
  }

  void setLockTimeout(int timeout) {
    // PENDING
  }

  ContextHolder newContext() {
    // PENDING
    return null;
  }

  // ---- BlobStore / DataStoreCursor: the file as a block owner in the cache

  boolean isOpen() {
    return !store.closed;
  }

  String describe() {
    return store.getFileName();
  }

  boolean isAvailableFor(LockRequest request) {
    // PENDING
    return false;
  }

  boolean lockFor(LockRequest request) {
    // PENDING
    return false;
  }

  void bindRecord(LockRequest request) {
    // PENDING
  }

  void releaseRecord(LockRequest request) {
    // PENDING
  }

  boolean moveTo(int position) {
    // PENDING
    return false;
  }

  boolean removeRow(LockRequest block) {
    // PENDING
    return false;
  }

  boolean hasPendingRows() {
    // PENDING
    return false;
  }

  boolean findRow(LockRequest block) {
    // PENDING
    return false;
  }

  void reset() {
    // PENDING
  }

  boolean hasRow(LockRequest block) {
    // PENDING
    return false;
  }

  boolean isPositioned(CountingBase store, LockRequest block) {
    // PENDING
    return false;
  }

  // ---- blocks

  int allocateSlot(TableOwner owner, ContextHolder context, boolean table) {
    // PENDING
    return 0;
  }

  int allocatePage(RowSetImpl rowSet, ContextHolder context, boolean leaf) {
    // PENDING
    return 0;
  }

  void allocBlock(int blockNo, ContextHolder context) {
    // PENDING
  }

  LockRequest allocRecord(int blockNo, CountingBase state) {
    // PENDING
    return null;
  }

  void deleteBlock(int blockNo, ContextHolder context) {
    // PENDING
  }

  void freePage(int pageNo, RowSetImpl rowSet, ContextHolder context) {
    // PENDING
  }

  LockRequest lockFor(int pageNo, RowSetImpl rowSet) {
    // PENDING
    return null;
  }

  LockRequest lockVersion(int version, LockOwner owner) {
    // PENDING
    return null;
  }

  int blockIdFor(int blockNo) {
    // PENDING
    return blockNo;
  }

  boolean isPinned(int blockNo) {
    // PENDING
    return false;
  }

  void flushBlock(LockRequest block, long lsn) {
    // PENDING
  }

  void flushStore() {
    // PENDING
  }

  void recoverBlock(LogCursor log, int blockNo, long lsn, boolean redo) {
    // PENDING
  }

  void releaseOffset(int offset) {
    // PENDING
  }

  void lockRow(ContextHolder context, RowSetImpl rowSet) {
    // PENDING
  }

  void releaseLockOwner(ContextHolder context, RowSetImpl rowSet) {
    // PENDING
  }

  /**
   * Ends the use of a table (or of the file itself) by a connection's operation.
   */
  void releaseNode(int openCount, CountingBase node, ContextHolder context) {
    // PENDING
  }

  void releaseSet(RowSetImpl rowSet, ContextHolder context) {
    // PENDING
  }

  // ---- connections and transactions

  void attach(DataStoreConnection connection) {
    // PENDING
  }

  void attach(LogCursor log) {
    // PENDING
  }

  void attach(ContextHolder context, StreamIndexView view) {
    // PENDING
  }

  void detach(DataStoreConnection connection, String name) {
    // PENDING
  }

  void closeConnection(DataStoreConnection connection, boolean reopening, boolean force) {
    // PENDING
  }

  void closeSets(DataStoreConnection connection, boolean reopening, Vector dataSets) {
    // PENDING
  }

  void addListeners(DataStoreConnection connection, Vector list) {
    // PENDING
  }

  /**
   * Delivers a store event to the data set chains registered with addListeners, the posting
   * connection marked as originator while it runs.
   */
  void post(DataStoreConnection originator, int eventId) {
    // PENDING
  }

  void addStreams(DataStoreConnection connection, Vector list) {
    // PENDING
  }

  void setTxPhase(DataStoreConnection connection, int phase) {
    // PENDING
  }

  boolean releaseLocks(DataStoreConnection connection, boolean resolving) {
    // PENDING
    return false;
  }

  void unlockConnection(DataStoreConnection connection) {
    // PENDING
  }

  // ---- logical undo of recovery

  void undoInsert(DataStoreConnection connection, int tableId, byte[] record, int offset,
                  int length) {
    // PENDING
  }

  void undoDelete(DataStoreConnection connection, int tableId, byte[] record, int offset,
                  int length) {
    // PENDING
  }

  void undoUpdate(DataStoreConnection connection, RecordHeader header) {
    // PENDING
  }

  void undoWrite(DataStoreConnection connection, int tableId, byte[] record, int offset,
                 int length, int streamId, int streamOffset) {
    // PENDING
  }

  void undoNewStream(DataStoreConnection connection, int streamId) {
    // PENDING
  }

  void undoAppend(DataStoreConnection connection, int tableId, int blockAddress) {
    // PENDING
  }

  // ---- directory and streams

  StorageDataSet openDirectory(DataStoreConnection connection) {
    // PENDING
    return null;
  }

  boolean tableExists(DataStoreConnection connection, String name, int type) {
    // PENDING
    return false;
  }

  boolean hasStream(DataStoreConnection connection, String name, int type) {
    // PENDING
    return false;
  }

  boolean hasIndex(DataStoreConnection connection, String name, int type) {
    // PENDING
    return false;
  }

  StreamProperties getStreamProperties(DataStoreConnection connection, String name, short type) {
    // PENDING
    return null;
  }

  StreamProperties getStreamProperties(ContextHolder context, String name) {
    // PENDING
    return null;
  }

  StreamProperties getProperties(DataStoreConnection connection, ReadRow row) {
    // PENDING
    return null;
  }

  boolean parseProperties(StreamProperties properties, int type, ContextHolder context) {
    // PENDING
    return false;
  }

  void updateProperties(DataStoreConnection connection, StorageDataSet dataSet) {
    // PENDING
  }

  boolean checkColumns(StorageDataSet dataSet, Column[] columns, boolean strict) {
    // PENDING
    return false;
  }

  void rename(DataStoreConnection connection, String name, String newName) {
    // PENDING
  }

  void renameTable(DataStoreConnection connection, String name, String newName) {
    // PENDING
  }

  void renameColumn(DataStoreConnection connection, RowSetImpl table, String name,
                    String newName) {
    // PENDING
  }

  void deleteStream(DataStoreConnection connection, String name) {
    // PENDING
  }

  void deleteTable(DataStoreConnection connection, String name) {
    // PENDING
  }

  boolean undelete(DataStoreConnection connection, ReadRow row) {
    // PENDING
    return false;
  }

  StorageDataSet[] emptyTable(DataStoreConnection connection, StorageDataSet dataSet) {
    // PENDING
    return null;
  }

  void sort(DataStoreConnection connection, String name, String newName, SortDescriptor sort) {
    // PENDING
  }

  Object readObject(DataStoreConnection connection, String name) {
    // PENDING
    return null;
  }

  void writeObject(DataStoreConnection connection, String name, Object value) {
    // PENDING
  }

  FileStream createFileStream(DataStoreConnection connection, String name,
                              ContextHolder context) {
    // PENDING
    return null;
  }

  FileStream openFileStream(DataStoreConnection connection, String name) {
    // PENDING
    return null;
  }

  void closeStream(DataStoreConnection connection, String name) {
    // PENDING
  }

  void closeStoreStreams(DataStoreConnection connection, String name) {
    // PENDING
  }

  StreamWriter createBlobStream(DataStoreConnection connection, String name,
                                ContextHolder context) {
    // PENDING
    return null;
  }

  StreamIndexView findStreamView(String name) {
    // PENDING
    return null;
  }

  // ---- tables

  SortDescriptor getSort(StreamProperties properties) {
    // PENDING
    return null;
  }

  RowSetImpl createView(String name, StreamProperties properties, String encodingName,
                        String[] columnNames, int header, SortDescriptor sort,
                        String filterClassName, int blockCount, int columnCount, int type,
                        int headerSize, BlobCodec[] columns, int rootSlot, Object unused,
                        DataStoreConnection connection, ContextHolder context) {
    // PENDING
    return null;
  }

  CursorWrapper openDataSet(DataStoreConnection connection, String name, Column[] columns,
                            int flags) {
    // PENDING
    return null;
  }

  CursorWrapper openDataSetDefault(DataStoreConnection connection, String name) {
    // PENDING
    return null;
  }

  MatrixData openTable(DataStoreConnection connection, StorageDataSet dataSet, MatrixData data,
                       int requiredRights, int rowTimeout, AggManager aggManager,
                       boolean filterOnServer) {
    // PENDING
    return null;
  }

  MatrixData closeDataSet(StorageDataSet dataSet, int reason, boolean force, int status,
                          boolean flag) {
    // PENDING
    return null;
  }

  void closeTable(DataStoreConnection connection, String name) {
    // PENDING
  }

  RowSetImpl openTableStore(StorageDataSet dataSet, IndexRef ref, int type, int mode,
                            int options, boolean openMode, DataStoreConnection connection,
                            ContextHolder context) {
    // PENDING
    return null;
  }

  MatrixData openStore(DataStoreConnection connection, IndexRef baseStore, DataSetStore store,
                       LockContext storeCursor, RowLock key) {
    // PENDING
    return null;
  }

  RowSetImpl openMatrixStore(StorageDataSet dataSet, int mode, IndexRef ref) {
    // PENDING
    return null;
  }

  RowSetImpl createMatrixStore(StorageDataSet dataSet, int mode, int type, IndexRef ref) {
    // PENDING
    return null;
  }

  void commitRestructure(DataStoreConnection connection, StorageDataSet dataSet, IndexRef ref,
                         StreamProperties properties) {
    // PENDING
  }

  // ---- indexes

  RowSetImpl createIndex(DataStoreConnection connection, DataSetChain descriptor,
                         SortDescriptor sort, RowFilterListener filter, int flags, int mode,
                         int type, ContextHolder context) {
    // PENDING
    return null;
  }

  RowSetImpl createIndexStore(DataStoreConnection connection, DataSetChain descriptor,
                              SortDescriptor sort, RowFilterListener filter, int flags, int mode,
                              int type, ContextHolder context) {
    // PENDING
    return null;
  }

  void openIndexStream(IndexRef ref, int type) {
    // PENDING
  }

  IndexRef findIndex(String name) {
    // PENDING
    return null;
  }

  RowSetImpl findFetchIndex(String name, IndexRef ref) {
    // PENDING
    return null;
  }

  void freeFetchIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    // PENDING
  }

  void registerIndex(DataStoreConnection connection, String name, int type, int streamSlot) {
    // PENDING
  }

  void transferIndex(DataStoreConnection connection, String name, int type, int newType,
                     String newName) {
    // PENDING
  }

  void removeIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    // PENDING
  }

  void dropIndex(DataStoreConnection connection, String name, RowSetImpl index) {
    // PENDING
  }

  boolean dropIndex(DataStoreConnection connection, ReadRow row) {
    // PENDING
    return false;
  }

  boolean dropIndex(DataStoreConnection connection, String name, SortDescriptor sort,
                    RowFilterListener filter) {
    // PENDING
    return false;
  }

  void closeIndexes(StorageDataSet dataSet, int reason, boolean force, int status,
                    boolean flag) {
    // PENDING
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
    // PENDING
    return null;
  }

  static BlobCodec createElement(Column column, boolean key, boolean allTypes, int keyFlags,
                                 boolean caseInsensitive, boolean descending, StreamWriter blobs,
                                 Locale locale, Object unused, int keyOption, boolean packed,
                                 boolean nativeTime, boolean fixed) {
    // PENDING
    return null;
  }
}
