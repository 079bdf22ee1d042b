/*
 * Gives one user a session on a shared store file. It opens or reuses a backing store, attaches a
 * session through the table owner, and sends stream, file, directory, object and user requests to
 * that owner. Transactions run through a log cursor: beginTx writes a name block, and commitTx or
 * rollback end the transaction, release locks at the owner and the lock manager, and flush the log
 * up to its back link. setTxIsolation fills the per-access lock masks and lockMaskFor picks one.
 * Open, close and setReadOnlyTx lock the static openLock before the connection itself, and
 * read-only transactions refresh by closing and reopening their data sets.
 */
package com.borland.datastore;

import com.borland.datastore.javax.sql.XAItem;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreClassFactory;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;

import java.beans.Beans;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataStoreConnection implements Store {
  /**
   * Created lazily by getHashtable and handed to callers as is.
   */
  private transient Hashtable hashtable;
  /**
   * Set by acquireOpenCount only in connection mode 0, so that releaseOpenCount lowers the global
   * DataStore.openConnections count only for a connection that raised it.
   */
  private transient boolean countedOpen;
  /**
   * True while awaitPendingLocks has this connection parked in wait() on itself, and cleared in
   * its finally block.
   */
  transient boolean lockWaiting;
  /**
   * Created together with dataSetChains in registerListeners and filled by the table owner;
   * unregisterListeners casts its entries to StreamIndexView.
   */
  private transient Vector openDataSets;
  private transient Vector dataSetChains;
  /**
   * Holds the table data sets and file streams opened by loadStreamEntry, so that closeStreams can
   * close them on rollback.
   */
  transient Vector openStreams;
  /**
   * Set to 50 by the constructor and changed by setMaxRowLocks.
   */
  int maxRow;
  /**
   * The mask openFileStream locks with; setTxIsolation picks one value for level 1 and another for
   * every other level.
   */
  transient int openFlags;
  /**
   * This and the next seven masks are filled by setTxIsolation. lockMaskFor reads the read, write
   * and share group when flag 0x80 is set, and the rights and default group otherwise.
   */
  transient int readLockMaskA;
  transient int readLockMaskB;
  transient int writeLockMaskA;
  transient int shareLockMask;
  transient int rightsMaskA;
  transient int rightsMaskB;
  transient int rightsMaskC;
  transient int defaultLockMask;
  /**
   * When set, commit and rollback return false before doing anything.
   */
  transient boolean disposed;
  /**
   * This field and the next three are nulled together by clearHandles.
   */
  transient LockEntry stateHolder;
  transient RowLock pendingRequest;
  transient LockContext streamHandle;
  transient DataStoreConnection parentConnection;
  /**
   * A static empty array used only as a monitor. open, close and setReadOnlyTx take it before the
   * connection's own lock, which serializes opening and closing across every connection in the VM.
   */
  static Object openLock = new DataStoreConnection[0];
  transient PrintWriter logWriter;
  /**
   * Parsed by splitTables: null names no tables, and an empty array (from a leading "*") names
   * every table.
   */
  private String[] tableLockNames;
  private String[] excludedTables;
  /**
   * Passed on to the store and to helper connections; getPassword never returns it.
   */
  private transient String password;
  /**
   * Rights bits loaded by loadRights, and 0 outside connection mode 0. canWrite tests 0x8,
   * getDataStore needs both bits of 3, and changePassword needs every bit of 123.
   */
  private transient int rights;
  /**
   * On open these are merged into the store's own multicaster, which resolveTransaction asks
   * before it commits.
   */
  EventMulticaster responseListeners;
  /**
   * The constructor sets 2; setTxIsolation accepts only 1, 2, 4 and 8.
   */
  int txIsolation;
  /**
   * Caches one factory per class name; closeInternal drops it.
   */
  private Hashtable classFactories;
  /**
   * Reused between acquireLock calls unless a renew is asked for.
   */
  private RowLock lockRequest;
  /**
   * Mode 0 counts open connections and looks up rights, mode 2 skips the log flush after commit,
   * and open gives the stores it builds mode 3.
   */
  int connectionMode;
  /**
   * Cleared on commit and rollback; when set, resolveTransaction settles the pending branch
   * instead of asking for a plain commit.
   */
  XAItem xaItem;
  boolean designMode;
  boolean retryPending;
  DataStoreConnection sharedConnection;
  /**
   * The table owner returned by openSession; nearly every stream, directory and lock call goes
   * through it.
   */
  TableOwner storeManager;
  boolean flushed;
  /**
   * Set by enableDesignMode. After open it makes the connection call getDataStoreRef, and it stops
   * checkFileExists from excusing a missing file at design time.
   */
  boolean syncOnOpen;
  /**
   * When set, checkTxAllowed refuses a store that is not transactional.
   */
  private boolean transactional;
  boolean inTransaction;
  /**
   * Null when the store gives no transaction support; commit and rollback then go to
   * checkReadOnlyTx.
   */
  ContextHolder txState;
  LogCursor txLog;
  /**
   * The copy most recently returned by openDirectory; closeDirectory closes it and drops it.
   */
  StorageDataSet directory;
  boolean syncing;
  boolean closing;
  /**
   * Set once the connection has asked for a table lock.
   */
  boolean lockedTable;
  /**
   * Set on the connection whose change an event reports, while the event is posted to the data set
   * chains.
   */
  boolean originator;
  /**
   * Set when opening a data set on this connection created its table.
   */
  boolean created;
  int lockCount;
  /**
   * Increased before each name block written by beginTx or incrementTxId; txPriority goes into the
   * same record.
   */
  int txCounter;
  int txPriority;
  /**
   * The DataStore that actually backs this connection, which can be the connection itself; the
   * casts to DataStoreConnection reach its connection-level fields.
   */
  DataStore store;
  boolean readOnly;
  String tempDirName;
  /**
   * Set to 30000 by the constructor.
   */
  long lockWaitTime;
  /**
   * Time in milliseconds of the last read-only refresh; 0 makes the next commit refresh.
   */
  long lastReadOnlyTx;
  /**
   * Minimum milliseconds between read-only refreshes; 0 refreshes on every commit.
   */
  long readOnlyTxDelay = 5000L;
  boolean readOnlyTx;
  boolean open;
  String fileName;
  /**
   * Created lazily by getStoreInternals; open uses it as the key when it asks BlockCache for a
   * cached store.
   */
  Internals storeInternals;
  private EventMulticaster accessListeners;
  private String userName;
  /**
   * setMemoryOnly raises 0 to 96 for memory-only stores.
   */
  int minCacheSize;
  boolean autoCompact;
  boolean memoryOnly;
  /**
   * Bit flags for the options of copyStreams; they can be ORed together.
   */
  public static final int COPY_IGNORE_ERRORS = 4;
  public static final int COPY_CASE_SENSITIVE = 2;
  public static final int COPY_OVERWRITE = 1;
  private static String defaultUser;

  final void flushTxLog() {
    // Does nothing when no log is bound, as before open or after close.
    if (this.txLog != null) {
      this.txLog.logActionComplete();
    }
  }

  final void registerListeners() {
    // Both vectors are created on the first call only, so the owner can keep adding to the same
    // lists until unregisterListeners drops them.
    if (this.dataSetChains == null) {
      this.dataSetChains = new Vector();
      this.openDataSets = new Vector();
    }
    this.storeManager.addListeners(this, this.dataSetChains);
    this.storeManager.addStreams(this, this.openDataSets);
  }

  /**
   * Used by rollback. Each chain recreates its table for this connection and each view
   * revalidates; the lists are then dropped so the next registration starts fresh.
   */
  final void unregisterListeners() {
    if (this.dataSetChains != null) {
      for (int i = 0; i < this.dataSetChains.size(); i++) {
        DataSetChain dataSetChain = (DataSetChain)this.dataSetChains.elementAt(i);
        dataSetChain.recreateTable(this);
      }
      for (int i = 0; i < this.openDataSets.size(); i++) {
        StreamIndexView streamIndexView = (StreamIndexView)this.openDataSets.elementAt(i);
        streamIndexView.revalidate();
      }
      this.dataSetChains = null;
      this.openDataSets = null;
    }
  }

  final void clearHandles() {
    this.streamHandle = null;
    this.stateHolder = null;
    this.pendingRequest = null;
    this.parentConnection = null;
  }

  /**
   * Opens nothing when no directory row matches. Type 8192, the code fileExists asks for, opens a
   * file stream; any other type opens a table data set bound to this connection.
   */
  final void loadStreamEntry(int id, boolean openFlag) {
    ReadRow readRow = findStreamRow(id, openFlag);
    if (readRow != null) {
      if (this.openStreams == null) {
        this.openStreams = new Vector();
      }
      Object object;
      if (readRow.getShort("Type") == 8192) {
        object = openFileStream(readRow.getString("StoreName"));
      } else {
        TableDataSet tableDataSet = new TableDataSet();
        tableDataSet.setStore(this);
        tableDataSet.setStoreName(readRow.getString("StoreName"));
        tableDataSet.open();
        object = tableDataSet;
      }
      this.openStreams.addElement(object);
    }
  }

  /**
   * Tries a direct locate on Id first. If that fails it scans rows whose Type has the sign bit set
   * (tableExists asks with -32768) and compares their stream properties to the id. The cursor is
   * returned positioned on the match.
   */
  private final DataSet findStreamRow(int id, boolean openFlag) {
    ReadWriteRow readWriteRow = new DataRow(openDirectory(), "Id");
    readWriteRow.setInt("Id", id);
    StorageDataSet storageDataSet = openDirectory();
    if (storageDataSet.locate(readWriteRow, 32)) {
      return storageDataSet;
    }
    storageDataSet.first();
    while (storageDataSet.inBounds()) {
      if ((storageDataSet.getShort("Type") & ~0x7fff) != 0) {
        StreamProperties streamProperties = getStreamProperties(storageDataSet);
        if (streamProperties.pageSize == id) {
          return storageDataSet;
        }
      }
      storageDataSet.next();
    }
    return null;
  }

  /**
   * Each entry is closed by its own kind, and an IOException from a file stream is rethrown
   * through DataSetException.throwExceptionChain.
   */
  final void closeStreams() {
    if (this.openStreams != null) {
      for (int i = 0; i < this.openStreams.size(); i++) {
        Object object = this.openStreams.elementAt(i);
        if (object instanceof TableDataSet) {
          ((TableDataSet)object).close();
        } else {
          try {
            ((FileStream)object).close();
          } catch (IOException e) {
            DataSetException.throwExceptionChain(e);
          }
        }
      }
      this.openStreams = null;
    }
  }

  /**
   * True only in connection modes 0 and 3, when the store version is at least 524288 (0x80000).
   */
  final boolean isLargeCacheMode() {
    switch (this.connectionMode) {
      case 0:
      case 3:
        return (this.store.version >= 524288);
    }
    return false;
  }

  public final int getMaxRow() {
    return this.maxRow;
  }

  public final void setMaxRowLocks(int maxRowLocks) {
    this.maxRow = maxRowLocks;
  }

  public final void copyUsers(DataStoreConnection target, String adminPassword, boolean overwrite) {
    // Does nothing unless this store has users. The target is opened and write-locked before the
    // copy.
    if (isProtected()) {
      target.openForWrite();
      target.getDataStore().copyUsersTo(this, target, this.userName, adminPassword.toCharArray(), overwrite);
    }
  }

  final void updateDataAccess(StorageDataSet dataSet, boolean attach) {
    // Skipped without a lock manager or when the owner is read-only. On attach, the connection is
    // registered before it is marked active; on detach the order is reversed.
    if (this.store.lockManager != null && !this.storeManager.isReadOnly()) {
      StreamDataHandle streamDataHandle = (StreamDataHandle)MatrixData.getData(dataSet);
      if (attach) {
        streamDataHandle.lockManager.register(this);
        streamDataHandle.lockManager.setActive(this, true);
      } else {
        streamDataHandle.lockManager.setActive(this, false);
        streamDataHandle.lockManager.unregister(this, false);
      }
    }
  }

  final void setDataLockMask(StorageDataSet dataSet, int flags) {
    if (this.store.lockManager != null) {
      StreamDataHandle streamDataHandle = (StreamDataHandle)MatrixData.getData(dataSet);
      streamDataHandle.updateIndexLock(lockMaskFor(flags));
    }
  }

  /**
   * Example: flags 0x83 with txIsolation 2 has 0x80 set and isolation not 8, so the low nibble 3
   * returns readLockMaskB. With isolation 8, flags 0x81 has 0x20 clear and gets the fixed
   * constant. Nibble 5 gives the same fixed mask in both groups, and unlisted nibbles fall back to
   * the share or default mask.
   */
  final int lockMaskFor(int flags) {
    int i;
    if ((flags & 0x80) != 0) {
      if (this.txIsolation == 8 && ((flags & 0x40) != 0 || (flags & 0x20) == 0)) {
        switch (flags & 0xF) {
          case 1:
            i = 83969359;
            break;
          default:
            i = 570572867;
            break;
        }
      } else {
        switch (flags & 0xF) {
          case 1:
            i = this.readLockMaskA;
            break;
          case 2:
            i = this.shareLockMask;
            break;
          case 3:
            i = this.readLockMaskB;
            break;
          case 4:
            i = this.writeLockMaskA;
            break;
          case 5:
            i = 572670016;
            break;
          default:
            i = this.shareLockMask;
            break;
        }
      }
    } else {
      switch (flags & 0xF) {
        case 1:
          i = this.rightsMaskA;
          break;
        case 2:
          i = this.defaultLockMask;
          break;
        case 3:
          i = this.rightsMaskB;
          break;
        case 4:
          i = this.rightsMaskC;
          break;
        case 5:
          i = 572670016;
          break;
        default:
          i = this.defaultLockMask;
          break;
      }
    }
    return i;
  }

  public final void encrypt(String adminPassword, String key, int flags) {
    // The current open makes sure a store exists, which is then shut down. A fresh DataStore with
    // the same file and credentials opens for write, applies encryption and shuts down, and this
    // connection is reopened.
    open();
    this.store.shutdown();
    DataStore dataStore = new DataStore();
    dataStore.setFileName(getFileName());
    dataStore.setUserName(getUserName());
    dataStore.setPassword(this.password);
    ((DataStoreConnection)dataStore).openForWrite();
    dataStore.applyEncryption(dataStore, adminPassword.toCharArray(), key);
    dataStore.shutdown();
    open();
  }

  public final void changePassword(String oldPassword, String newPassword) {
    openForWrite();
    DataStoreConnection dataStoreConnection = this;
    try {
      // Example: rights 11 & 123 is 11, not 123, so a helper connection on the same file gets the
      // missing bits in memory and makes the password change.
      int requiredRights = 123;
      if ((this.rights & requiredRights) != requiredRights) {
        dataStoreConnection = new DataStoreConnection();
        dataStoreConnection.setFileName(getFileName());
        dataStoreConnection.setUserName(getUserName());
        dataStoreConnection.setPassword(this.password);
        dataStoreConnection.open();
        dataStoreConnection.rights |= requiredRights;
        commit();
      }
      this.store.updatePassword(dataStoreConnection, this.userName, oldPassword.toCharArray(), newPassword.toCharArray());
      // The cached password changes only after updatePassword returns without throwing, so a later
      // reopen uses the new one.
      this.password = newPassword;
    } finally {
      // Reached only when a helper was used: the helper is closed and this connection closed and
      // reopened so its rights and store reload.
      if (dataStoreConnection != this) {
        dataStoreConnection.close();
        close();
        open();
      }
    }
  }

  public final void changeRights(String adminPassword, String user, String newPassword, int newRights) {
    openForWrite();
    // A null newPassword is passed on as null, not as an empty array.
    this.store.updateRights(this, this.userName, adminPassword.toCharArray(), user, (newPassword == null) ? null : newPassword.toCharArray(), newRights);
  }

  public final void removeUser(String adminPassword, String user) {
    openForWrite();
    this.store.deleteUser(this, this.userName, adminPassword.toCharArray(), user);
  }

  public final void addUser(String adminPassword, String user, String userPassword, int newRights) {
    openForWrite();
    // The first user on a store with no users becomes this connection's own identity: the store is
    // shut down, the credentials switched, the connection reopened, and the user's password serves
    // as the admin password.
    if (!this.store.hasUsers()) {
      this.store.shutdown();
      setUserName(user);
      setPassword(userPassword);
      open();
      adminPassword = userPassword;
    }
    this.store.insertUser(this, this.userName, (adminPassword == null) ? null : adminPassword.toCharArray(), user, userPassword.toCharArray(), newRights);
  }

  private final void openForWrite() {
    // acquireWriteLock runs checkWritable, so a connection without write rights throws here.
    open();
    acquireWriteLock();
  }

  public final boolean isProtected() {
    return this.store.hasUsers();
  }

  final boolean flushRecord(byte[] data, int type) {
    // A type-26 record during a read-only transaction is not logged; the call just commits.
    if (type == 26 && this.readOnlyTx) {
      commit();
      return true;
    }
    long backLink;
    synchronized (this) {
      beginTx();
      // A record is written only when the log already holds buffered data or records past the
      // start; otherwise the transaction is committed. Returns true when it took the commit path.
      if (!this.txLog.isBufferEmpty() || this.txLog.priorRecordLsn > this.txLog.startLsn) {
        if (type == 26) {
          this.storeManager.unlockConnection(this);
        }
        this.txLog.logTransactionState(data, type);
        backLink = this.txLog.backLinkLsn;
      } else {
        commit();
        return true;
      }
    }
    // The flush up to the back link runs outside the connection lock and is skipped in mode 2.
    if (this.txLog.startLsn < backLink && this.connectionMode != 2)
      this.txLog.flushTo(backLink, true);
    return false;
  }

  public final int getCacheSize() {
    return BlockCache.getCapacity();
  }

  public final synchronized long fileLength() {
    open();
    // A memory-only store has no data file, so its length is its block count times the block size.
    if (this.memoryOnly)
      return this.store.blockFile.blockCount * this.store.blockBytes;
    return this.store.dataFile.length();
  }

  boolean isMemoryOnly() {
    return this.memoryOnly;
  }

  void setMemoryOnly(boolean memory) {
    // Allowed only before open; for example, a minCacheSize of 0 becomes 96 when memory mode is
    // turned on.
    checkNotOpen();
    this.memoryOnly = memory;
    if (memory && this.minCacheSize == 0)
      this.minCacheSize = 96;
  }

  public final int getMinCacheSize() {
    return this.minCacheSize;
  }

  public final void setMinCacheSize(int size) {
    checkNotOpen();
    this.minCacheSize = size;
  }

  final synchronized void flushMatrix() {
    // Flushes the cache only for read-only transactions.
    if (this.readOnlyTx)
      this.store.cacheManager.flush(this.storeManager, null);
  }

  final void addAccessListener(AccessListener listener) {
    this.accessListeners = EventMulticaster.add(this.accessListeners, listener);
  }

  final StoreClassFactory getClassFactory(String className) {
    if (this.classFactories == null)
      this.classFactories = new Hashtable();
    // One factory per class name, built once with Class.forName and its no-argument constructor;
    // any failure is rethrown as a DataSetException chain.
    StoreClassFactory storeClassFactory = (StoreClassFactory)this.classFactories.get(className);
    if (storeClassFactory == null) {
      try {
        storeClassFactory = (StoreClassFactory)Class.forName(className).newInstance();
      } catch (Exception exception) {
        DataSetException.throwExceptionChain(exception);
      }
      this.classFactories.put(className, storeClassFactory);
    }
    return storeClassFactory;
  }

  final synchronized boolean acquireLock(boolean wait, boolean renew, boolean noWait) {
    // Needs the connection open and writable, and returns true at once when the store has no lock
    // manager.
    checkOpen();
    checkWritable();
    if (this.store.lockManager != null) {
      // The request against the directory is rebuilt on renew or when none exists. Only a request
      // whose mask is still 0 is sent; one that already holds a mask returns true.
      if (renew || this.lockRequest == null)
        this.lockRequest = new RowLock(this.storeManager.directory);
      if (this.lockRequest.mask == 0) {
        this.lockRequest.granted = true;
        this.lockRequest.waiting = wait;
        // noWait tries once; otherwise obtainLock is asked for the fixed mask and success means it
        // returned a context.
        if (noWait)
          return this.store.lockManager.tryLock(this, this.lockRequest);
        return (this.store.lockManager.obtainLock(this, this.lockRequest, 572670016) != null);
      }
    }
    return true;
  }

  final boolean acquireWriteLock() {
    return acquireLock(false, false, false);
  }

  final boolean acquireLockNoWait() {
    return acquireLock(false, false, true);
  }

  public final synchronized void dumpLocks(PrintStream out) {
    checkOpen();
    this.store.lockManager.printLocks(out);
  }

  public final synchronized void dumpTxLog(PrintStream out, long from) {
    checkOpen();
    this.txLog.dumpFrom(out, from);
  }

  final synchronized void enableDesignMode() {
    // Allowed only before open; it sets both transactional and syncOnOpen.
    checkNotOpen();
    this.transactional = true;
    this.syncOnOpen = true;
  }

  /**
   * Marks the connection as holding changes that are not flushed yet.
   */
  final void markDirty() {
    this.flushed = false;
  }

  /**
   * Opening then requires a transactional store; checkTxAllowed refuses any other.
   */
  final synchronized void requireTx() {
    checkNotOpen();
    this.transactional = true;
  }

  final DataStore getDataStoreRef() {
    return this.store.getRootStore();
  }

  public final boolean transactionStarted() {
    return this.inTransaction;
  }

  public final void copyStreams(String sourcePrefix, String sourcePattern, DataStoreConnection target, String targetPrefix, int options, PrintStream out) {
    open();
    // The store is locked before the connection, the same order the target's open takes; matching
    // and copying are done by the directory.
    synchronized (this.store) {
      synchronized (this) {
        target.openForWrite();
        this.storeManager.directory.copyMatching(this, sourcePrefix, sourcePattern, target, targetPrefix, options, out);
      }
    }
  }

  public final long getLockWaitTime() {
    return this.lockWaitTime;
  }

  public final void setLockWaitTime(long time) {
    this.lockWaitTime = time;
  }

  public final long getReadOnlyTxDelay() {
    return this.readOnlyTxDelay;
  }

  public final void setReadOnlyTxDelay(long delay) {
    checkNotOpen();
    this.readOnlyTxDelay = delay;
  }

  public final boolean isReadOnlyTx() {
    return this.readOnlyTx;
  }

  public final void setReadOnlyTx(boolean enabled) {
    // Does nothing when the value is unchanged or when Internals.readOnlyTx is off.
    if (this.readOnlyTx != enabled && Internals.readOnlyTx) {
      // On an open, writable store, a pending transaction is resolved and committed, data sets are
      // closed into a list, and the connection is reopened under the new mode with those sets
      // reopened. Otherwise the flag is only stored for the next open.
      if (this.open && !((DataStoreConnection)this.store).readOnly) {
        synchronized (openLock) {
          synchronized (this) {
            if (this.inTransaction) {
              resolveTransaction();
              commit();
            }
            this.lastReadOnlyTx = 0L;
            Vector<StorageDataSet> vector = new Vector();
            this.storeManager.closeSets(this, false, vector);
            close();
            this.readOnlyTx = enabled;
            open();
            reopenStreams(vector);
          }
        }
      } else {
        this.readOnlyTx = enabled;
      }
    }
  }

  final ContextHolder newTxState() {
    ContextHolder contextHolder = this.storeManager.newContext();
    // Binds the new context to this connection's log; a null context is returned as is.
    if (contextHolder != null)
      contextHolder.table = this.txLog;
    return contextHolder;
  }

  final void notifyDesigner(StorageDataSet dataSet) {
    if (DataStore.designerActive)
      DesignerHelp.register(dataSet);
  }

  public Locale getLocale() {
    return this.store.locale;
  }

  boolean isRemote() {
    return false;
  }

  public final boolean rollback() {
    // Returns false when disposed, not in a transaction, or in a read-only transaction; with no
    // transaction support it defers to checkReadOnlyTx.
    if (this.disposed)
      return false;
    if (!this.open)
      checkOpen();
    if (this.txState == null)
      return checkReadOnlyTx();
    Object object = getSyncObject();
    boolean released;
    synchronized (object) {
      synchronized (this) {
        if (!this.inTransaction)
          return false;
        if (this.readOnlyTx)
          return false;
        this.xaItem = null;
        // The order matters: phase 2, undo the log back to the prior record, recreate listeners,
        // close streams, phase 3, then release owner locks. Releases at the lock manager, the log
        // and unregistering come after the monitors are left.
        this.storeManager.setTxPhase(this, 2);
        this.txLog.rollbackTo(this.txLog.priorRecordLsn, this.store.isLargeCacheMode());
        unregisterListeners();
        if (this.openStreams != null)
          closeStreams();
        this.storeManager.setTxPhase(this, 3);
        released = this.storeManager.releaseLocks(this, false);
        this.txLog.flushIfFull();
        long lsn = this.txLog.priorRecordLsn;
        this.inTransaction = false;
      }
    }
    if (released)
      this.store.lockManager.releaseLocks(this);
    this.txLog.releaseLog();
    this.txLog.unregister(this.readOnlyTx);
    return true;
  }

  final Object getSyncObject() {
    // Returns the connection itself, so the nested synchronized blocks use one reentrant monitor.
    return this;
  }

  private final boolean commitTx(boolean resolving) {
    if (this.disposed)
      return false;
    if (!this.open)
      checkOpen();
    if (this.txState == null)
      return checkReadOnlyTx();
    // Read-only path, throttled by readOnlyTxDelay. Example: delay 5000, last refresh at 10000 and
    // a call at 12000 gives 12000 < 15000, so it returns true without refreshing; a call at 15000
    // refreshes and records 15000.
    if (this.readOnlyTx) {
      if (this.open) {
        if (this.readOnlyTxDelay != 0L) {
          long now = System.currentTimeMillis();
          if (now < this.lastReadOnlyTx + this.readOnlyTxDelay)
            return true;
          this.lastReadOnlyTx = now;
        }
        // Data sets are closed into a list under the owner's syncLock, the block file is
        // refreshed, and the same sets are reopened.
        Vector vector = new Vector();
        synchronized (this.storeManager.syncLock) {
          closeInternal(false, false, vector);
        }
        this.store.blockFile.refresh(this);
        synchronized (this.storeManager.syncLock) {
          reopenStreams(vector);
        }
        return true;
      }
      return false;
    }
    boolean released;
    long backLink;
    synchronized (this) {
      if (!this.inTransaction)
        return false;
      this.xaItem = null;
      // When nothing was logged, commit only clears the flag and releases locks, with no commit
      // record or flush.
      if (canCommitLocal()) {
        this.inTransaction = false;
        if (this.storeManager.releaseLocks(this, resolving))
          this.store.lockManager.releaseLocks(this);
        return true;
      }
      // Phase 1, release owner locks and write the commit record under the connection lock. The
      // log release, lock manager release and flush up to the back link follow outside it, and the
      // flush is skipped in mode 2.
      this.storeManager.setTxPhase(this, 1);
      released = this.storeManager.releaseLocks(this, resolving);
      this.txLog.logCommit();
      backLink = this.txLog.backLinkLsn;
      this.inTransaction = false;
    }
    if (this.txLog.startLsn < backLink)
      this.txLog.releaseLog();
    if (released)
      this.store.lockManager.releaseLocks(this);
    if (this.txLog.startLsn < backLink && this.connectionMode != 2)
      this.txLog.flushTo(backLink, true);
    this.txLog.unregister(this.readOnlyTx);
    return true;
  }

  final boolean canCommitLocal() {
    // True when no transaction is open, or when the log buffer is empty and no record lies past
    // the start.
    return (!this.inTransaction || (this.txLog.isBufferEmpty() && this.txLog.priorRecordLsn <= this.txLog.startLsn));
  }

  final void awaitPendingLocks() {
    // Loops while the owner still counts pending locks. Each pass lowers the owner's openCount,
    // wakes the owner's lock when that count drops below 1, then waits on this connection; an
    // interrupt is ignored and the loop checks again.
    while (this.storeManager.lockCount > 0) {
      try {
        synchronized (this.storeManager.lock) {
          if (this.storeManager.lock != null) {
            this.lockWaiting = true;
            this.storeManager.openCount--;
            if (this.storeManager.openCount < 1)
              this.storeManager.lock.notify();
          }
        }
        synchronized (this) {
          if (this.lockWaiting && this.storeManager.lock != null)
            try {
              wait();
            } catch (InterruptedException interruptedException) {}
        }
      } finally {
        this.lockWaiting = false;
      }
    }
  }

  private final void reopenStreams(Vector dataSets) {
    // A null list reopens nothing; any failure while reopening is rethrown as a DataSetException
    // chain.
    try {
      if (dataSets != null) {
        int size = dataSets.size();
        for (int i = 0; i < size; i++)
          ((StorageDataSet)dataSets.elementAt(i)).open();
      }
      return;
    } catch (Throwable throwable) {
      DataSetException.throwExceptionChain(throwable);
      return;
    }
  }

  public final boolean commit() {
    return commitTx(false);
  }

  private final boolean checkReadOnlyTx() {
    // With no transaction support, commit and rollback quietly succeed on a read-only store and
    // throw everywhere else.
    if (this.store != null && ((DataStoreConnection)this.store).readOnly)
      return true;
    TxException.throwNoTxSupport(this.fileName);
    return false;
  }

  private final void resolveTransaction() {
    // With a pending branch, the store's listeners are asked with an event that defaults to OK. A
    // branch where is(8) holds logs its xid as a commit or rollback record and then does that. Any
    // other branch always rolls back.
    if (this.xaItem != null) {
      boolean accepted = true;
      int i = 0;
      if (((DataStoreConnection)this.store).responseListeners != null) {
        ResponseEvent responseEvent = new ResponseEvent(this, this.xaItem.is(8) ? 15 : 14, Res.bundle.format(112, this.userName));
        responseEvent.ok();
        ((DataStoreConnection)this.store).responseListeners.dispatch(responseEvent);
        accepted = responseEvent.isOk();
      }
      if (this.xaItem.is(8)) {
        if (accepted) {
          this.txLog.logTransactionState(this.xaItem.xidToByteArray(), 28);
          commitTx(true);
        } else {
          this.txLog.logTransactionState(this.xaItem.xidToByteArray(), 29);
          rollback();
        }
      } else {
        rollback();
      }
    } else if (((DataStoreConnection)this.store).responseListeners == null) {
      commitTx(true);
    } else {
      ResponseEvent responseEvent = new ResponseEvent(this, 12, Res.bundle.format(112, this.userName));
      responseEvent.ok();
      ((DataStoreConnection)this.store).responseListeners.dispatch(responseEvent);
      if (responseEvent.isOk()) {
        commitTx(true);
      } else {
        rollback();
      }
    }
  }

  final void markTxStarted() {
    this.inTransaction = true;
  }

  final void beginTx() {
    // Does nothing inside a transaction. Before starting, it waits for the owner's pending locks,
    // then sets autoCommit: off when the table-lock list is empty ("*"), otherwise turned on from
    // large cache mode if it was off.
    if (!this.inTransaction) {
      awaitPendingLocks();
      this.retryPending = false;
      if (!this.open)
        checkOpen();
      if (this.txLog == null)
        TxException.throwNoTxLog(this.fileName, this.userName);
      if (this.tableLockNames != null && this.tableLockNames.length == 0) {
        this.txLog.autoCommit = false;
      } else if (!this.txLog.autoCommit) {
        this.txLog.autoCommit = isLargeCacheMode();
      }
      this.txLog.logNameBlock(++this.txCounter, this.txPriority);
      this.inTransaction = true;
    }
  }

  final synchronized void incrementTxId() {
    // Writes a fresh name block without starting or ending a transaction.
    if (!this.open)
      checkOpen();
    this.txLog.logNameBlock(++this.txCounter, this.txPriority);
  }

  public final synchronized void renameStream(String oldName, String newName) {
    openForWrite();
    this.storeManager.rename(this, oldName, newName);
  }

  final boolean hasStream(String name, int type) {
    return this.storeManager.hasStream(this, name, type);
  }

  public final boolean tableExists(String name) {
    // -32768 and 8192 are the same Type codes that findStreamRow and loadStreamEntry test.
    return hasStream(name, -32768);
  }

  public final boolean fileExists(String name) {
    return hasStream(name, 8192);
  }

  public final DataStore getDataStore() {
    // Both bits of 3 must be present in the rights, or a security exception is thrown.
    checkOpen();
    if (!hasFlags(this.rights, 3))
      DataStoreException.throwSecurityDefault(42);
    return this.store;
  }

  private final boolean hasFlags(int value, int flags) {
    return ((value & flags) == flags);
  }

  public final synchronized boolean dropIndexStream(ReadRow row) {
    openForWrite();
    return this.storeManager.dropIndex(this, row);
  }

  public final synchronized StreamProperties getStreamProperties(ReadRow row) {
    open();
    return this.storeManager.getProperties(this, row);
  }

  public void sortTable(String tableName, String newName, SortDescriptor descriptor) {
    open();
    this.storeManager.sort(this, tableName, newName, descriptor);
  }

  public final Internals getStoreInternals() {
    if (this.storeInternals == null)
      this.storeInternals = new Internals(this);
    return this.storeInternals;
  }

  public final synchronized boolean undeleteStream(ReadRow row) {
    openForWrite();
    return this.storeManager.undelete(this, row);
  }

  public final synchronized Object readObject(String name) throws IOException, ClassNotFoundException {
    open();
    return this.storeManager.readObject(this, name);
  }

  public final synchronized void writeObject(String name, Object value) throws IOException {
    openForWrite();
    this.storeManager.writeObject(this, name, value);
  }

  public final synchronized void deleteStream(String name) {
    openForWrite();
    this.storeManager.deleteStream(this, name);
  }

  public final synchronized FileStream createFileStream(String name) {
    openForWrite();
    // A granted request of type 8 is locked with a fixed mask before the owner creates the stream
    // under the current txState.
    RowLock rowLock = new RowLock(name, 8);
    rowLock.granted = true;
    openStream(name, rowLock, 8, 134758721, 0);
    return this.storeManager.createFileStream(this, name, this.txState);
  }

  public final synchronized void lockTableStream(String name) {
    // Does not open the connection; without transaction support openStream returns null and
    // nothing is locked.
    openStream(name, null, 1, 572670016, 0);
  }

  public final synchronized FileStream openFileStream(String name) {
    open();
    openStream(name, null, 8, this.openFlags, 0);
    return this.storeManager.openFileStream(this, name);
  }

  final synchronized LockContext openStream(String name, RowLock request, int type, int mask, int hits) {
    // Locks only with transaction support and outside a read-only transaction, starting a
    // transaction first; otherwise returns null.
    if (this.txState != null && !this.readOnlyTx) {
      beginTx();
      if (request == null)
        request = new RowLock(name, type);
      request.hits = hits;
      return this.store.lockManager.obtainLock(this, request, mask);
    }
    return null;
  }

  public final synchronized void closeStream(String name) {
    open();
    this.storeManager.closeStream(this, name);
  }

  public final synchronized void closeDirectory() {
    checkOpen();
    if (this.directory != null) {
      this.directory.close();
      this.directory = null;
    }
  }

  /**
   * The directory is copied under the lock on every request (TableOwner.openDirectory), so that it
   * shows the streams made and dropped since the last one.
   */
  public final StorageDataSet openDirectory() {
    synchronized (this) {
      open();
      synchronized (getSyncObject()) {
        this.directory = this.storeManager.openDirectory(this);
      }
    }
    this.directory.open();
    return this.directory;
  }

  final CursorWrapper openTableStream(String name, Column[] columns, int flags) {
    return this.storeManager.openDataSet(this, name, columns, flags);
  }

  final CursorWrapper openTableHandle(String name) {
    return this.storeManager.openDataSetDefault(this, name);
  }

  final void releaseOpenCount() {
    // The global count is floored at 0 so repeated releases cannot drive it negative.
    if (this.countedOpen) {
      DataStore.openConnections--;
      if (DataStore.openConnections < 0)
        DataStore.openConnections = 0;
    }
  }

  final void acquireOpenCount() {
    if (this.connectionMode == 0) {
      this.countedOpen = true;
      DataStore.openConnections++;
    }
  }

  final void resetOpenState() {
    this.open = false;
    releaseOpenCount();
  }

  final synchronized void closeInternal(boolean reopening, boolean skipDataSets, Vector dataSets) {
    // Order: send a close AccessEvent, close the data sets (collecting them for a reopen unless
    // skipped), close the directory, then resolve a pending transaction or release held locks. The
    // finally block always clears the factories and marks the connection closed, even if the owner
    // throws.
    if (this.open) {
      if (this.accessListeners != null)
        this.accessListeners.dispatch(new AccessEvent(this, 2, 1));
      if (this.storeManager != null && !skipDataSets)
        this.storeManager.closeSets(this, reopening, dataSets);
      closeDirectory();
      if (this.inTransaction) {
        resolveTransaction();
      } else if (this.txState != null) {
        this.storeManager.releaseLocks(this, true);
      }
      try {
        if (this.txLog != null && !this.readOnlyTx)
          this.txLog.close();
        this.txLog = null;
        this.txState = null;
        if (this.storeManager != null)
          this.storeManager.closeConnection(this, reopening, skipDataSets);
      } finally {
        this.classFactories = null;
        resetOpenState();
      }
    }
  }

  public void close() {
    synchronized (openLock) {
      // Open is checked again inside the monitors so that two threads closing at once close only
      // once.
      if (this.open) {
        synchronized (getSyncObject()) {
          if (this.open)
            closeInternal(false, false, null);
        }
      }
    }
  }

  final void bindTxLog(LogCursor log) {
    // Binding a log also creates the transaction state, so commit and rollback stop treating the
    // connection as lacking transaction support.
    this.txLog = log;
    this.txState = new ContextHolder();
    this.txState.table = this.txLog;
  }

  private final void initSession() {
    // A connection other than the store itself needs a non-empty user name on a transactional
    // store.
    if (this != this.store && this.store.isTransactional() && (this.userName == null || this.userName.length() < 1))
      TxException.throwUserRequired(this.userName);
    // Under the store lock: open the session, mark the connection open and load rights, attach
    // unless read-only, and recompute masks now that the store version is known. Any failure
    // closes the connection.
    synchronized (this.store) {
      boolean done = false;
      try {
        this.storeManager = this.store.openSession(this, (DataSet)null, (this.password == null) ? null : this.password.toCharArray());
        if (!this.open) {
          this.open = true;
          loadRights();
        }
        if (!this.readOnlyTx)
          this.storeManager.attach(this);
        setTxIsolation(this.txIsolation);
        if (this.store == this && this.txLog != null) {
          this.store.prepareTxLog();
          this.store.attachTxLog(this.txLog);
        }
        if (this.readOnlyTx)
          checkTxAllowed();
        done = true;
      } finally {
        if (!done)
          close();
      }
    }
  }

  final void loadRights() {
    // Rights are looked up only in connection mode 0; other modes keep 0, so canWrite is false
    // there.
    this.rights = 0;
    if (this.connectionMode == 0)
      this.rights = this.store.lookupRights(this.userName, this.password);
  }

  final boolean checkFileExists() {
    // A missing file is tolerated only for memory-only stores, or at design time when syncOnOpen
    // is off.
    if (!BlockStream.getAbsoluteFile(this.fileName).exists()) {
      if (this.memoryOnly || (!this.syncOnOpen && Beans.isDesignTime()))
        return false;
      DataStoreException.throwDatastoreNotFound(this.fileName);
    }
    return true;
  }

  final void checkTxAllowed() {
    // Closes and throws when a transactional or read-only-transaction connection meets a store
    // without transaction support; a read-only store is exempt unless readOnlyTx is set.
    if ((this.transactional || this.readOnlyTx) && (!((DataStoreConnection)this.store).readOnly || this.readOnlyTx) && !this.store
      .isTransactional()) {
      close();
      TxException.throwTxRequired(this.fileName);
    }
  }

  public final void open() {
    if (!this.open) {
      synchronized (openLock) {
        synchronized (this) {
          // Transaction state is cleared before anything else so a failed open leaves no stale log
          // behind.
          this.txState = null;
          this.txLog = null;
          this.inTransaction = false;
          BlockCache blockCache = BlockCache.getInstance();
          if (this.fileName == null)
            DataStoreException.throwDatastoreNotFound(this.fileName);
          Internals internals = getStoreInternals();
          // A store cached by BlockCache for these internals is reused directly, and this path
          // returns early.
          if (blockCache != null) {
            internals = (Internals)blockCache.getDeltas(internals);
            if (internals != null) {
              this.store = internals.connection.store;
              if (this.store != null) {
                initSession();
                checkTxAllowed();
                if (this.syncOnOpen)
                  getDataStoreRef();
                if (this.responseListeners != null)
                  ((DataStoreConnection)this.store).responseListeners = EventMulticaster.merge(((DataStoreConnection)this.store).responseListeners, this.responseListeners);
                return;
              }
            }
          }
          // When the connection is not its own store, or uses read-only transactions, a new mode-3
          // DataStore is built from copies of these settings. Its open count is released so that
          // only this connection counts, and its rights are zeroed.
          if (this.store != this || this.readOnlyTx) {
            checkFileExists();
            this.store = new DataStore();
            this.store.setFileName(this.fileName);
            this.store.setUserName(this.userName);
            this.store.setPassword(this.password);
            this.store.setMinCacheSize(this.minCacheSize);
            this.store.connectionMode = 3;
            this.store.setMemoryOnly(this.memoryOnly);
            ((DataStoreConnection)this.store).autoCompact = this.autoCompact;
            ((DataStoreConnection)this.store).readOnly = this.readOnly;
            ((DataStoreConnection)this.store).tempDirName = this.tempDirName;
            if (this.memoryOnly && this.transactional)
              this.store.setTxManager(new TxManager());
            this.store.open();
            this.store.releaseOpenCount();
            ((DataStoreConnection)this.store).rights = 0;
          }
          initSession();
        }
        checkTxAllowed();
        if (this.syncOnOpen)
          getDataStoreRef();
      }
    }
  }

  public final boolean isOpen() {
    return this.open;
  }

  public final int getTxIsolation() {
    return this.txIsolation;
  }

  public final void setTxIsolation(int level) {
    // Any other level is ignored and leaves every mask unchanged.
    if (level == 8 || level == 1 || level == 2 || level == 4) {
      this.txIsolation = level;
      if (level == 1) {
        this.openFlags = 16863055;
      } else {
        this.openFlags = 84231493;
      }
      // For store versions from 524288 up, level 8 and levels 2 and 4 each get their own sets,
      // while level 1 gives all four rights masks one value that the read masks copy.
      if (this.store != null && this.store.version >= 524288) {
        switch (level) {
          default:
            this.defaultLockMask = 1077964655;
            this.rightsMaskB = 1077964655;
            this.rightsMaskA = 1077964655;
            this.rightsMaskC = 1077964655;
            this.shareLockMask = this.defaultLockMask;
            this.readLockMaskB = this.rightsMaskB;
            this.readLockMaskA = this.rightsMaskA;
            this.writeLockMaskA = this.rightsMaskC;
            return;
          case 8:
            this.defaultLockMask = 572670016;
            this.shareLockMask = 33702723;
            this.readLockMaskB = 33702723;
            this.rightsMaskA = 84231493;
            this.rightsMaskB = 572670016;
            this.readLockMaskA = 16863055;
            this.writeLockMaskA = 16928579;
            this.rightsMaskC = 572670016;
            return;
          case 2:
          case 4:
            break;
        } 
        this.defaultLockMask = 33702723;
        this.shareLockMask = 33702723;
        this.readLockMaskB = 33702723;
        this.rightsMaskA = 84231493;
        this.rightsMaskB = 572670016;
        this.rightsMaskC = 572670016;
        this.readLockMaskA = 16863055;
        this.writeLockMaskA = 16928579;
      } else {
        // Older or missing stores choose by level 1 versus the rest, and the read, write and share
        // masks copy the rights and default masks.
        switch (getTxIsolation()) {
          case 1:
            this.defaultLockMask = 134758721;
            this.rightsMaskB = 134758721;
            this.rightsMaskA = 16863055;
            this.rightsMaskC = 134758721;
            break;
          default:
            this.defaultLockMask = 572670016;
            this.rightsMaskB = 572670016;
            this.rightsMaskA = 84231493;
            this.rightsMaskC = 572670016;
            break;
        } 
        this.shareLockMask = this.defaultLockMask;
        this.readLockMaskB = this.rightsMaskB;
        this.readLockMaskA = this.rightsMaskA;
        this.writeLockMaskA = this.rightsMaskC;
      } 
    } 
  }

  public final synchronized int getVersion() {
    checkOpen();
    int i = this.store.version;
    // When bits 16 to 23 are all zero, 0x20000 is ORed in; for example 0x0105 becomes 0x20105.
    if ((i & 0xFF0000) == 0)
      i |= 0x20000;
    return i;
  }

  public Hashtable getHashtable() {
    if (this.hashtable == null)
      this.hashtable = new Hashtable();
    return this.hashtable;
  }

  public int getMaxRowLength() {
    // Without a store, checkOpen decides, and 0 is returned only if it does not throw.
    if (this.store != null)
      return DataStore.maxRowLength(this.store.blockSizeCode(), false);
    checkOpen();
    return 0;
  }

  public final int getBlockSize() {
    if (this.store != null)
      return this.store.blockSize;
    checkOpen();
    return 0;
  }

  public static final String getProductVersion() {
    return ProductVersion.version;
  }

  public final void setReadOnly(boolean value) {
    // Allowed only before open, and pushed through to an existing store.
    checkNotOpen();
    this.readOnly = value;
    if (this.store != null)
      ((DataStoreConnection)this.store).readOnly = value;
  }

  public final boolean isReadOnly() {
    if (this.store != null)
      return ((DataStoreConnection)this.store).readOnly;
    return this.readOnly;
  }

  public final void setTempDirName(String dirName) {
    // Unlike most settings, this one can change while open and is pushed to the store.
    if (this.store != null)
      ((DataStoreConnection)this.store).tempDirName = dirName;
    this.tempDirName = dirName;
  }

  public final String getTempDirName() {
    if (this.store != null)
      return ((DataStoreConnection)this.store).tempDirName;
    return this.tempDirName;
  }

  public final synchronized void setFileName(String name) {
    checkNotOpen();
    // Adds ".jds" unless it is already there, ignoring case: "orders" becomes "orders.jds" and
    // "A.JDS" stays as is. Null or empty names are stored unchanged.
    if (name != null && name.length() > 0 && !name.toLowerCase().endsWith(".jds"))
      name = String.valueOf(String.valueOf(name)).concat(".jds");
    this.fileName = name;
  }

  public final String getFileName() {
    return this.fileName;
  }

  public final String getUserName() {
    return this.userName;
  }

  final void checkWritable() {
    if (!canWrite())
      DataStoreException.throwReadOnly(((DataStoreConnection)this.store).fileName);
  }

  public final boolean canWrite() {
    // Needs rights bit 0x8 and a writable owner, so it needs the session made by open.
    return ((this.rights & 0x8) != 0 && !this.storeManager.isReadOnly());
  }

  private final String joinTables(String[] names) {
    // For example {"A", "B"} becomes "A;B", and an empty array gives an empty string.
    if (names != null) {
      FastStringBuffer fastStringBuffer = new FastStringBuffer();
      int i = 0;
      while (i < names.length) {
        fastStringBuffer.append(names[i]);
        i++;
        if (i < names.length)
          fastStringBuffer.append(';');
      }
      return fastStringBuffer.toString();
    }
    return null;
  }

  private final String[] splitTables(String list) {
    if (list != null) {
      // "*" stands for all tables
      if (list.startsWith("*"))
        return new String[0];
      // Tokens are counted first to size the array; StringTokenizer drops empty segments, so
      // "A;;B" gives {"A", "B"}.
      StringTokenizer counter = new StringTokenizer(list, ";");
      int count = 0;
      while (counter.hasMoreTokens()) {
        count++;
        counter.nextToken();
      }
      String[] names = new String[count];
      StringTokenizer tokenizer = new StringTokenizer(list, ";");
      int index = -1;
      while (tokenizer.hasMoreTokens()) {
        index++;
        names[index] = tokenizer.nextToken();
      }
      return names;
    }
    return null;
  }

  private final boolean containsTable(String[] names, String name) {
    if (names != null) {
      // An empty array matches every name; null matches none.
      if (names.length == 0)
        return true;
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(name))
          return true;
      }
    }
    return false;
  }

  public boolean isTableLockTable(String name) {
    return containsTable(this.tableLockNames, name);
  }

  public final String getTableLockTables() {
    return joinTables(this.tableLockNames);
  }

  public final void setTableLockTables(String tables) {
    // Ignored while a transaction is open, so the set in use cannot change partway through.
    if (!this.inTransaction)
      this.tableLockNames = splitTables(tables);
  }

  public final int getRights() {
    return this.rights;
  }

  public final String getPassword() {
    return "*******";
  }

  public final void setPassword(String newPassword) {
    // Allowed only before open; setUser assigns the field directly so that it also works while
    // open.
    checkNotOpen();
    this.password = newPassword;
  }

  public final void setUserName(String name) {
    boolean wasOpen = false;
    // An open connection is closed with the reopening flag and reopened under the new name.
    if (isOpen()) {
      wasOpen = true;
      closeInternal(true, false, null);
    }
    this.userName = name;
    if (wasOpen)
      open();
  }

  public final void setUser(DataStoreConnection other) {
    this.password = other.password;
    setUserName(other.userName);
  }

  final void checkOpen() {
    if (!this.open)
      DataStoreException.throwDatastoreNotOpen(this.fileName, this.userName);
  }

  final void checkNotOpen() {
    if (this.open)
      DataStoreException.throwDatastoreOpen(this.fileName);
  }

  public DataStoreConnection() {
    // Defaults: 30 second lock wait, 50 row locks, design mode from Beans, isolation level 2.
    this.lockWaitTime = 30000L;
    this.maxRow = 50;
    this.designMode = Beans.isDesignTime();
    this.txIsolation = 2;
  }
}
