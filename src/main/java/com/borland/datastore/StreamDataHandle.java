/*
 * Wraps a CursorEvent as MatrixData so that calls on a table run under the owning
 * DataStoreConnection's locks. Most forwarding methods follow one order: set the table lock state
 * (beginOperation, acquireLock or beginUpdate), optionally lock a row, take the connection lock
 * through lockManager, call storeData, and finish with endOperation or releaseLock. endOperation
 * writes a completion entry to the transaction log before unlocking, while releaseLock only
 * unlocks. The RowLock in state is replaced each time setLockState obtains a new one, and lockRow
 * counts row locks per connection lock round through pendingLevel.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
MatrixData wrapper for a table opened through a DataStoreConnection.
Most calls are forwarded to the wrapped data while the connection's
table and row locks are taken and released around them.
*/

class StreamDataHandle extends MatrixData {
    /**
     * Holds the connection.lockCount seen by the last lockRow call; a different value starts a new
     * round and resets pendingLevel.
     */
    private int connectionStamp;
    private boolean closed;
    CursorEvent storeData;
    LockContext lockManager;
    DataStoreConnection connection;
    /**
     * Holds the result of connection.isTableLockTable for the index name, fixed at construction.
     * When true, needsRowLock returns false, and inside a transaction currentLockFlags returns its
     * fixed mask.
     */
    private boolean tableLockTable;
    /**
     * Holds the current lock state, replaced by whatever lockManager.acquireRowLock returns. A
     * mask of 0 means no table lock state has been set yet.
     */
    private RowLock state;
    IndexRef indexData;
    /**
     * Compared against connection.maxRow in lockRow and reset to 0 whenever the connection's
     * lockCount changes.
     */
    int pendingLevel;
    /**
     * While true, setLockState leaves the held state unchanged.
     */
    private boolean inTransaction;
    StoreDispatcher context;

    public int[] getRequiredOrdinals() {
        return indexData.getRequiredOrdinals();
    }

    /**
     * Synchronized on connection, the same object getDataMonitor returns, so callers holding that
     * monitor exclude these reads. Reads like this end with releaseLock and log no completion
     * entry.
     */
    public final void getOriginalVariant(long row, int column, Variant value) {
        synchronized (connection) {
            beginOperation();
            storeData.getOriginalVariant(row, column, value);
            releaseLock();
        }
    }

    public void updateProperties(StorageDataSet propertySet) {
        storeData.updateProperties(propertySet);
    }

    public MatrixData getData() {
        return storeData;
    }

    /**
     * The data set is registered on indexData, not on storeData.
     */
    public final void addDataSet(DataSet set) {
        beginOperation();
        indexData.addDataSet(set);
        releaseLock();
    }

    public void setCalcNames(String aggRecalcName, String recalcName) {
        storeData.setCalcNames(aggRecalcName, recalcName);
    }

    public String getCalcAggFieldsName() {
        return storeData.getCalcAggFieldsName();
    }

    public String getCalcFieldsName() {
        return storeData.getCalcFieldsName();
    }

    public void notifyRecalc(StorageDataSet set) {
        beginOperation();
        storeData.notifyRecalc(set);
        endOperation();
    }

    public boolean needsRecalc(StorageDataSet set) {
        return storeData.needsRecalc(set);
    }

    /**
     * The first attempt opens the index without forcing. Only when it yields null is the state
     * raised to the fixed mask, marked granted, the connection set retryPending, and the open
     * retried with forceCommit. The result is wrapped in a TransactionalDirectIndex that shares
     * this handle's state.
     */
    public DirectIndex openIndex(DataSet set, boolean forceCommit) {
        lockManager.acquireLock(connection);
        storeData.resetHook();
        DirectIndex index = storeData.openIndex(set, false);
        if (index == null) {
            try {
                setLockState(134758721, true);
                state.granted = true;
                connection.retryPending = true;
                index = storeData.openIndex(set, forceCommit);
            } finally {
                // Unlocks the connection when the retry produced no index, including when it threw
                // before assigning one.
                if (index == null) {
                    lockManager.unlockConnection(connection, false);
                }
            }
        }
        TransactionalDirectIndex idx = new TransactionalDirectIndex(connection, this, indexData, storeData, index, state);
        endOperation();
        return idx;
    }

