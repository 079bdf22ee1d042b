package com.borland.datastore;

import java.io.File;
import java.util.Locale;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.jb.util.EventMulticaster;

/**
 * The store object that owns a store file. A DataStoreConnection opens its file through a
 * DataStore (DataStoreConnection.store); the DataStore is itself a connection to the file
 * (connectionMode 3) whose store is itself. It opens and creates the file, keeps the users and
 * their rights, the transaction log hooks and the lock manager, and hands out the store manager
 * (TableOwner) to each connection that opens a session.
 *
 * The licence statics hand on to JdsLicense, which decides what a key allows.
 */
public class DataStore extends DataStoreConnection {
  /**
   * Connections counted against the licensed connection limit (acquireOpenCount).
   */
  static int openConnections;
  static boolean designerActive;
  private static JdsLicense license;

  TableOwner storeHandle;
  // The store manager that last changed data (FreeStreamDeleter.flushStore).
  TableOwner activeHandle;
  TableOwner recovery;
  TableOwner blockFile;
  File dataFile;
  int blockBytes;
  int blockSize;
  int version;
  int maxSize;
  int pageSize;
  Locale locale;
  boolean closed = true;
  BlockCache cacheManager;
  StoreDispatcher dispatcher;
  StoreDispatcher lockManager;
  RowBuffer rowBuffer;
  DataStoreLog failureListener;
  BlobStore pendingStore;
  BlobStore lockPool;
  // Codec options for key columns (TableOwner.createElement/createCodec).
  int keyOption;
  boolean keyFlags;
  // Codec options for the keys of sorts (TableOwner.createCodec).
  int codecSettings;
  boolean codecFlags;
  private TxManager txManager;

  public DataStore() {
    store = this;
  }

  // ---- licence

  static synchronized JdsLicense getLicense() {
    if (license == null) {
      license = new JdsLicense();
    }
    return license;
  }

  public static int getMaxConnections() {
    return getLicense().getLimit();
  }

  /**
   * A counted connection (connectionMode 0) may open only while the licence admits one more
   * connection; with no key at all the unlicensed message is given instead.
   */
  private static void checkConnectionLimit(DataStoreConnection connection) {
    if (connection.connectionMode != 0) {
      return;
    }
    JdsLicense jdsLicense = getLicense();
    if (!jdsLicense.isWithinLimit(openConnections)) {
      if (jdsLicense.getKey() == null) {
        DataStoreException.throwUnlicensedMessage();
      }
      DataStoreException.throwConnectionCountExceeded();
    }
    connection.acquireOpenCount();
  }

  // ---- sessions

  /**
   * Gives the connection the store manager, opening the file if it is not open yet. The licence
   * is checked first, so nothing of the file is opened or created for a refused connection.
   */
  final synchronized TableOwner openSession(DataStoreConnection connection, DataSet dataSet,
                                            char[] password) {
    checkConnectionLimit(connection);
    if (closed) {
      openStore(password);
    }
    return storeHandle;
  }

  private void openStore(char[] password) {
    // PENDING: open or create the file (BlockStream, AnchorFile), register the store manager with
    // the BlockCache, open the log and recover, open the directory
    DataStoreException.throwStoreOperationUnsupported();
  }

  final DataStoreConnection openConnection(String userName, int connectionId, int transactionId) {
    // PENDING: connection for a transaction found in the log
    return null;
  }

  final DataStore getRootStore() {
    return this;
  }

  final TableOwner getHandle(long stamp) {
    return storeHandle;
  }

  final EventMulticaster getResponseListeners() {
    return responseListeners;
  }

  final boolean isAutoCreate() {
    // PENDING
    return false;
  }

  final void shutdown() {
    // PENDING
  }

  final int getMaxSortBuffer() {
    // PENDING
    return 0;
  }

  final boolean isActive() {
    return !closed;
  }

  final int getStatus() {
    // PENDING
    return 0;
  }

  final boolean hasPendingData() {
    // PENDING
    return false;
  }

  final long appendTo(StringBuffer sb) {
    // PENDING
    return 0L;
  }

  final void restoreState(int state) {
    // PENDING
  }

  final void closeStore(boolean force, boolean auto) {
    // PENDING
  }

  final boolean isAutoShutdown() {
    // PENDING
    return false;
  }

  final void wakeUp() {
    // PENDING
  }

  final int blockSizeCode() {
    // PENDING
    return 0;
  }

  // ---- transactions

  final void setTxManager(TxManager txManager) {
    this.txManager = txManager;
  }

  final boolean isTransactional() {
    return txManager != null;
  }

  final void prepareTxLog() {
    // PENDING
  }

  final void attachTxLog(LogCursor log) {
    // PENDING
  }

  // ---- users and rights

  final boolean hasUsers() {
    // PENDING
    return false;
  }

  final int lookupRights(String userName, String password) {
    // PENDING
    return 0;
  }

  final void insertUser(DataStoreConnection connection, String adminName, char[] adminPassword,
                        String user, char[] password, int rights) {
    // PENDING
  }

  final void updateRights(DataStoreConnection connection, String adminName,
                          char[] adminPassword, String user, char[] password, int rights) {
    // PENDING
  }

  final void updatePassword(DataStoreConnection connection, String user, char[] oldPassword,
                            char[] newPassword) {
    // PENDING
  }

  final void deleteUser(DataStoreConnection connection, String adminName, char[] adminPassword,
                        String user) {
    // PENDING
  }

  final void copyUsersTo(DataStoreConnection source, DataStoreConnection target, String adminName,
                         char[] adminPassword, boolean replace) {
    // PENDING
  }

  final void applyEncryption(DataStore target, char[] adminPassword, String key) {
    // PENDING
  }

  static Column[] getUserColumns() {
    // PENDING: columns of /SYS/USERS
    return null;
  }

  // ---- formats

  static boolean isTableType(int type) {
    // PENDING
    return false;
  }

  static boolean isTableFormat(int formatCode) {
    // PENDING
    return false;
  }

  static boolean isVersioned(int storeType) {
    // PENDING
    return false;
  }

  static int maxRowSize(int blockSize, boolean temporary) {
    // PENDING
    return 0;
  }

  static int maxRowLength(int blockSizeCode, boolean temporary) {
    // PENDING
    return 0;
  }

  static int usableBlockSize(int blockSize, boolean stream) {
    // PENDING
    return 0;
  }

  static int getRowLength(int config, boolean stream) {
    // PENDING
    return 0;
  }

  static boolean supportsFastFormat(Locale locale) {
    // PENDING
    return false;
  }

  static boolean isLocaleSupported(Locale locale) {
    // PENDING
    return false;
  }
}
