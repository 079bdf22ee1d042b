/*
 * Wraps one table's row store together with its secondary sorted indexes, its matrix views and
 * three change-tracking index streams (insert, update and delete), and routes every row write
 * through them. openData attaches the row store, derives the read-only and resolvable flags and
 * runs initializeOnce, which creates the status index and the shared RowSlot state; the row
 * methods depend on both. Each mutating method checks readOnly, opens the change index it needs
 * only on first use, fills the state slot before calling into the row store, and flushes storage
 * whenever store.maxSize is non-zero. Restructuring is a three-step sequence: prepareRestructure
 * builds indexMap, restructure reloads the rows through it, and commitRestructure writes it into
 * the stream properties.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * Most of the state it works on (rowStore, rowCache, storage, indexMap, indexes, indexesLength,
 * the insert, update and delete indexes, resolvable, saveOriginal, indexUpdateCount) is inherited
 * and is read and written directly through super or this.
 */
class IndexRef extends CursorEvent {
    StreamDataHandle cursor;
    DataStoreConnection connection;
    ContextHolder context;
    /**
     * When true, storeRowChanges runs uniqueCheck on every secondary index before the row is
     * written.
     */
    boolean checkUnique;
    DataSetChain descriptor;
    /**
     * Set in openData when the row store's manager owner has the store's own id; it forces
     * readOnly true, and bindConnection keeps it true for any connection.
     */
    private boolean sharedStore;
    private boolean readOnly;
    /**
     * Non-null only while createSortedIndex is sorting, so cancelOperation has something to
     * cancel.
     */
    private Table sortLoader;
    /**
     * Non-null only while restructure is loading; the finally block there clears it.
     */
    private StoreLoader restructureLoader;
    private int currentRow = -1;
    /**
     * Key of the last row positioned by fetchRow.
     */
    private long lastRowKey;
    private boolean closing;
    /**
     * Guards initializeOnce; release clears it so the next initializeOnce runs its setup again.
     */
    boolean opened;
    /**
     * Delete-stream view built by openDeleteIndex; attachMap keeps its indexMap in step with this
     * one.
     */
    private DataSetStore deleteView;
    /**
     * Update-stream view built by openUpdateIndex; the original values that getOriginalVariant and
     * getOriginalRow return are read from it.
     */
    private DataSetStore updateView;
    /**
     * Handle on the delete stream, set by openIndexView; setStatus sends statuses with bit 1 set
     * here.
     */
    IndexedDataView deleteStatusIndex;
    /**
     * Created once by resetHook, and returned by createIndex and findIndex for index types 1 and 2
     * and for requests with neither a sort nor a filter.
     */
    IndexedDataView statusIndex;
    /**
     * Key of the row being inserted, set by insertRow and finishInsert.
     */
    long rowKey;
    /**
     * Row that insertRow was given; finishInsert clears it.
     */
    ReadRow sourceRow;
    /**
     * Buffer that restoreStoreRow creates on first use and reuses; release drops it.
     */
    RowVariant[] originalVariants;
    /**
     * Per-row slot created by createLockState; its flags and values are filled in before each row
     * store call that applies a change.
     */
    RowSlot state;
    /**
     * Single matrix built on demand by getExtraMatrix and released by closeExtraMatrix.
     */
    IndexDefinition extraMatrix;
    /**
     * Matrix views matched by column layout; the array is copied on every add and remove, and null
     * means there are none.
     */
    IndexDefinition[] matrixViews;

    /**
     * Resolvability requires both indexing support (always true in this class) and a resolvable
     * data set, and it decides whether the change indexes are opened and filled.
     */
    public void updateProperties(StorageDataSet dataSet) {
        this.resolvable = this.supportsIndexing() && dataSet.isResolvable();
    }

    /**
     * Asks each store in turn whether the event can attach to it: the main row store, every
     * secondary index, the extra matrix, the matrix views, then the insert, update and delete
     * indexes; it returns true at the first success. A change index that is not yet open is opened
     * here when the event's connection reports that its stream exists, so this check can open
     * indexes as a side effect.
     */
    final boolean isRowInUse(Event event) {
        if (super.rowStore.tryAttach(event)) {
            return true;
        } else {
            int i;
            for(i = 0; i < this.indexesLength; ++i) {
                if (((SortedIndex)this.indexes[i]).rowStore.tryAttach(event)) {
                    return true;
                }
            }

            if (this.extraMatrix != null && ((CursorEvent)this.extraMatrix).rowStore.tryAttach(event)) {
                return true;
            } else {
                if (this.matrixViews != null) {
                    for(i = 0; i < this.matrixViews.length; ++i) {
                        if (((CursorEvent)this.matrixViews[i]).rowStore.tryAttach(event)) {
                            return true;
                        }
                    }
                }

                DataStoreConnection eventConnection = event.connection;
                // Opening only when hasStream is true keeps this check from building an insert
                // index for a table that never had one.
                if (this.insertIndex == null && eventConnection.hasStream(super.indexName, -16381)) {
                    this.openPersistentIndex(4);
                }

                if (this.insertIndex != null && ((SortedIndex)this.insertIndex).rowStore.tryAttach(event)) {
                    return true;
                } else {
                    if (this.updateIndex == null && eventConnection.hasStream(super.indexName, -16380)) {
                        this.openPersistentIndex(2);
                    }

                    if (this.updateIndex != null && ((IndexedDataView)this.updateIndex).rowStore.tryAttach(event)) {
                        return true;
                    } else {
                        if (this.deleteIndex == null && eventConnection.hasStream(super.indexName, -16382)) {
                            this.openPersistentIndex(1);
                        }

                        return this.deleteIndex != null && ((IndexedDataView)this.deleteIndex).rowStore.tryAttach(event);
                    }
                }
            }
        }
    }

