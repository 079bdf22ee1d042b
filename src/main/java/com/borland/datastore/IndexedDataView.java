package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
*  Specialized access to a data store table indexed by a user-defined index.
*/

class IndexedDataView extends LocatorBase {
  //Instance Declarations...
  private int savedIndexPos;
  private long savedRow;
  private int savedLocateKey;
  private int savedLocateState;
  IndexRef indexStore;
  Object lock;
  
  /**
   * Looks up the key of the given row source.
   * @param buffer the row source
   * @return the result of the key lookup
   */
  int indexOf(RowSource buffer) {
    // buffer must also be a RecordBuffer; the cast supplies the slice offset used with the key
    // buffer and key length.
    return super.keyAccess.searchKey(buffer.data, buffer.dataStart,
            ( (RecordBuffer) buffer).getEnd);
  }
  
  /**
   * Close the row store of this view.
   */
  public void close() {
    if (rowStore != null) {
      rowStore.detach();
    }
  }
  
  /**
   * Locate a record in index.
   * @param count the row the search starts at (RowSetImpl.findRow)
   * @param options locate options
   * @return the row store's locate result
   */
  public final int locate(int count,int options) {
    // -1 means no partial column. Otherwise the locate column's ordinal is mapped through the
    // table's restructured column mapping before it is passed on.
    int locatePartial = -1;
    if (locatePartialIndex > -1) {
      locatePartial = indexStore.mapRestructuredColumn(locateColumns[locatePartialIndex].getOrdinal());
    }
    super.keyAccess.setMatchMode(options, locatePartial);
    return rowStore.findRow(super.keyAccess, count, options, this);
  }
  
  final void resetLocateState() {
    locatePartialIndex = -1;
    locateCaseInsensitive = false;    
  }
  
  /**
   * Load the values for searches.
   * @param columns The table Columns
   * @param currentValues The search values
   */
  public final void loadSearchValues(Column[] columns, RowVariant[] currentValues) {
    // When the table has an index map, the search values are remapped before they are loaded as
    // keys.
    if (((CursorEvent) indexStore).indexMap != null) {
      currentValues = this.indexStore.mapVariants(currentValues);
    }
    super.loadSearchValues(columns, currentValues);
    super.keyAccess.packKeyFully(super.sortOrder, super.sortedVariants,
             super.sortOrder.length,
             false);
  }
  
  /**
   * Find the closest row for the given key, starting from the row store's
   * current closest row.
   * @param key The index storeRow
   * @return the closest row
   */
  public final int findClosest(long key) {
    // Uses the row store's current closest row as the goal. The nested call locks the same object
    // again, which Java monitors allow.
    synchronized (lock) {
      findClosest(key, rowStore.currentRow);
      return rowStore.currentRow;
    }
  }
  
  /**
   * Find the closest row for the given key and update internalRow.
   *
   * @param indexRow key
   * @param callerGoalRow goalRow
   * @return the closest row
   */
  public final int findClosest(long indexRow, int callerGoalRow) {
    synchronized (lock) {
      rowStore.seekKey(indexRow, callerGoalRow);
      internalRow = rowStore.currentKey;
      return rowStore.currentRow;
    }
  }
  
  /**
   * Set the status of the specified internalRow.
   *
   * @param internalRow Row to be updated
   * @param contextStatus status
   */
  public final void setStatus(long internalRow,
                              int contextStatus) {
      rowStore.writeValue(internalRow, contextStatus);
  }
  
  /**
   * Fetch the status flags of the specified internalRow.
   *
   * @param internalRow Row to be read
   * @return status flags, 0 when the row store is empty
   */
  public int getStatus(long internalRow) {
    synchronized (lock) {
      // An empty row store reports 0 without seeking.
      if (rowStore.getRowCount() < 1) {
        return 0;
      }
      rowStore.ensurePosition(internalRow);
      return super.rowAccess.readTag();
    }
  }
  
  /**
   * Return the storeRow number corresponding to the logical position.
   * @param logicalPosition Logical identification of a row in the index
   * @return The storeRow number corresponding to the logical position
   */
  public final long internalRow(int logicalPosition) {
    synchronized (lock) {
      rowStore.seekRow(logicalPosition);
      internalRow = rowStore.currentKey;
      return internalRow;
    }
  }
  
  IndexedDataView(
      IndexRef pStore
      , int desiredDepth
      , int flags) {
    super(pStore, desiredDepth, flags);
    // The table doubles as the lock, so every view over the same table serializes on one monitor.
    lock = pStore; indexStore = pStore;
    // -1 marks that no locate state or index position is saved.
    savedLocateState = -1;
    savedIndexPos = -1;
  }
}