    /**
     * Takes the update lock state and then the connection's write lock before the index is
     * dropped.
     */
    public void dropIndex(DataSet set) {
        beginUpdate();
        connection.acquireWriteLock();
        storeData.dropIndex(set);
        endOperation();
    }

    public void dropAllIndexes() {
        beginUpdate();
        connection.acquireWriteLock();
        storeData.dropAllIndexes();
        endOperation();
    }

    public void addIndex(DirectIndex index, int mode) {
        beginUpdate();
        storeData.addIndex(index, mode);
        endOperation();
    }

    public void deleteRow(long row) {
        // acquireLock sets the table state only if none is held. The row lock is taken with
        // waiting before the connection lock is acquired.
        acquireLock(3);
        if (needsRowLock()) {
            lockRow(row, false, true);
        }
        lockManager.acquireLock(connection);
        state.granted = true;
        storeData.deleteRow(row);
        endOperation();
    }

    public long insertRow(ReadRow row, RowVariant[] variants, int mode) {
        beginOperation();
        // granted is set before the insert, and the new row can be locked only after storeData
        // returns its id.
        state.granted = true;
        long newRow = storeData.insertRow(row, variants, mode);
        if (needsRowLock()) {
            lockRow(newRow, false, true);
        }
        endOperation();
        return newRow;
    }

    public void updateRow(long row, Variant[] values, RowVariant[] variants, Column[] columns) {
        // The edited row is locked as updateStoreRow and deleteRow lock theirs.
        acquireLock(4);
        if (needsRowLock()) {
            lockRow(row, false, true);
        }
        lockManager.acquireLock(connection);
        state.granted = true;
        storeData.updateRow(row, values, variants, columns);
        endOperation();
    }

    public void emptyRow(long row) {
        beginOperation();
        storeData.emptyRow(row);
        endOperation();
    }

    public long replaceLoadedRow(long row, ReadWriteRow source, RowVariant[] variants, int mode) {
        beginOperation();
        long newRow = storeData.replaceLoadedRow(row, source, variants, mode);
        endOperation();
        return newRow;
    }

    public void resetPendingStatus(boolean state) {
        beginOperation();
        storeData.resetPendingStatus(state);
        endOperation();
    }

    public void resetPendingStatus(long row, boolean state) {
        beginOperation();
        storeData.resetPendingStatus(row, state);
        endOperation();
    }

    public void recalc(StorageDataSet set, AggManager aggManager) {
        beginOperation();
        storeData.recalc(set, aggManager);
        endOperation();
    }

    public InternalRow getInternalReadRow(StorageDataSet set) {
        return storeData.getInternalReadRow(set);
    }

    public void clearInternalReadRow() {
        beginOperation();
        storeData.clearInternalReadRow();
        releaseLock();
    }

    public void getUpdatedRows(StorageDataSet set, DataSetView view) {
        beginOperation();
        storeData.getUpdatedRows(set, view);
        endOperation();
    }

    public void getDeletedRows(StorageDataSet set, DataSetView view) {
        beginOperation();
        storeData.getDeletedRows(set, view);
        endOperation();
    }

    public void getInsertedRows(StorageDataSet set, DataSetView view) {
        beginOperation();
        storeData.getInsertedRows(set, view);
        endOperation();
    }

    public int getUpdatedRowCount() {
        beginOperation();
        int count = storeData.getUpdatedRowCount();
        endOperation();
        return count;
    }

    public int getDeletedRowCount() {
        beginOperation();
        int count = storeData.getDeletedRowCount();
        endOperation();
        return count;
    }

    public int getInsertedRowCount() {
        beginOperation();
        int count = storeData.getInsertedRowCount();
        endOperation();
        return count;
    }