    /**
     * Renames the column in the stored metadata of every store that holds row columns, so that all
     * indexes and views keep resolving the column by its new name.
     */
    final void renameColumn(String oldName, String newName) {
        int i;
        for(i = 0; i < this.indexesLength; ++i) {
            RowSetImpl store = ((SortedIndex)this.indexes[i]).rowStore;
            super.storage.renameColumn(this.connection, store, oldName, newName);
        }

        if (this.extraMatrix != null) {
            super.storage.renameColumn(this.connection, ((CursorEvent)this.extraMatrix).rowStore, oldName, newName);
        }

        if (this.matrixViews != null) {
            for(i = 0; i < this.matrixViews.length; ++i) {
                super.storage.renameColumn(this.connection, ((CursorEvent)this.matrixViews[i]).rowStore, oldName, newName);
            }
        }

        // Opening the update and delete indexes first makes their stored columns get renamed too,
        // even when nothing has used them yet.
        this.openPersistentIndex(2);
        if (this.updateIndex != null) {
            super.storage.renameColumn(this.connection, ((IndexedDataView)this.updateIndex).rowStore, oldName, newName);
        }

        this.openPersistentIndex(1);
        if (this.deleteIndex != null) {
            super.storage.renameColumn(this.connection, ((IndexedDataView)this.deleteIndex).rowStore, oldName, newName);
        }

    }

