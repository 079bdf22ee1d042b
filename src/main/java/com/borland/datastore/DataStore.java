package com.borland.datastore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.text.Collator;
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
  private boolean creating;
  private boolean shuttingDown;
  private FileChannel lockChannel;
  static final int CURRENT_VERSION = 524288;
  static final int ALL_RIGHTS = 0x7F;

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
  private static void checkConnectionLimit(DataStoreConnection connection, boolean opening) {
    // The store's own connection opens the file for a counted one (DataStoreConnection.open), so
    // a file is not opened at all while no counted connection would be admitted.
    if (connection.connectionMode != 0 && !opening) {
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
   * is checked first, so nothing of the file is opened or created for a refused connection. On a
   * store with a log the connection gets its log writer.
   */
  final synchronized TableOwner openSession(DataStoreConnection connection, DataSet dataSet,
                                            char[] password) {
    // Passing closed means that while the file is not open yet, even the store's own connection is
    // held to the limit.
    checkConnectionLimit(connection, closed);
    if (closed) {
      openStore(password);
    }
    if (rowBuffer != null && connection.txLog == null && !connection.readOnlyTx) {
      bindTxLog(connection);
    }
    return storeHandle;
  }

  /**
   * Opens the file, or makes it first when create() asked for it or the store is memory-only. The
   * store manager is registered with the block cache (its Internals with the cache's timer), and
   * the directory is opened. A failure closes whatever was opened.
   */
  private void openStore(char[] password) {
    boolean done = false;
    // creating is read once and cleared at once, so a failed open never leaves the next open
    // making a file.
    boolean make = creating || memoryOnly;
    creating = false;
    if (getFileName() == null) {
      DataStoreException.throwDatastoreNotFound(null);
    }
    // All three sizes are fixed at 4096 before the file is read, so blockSizeCode is 4 and a row
    // may take 2021 bytes.
    blockSize = blockBytes = pageSize = 4096;
    version = CURRENT_VERSION;
    // One manager serves as the handle, the block file and the last changer until something else
    // is set.
    storeHandle = blockFile = activeHandle = new TableOwner(this);
    cacheManager = BlockCache.getOrCreate(minCacheSize).owner;
    storeHandle.blockCache = cacheManager;
    try {
      if (!memoryOnly) {
        dataFile = BlockStream.getAbsoluteFile(getFileName());
        // A missing file is an error only when the file is not to be made.
        if (!make && !dataFile.exists()) {
          DataStoreException.throwDatastoreNotFound(getFileName());
        }
        // The open mark is taken before the file is read, so a second process is refused before it
        // touches any page.
        lockDir();
        storeHandle.openFile(make);
        // An encrypted store opens with the password it was encrypted with (applyEncryption).
        if (storeHandle.encrypted) {
          // With no password the transform is cleared; the trial read of the directory page then
          // fails, and a missing and a wrong password get the same refusal.
          storeHandle.file.setTransform(password == null ? null : new BlockTransform(password),
                                        0, 0);
          if (password == null || !storeHandle.file.tryReadPage(
              TableOwner.DIRECTORY_SLOT, blockSize, new byte[blockSize], 0, blockSize, true)) {
            DataStoreException.throwSecurityDefault(54);
          }
        }
      }
      else {
        // A memory-only store has no file, so its first free block follows the directory slot.
        storeHandle.blockCount = TableOwner.DIRECTORY_SLOT + 1;
      }
      // A store made transactional stays so (TableOwner.readHeader).
      if (storeHandle.transactional && txManager == null) {
        txManager = new TxManager();
      }
      // This is set before the directory opens; on any failure the finally block sets it back.
      closed = false;
      storeHandle.initDirectory(make);
      if (make) {
        storeHandle.flushStore();
      }
      // A read-only store, and one held only in memory, never opens or makes a log.
      if (txManager != null && !memoryOnly && !((DataStoreConnection) this).readOnly) {
        openTxLog();
      }
      Internals internals = getStoreInternals();
      internals.dataStore = this;
      cacheManager.addDelta(internals, 1000L);
      done = true;
    }
    finally {
      // The undo runs in reverse order: log, then file, then the open mark last, so no other
      // process can open the file while it is still being closed.
      if (!done) {
        closed = true;
        closeTxLog();
        storeHandle.closeFile();
        unlockDir();
      }
    }
  }

  /**
   * Opens the log beside the store file, or makes it for a store that has none yet (a store file
   * made lasting first, so that the log starts from it), and the lock manager. The TxManager is
   * bound to the store; changes of the directory then wait for the log (TableOwner.getChannel).
   */
  private void openTxLog() {
    String name = dataFile.getPath();
    RowBuffer log;
    // An existing anchor file means the store already has a log to open; otherwise one is made
    // from the current file.
    if (BlockStream.fileExists(RowBuffer.anchorName(name, null))) {
      log = RowBuffer.open(name, null, null, 0, 0, getResponseListeners(), null);
    }
    else {
      // The open directory holds its pages; closed, they are written with the rest.
      storeHandle.closeDirectory();
      storeHandle.flushStore();
      storeHandle.initDirectory(false);
      log = RowBuffer.create(name, null, null, blockSize, 0, getResponseListeners(), null);
    }
    recovery = storeHandle;
    // The three fields share one dispatcher; closeTxLog clears all of them together.
    lockManager = dispatcher = storeHandle.lockTable = new StoreDispatcher();
    SessionBinding.open(this, txManager, null);
    txManager.binding.attachSession(log);
    txManager.binding.register(log.txInfo);
  }

  /**
   * Closes the log (marked closed cleanly) and lets the TxManager go.
   */
  private void closeTxLog() {
    if (rowBuffer != null) {
      // The field is cleared before the close, so a second call finds no log to close.
      RowBuffer log = rowBuffer;
      rowBuffer = null;
      log.close();
    }
    // Only a TxManager bound to this store is closed; one bound elsewhere is left alone.
    if (txManager != null && txManager.binding != null && txManager.binding.store == this) {
      txManager.close(0L);
    }
    lockManager = dispatcher = null;
    storeHandle.lockTable = null;
    storeHandle.setChannel(null);
  }

  // Ids of the connections in the log (LogCursor ConId), 0 being none.
  private int connectionIds;

  /**
   * Gives the connection a log writer of its own id.
   */
  private void bindTxLog(DataStoreConnection connection) {
    String user = connection.getUserName();
    // The pre-increment keeps ids from 1 upward, since 0 means no connection.
    connection.txPriority = ++connectionIds;
    connection.bindTxLog(new LogCursor(connection, storeHandle, rowBuffer, locale, 2 * blockSize,
                                       user == null ? "" : user, connection.isLargeCacheMode()));
  }

  /**
   * Makes a new store file; a file of that name must not exist yet. The store is open afterwards.
   */
  public final void create() {
    if (getFileName() != null && BlockStream.fileExists(getFileName())) {
      // A lock directory beside the file means it is open or was left open, so it cannot be made
      // anew.
      if (new File(getFileName() + ".lck").exists()) {
        DataStoreException.throwCantCreateFile(getFileName());
      }
      DataStoreException.throwDatastoreExists(getFileName());
    }
    // This is cleared in finally, so a failed create does not make the next open() create.
    creating = true;
    try {
      open();
    }
    finally {
      creating = false;
    }
  }

  /**
   * A directory beside the file marks it open (and holds a file lock while it is); one left by a
   * process that ended without closing the store is taken over.
   */
  private void lockDir() {
    File dir = new File(dataFile.getPath() + ".lck");
    // An existing directory is taken over; only a failed mkdir of a missing one is refused.
    if (!dir.isDirectory() && !dir.mkdir()) {
      DataStoreException.throwCannotLockDir(getFileName());
    }
    try {
      lockChannel = new RandomAccessFile(new File(dir, "lock"), "rw").getChannel();
      // A null lock means another process holds the file.
      if (lockChannel.tryLock() == null) {
        lockChannel.close();
        lockChannel = null;
        DataStoreException.throwDatastoreAlreadyOpen(getFileName());
      }
    }
    catch (OverlappingFileLockException e) {
      lockChannel = null;
      DataStoreException.throwDatastoreAlreadyOpen(getFileName());
    }
    catch (IOException e) {
      DataStoreException.throwCannotLockDir(getFileName());
    }
  }

  private void unlockDir() {
    // The lock file and directory are removed only by the instance that held the lock; a directory
    // that still holds other files stays.
    if (lockChannel != null) {
      try {
        lockChannel.close();
      }
      catch (IOException e) {
      }
      lockChannel = null;
      File dir = new File(dataFile.getPath() + ".lck");
      new File(dir, "lock").delete();
      dir.delete();
    }
  }

  /**
   * A connection for a prepared transaction the log holds (LogCursor.rePrepareAll): it is not
   * counted (mode 1), takes the ids the transaction had, and is on the store's list until its
   * transaction is resolved.
   */
  final DataStoreConnection openConnection(String userName, int connectionId, int transactionId) {
    DataStoreConnection connection = new DataStoreConnection();
    connection.setFileName(getFileName());
    connection.setUserName(userName);
    connection.connectionMode = 1;
    connection.store = this;
    connection.storeManager = storeHandle;
    connection.open = true;
    storeHandle.attach(connection);
    // The connection's own isolation is set again, so the setting takes effect on the now-open
    // connection.
    connection.setTxIsolation(connection.txIsolation);
    bindTxLog(connection);
    // This comes after bindTxLog: the connection keeps the id it had in the log, though the
    // counter has still moved on.
    connection.txPriority = connectionId;
    connection.txCounter = transactionId;
    return connection;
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

  /**
   * A data set whose table is not in the store gets one made for it (DataSetStore).
   */
  final boolean isAutoCreate() {
    return !((DataStoreConnection) this).readOnly;
  }

  /**
   * Closes the store with every connection still on it.
   */
  final void shutdown() {
    if (!closed) {
      closeStore(true, false);
    }
  }

  /**
   * Bytes a sort may keep in memory before it merges through files (Table).
   */
  final int getMaxSortBuffer() {
    return 256 * blockSize;
  }

  final boolean isActive() {
    return !closed;
  }

  /**
   * 1 while the store is open, 0 once it is closed.
   */
  final int getStatus() {
    return closed ? 0 : 1;
  }

  /**
   * True while a connection on the store has a transaction that is not yet committed.
   */
  final boolean hasPendingData() {
    // The list is walked through sharedConnection; a closed store reports nothing pending.
    for (DataStoreConnection c = closed ? null : storeHandle.connections; c != null;
         c = c.sharedConnection) {
      if (c.inTransaction) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends the file name and state of the store; returns the blocks of the file.
   */
  final long appendTo(StringBuffer sb) {
    sb.append(getFileName()).append(closed ? " closed" : " open");
    return closed ? 0L : storeHandle.blockCount;
  }

  /**
   * Takes the state the log reports for the store: 0 means the store was not closed cleanly, so
   * its changed blocks are written out before new work.
   */
  final void restoreState(int state) {
    if (state == 0 && !closed) {
      storeHandle.flushStore();
    }
  }

  /**
   * Closes every connection still on the store (force) and the file: the changed blocks are
   * written, the header updated, the cache let go of and the open mark removed. auto is set when
   * the block cache's shutdown closes the store.
   */
  final void closeStore(boolean force, boolean auto) {
    synchronized (this) {
      if (closed || shuttingDown) {
        return;
      }
      // c.close() may come back into closeStore; shuttingDown makes that inner call return at
      // once.
      shuttingDown = true;
      if (force || auto) {
        // The head is read again on every turn, since each close takes the connection off the
        // list. The store's own connection is only unlinked, because closing it here would start a
        // second close of the store.
        for (DataStoreConnection c = storeHandle.connections; c != null; c = storeHandle.connections) {
          if (c == this) {
            storeHandle.removeConnection(c);
            continue;
          }
          c.close();
        }
      }
      try {
        storeHandle.closeTemporaries();
        // deleted streams, which can be undeleted while the store is open, give their pages back
        while (!((DataStoreConnection) this).readOnly && storeHandle.directory.schedule(null, true)) {
        }
        storeHandle.closeDirectory();
        if (!memoryOnly && !((DataStoreConnection) this).readOnly) {
          storeHandle.flushStore();
        }
      }
      finally {
        // The log, the cache segment, the file and the open mark are let go even when the flush
        // fails, and closed is set before the lock is released.
        closeTxLog();
        closed = true;
        shuttingDown = false;
        cacheManager.setDeltas(getStoreInternals());
        cacheManager.releaseSegment(storeHandle, null);
        storeHandle.closeFile();
        unlockDir();
      }
    }
    // The store's own connection is closed after the monitor is released.
    if (open) {
      close();
    }
  }

  /**
   * The store is closed by the block cache's shutdown (Internals.autoShutdown) while it is open.
   */
  final boolean isAutoShutdown() {
    return !closed;
  }

  /**
   * The cache's timer: a store whose connections have all gone is closed.
   */
  final void wakeUp() {
    if (!closed && storeHandle.connections == null) {
      // force is false; the timer closes only a store with no connections left.
      closeStore(false, true);
    }
  }

  /**
   * The block size in units of 1024 bytes.
   */
  final int blockSizeCode() {
    return blockSize / 1024;
  }

  // ---- transactions

  /**
   * The transaction manager that makes the store keep a log: set before create() or open(). A
   * store once opened with one keeps a log from then on and gets one of its own when opened
   * without.
   */
  public void setTxManager(TxManager txManager) {
    this.txManager = txManager;
  }

  public TxManager getTxManager() {
    return txManager;
  }

  final boolean isTransactional() {
    return txManager != null;
  }

  /**
   * The store's own connection is about to take its log (initSession): undo of rollbacks and of
   * recovery goes through the store manager.
   */
  final void prepareTxLog() {
    recovery = storeHandle;
  }

  /**
   * Recovery, when the log was not closed cleanly: through the store's own log writer every record
   * of the log is redone where its page did not have it yet, the transactions without commit are
   * undone, first page by page back to their last finished action, then by the logical records;
   * prepared ones get a connection again. The store is then written out.
   */
  final void attachTxLog(LogCursor log) {
    if (rowBuffer == null || rowBuffer.getState() != RowBuffer.OPEN) {
      return;
    }
    // The directory lets go of its pages while the log works on them, and is read again after.
    storeHandle.closeDirectory();
    log.replayRange(rowBuffer.txInfo.firstLsn, rowBuffer.getEndLsn());
    storeHandle.initDirectory(false);
    log.recoverUncommitted();
    // the logical undo ran as a transaction of this connection: its locks go as a commit's go
    commit();
    if (log.hasPendingTransactions()) {
      log.rePrepareAll(this);
    }
    storeHandle.flushStore();
  }

  // ---- users and rights

  // The users table. The /SYS/USERS row sets are read-only (RowSetImpl.init), so the block cache
  // never writes their changed pages (BlockCache.canFlush); the users are kept in a table of
  // another name. A row is a user: the name, a digest of name and password (never the password),
  // and the rights.
  static final String USERS_TABLE = "/SYS/USERLIST";
  // Rights bits: STARTUP 1, ADMINISTRATOR 2 (the users table needs it, FreeStreamDeleter), WRITE 8
  // (canWrite), CREATE 0x10, DROP 0x20, RENAME 0x40 (as the directory's checks report them).
  private static final int STARTUP = 1;
  /**
   * ALL_RIGHTS, 0x7F, holds every one of the low seven bits.
   */
  private static final int ADMINISTRATOR = 2;
  private static final int WRITE = 8;
  private static final int CREATE = 0x10;
  /**
   * 0x78 is WRITE 8, CREATE 0x10, DROP 0x20 and RENAME 0x40: the rights an administrator must also
   * hold.
   */
  private static final int ADMIN_NEEDS = 0x78;

  final boolean hasUsers() {
    return !closed && storeHandle.hasStream(null, USERS_TABLE, -32768);
  }

  /**
   * A store without users gives every connection all rights; once it has users, the name and
   * password must be one of theirs.
   */
  final int lookupRights(String userName, String password) {
    if (!hasUsers()) {
      return ALL_RIGHTS;
    }
    return checkUser(userName, password == null ? null : password.toCharArray());
  }

  /**
   * The rights of the user whose name and password match, else the store's refusal.
   */
  private int checkUser(String user, char[] password) {
    for (String[] row : readUsers()) {
      // A matching name is not enough; a wrong password falls through to the refusal.
      if (row[0].equals(user) && row[1].equals(digest(user, password))) {
        return Integer.parseInt(row[2]);
      }
    }
    DataStoreException.throwSecurityDefault(54);
    return 0;
  }

  /**
   * The administrator's rights; a store that has users needs the administrator to be one of them.
   */
  private int checkAdmin(String adminName, char[] adminPassword) {
    int rights = checkUser(adminName, adminPassword);
    if ((rights & ADMINISTRATOR) == 0) {
      DataStoreException.throwSecurityDefault(74);
    }
    return rights;
  }

  /**
   * Rights an administrator (of adminRights) may give: an administrator can create, drop, write
   * and rename, one who creates can write, and only one with STARTUP gives STARTUP.
   */
  private static void checkGrant(int adminRights, int rights) {
    // Granting ADMINISTRATOR without all four of 0x78 is refused. For example, 0x7A passes and
    // 0x3A does not.
    if ((rights & ADMINISTRATOR) != 0 && (rights & ADMIN_NEEDS) != ADMIN_NEEDS) {
      DataStoreException.throwSecurityDefault(37);
    }
    if ((rights & CREATE) != 0 && (rights & WRITE) == 0) {
      DataStoreException.throwSecurityDefault(80);
    }
    if ((rights & STARTUP) != 0 && (adminRights & STARTUP) == 0) {
      DataStoreException.throwSecurityDefault(108);
    }
  }

  /**
   * One user at least keeps ADMINISTRATOR and STARTUP.
   */
  private static void checkAdminLeft(java.util.List<String[]> users) {
    for (String[] row : users) {
      int rights = Integer.parseInt(row[2]);
      if ((rights & (ADMINISTRATOR | STARTUP)) == (ADMINISTRATOR | STARTUP)) {
        return;
      }
    }
    DataStoreException.throwSecurityDefault(119);
  }

  private static int findUser(java.util.List<String[]> users, String user) {
    for (int i = 0; i < users.size(); i++) {
      if (users.get(i)[0].equals(user)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The first user of a store (DataStoreConnection.addUser makes it the connection's login) must
   * have ADMINISTRATOR and STARTUP; later ones are added by an administrator.
   */
  final void insertUser(DataStoreConnection connection, String adminName, char[] adminPassword,
                        String user, char[] password, int rights) {
    java.util.List<String[]> users = readUsers();
    int adminRights = ALL_RIGHTS;
    // The first user is added without an administrator check, but checkAdminLeft then requires it
    // to hold ADMINISTRATOR and STARTUP.
    if (!users.isEmpty()) {
      adminRights = checkAdmin(adminName, adminPassword);
    }
    if (findUser(users, user) != -1) {
      DataStoreException.throwSecurityDefault(64);
    }
    checkGrant(adminRights, rights);
    users.add(new String[] {user, digest(user, password), Integer.toString(rights)});
    // This is checked on the list as it will be written, so no change can leave the store without
    // a user holding both bits.
    checkAdminLeft(users);
    writeUsers(connection, users);
  }

  /**
   * New rights, and a new password unless it is null, for a user.
   */
  final void updateRights(DataStoreConnection connection, String adminName,
                          char[] adminPassword, String user, char[] password, int rights) {
    int adminRights = checkAdmin(adminName, adminPassword);
    java.util.List<String[]> users = readUsers();
    int at = findUser(users, user);
    if (at == -1) {
      DataStoreException.throwSecurityDefault(54);
    }
    // An administrator may not take ADMINISTRATOR or STARTUP from themself.
    if (user.equals(adminName) && (rights & (ADMINISTRATOR | STARTUP)) != (ADMINISTRATOR | STARTUP)) {
      DataStoreException.throwSecurityDefault(44);
    }
    checkGrant(adminRights, rights);
    String[] row = users.get(at);
    if (password != null) {
      row[1] = digest(user, password);
    }
    row[2] = Integer.toString(rights);
    checkAdminLeft(users);
    writeUsers(connection, users);
  }

  final void updatePassword(DataStoreConnection connection, String user, char[] oldPassword,
                            char[] newPassword) {
    // A wrong old password is refused here, so findUser below finds the user.
    checkUser(user, oldPassword);
    java.util.List<String[]> users = readUsers();
    users.get(findUser(users, user))[1] = digest(user, newPassword);
    writeUsers(connection, users);
  }

  final void deleteUser(DataStoreConnection connection, String adminName, char[] adminPassword,
                        String user) {
    checkAdmin(adminName, adminPassword);
    java.util.List<String[]> users = readUsers();
    int at = findUser(users, user);
    if (at == -1) {
      DataStoreException.throwSecurityDefault(54);
    }
    users.remove(at);
    checkAdminLeft(users);
    writeUsers(connection, users);
  }

  /**
   * The users of the source's store (its administrator checked there) go to this store, which
   * must have none unless replace is set; then they take the place of its users.
   */
  final void copyUsersTo(DataStoreConnection source, DataStoreConnection target, String adminName,
                         char[] adminPassword, boolean replace) {
    source.store.checkAdmin(adminName, adminPassword);
    // writeUsers deletes every row first, so with replace set the source's users take the place of
    // all existing ones.
    if (hasUsers() && !replace) {
      DataStoreException.throwSecurityDefault(117);
    }
    writeUsers(target, source.store.readUsers());
  }

  /**
   * Encrypts the pages of an empty store (one with no table but its users): the key comes from
   * the administrator's password, which then opens the store (openStore); the header pages stay
   * clear and say that the store is encrypted.
   */
  final void applyEncryption(DataStore target, char[] adminPassword, String key) {
    // Encryption needs users, since the key is an administrator's password.
    if (!hasUsers()) {
      DataStoreException.throwSecurityDefault(119);
    }
    int rights = checkUser(target.getUserName(), adminPassword);
    if ((rights & (ADMINISTRATOR | STARTUP)) != (ADMINISTRATOR | STARTUP)) {
      DataStoreException.throwSecurityDefault(42);
    }
    if (storeHandle.encrypted) {
      DataStoreException.throwSecurityDefault(128);
    }
    com.borland.dx.dataset.StorageDataSet directory = storeHandle.openDirectory(this);
    for (int n = 0; n < directory.getRowCount(); n++) {
      directory.goToRow(n);
      // Any stored entry of State 1 other than the users table refuses encryption.
      if (directory.getShort("State") == 1
          && !directory.getString("StoreName").equals(USERS_TABLE)) {
        DataStoreException.throwSecurityDefault(47);
      }
    }
    directory.close();
    // Every page is written out, read plain and written back through the transform.
    storeHandle.closeDirectory();
    // Changed pages are written and the cache segment released first, so no plain page still
    // cached is written later over an encrypted one.
    storeHandle.flushStore();
    cacheManager.releaseSegment(storeHandle, null);
    BlockStream file = storeHandle.file;
    file.setTransform(new BlockTransform(adminPassword), 0, 0);
    byte[] page = BlockCache.newBlockData(blockSize);
    long pages = file.fileLength() / blockSize;
    // Pages before the directory slot are left as they are, so the header can still be read
    // without the key.
    for (int pageNo = TableOwner.DIRECTORY_SLOT; pageNo < pages; pageNo++) {
      file.readPage(pageNo, blockSize, page, 0, blockSize, false);
      file.writePage(pageNo, blockSize, page, 0, blockSize, true);
    }
    storeHandle.encrypted = true;
    storeHandle.initDirectory(false);
    storeHandle.flushStore();
  }

  /**
   * The users table: name, password digest, rights.
   */
  static Column[] getUserColumns() {
    return new Column[] {new Column("USER", "USER", com.borland.dx.dataset.Variant.STRING),
                         new Column("PASSWORD", "PASSWORD", com.borland.dx.dataset.Variant.STRING),
                         new Column("RIGHTS", "RIGHTS", com.borland.dx.dataset.Variant.INT)};
  }

  /**
   * The password is kept as the hex SHA-256 digest of the user name and the password.
   */
  private static String digest(String user, char[] password) {
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      // The NUL after the name keeps name and password apart, so ("ab","c") and ("a","bc") give
      // different digests. A null password hashes the name alone.
      md.update((user + '\0').getBytes(java.nio.charset.StandardCharsets.UTF_8));
      if (password != null) {
        md.update(new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : md.digest()) {
        // Two hex digits per byte: the 32-byte digest becomes 64 characters.
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    }
    catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * The rows of the users table (read by the store itself), none when it has no users.
   */
  private java.util.List<String[]> readUsers() {
    java.util.List<String[]> users = new java.util.ArrayList<String[]>();
    if (!hasUsers()) {
      return users;
    }
    // The users are read through the store's own connection, whatever the rights of the caller.
    com.borland.dx.dataset.TableDataSet table = openUsers(this);
    try {
      for (int n = 0; n < table.getRowCount(); n++) {
        table.goToRow(n);
        users.add(new String[] {table.getString("USER"), table.getString("PASSWORD"),
                                Integer.toString(table.getInt("RIGHTS"))});
      }
    }
    finally {
      table.close();
    }
    return users;
  }

  /**
   * The users table gets these rows in place of its own, written through the connection (whose
   * rights must let it write), and is made lasting.
   */
  private void writeUsers(DataStoreConnection connection, java.util.List<String[]> users) {
    com.borland.dx.dataset.TableDataSet table = openUsers(connection);
    try {
      table.deleteAllRows();
      for (String[] row : users) {
        table.insertRow(false);
        table.setString("USER", row[0]);
        table.setString("PASSWORD", row[1]);
        table.setInt("RIGHTS", Integer.parseInt(row[2]));
        table.post();
      }
    }
    finally {
      table.close();
    }
    // A transactional store commits the rewrite before the flush, so the users reach the file.
    if (connection.store.isTransactional()) {
      connection.commit();
    }
    connection.store.storeHandle.flushStore();
  }

  private com.borland.dx.dataset.TableDataSet openUsers(DataStoreConnection connection) {
    com.borland.dx.dataset.TableDataSet table = new com.borland.dx.dataset.TableDataSet();
    table.setStore(connection);
    table.setStoreName(USERS_TABLE);
    // Columns are given only while the table does not exist, so that open() makes it.
    if (!connection.store.hasUsers()) {
      table.setColumns(getUserColumns());
    }
    table.open();
    return table;
  }

  // ---- formats

  /**
   * A table's own entry in the directory (its parts have types of their own).
   */
  static boolean isTableType(int type) {
    return type == -32768;
  }

  /**
   * Rows of a table, as opposed to the rows of a directory, an index or a stream.
   */
  static boolean isTableFormat(int formatCode) {
    return isTableType(formatCode);
  }

  /**
   * Tables (store type -32768) number their rows; the next row number is kept in the root header.
   */
  static boolean isVersioned(int storeType) {
    return storeType == -32768;
  }

  /**
   * The widest row a store of this block size takes (usableBlockSize; a temporary store's rows
   * fill a page each).
   */
  static int maxRowSize(int blockSize, boolean temporary) {
    return usableBlockSize(blockSize, temporary);
  }

  /**
   * maxRowSize for a block size code, the block size in units of 1024.
   */
  static int maxRowLength(int blockSizeCode, boolean temporary) {
    return maxRowSize(blockSizeCode * 1024, temporary);
  }

  /**
   * The bytes a row may take on a page: the page less its end marker, the root header (49) and
   * the row's 3-byte header. A stream's rows fill a page each; other rows take at most half, so
   * that the two parts of a page that splits always fit.
   */
  static int usableBlockSize(int blockSize, boolean stream) {
    // For 4096: 4096 - 1 - 49 - 3 = 4043 bytes for a stream row, and 4043 / 2 = 2021 (rounded
    // down) for other rows.
    int usable = blockSize - 1 - 49 - 3;
    return stream ? usable : usable / 2;
  }

  /**
   * usableBlockSize for a block size code (units of 1024).
   */
  static int getRowLength(int config, boolean stream) {
    return usableBlockSize(config * 1024, stream);
  }

  /**
   * Without a locale strings are kept and ordered by their bytes (no collator).
   */
  static boolean supportsFastFormat(Locale locale) {
    return locale == null;
  }

  static boolean isLocaleSupported(Locale locale) {
    // Without a locale strings are ordered by bytes; with one, a Collator must exist for that
    // exact locale.
    return locale == null || java.util.Arrays.asList(Collator.getAvailableLocales()).contains(locale);
  }
}