    public void freeFetchIndex() {
        beginOperation();
        storeData.freeFetchIndex();
        endOperation();
    }

    public DirectIndex[] getIndices() {
        return storeData.getIndices();
    }

    public boolean indexExists(SortDescriptor descriptor, RowFilterListener filter) {
        beginOperation();
        boolean exists = storeData.indexExists(descriptor, filter);
        endOperation();
        return exists;
    }

    /**
     * Unlike dropIndex(DataSet), this overload starts with beginOperation rather than beginUpdate
     * before taking the write lock.
     */
    public boolean dropIndex(SortDescriptor index, Locale loc, RowFilterListener filter, int start, int end) {
        beginOperation();
        connection.acquireWriteLock();
        boolean rc = storeData.dropIndex(index, loc, filter, start, end);
        endOperation();
        return rc;
    }

    public boolean canCalc() {
        return storeData.canCalc();
    }

    public void setLoadCancel(StorageDataSet set, LoadCancel cancel) {
        beginOperation();
        storeData.setLoadCancel(set, cancel);
        releaseLock();
    }

    public void cancelOperation() {
        beginOperation();
        storeData.cancelOperation();
        endOperation();
    }

    /**
     * Returns the connection, which is the monitor the synchronized reads in this class lock on.
     */
    public Object getDataMonitor() {
        return connection;
    }

    public final MatrixData setColumns(StorageDataSet set, Column[] columns) {
        beginOperation();
        MatrixData data = storeData.setColumns(set, columns);
        endOperation();
        return data;
    }

    /**
     * lockManager.mutated marks a close already in progress. A nested call skips locking and calls
     * storeData directly, while the outer call holds the storage monitor and the connection lock
     * and always clears the flag in finally.
     */
    public MatrixData closeDataSet(StorageDataSet set, int columnCount, AggManager manager, StorageDataSet aggSet,
                                   int levels, boolean force) {
        MatrixData data;
        if (!lockManager.mutated) {
            try {
                synchronized (storeData.storage) {
                    lockManager.acquireLock(connection);
                    lockManager.mutated = true;
                    data = storeData.closeDataSet(set, columnCount, manager, aggSet, levels, force);
                }
                endOperation();
            } finally {
                lockManager.mutated = false;
            }
        } else {
            data = storeData.closeDataSet(set, columnCount, manager, aggSet, levels, force);
        }
        return data;
    }

    public boolean getNeedsRestructure() {
        beginOperation();
        boolean restructured = storeData.getNeedsRestructure();
        releaseLock();
        return restructured;
    }

    public void commitRestructure(StorageDataSet set) {
        beginUpdate();
        storeData.commitRestructure(set);
        endOperation();
    }

    /**
     * Preparing a restructure takes both the update state and the write lock; commitRestructure
     * and restructure take only the update state.
     */
    public void prepareRestructure(StorageDataSet set) {
        beginUpdate();
        connection.acquireWriteLock();
        storeData.prepareRestructure(set);
        endOperation();
    }

    public void moveColumn(int from, int to) {
        beginOperation();
        storeData.moveColumn(from, to);
        endOperation();
    }

    public void changeColumn(int pos, Column oldCol, Column newCol) {
        beginOperation();
        storeData.changeColumn(pos, oldCol, newCol);
        endOperation();
    }

    public void dropColumn(int pos) {
        beginOperation();
        storeData.dropColumn(pos);
        endOperation();
    }

    public void addColumn(Column column) {
        beginOperation();
        storeData.addColumn(column);
        endOperation();
    }

    public MatrixData restructure(StorageDataSet set, CalcFieldsListener listener, CalcAggFieldsListener aggListener) {
        beginUpdate();
        MatrixData data = storeData.restructure(set, listener, aggListener);
        endOperation();
        return data;
    }

    public final boolean validColumnType(Column column) {
        return storeData.validColumnType(column);
    }

    public final boolean copyStreams() {
        return false;
    }

    public void setStatus(long row, int status) {
        beginOperation();
        storeData.setStatus(row, status);
        endOperation();
    }

