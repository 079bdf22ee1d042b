package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;

import java.util.Locale;

/**
 * Store implementation for a data set that is opened through a base table store.
 */
class DataSetStore extends IndexRef implements StoreInternals, Store {
  /**
   * Bound at construction to the data set this store was opened for.
   */
  StorageDataSet dataSet;
  private int index;
  private int options;
  private int flags;
  /**
   * Row status is kept in the root store, which is this store itself when no root was given.
   */
  private IndexRef rootStore;
  /**
   * Schema, data monitor, connection and cursor blob store are all taken from this base store.
   */
  private IndexRef baseStore;
  /**
   * Set once the one-time initialization has run.
   */
  private boolean initialized;
  /**
   * Directory entry of the table the data is opened on, or null when the directory has none.
   */
  private StreamProperties tableEntry;

  /**
   * Returns the monitor of the connection, or of the engine's default
   * connection when this store has no connection.
   * @param sd the data set.
   * @return a monitor object.
   */
  public Object getOpenMonitor(StorageDataSet sd) {
    // Without its own connection the store falls back to the engine's default connection, so
    // callers always get a monitor.
    if (connection == null) {
      return storage.store.getSyncObject();
    }
    return connection.getSyncObject();
  }


  public void deleteDuplicates(StorageDataSet sd) {}

  /**
   * Implementation of StoreInternals.isSortable.
   * @param col the data set column.
   * @return true if the column is "sortable".
   */
  public final boolean isSortable(Column col) {
    return true;
  }

  public StorageDataSet getDuplicates(StorageDataSet sd) {
    return null;
  }

  public boolean exists(StorageDataSet sd) {
    return false;
  }

  public Store opening(StorageDataSet sd) {
    return this;
  }

  /**
   * Return the locale of the engine.
   * @return the data set locale.
   */
  public Locale getLocale() {
    return storage.getLocale();
  }


  /** Returns this object (which also implements Store). */
  public StoreInternals getStoreInternals() {return this;}

  /**
   * Return true if the store is the DataStore subclass.
   * @return true for DataStore subclass.
   */
  public boolean isDataStore() {return false;}

  /**
   * Determine if the store has been opened for read access only.
   * @param mixId the current mixed mode id string.
   * @return true if the data set is read only, false otherwise.
   */
  public boolean isReadOnly(String mixId) {
    return false;
  }

  /**
   * Implementation of StoreInternals.getDataMonitor.
   */
  public Object getDataMonitor() {
    // Shares the base store's monitor, so locking here serializes with the base table.
    return baseStore.getDataMonitor();
  }

  /**
   * Sets the status of a row in the root store.
   * @param cursorStamp the cursor stamp.
   * @param status the status.
   */
  public final void setStatus(long cursorStamp, int status) {
    // Status calls go to the root store, so nested stores share one status table keyed by cursor
    // stamp.
    rootStore.statusIndex.setStatus(cursorStamp, status);
  }

  /**
   * Get the status of a row in the root store.
   * @param cursorStamp the cursor stamp.
   * @return the status.
   */
  public final int getStatus(long cursorStamp) {
    return rootStore.statusIndex.getStatus(cursorStamp);
  }

  public void attach(StorageDataSet sd) {
  }

  /**
   * Not supported.
   */
  public StorageDataSet[] empty(StorageDataSet sd) {
    initOnce();
    return null;
  }

  /**
   * Not implemented.
   */
  public void rename(String oldName, String newName) {
    initOnce();
  }

  /**
   * Not implemented.
   */
  public void updateProperties(StorageDataSet sd) {}

  /**
   * Simply make sure the store is opened.
   */
  public void open() {
    initOnce();
  }

  /**
   * Implement the open method of the Store interface.  A non-negative fetch
   * mode is handed to the engine directly; otherwise a cursor is created on
   * the base store's table and the data is opened through the engine.
   * @param sd the data set.
   * @param mx the memory matrix.
   * @param mixedModeId the current mixed mode id string.
   * @param fetchMode the fetch mode.
   * @param aggs the aggregation manager.
   * @param isQuiet if true, do not fire events.
   */
  public MatrixData open(StorageDataSet sd, MatrixData mx, int mixedModeId,
                         int fetchMode, AggManager aggs, boolean isQuiet) {
    // Any fetch mode of zero or more skips the cursor, blob and lock setup below.
    if (fetchMode > -1) {
      return storage.openTable(connection, sd, mx, mixedModeId, fetchMode, aggs, isQuiet);
    }
    else {
      tableEntry =
          storage.directory.findStream(baseStore.context,
                                        sd.getStoreName(),index);
      // Only a table found in the catalog is bound; a missing table is left for the engine to
      // create.
      if (tableEntry != null) {
        storage.parseProperties(tableEntry,tableEntry.tableIdentifier,baseStore.context);
      }
      // When the default connection auto-creates, a missing table marks this connection created
      // and dirty. A store without its own connection has nothing to mark here.
      if (tableEntry==null && connection != null && storage.store.isAutoCreate()) {
        connection.created=true;
        connection.markDirty();
      }
      attach2(storage.openTableStore(sd, this, index, flags, options, isQuiet,
                                    baseStore.connection,
                                    baseStore.context));
      // Columns are set after the cursor exists, because the cursor's blob store is read next.
      initColumns(sd.getColumns());
      StreamWriter resultStore = ((Cursor)rowCache).rowCache;
      if(resultStore != null) {
        // Links the result blob store to the base cursor's, so blob reads can fall through to the
        // base table.
        resultStore.next = ((Cursor)baseStore.rowCache).rowCache;
      }

      String table = sd.getStoreName();
      RowLock key = null;
      LockContext storeCursor = null;
      if(connection != null) {
        key = new RowLock(table, 1);
        storeCursor = connection.openStream(table, key, 1, connection.openFlags,0);
        // The lock handle records the base store, not this one, as the store it guards; a store
        // without transactions gives none.
        if (storeCursor != null)
          storeCursor.store = baseStore;
      }
      // Initialization runs after the cursor and columns are set, and only on the first open.
      initOnce();
      return storage.openStore(connection,baseStore, this,
                                           storeCursor,key);
    }
  }

  /**
   * Determine if this store implements the canCalc method.
   * @return true if the store supports the canCalc method.
   */
  public boolean canCalc() {
    return false;
  }


  boolean needsRefresh() {
    return false;
  }

  /**
   * Runs the one-time initialization if it has not run yet.
   */
  boolean initOnce() {
    // Repeated calls do nothing; the return value is false either way.
    if(initialized)
      return false;

    initialized=true;
    initializeOnce();
    return false;
  }

  /**
   * Constructor for DataSetStore object.
   */
  DataSetStore(DataStoreConnection stc, TableOwner inp,
               IndexRef baseStore,
               IndexRef rootStore,
               StorageDataSet sd, int index, int flags, int options) {
    // Schema, name and data monitor are inherited from the base store and the data set.
    super(inp, baseStore.context, sd.getStoreName(),
          baseStore.getDataMonitor());
    connection=stc;
    this.baseStore = baseStore;
    // A null root makes this store its own root for row status.
    if(rootStore==null)
      this.rootStore = this;
    else
      this.rootStore=rootStore;
    this.flags = flags;
    this.options = options;
    this.index = index;
    dataSet = sd;
    // Stores of this kind are never resolvable.
    resolvable = false;
  }
}
