/*
 * Adapts a DataStoreConnection to the dataset layer's StoreInternals calls and also reacts to
 * shutdown of an attached DataStore. Most methods open the connection first and then pass the
 * request, together with the connection, to the connection's storeManager, which does the table
 * work. Duplicate rows for a table are kept in a separate table whose name is the table's store
 * name with "$DUPS$" appended; getDuplicates and deleteDuplicates both build that name. Equality
 * and hashing use the absolute path of the connection's file, so instances for the same file
 * compare equal.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.beans.Beans;
import java.util.Locale;

/**
 * Implements StoreInternals on top of a DataStoreConnection.
 */
public class Internals implements ShutdownListener, StoreInternals {
	// data store that is shut down by autoShutdown()
    DataStore dataStore;

	// connection through which the StoreInternals calls are made
    DataStoreConnection connection;

	// set through enableReadOnlyTx()
    static boolean readOnlyTx;

	/**
	 * implements ShutdownListener
	 */

    public final void autoShutdown() {
        DataStore store = this.dataStore;
        // Returns without action when no data store is attached, its auto-shutdown is off, or it
        // is already closed.
        if (store == null || !dataStore.isAutoShutdown() || dataStore.closed)
            return;
        // Outside design time the connection is rolled back before the store is closed.
        if (!Beans.isDesignTime())
            connection.rollback();
        store.closeStore(false, true);
    }

    /**
	 * implements com.borland.dx.dataset.StoreInternals
	 */
    
    public final boolean isSortable(Column column) {
        return true;
    }

    public static final void enableReadOnlyTx(boolean enable) {
        // readOnlyTx is static, so this setting applies to every instance at once.
        readOnlyTx = enable;
    }
    public static final void flush(DataStoreConnection connection) {
        connection.flushMatrix();
    }
    public Object getOpenMonitor(StorageDataSet paramStorageDataSet) {
        // The connection is opened before its sync object is returned.
        this.connection.open();
        return this.connection.getSyncObject();
    }

	/**
	 * deleteDuplicates() deletes the duplicates data matrix from
	 * the data store.
	 * <p>
	 * @param ds DataSet with key.
	 */
    public void deleteDuplicates(StorageDataSet ds) {
        // Must match the name getDuplicates builds; the table is closed before it is deleted.
        String dupName = ds.getStoreName() + "$DUPS$";
        connection.storeManager.closeTable(connection, dupName);
        connection.storeManager.deleteTable(connection, dupName);
    }

    public StorageDataSet getDuplicates(StorageDataSet ds) {
        String dupName = ds.getStoreName() + "$DUPS$";

        // Returns null when there is no duplicates table rather than creating one.
        if (!connection.storeManager.tableExists(connection, dupName, -32768))
            return null;
        TableDataSet dups = new TableDataSet();
        dups.setStore(connection);
        dups.setStoreName(dupName);
        dups.open();
        return dups;
        
    }

    public final boolean findListener(ShutdownListener l) {
        // Because equals compares file paths, an Internals for the same absolute file also counts
        // as found, not only this instance.
        return connection.storeManager.listeners.contains(l);
    }

    /**
     * The Internals of connections to the same store file are equal, so a connection that opens
     * finds the store already open for its file (findListener, DataStoreConnection.open).
     */
    public boolean equals(Object o) {
        if (!(o instanceof Internals)) {
            return false;
        }
        String name = connection.getFileName();
        String other = ((Internals) o).connection.getFileName();
        // Identity always matches; otherwise both file names must be non-null and resolve to equal
        // absolute files, so an instance without a file name equals only itself.
        return o == this || name != null && other != null
            && BlockStream.getAbsoluteFile(name).equals(BlockStream.getAbsoluteFile(other));
    }

    public int hashCode() {
        String name = connection.getFileName();
        // A null file name hashes to 0, which stays consistent with equals.
        return name == null ? 0 : BlockStream.getAbsoluteFile(name).hashCode();
    }

    public void wakeUp() {
        if (dataStore != null) {
            dataStore.wakeUp();
        }
    }

    public Locale getLocale () {
        if(connection.storeManager != null)
            return connection.storeManager.getLocale();
        else
            return null;
    }

    public boolean isDataStore () { return connection.isRemote(); }

    public boolean isReadOnly (String unqualifiedTableName) {
        // The table name is not consulted; the result is read-only when bit 8 of the connection's
        // rights is clear or the store manager reports read-only.
        int rights = connection.getRights();
        if ( (rights & 8) == 0
        || connection.storeManager.isReadOnly() )
            return true;
        else
            return false;
    }

    public boolean exists (StorageDataSet ds) {
        connection.open();
        return connection.storeManager.tableExists(connection, ds.getStoreName(), -32768);
    }

    public StorageDataSet[] empty(StorageDataSet ds) {
        connection.open();
        return connection.storeManager.emptyTable(connection, ds);
    }

    public void rename(String oldName, String newName) {
    	connection.storeManager.renameTable(connection, oldName, newName);
    }

    public void updateProperties(StorageDataSet ds) {
        // The write lock is taken before the stored properties are changed.
        connection.acquireWriteLock();
        connection.storeManager.updateProperties(connection, ds);
    }

    public void attach(StorageDataSet ds) {
        connection.notifyDesigner(ds);
    }

    public MatrixData open(StorageDataSet ds, MatrixData data, int requiredRights, int rowTimeout, AggManager aggManager, boolean enableFilterOnServer) {
        connection.open();
        // openTable runs while holding the connection's monitor, after the connection has been
        // opened.
        synchronized (connection) {
            return connection.storeManager.openTable(connection, ds, data, requiredRights, rowTimeout, aggManager, enableFilterOnServer);
        }
    }

    public void open() {
       connection.open();
    }
    /**
     * dataStore stays null until it is assigned; until then autoShutdown and wakeUp do nothing.
     */
    Internals(DataStoreConnection connection) {
        this.connection = connection;
    }
}