    public int getStatus(long row) {
        synchronized (connection) {
            beginOperation();
            int status = storeData.getStatus(row);
            releaseLock();
            return status;
        }
    }

    public int getOriginalRowId(long rowId) {
        beginOperation();
        int originalRowId = storeData.getOriginalRowId(rowId);
        releaseLock();
        return originalRowId;
    }

    public void setResolved(long row, boolean resolved) {
        beginOperation();
        storeData.setResolved(row, resolved);
        endOperation();
    }

    public void getOriginalRow(long row, Variant[] values) {
        synchronized (connection) {
            beginOperation();
            storeData.getOriginalRow(row, values);
            releaseLock();
        }
    }

    public void getModifiedRows(DataSet destination, DataSet mainSet, DataSet loadTreeSet) {
        beginOperation();
        storeData.getModifiedRows(destination, mainSet, loadTreeSet);
        endOperation();
    }

    public final int getRowCount() {
        synchronized (connection) {
            beginOperation();
            int count = storeData.getRowCount();
            releaseLock();
            return count;
        }
    }

    public void getDeletedRows(DataSet destination) {
        beginOperation();
        storeData.getDeletedRows(destination);
        endOperation();
    }

    /**
     * Reads lock the row with nomask true, which lockRow acts on only when the connection's
     * txIsolation is not 1.
     */
    public void getRowData(long row, Variant[] values) {
        synchronized (connection) {
            acquireLock(1);
            if (needsRowLock()) {
                lockRow(row, true, true);
            }
            lockManager.acquireLock(connection);
            storeData.getRowData(row, values);
            releaseLock();
        }
    }

    public final void getVariant(long row, int column, Variant output) {
        synchronized (connection) {
            beginOperation();
            storeData.getVariant(row, column, output);
            releaseLock();
        }
    }

    public void openData(StorageDataSet set, boolean cancel) {
        beginOperation();
        storeData.openData(set, cancel);
        releaseLock();
    }

    public void updateStoreRow(long row, RowVariant[] variants, Column[] columns) {
        acquireLock(4);
        // The row lock is skipped when connection.syncOnOpen is set. The call ends with
        // releaseLock, so no completion entry is logged.
        if (!connection.syncOnOpen && needsRowLock()) {
            lockRow(row, false, true);
        }
        lockManager.acquireLock(connection);
        storeData.updateStoreRow(row, variants, columns);
        releaseLock();
    }

    public final void removeDataSet(DataSet set) {
        beginOperation();
        indexData.removeDataSet(set);
        releaseLock();
    }

    /**
     * Runs the verifier's retry loop while the connection lock is held and returns its result.
     */
    final int verifyStream(StreamVerifier verifier) {
        beginOperation();
        int rc = verifier.runWithRetry();
        releaseLock();
        return rc;
    }

    public IndexData getIndexData() {
        return indexData;
    }

    public boolean isEmpty() {
        beginOperation();
        boolean empty = storeData.isEmpty();
        endOperation();
        return empty;
    }

    /**
     * The completion entry is written before unlocking, so it is logged while the connection is
     * still locked.
     */
    private final void endOperation() {
        connection.txLog.logActionComplete();
        releaseLock();
    }

    final void releaseLock() {
        lockManager.unlockConnection(connection, false);
    }

    /**
     * Sets the state from connection.lockMaskFor(nomask) only when no state is held. It does not
     * take the connection lock, so callers follow it with lockManager.acquireLock after any row
     * lock.
     */
    final void acquireLock(int nomask) {
        if (state.mask == 0) {
            setLockState(connection.lockMaskFor(nomask), true);
        }
    }

    /**
     * Unlike acquireLock, this applies the given mask even when a state is already held, subject
     * to setLockState's upgrade rule, and then takes the connection lock.
     */
    final void lockForStatus(int nomask) {
        setLockState(nomask, true);
        lockManager.acquireLock(connection);
    }