    /**
     * Requires prepareRestructure to have created indexMap; the new column is validated first, and
     * then its mapping at ordinal is updated.
     */
    public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
        checkColumn(newColumn);
        super.indexMap.updateColumn(ordinal, newColumn, this);
    }

    /**
     * Returns null when the row store, its page buffer or that buffer's metadata is absent.
     */
    public final String getStoreClassName() {
        return super.rowStore != null && super.rowStore.pageBuffer != null && super.rowStore.pageBuffer.metaData != null ? super.rowStore.pageBuffer.metaData.className : null;
    }

    private void attachIndex(CursorEvent owner, DirectIndex index, int indexType) {
        this.addIndex(index, indexType);
    }

    public void addIndex(DirectIndex index, int indexType) {
        super.addIndex(index, indexType);
    }

    /**
     * True exactly when an indexMap is present, which prepareRestructure creates.
     */
    public boolean getNeedsRestructure() {
        return super.indexMap != null;
    }

    /**
     * Writes the pending column map into the store's stream properties as keyFormat, then lets
     * storage apply the restructure; when no properties exist for the store name,
     * throwInvalidDirectoryAttributes is called first.
     */
    public void commitRestructure(StorageDataSet dataSet) {
        String storeName = dataSet.getStoreName();
        StreamProperties properties = super.storage.getStreamProperties(this.context, storeName);
        if (properties == null) {
            DataStoreException.throwInvalidDirectoryAttributes(storeName);
        }

        properties.keyFormat = super.indexMap;
        super.storage.commitRestructure(this.connection, dataSet, this, properties);
    }

    /**
     * One map per data set: a repeated call for the same data set reuses the existing map, while a
     * call for a different data set throws through throwCannotRestructure.
     */
    public void prepareRestructure(StorageDataSet dataSet) {
        if (super.indexMap == null) {
            super.indexMap = new ColumnMap(dataSet);
        } else if (super.indexMap.dataSet != dataSet) {
            DataStoreException.throwCannotRestructure();
        }

    }

    /**
     * Also installs the connection as the monitor.
     */
    final void bindConnection(DataStoreConnection connection) {
        this.connection = connection;
        super.monitor = connection;
        // A store without a log has no context (TableOwner.newContext).
        if (connection != null) {
            // Bit 8 of the connection rights grants write access.
            this.readOnly = this.sharedStore || (connection.getRights() & 8) == 0;
            // The context's table follows the bound connection's transaction log and is cleared
            // when the connection is unbound.
            if (this.context != null) {
                this.context.table = connection.txLog;
            }
        } else if (this.context != null) {
            this.context.table = null;
        }

    }

    final Column[] getColumnsCopy() {
        return this.descriptor.getDataSet().cloneColumns();
    }

    final DirectIndex getInsertIndex() {
        return this.insertIndex;
    }

    /**
     * A descending sort first drops its ascending counterpart, because createSortedIndex backs an
     * unnamed descending sort with an ascending index. It then tries the in-memory index list and
     * falls back to the stored index when that finds nothing.
     */
    public final boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int options) {
        if (sort != null && sort.isDescending()) {
            this.dropIndex(this.cloneAscending(sort), locale, filter, indexType, options);
        }

        if (super.dropIndex(sort, locale, filter, indexType, options)) {
            return true;
        } else {
            return super.storage.dropIndex(this.connection, this.descriptor.storeName, sort, filter);
        }
    }

    /**
     * Frees the fetch index only when storage finds one under this index name.
     */
    public void freeFetchIndex() {
        RowSetImpl store = super.storage.findFetchIndex(super.indexName, this);
        if (store != null) {
            super.storage.freeFetchIndex(this.connection, super.indexName, store);
        }

    }

    /**
     * Each field is copied to a local before its null check, so a loader that the finally block of
     * restructure or createSortedIndex clears in between is still cancelled without a null
     * dereference.
     */
    public void cancelOperation() {
        StoreLoader loader = this.restructureLoader;
        if (loader != null) {
            loader.cancelLoad();
        }

        Table sorter = this.sortLoader;
        if (sorter != null) {
            sorter.cancelLoad();
        }

    }

    /**
     * Reloads every row through the current indexMap with the given calc listeners, flushes the
     * store, and always clears restructureLoader so cancelOperation no longer reaches a finished
     * load.
     */
    public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
        try {
            this.restructureLoader = new StoreLoader();
            this.restructureLoader.loadData(dataSet, this, super.indexMap, calcListener, aggListener);
            super.storage.flushStore();
        } finally {
            this.restructureLoader = null;
        }

        return null;
    }

    /**
     * Does nothing until both a row store and a connection are present; otherwise the row number
     * reaches every secondary index, each open change index, every matrix view and the extra
     * matrix before the inherited handling runs.
     */
    void noteRow(int row) {
        if (super.rowStore != null && this.connection != null) {
            int i;
            for(i = 0; i < this.indexesLength; ++i) {
                this.indexes[i].note(row);
            }

            if (this.insertIndex != null) {
                this.insertIndex.note(row);
            }

            if (this.deleteIndex != null) {
                this.deleteIndex.note(row);
            }

            if (this.updateIndex != null) {
                this.updateIndex.note(row);
            }

            if (this.matrixViews != null) {
                for(i = 0; i < this.matrixViews.length; ++i) {
                    this.matrixViews[i].noteRow(row);
                }
            }

            if (this.extraMatrix != null) {
                this.extraMatrix.noteRow(row);
            }

            super.noteRow(row);
        }

    }

    /**
     * Clearing opened lets a later initializeOnce rebuild the state; the indexes, views and extra
     * matrix are closed before the inherited release runs.
     */
    void release() {
        this.originalVariants = null;
        this.opened = false;
        this.closeIndexes();
        this.closeMatrixViews();
        this.closeExtraMatrix();
        super.release();
    }

    /**
     * Reads through updateView, so openUpdateIndex must already have run.
     */
    public final void getOriginalVariant(long rowId, int ordinal, Variant value) {
        this.updateView.getOriginalVariant(rowId, ordinal, value);
    }

    /**
     * Fills values from the update view's stored copy of the row; restoreStoreRow opens that view
     * before calling this.
     */
    public final void getOriginalRow(long rowId, Variant[] values) {
        this.updateView.getRowData(rowId, values);
    }

    /**
     * The view is bound to the caller's data set itself, and only when an update index exists or
     * could be opened.
     */
    public void getUpdatedRows(StorageDataSet dataSet, DataSetView view) {
        if (this.updateIndex == null) {
            this.openUpdateIndex();
        }

        if (this.updateIndex != null) {
            MatrixData.setStorageDataSet(view, dataSet);
        }

    }

    private final void copyTableInfo(StorageDataSet source, StorageDataSet target) {
        MatrixData.setTableName(target, source.getTableName());
        target.setSchemaName(source.getSchemaName());
    }

    /**
     * Unlike getUpdatedRows, the view is bound to the delete store's own data set, after the
     * source table and schema names are copied onto it.
     */
    public void getDeletedRows(StorageDataSet dataSet, DataSetView view) {
        if (this.deleteIndex == null) {
            this.openDeleteIndex();
        }

        if (this.deleteIndex != null) {
            DataSetStore store = (DataSetStore)this.deleteIndex.getData();
            this.copyTableInfo(dataSet, store.dataSet);
            MatrixData.setStorageDataSet(view, store.dataSet);
        }

    }

    /**
     * statusIndex is created by resetHook, which initializeOnce and createIndex call.
     */
    public int getStatus(long rowId) {
        return this.statusIndex.getStatus(rowId);
    }

    /**
     * Bit 1 selects the delete stream: status 9 goes to deleteStatusIndex, status 8 goes to
     * statusIndex.
     */
    public void setStatus(long rowId, int status) {
        if ((status & 1) != 0) {
            this.deleteStatusIndex.setStatus(rowId, status);
        } else {
            this.statusIndex.setStatus(rowId, status);
        }

    }

    public final void getModifiedRows(DataSet inserted, DataSet deleted, DataSet updated) {
    }

    /**
     * Positions the row store on rowId and refreshes the variant offsets, then returns the
     * cursor's own rowVariants array rather than a new one, so its contents follow later fetches.
     */
    final RowVariant[] fetchRow(long rowId) {
        super.rowStore.ensurePosition(rowId);
        super.rowCache.assignVariantOffsets(((Cursor)super.rowCache).rowVariants);
        this.lastRowKey = rowId;
        return ((Cursor)super.rowCache).rowVariants;
    }

    final void seekRow(long rowId) {
        super.rowStore.refreshIfStale(rowId);
    }

    /**
     * Removes the row with discard set, drops it from the indexes, and flushes when the store has
     * a size limit.
     */
    public void emptyStoreRow(long rowId) {
        this.removeRow(rowId, true);
        this.indexDelete(rowId);
        if (super.storage.store.maxSize != 0) {
            super.storage.flushStore();
        }

    }

    /**
     * The removal flags are written into state before setKeyAndRefresh applies the change to
     * rowId, the same order storeRowChanges follows. mark is 1 when discarding and 0 otherwise.
     */
    private void removeRow(long rowId, boolean discard) {
        if (this.readOnly) {
            this.throwReadOnly();
        }

        if (this.deleteIndex == null && this.resolvable) {
            this.openDeleteIndex();
        }

        this.state.inserted = true;
        this.state.mark = discard ? 1 : 0;
        super.rowStore.setKeyAndRefresh(rowId);
        if (super.storage.store.maxSize != 0) {
            super.storage.flushStore();
        }

    }

    /**
     * The row is discarded only when the store is not resolvable; a resolvable store gives mark 0
     * and opens the delete index.
     */
    public void deleteStoreRow(long rowId) {
        this.removeRow(rowId, !this.resolvable);
    }

    final void decrementIndexUpdate() {
        --this.indexUpdateCount;
    }

    /**
     * Applies new column values to rowId. The steps are: the read-only check, opening the update
     * index when resolvable, mapping values through indexMap, optional unique checks, a
     * duplicate-key check on the key column, writing the row, maintaining the indexes and, unless
     * restoring, recording rowId in the update index when originals are saved.
     */
    private final void storeRowChanges(long rowId, RowVariant[] variants, Column[] columns, boolean restoring) {
        if (this.readOnly) {
            this.throwReadOnly();
        }

        if (this.updateIndex == null && this.resolvable) {
            this.openUpdateIndex();
        }

        this.state.rowValues = this.mapVariants(variants);
        if (this.checkUnique) {
            for(int i = 0; i < this.indexesLength; ++i) {
                this.indexes[i].uniqueCheck(rowId, variants, true);
            }
        }

        // A changed key-column value that already exists in the row store is rejected. Restoring
        // skips this check because it writes values the row held before.
        if (super.rowStore.keyColumnIndex > -1 && variants[super.rowStore.keyColumnIndex].changed && !restoring
                && super.rowStore.containsKey(variants[super.rowStore.keyColumnIndex].getLong())) {
            this.throwDuplicateKey();
        } else {
            this.state.inserted = false;
            this.state.modified = false;
            this.state.mark = 0;
            super.rowStore.setKeyAndRefresh(rowId);
            // modified is cleared just before setKeyAndRefresh, so the value tested here is
            // whatever that call left. Row bytes are reloaded when the row was not modified in
            // place or when index updates are pending.
            if (!this.state.modified || this.indexUpdateCount > 0) {
                super.rowCache.loadRowBytes(true, this.state.rowData, 0, this.state.status);
                if (this.indexUpdateCount > 0) {
                    this.indexUpdate(rowId);
                }

                if (!this.state.modified) {
                    super.rowStore.beginInsert(super.rowCache, false);
                }
            }
        }

        // Restores pass restoring=true, so putting back original values does not record the row as
        // updated again.
        if (this.saveOriginal && !restoring) {
            this.updateIndex.addStore(rowId);
        }

    }

    final void throwDuplicateKey() {
        ValidationException.duplicateKey(this.descriptor.getDataSet(), "AUTOINCREMENT");
    }

    /**
     * Reads the saved original row from the update view and marks every column changed so all of
     * them are written back and the indexes are re-marked. It then stores the row without the
     * duplicate-key check, removes rowId from the update index and sets status 8, the status that
     * replaceLoadedRow looks for.
     */
    public final void restoreStoreRow(long rowId) {
        if (this.readOnly) {
            this.throwReadOnly();
        }

        if (this.originalVariants == null) {
            this.originalVariants = createRowVariants(this.descriptor.getColumns());
        }

        if (this.updateIndex == null) {
            this.openUpdateIndex();
        }

        this.getOriginalRow(rowId, this.originalVariants);

        for(int i = 0; i < this.originalVariants.length; ++i) {
            this.originalVariants[i].changed = true;
        }

        this.markIndexesForUpdate(this.originalVariants);
        this.storeRowChanges(rowId, this.originalVariants, null, true);
        if (this.updateIndex != null) {
            this.updateIndex.delete(rowId);
        }

        this.setStatus(rowId, 8);
        if (super.storage.store.maxSize != 0) {
            super.storage.flushStore();
        }

    }

    /**
     * storeRowChanges repeats the read-only check, so this first check only makes the failure
     * happen earlier.
     */
    public void updateStoreRow(long rowId, RowVariant[] variants, Column[] columns) {
        if (this.readOnly) {
            this.throwReadOnly();
        }

        this.storeRowChanges(rowId, variants, columns, false);
        if (super.storage.store.maxSize != 0) {
            super.storage.flushStore();
        }

    }

    /**
     * Overwrites in place only a row that is already present with status 8; rowId -1
     * short-circuits before getStatus, and any other status leads to a fresh insert. For example,
     * a row restored by restoreStoreRow (status 8) that is loaded again keeps its rowId and takes
     * the new status.
     */
    public final long replaceLoadedRow(long rowId, ReadWriteRow row, RowVariant[] variants, int status) {
        if (rowId == -1 || this.getStatus(rowId) != 8) {
            return this.insertRow(row, variants, status);
        } else {
            this.storeRowChanges(rowId, variants, null, true);
            this.setStatus(rowId, status);
            if (super.storage.store.maxSize != 0) {
                super.storage.flushStore();
            }

            return rowId;
        }
    }

    /**
     * Prepares every secondary index for the delete and, when resolvable, withdraws the row from
     * the change index its tag points to before preparing a delete-index entry.
     */
    final void prepareRowDelete() {
        int i;
        if (this.indexesLength > 0) {
            super.rowCache.getRowOffsets();

            for(i = 0; i < this.indexesLength; ++i) {
                this.indexes[i].prepareDelete();
            }
        }

        if (this.resolvable) {
            // columnCount takes the tag with bit 1 forced on, so a version of 4 gives 5.
            this.state.version = super.rowCache.readTag();
            this.state.columnCount = (short)(this.state.version | 1);
            // Bit 4 takes priority: with version 6, only the insert index loses its entry and the
            // update-index branch is skipped.
            if ((this.state.version & 6) != 0) {
                if ((this.state.version & 4) != 0) {
                    if (this.insertIndex == null) {
                        this.openInsertIndex();
                    }

                    this.insertIndex.prepareDelete();
                    this.insertIndex.deleteStore(-1L);
                } else if ((this.state.version & 2) != 0) {
                    if (this.updateIndex == null) {
                        this.openUpdateIndex();
                    }

                    this.updateIndex.prepareDelete();
                    // The update-index entry is keyed by the long read at offset 0 of the current
                    // row.
                    this.updateIndex.deleteStore(super.rowCache.readLongValue(0));
                }
            }

            if (this.deleteIndex != null) {
                this.deleteIndex.prepareInsert();
            }
        }

    }

    /**
     * Reads the row tag, saves the row under its low 16 bits (for example, 0x10002 gives 0x0002)
     * and prepares the indexes for an update.
     */
    final void prepareRowUpdate() {
        this.state.version = super.rowCache.readTag();
        this.state.columnCount = this.saveRow(this.state.version & 0xffff);
        this.state.deleted = this.resolvable;
        // The secondary indexes are prepared only when index updates are pending.
        if (this.indexUpdateCount > 0 && this.indexesLength > 0) {
            super.rowCache.getRowOffsets();

            for(int i = 0; i < this.indexesLength; ++i) {
                this.indexes[i].prepareUpdate();
            }
        }

        // When originals are kept, bit 2 goes into the stored count, and a row whose tag already
        // has bit 2 loses its old update entry before the new one is prepared, so the entry is
        // replaced rather than added to.
        if (this.saveOriginal) {
            this.state.columnCount = (short)(this.state.columnCount | 2);
            if (this.updateIndex != null) {
                if ((this.state.version & 2) != 0) {
                    this.updateIndex.deleteStore(super.rowCache.readLongValue(0));
                }

                this.updateIndex.prepareInsert();
            }
        }

    }

    /**
     * Adds rowId to every maintained secondary index in order. When a unique index refuses the
     * entry, the earlier indexes are undone, the connection is rolled back and a duplicate-key
     * error names that index's sort. For example, with indexes A and B, where B is unique, A's
     * entry is withdrawn when B fails.
     */
    private final void prepareIndexesForInsert(int status, long rowId) {
        int i;
        for(i = 0; i < this.indexesLength; ++i) {
            DirectIndex index = this.indexes[i];
            if (index.isIndexMaintained()) {
                index.prepareInsert();
                if (!index.addStore(rowId)) {
                    SortDescriptor sort = index.getSort();
                    if (sort != null && sort.isUnique()) {
                        // Undo the entries already added to the preceding indexes.
                        for(int j = 0; j < i; ++j) {
                            DirectIndex previous = this.indexes[j];
                            previous.prepareInsert();
                            previous.deleteStore(0L);
                        }

                        if (this.connection != null) {
                            this.connection.rollback();
                        }

                        ValidationException.duplicateKey(this.descriptor.getDataSet(), ((SortedIndex)this.indexes[i]).getSort());
                    }
                }
            }
        }

        // The insert index takes part only for resolvable stores and statuses with bit 4 set, the
        // same test that insertRow and finishInsert apply.
        if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
            this.insertIndex.prepareInsert();
        }

    }

    /**
     * True when at least one secondary index has a row filter listener.
     */
    final boolean hasRowFilters() {
        for(int i = 0; i < this.indexesLength; ++i) {
            if (this.indexes[i].getRowFilterListener() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The update and delete views must read rows with the same column mapping; views opened later
     * receive it in openIndexView.
     */
    final void attachMap(ColumnMap map) {
        super.indexMap = map;
        if (this.updateView != null) {
            ((CursorEvent)this.updateView).indexMap = map;
        }

        if (this.deleteView != null) {
            ((CursorEvent)this.deleteView).indexMap = map;
        }

    }

    /**
     * Without a pending restructure, the ordinal maps to itself.
     */
    final int mapRestructuredColumn(int ordinal) {
        return super.indexMap == null ? ordinal : super.indexMap.getMapping(ordinal);
    }

    /**
     * Completes an insert whose row key is already known: it begins the row update and, on
     * success, records the row in the insert index under the same status-bit test and flushes;
     * failure raises a duplicate-key error.
     */
    final void finishInsert(long rowId, int status) {
        this.rowKey = rowId;
        this.sourceRow = null;
        if (super.rowStore.beginUpdate(super.rowCache)) {
            if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
                this.insertIndex.addStore(this.rowKey);
            }

            if (super.storage.store.maxSize != 0) {
                super.storage.flushStore();
            }
        } else {
            DataStoreException.throwDuplicateKeyError();
        }

    }

    /**
     * Inserts a row and returns its new key. The insert index is opened first when it will be
     * needed, values are mapped through any pending restructure, the row store assigns the key,
     * and then the secondary indexes, the row write and the insert index follow in that order.
     */
    public final long insertRow(ReadRow row, RowVariant[] variants, int status) {
        boolean inserted = false;
        if (this.readOnly) {
            this.throwReadOnly();
        }

        if (this.insertIndex == null && this.resolvable && (status & 4) != 0) {
            this.openInsertIndex();
        }

        if (super.indexMap != null) {
            variants = this.mapVariants(variants);
        }

        this.rowKey = super.rowStore.insertRow(variants, (short)status);
        this.sourceRow = row;
        this.prepareIndexesForInsert(status, this.rowKey);
        // A store with a key column and a sequence of zero begins an insert; every other store
        // begins an update.
        if (super.rowStore.keyColumnIndex > -1 && super.rowStore.getSequence() == 0) {
            inserted = super.rowStore.beginInsert(super.rowCache, false);
        } else {
            inserted = super.rowStore.beginUpdate(super.rowCache);
        }

        if (inserted) {
            if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
                this.insertIndex.addStore(this.rowKey);
            }

            if (super.storage.store.maxSize != 0) {
                super.storage.flushStore();
            }

            return this.rowKey;
        } else {
            DataStoreException.throwDuplicateKeyError();
            return 0L;
        }
    }

    private final void throwReadOnly() {
        DataSetException.readOnlyStore(this.descriptor.storeName);
    }

    /**
     * Builds a non-resolvable TableDataSet on the same store name, backed by a DataSetStore for
     * streamId, and opens it. Its columns come from the pending restructure map's table when one
     * exists, so the view matches the new layout. A StoreRowHandle is then registered as the index
     * of indexType, and the view shares this indexMap.
     */
    private final DataSetStore openIndexView(IndexRef original, int streamId, int indexType, int mode) {
        TableDataSet dataSet = new TableDataSet();
        dataSet.setStoreName(this.descriptor.storeName);
        dataSet.setResolvable(false);
        DataSetStore store = new DataSetStore(this.connection, super.storage, this, original, dataSet, streamId, indexType, mode);
        dataSet.setStore(store);
        if (super.indexMap == null) {
            dataSet.setColumns(this.descriptor.cloneColumns());
        } else {
            dataSet.setColumns(super.indexMap.table.cloneColumns());
        }

        dataSet.open();
        StoreRowHandle handle = new StoreRowHandle(this, store, streamId, indexType, mode);
        this.attachIndex(store, handle, indexType);
        ((CursorEvent)store).indexMap = super.indexMap;
        // The handle on the delete stream is kept as deleteStatusIndex, the target that setStatus
        // uses for statuses with bit 1.
        if (streamId == -16382) {
            this.deleteStatusIndex = handle;
        }

        return store;
    }

    /**
     * The delete view is built without a back-reference (original null), with index type 1 and
     * mode 0.
     */
    private final void openDeleteIndex() {
        this.deleteView = this.openIndexView(null, -16382, 1, 0);
    }

    /**
     * The update view receives this as its original, with type 2 and mode 1; when that view has a
     * stream writer, it is linked as the next writer after the main cursor's writer.
     */
    private final void openUpdateIndex() {
        this.updateView = this.openIndexView(this, -16380, 2, 1);
        StreamWriter writer = ((Cursor)((CursorEvent)this.updateView).rowCache).rowCache;
        if (writer != null) {
            ((Cursor)super.rowCache).rowCache.next = writer;
        }

    }

    /**
     * First tries to open an existing insert stream, and only if insertIndex is still null creates
     * a store with a keyless sort descriptor (type 4, options 1) and attaches a SortedIndex over
     * it.
     */
    private final void openInsertIndex() {
        if (this.insertIndex == null) {
            super.storage.openIndexStream(this, -16381);
        }

        if (this.insertIndex == null) {
            SortDescriptor sort = new SortDescriptor(new String[0]);
            RowSetImpl store = super.storage.createIndexStore(this.connection, this.descriptor, sort, null, 4, 1, -16381, this.context);
            this.attachIndex(this, new SortedIndex(this.descriptor, this, store, null, null, sort, 4, 1), 4);
        }

    }

    /**
     * Opens the delete index when needed and returns its data as an IndexRef.
     */
    final IndexRef getDeleteIndexData() {
        this.openPersistentIndex(1);
        return (IndexRef)this.deleteIndex.getData();
    }

    /**
     * Returns the IndexRef that backs the data set's matrix data.
     */
    static final IndexRef getStoreData(StorageDataSet dataSet) {
        return (IndexRef)MatrixData.getData(dataSet).getData();
    }

    /**
     * Opens the update index when needed and returns its data as an IndexRef.
     */
    final IndexRef getUpdateIndexData() {
        this.openPersistentIndex(2);
        return (IndexRef)this.updateIndex.getData();
    }

    /**
     * The codes match the index types used by addIndex and createIndex: 1 for delete, 2 for
     * update, 4 for insert. Any other value does nothing.
     */
    public final void openPersistentIndex(int indexType) {
        switch(indexType) {
            case 1:
                if (this.deleteIndex == null) {
                    this.openDeleteIndex();
                }
                break;
            case 2:
                if (this.updateIndex == null) {
                    this.openUpdateIndex();
                }
                break;
            case 4:
                if (this.insertIndex == null) {
                    this.openInsertIndex();
                }
        }

    }

    /**
     * The slot is sized to the cursor's variant count, so it must be rebuilt after the columns
     * change.
     */
    final void createLockState() {
        this.state = new RowSlot(super.rowCache, ((Cursor)super.rowCache).rowVariants.length, this);
    }

    /**
     * Returns true only on the first call after construction or release. The status index is
     * created before the two streams are opened and the state slot is built.
     */
    boolean initializeOnce() {
        if (!this.opened) {
            this.resetHook();
            super.storage.openIndexStream(this, -16377);
            super.storage.openIndexStream(this, -16379);
            this.createLockState();
            this.opened = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes one of three paths. A single auto-increment key with no filter reuses the row store
     * without sorting. An unnamed descending sort first looks for an existing ascending index and
     * wraps its store. Otherwise a Table loader sorts the rows. For example, NAME descending with
     * no existing index is sorted ascending, that result is attached as its own index, and a
     * descending wrapper over the same store is returned.
     */
    private LocatorBase createSortedIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter, DataRow row, RowVariant[] variants, int indexType, int options) {
        try {
            // A descending sort without an index name is served by an ascending index.
            boolean descending = sort != null && sort.isDescending() && sort.getIndexName() == null;
            SortDescriptor effectiveSort = sort;
            String[] keys = sort == null ? null : sort.getKeys();
            if (keys != null && keys.length == 1 && dataSet.getColumn(keys[0]).isAutoIncrement() && filter == null) {
                return new SortedIndex(this.descriptor, this, super.rowStore, null, null, sort, indexType, options);
            }

            if (descending) {
                effectiveSort = this.cloneAscending(sort);
                LocatorBase existing = (SortedIndex)this.findIndex(effectiveSort, dataSet.getLocale(), filter, indexType, options);
                if (existing != null) {
                    return new SortedIndex(this.descriptor, this, existing.rowStore, existing.indexName, null, sort, indexType, options);
                }
            }

            this.sortLoader = new Table();
            LocatorBase sorted = this.sortLoader.sort(this.connection, super.storage, dataSet, effectiveSort, filter, row, variants, indexType, options);
            super.storage.flushStore();
            if (!descending) {
                return sorted;
            }

            this.attachIndex(this, sorted, indexType);
            return new SortedIndex(this.descriptor, this, sorted.rowStore, sorted.indexName, null, sort, indexType, options);
        } finally {
            this.sortLoader = null;
        }
    }

    /**
     * Builds a new descriptor from the sort's index name, keys, case and uniqueness flags and
     * locale name, with null as the third argument; dropIndex and createSortedIndex use it as the
     * ascending counterpart of a descending sort.
     */
    private final SortDescriptor cloneAscending(SortDescriptor sort) {
        return new SortDescriptor(sort.getIndexName(), sort.getKeys(), null, sort.isCaseInsensitive(), sort.isUnique(), sort.getLocaleName());
    }

    /**
     * Creates the status index only once; later calls keep the existing one.
     */
    final void resetHook() {
        if (this.statusIndex == null) {
            this.statusIndex = new IndexedDataView(this, 14, 17);
        }

    }

    /**
     * Types 1 and 2 share the status index, type 4 opens the insert index, and a sort or filter
     * produces a sorted index. Every other request, and any case where indexing is unsupported or
     * no sorted index results, falls back to the status index.
     */
    public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter, DataRow row, RowVariant[] variants, int indexType, int options) {
        this.resetHook();
        if (this.supportsIndexing()) {
            if (indexType == 1) {
                return this.statusIndex;
            }

            if (indexType == 2) {
                return this.statusIndex;
            }

            if (indexType == 4) {
                this.openInsertIndex();
                return this.insertIndex;
            }

            if (sort != null || filter != null) {
                LocatorBase index = this.createSortedIndex(dataSet, sort, filter, row, variants, indexType, options);
                if (index != null) {
                    return index;
                }
            }
        }

        return this.statusIndex;
    }

    /**
     * A type 4 request with no insert index open, and any request that has a sort or filter, is
     * passed to the inherited lookup.
     */
    public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int options) {
        if (indexType == 1) {
            return this.statusIndex;
        } else if (indexType == 2) {
            return this.statusIndex;
        } else if (indexType == 4) {
            if (this.insertIndex != null) {
                return this.insertIndex;
            }
        } else if (sort == null && filter == null) {
            return this.statusIndex;
        }

        return super.findIndex(sort, locale, filter, indexType, options);
    }

    void applySortDescriptor(SortDescriptor sort) {
    }

    /**
     * Grows the array by exactly one: with two views, a three-slot array receives both copies and
     * the new view at index 2.
     */
    final IndexDefinition addMatrixView(Column[] columns, int mode, RowSetImpl store) {
        IndexDefinition view = new IndexDefinition(super.storage, super.monitor, columns, mode, super.indexName, store);
        int count = this.matrixViews == null ? 0 : this.matrixViews.length;
        IndexDefinition[] views = new IndexDefinition[count + 1];
        if (count > 0) {
            System.arraycopy(this.matrixViews, 0, views, 0, count);
        }

        this.matrixViews = views;
        this.matrixViews[count] = view;
        return view;
    }

    private final void closeMatrixViews() {
        if (this.matrixViews != null) {
            for(int i = 0; i < this.matrixViews.length; ++i) {
                this.matrixViews[i].release();
            }

            this.matrixViews = null;
        }

    }

    /**
     * Returns the first view with the same column count and the same column names, in the same
     * order and matched case-sensitively.
     */
    final IndexDefinition findMatrixView(StorageDataSet dataSet) {
        if (this.matrixViews != null) {
            for(int i = 0; i < this.matrixViews.length; ++i) {
                Column[] viewColumns = this.matrixViews[i].columns;
                if (viewColumns.length == dataSet.getColumnCount()) {
                    Column[] columns = dataSet.getColumns();
                    int length = viewColumns.length;

                    int j;
                    // The empty loop advances j while the names match, so j reaches length only
                    // when every name matched.
                    for(j = 0; j < length && viewColumns[j].getColumnName().equals(columns[j].getColumnName()); ++j) {
                    }

                    if (j >= length) {
                        return this.matrixViews[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Always returns null, whether or not a matrix was released.
     */
    final MatrixData closeExtraMatrix() {
        if (this.extraMatrix != null) {
            this.extraMatrix.release();
            this.extraMatrix = null;
        }

        return null;
    }

    /**
     * The matrix is created once from the data set's columns and mode; later calls return it
     * unchanged, whatever mode they pass.
     */
    final MatrixData getExtraMatrix(StorageDataSet dataSet, MatrixData data, int mode) {
        if (this.extraMatrix == null) {
            RowSetImpl store = super.storage.openMatrixStore(dataSet, mode, this);
            this.extraMatrix = new IndexDefinition(super.storage, super.monitor, dataSet.getColumns(), mode, super.indexName, store);
        }

        return this.extraMatrix;
    }

    /**
     * Returns the released view, or null when none matches.
     */
    final MatrixData releaseMatrixView(StorageDataSet dataSet) {
        IndexDefinition view = this.findMatrixView(dataSet);
        if (view != null) {
            view.release();
            // the released view leaves the array, so it is neither found nor released again
            int at = java.util.Arrays.asList(this.matrixViews).indexOf(view);
            IndexDefinition[] views = new IndexDefinition[this.matrixViews.length - 1];
            System.arraycopy(this.matrixViews, 0, views, 0, at);
            // For example, with views [A, B, C] and B released, at is 1: A is copied first, then C
            // moves into slot 1, giving [A, C].
            System.arraycopy(this.matrixViews, at + 1, views, at, views.length - at);
            this.matrixViews = views;
        }

        return view;
    }

    /**
     * Reuses a view whose column names match; otherwise it creates a store and appends a new view.
     */
    final MatrixData getOrCreateMatrixView(StorageDataSet dataSet, MatrixData data, int mode) {
        IndexDefinition view = this.findMatrixView(dataSet);
        if (view == null) {
            RowSetImpl store = super.storage.createMatrixStore(dataSet, mode, -16379, this);
            view = this.addMatrixView(dataSet.getColumns(), mode, store);
        }

        return view;
    }

    /**
     * Consulted by updateProperties and createIndex; returning false would make createIndex return
     * only the status index.
     */
    boolean supportsIndexing() {
        return true;
    }

    /**
     * Runs its setup only while no row store is attached, so a repeated call does nothing.
     */
    public final void openData(StorageDataSet dataSet, boolean openMode) {
        if (super.rowStore == null) {
            this.attach2(super.storage.openTableStore(dataSet, this, -32768, 0, 0, openMode, (DataStoreConnection)dataSet.getStore(), this.context));
            this.initColumns(dataSet.getColumns());
            super.rowStore.columnSet = this;
            // When the row store's manager owner has the store's own id, the table is shared and
            // opened read-only.
            this.sharedStore = super.rowStore.manager.owner.getId() == super.rowStore.ownId;
            if (this.sharedStore) {
                this.readOnly = true;
            }

            this.updateProperties(dataSet);
            // The table's stored sorts and its row lock state, as DataSetStore.open has them.
            this.initializeOnce();
        }

    }

    /**
     * The context may be null; bindConnection checks for that before it sets the context's table.
     */
    IndexRef(TableOwner owner, ContextHolder context, String name, Object source) {
        super(owner, name, source);
        this.context = context;
    }
}