    /**
     * Uses currentLockFlags only for this handle's first lock state, then always takes the
     * connection lock. Each call is paired with endOperation or releaseLock.
     */
    final void beginOperation() {
        if (state.mask == 0) {
            setLockState(currentLockFlags(), true);
        }
        lockManager.acquireLock(connection);
    }

    /**
     * By operator precedence the body runs when the handle is outside a transaction and nomask is
     * false, or whenever connection.txIsolation is not 1. On fallback, setLockState gets one of
     * two fixed masks chosen by inTransaction, with wait passed as the save flag.
     */
    final void lockRow(long row, boolean nomask, boolean wait) {
        if (!inTransaction && !nomask || connection.txIsolation != 1) {
            // A new lockCount on the connection starts a fresh round of row locks for this handle.
            if (connectionStamp != connection.lockCount) {
                connectionStamp = connection.lockCount;
                pendingLevel = 0;
            }
            // too many row locks in this round: fall back to a table lock
            if (pendingLevel > connection.maxRow) {
                if (!inTransaction) {
                    setLockState(572670016, wait);
                } else {
                    setLockState(84231493, wait);
                }
            } else {
                lockManager.lockRow(connection, this, row, nomask, wait);
            }
        }
    }

    /**
     * Sets the new mask without saving, under the connection monitor. indexData.cursor points at
     * this handle only while row locks are needed and is cleared otherwise.
     */
    final void updateIndexLock(int newMask) {
        synchronized (connection) {
            setLockState(newMask, false);
            if (needsRowLock()) {
                indexData.cursor = this;
            } else {
                indexData.cursor = null;
            }
        }
    }

    /**
     * Returns false when tableLockTable is set. Otherwise row locks are skipped when every bit of
     * 0x22220000 is held (572653568 is that value) or when the mask is exactly 84213760; every
     * other state needs them.
     */
    private final boolean needsRowLock() {
        if (!tableLockTable) {
            int baseMask = (state.mask & 0x22220000);
            if (baseMask == 572653568) {
                return false;
            } else if (state.mask == 84213760) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // upgrades the held lock only when the request adds bits to the upper half of the mask
    private final void setLockState(int mask, boolean save) {
        if (!inTransaction) {
            int v = state.mask;
            if (v == 0) {
                state = lockManager.acquireRowLock(connection, state, mask, save);
            } else if (((v | mask) & 0xffFF0000) != (v & 0xffFF0000)) {
                // The new mask keeps the union of the upper 16 bits and the intersection of the
                // lower 16. For example, v 0x00010003 with mask 0x00020001 gives 0x00030001, while
                // mask 0x00010001 adds no upper bit and leaves v as is.
                state = lockManager.acquireRowLock(connection, state, (v | mask) & 0xffFF0000 | v & mask & 0xffFF, save);
            }
        } else {
            // Inside a transaction the call to currentLockFlags changes nothing, and the held
            // state is kept.
            currentLockFlags();
        }
    }

    /**
     * Marks the connection retryPending and raises the state to the fixed update mask before
     * beginOperation, which then takes the connection lock.
     */
    private final void beginUpdate() {
        connection.retryPending = true;
        setLockState(572670016, true);
        state.granted = true;
        beginOperation();
    }

    /**
     * Returns the fixed mask only for a tableLockTable handle inside a transaction; otherwise it
     * returns the connection's readLockMaskA.
     */
    final int currentLockFlags() {
        if (inTransaction && tableLockTable) {
            return 84231493;
        }
        return connection.readLockMaskA;
    }

    StreamDataHandle(DataStoreConnection connection, IndexRef indexData, CursorEvent storeData, LockContext manager,
                     RowLock state) {
        this.connection = connection;
        this.storeData = storeData;
        this.indexData = indexData;
        this.lockManager = manager;
        this.state = state;
        context = connection.store.dispatcher;
        // The cast requires indexData to also be a CursorEvent, and its indexName decides
        // tableLockTable once, here.
        tableLockTable = connection.isTableLockTable(((CursorEvent) indexData).indexName);
        // Points the lock manager's rowHolder at this table's index data.
        manager.rowHolder = indexData;
    }
}
