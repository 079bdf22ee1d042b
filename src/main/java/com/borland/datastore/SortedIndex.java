/*
 * Maintains a sorted index store (rowStore) over the rows of a source view (indexView) and
 * converts between index positions and storage keys. Changes arrive through markForUpdate, the
 * prepare methods and then addStore, loadStore, updateStore or deleteStore. These pack key columns
 * from rowValues into rowAccess and insert or remove index entries; an optional row filter decides
 * which rows belong. locate packs search values into a key prefix and finishes with seekFromIndex,
 * while findClosest and internalRow map storage keys to positions and back. When inverted,
 * positions are mirrored as rowCount - 1 - row at every public entry and exit. Methods that take
 * lock synchronize on the IndexRef given to the constructor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

class SortedIndex extends LocatorBase
{
  /**
   * Set only in the constructor. When false, prepareInsert, prepareDelete, loadStore, addStore and
   * deleteStore do nothing.
   */
  private boolean indexMaintained;
  private IndexRef cursorData;
  CursorWrapper rowValues;
  private RowSetImpl indexView;
  /**
   * Count of locate columns that are also key columns, computed by loadSearchValues.
   */
  private int matchCount;
  private boolean inverted;
  /**
   * Last sortOrder position that can serve as an exact key prefix in locate, or -1 when none can.
   */
  private int partialIndex;
  private boolean partialMatch;
  private int[] keyOrdinals;
  private boolean usesRowOrder;
  private boolean sortAsInserted;
  private RowFilterResponse response;
  private boolean flipped;
  /**
   * -1 when unset; in sort-as-inserted mode findClosest stores the sought key here so that indexOf
   * can match on it.
   */
  private long lastRow;
  private boolean pendingUpdate;
  private int partialColumnOrdinal;
  Object lock;
  private RowVariant[] searchValues;
  /**
   * -1 means no explicit position; moveRow sets it only for the span of one addStore call.
   */
  private int insertPos = -1;
  /**
   * Prefix comparison result kept between indexOf calls and reused when the counter does not
   * trigger a new comparison.
   */
  private int lastResult;
  private RowVariant[] deleteRow;

  public void setInsertPos(int pos) {
    insertPos = pos;
  }

  public int moveRow(int row, int offset) {
    // The target is clamped to 0..rowCount-1. With 10 rows, row 7 and offset 5 become offset 2
    // (row 9), and row 3 with offset -5 becomes offset -3.
    int requestedRow = row + offset;
    if(requestedRow >= super.rowStore.getRowCount())
      offset = (super.rowStore.getRowCount() - row) -1;
    if(requestedRow < 0)
      offset = -row;
    int newRow = row + offset;
    int newOffset = offset;
    super.rowStore.seekRow(row);
    // When key columns exist, the row's key is located in the chosen direction. If the target lies
    // beyond the located row, the offset becomes row minus that row.
    if (keyOrdinals.length > 0) {
      super.rowAccess.copyRowFrom(super.rowAccess);
      if (newRow < row) {
        fetchWithLock(true);
        if (newRow < super.rowStore.currentRow ){
          newOffset = row - super.rowStore.currentRow;
        }
      } else {
        fetchWithLock(false);
        if (newRow > super.rowStore.currentRow )
          newOffset = row - super.rowStore.currentRow;
      }
    }
    if(newOffset != 0)
    {
      super.rowStore.seekRow(row);
      long key = super.rowStore.currentKey;
      super.rowAccess.readRowCount();
      super.rowStore.rowIndex.writeAll(super.rowAccess);
      // The row bytes are copied out before deleteStore removes the entry, so they can be reloaded
      // and reinserted at row + newOffset.
      byte buf[] = new byte[((Cursor)super.rowAccess).position];
      System.arraycopy(((Cursor)super.rowAccess).rowBytes, 0, buf, 0, buf.length);
      deleteStore(super.rowStore.currentKey);
      super.rowAccess.loadRow(buf);
      insertPos = row + newOffset;
      addStore(key);
      // Reset so that later addStore calls append again. The return value is the offset actually
      // applied, or 0 when the row stays put.
      insertPos = -1;

      return newOffset;
    }
    return 0;
  }

  public final void uniqueCheck(long storageKey, RowVariant rowvariant[], boolean flag) {
    // Only unique descriptors are checked, and only when at least one key column changed.
    if(descriptor == null || !descriptor.isUnique())
      return;
    for(int i = 0; i < keyOrdinals.length; i++)
      if(rowvariant[keyOrdinals[i]].changed) {
        for(int j = 0; j < keyOrdinals.length; j++) {
          RowVariant rowvariant1 = rowvariant[keyOrdinals[j]];
          // When a key column is unchanged and unset, the array is copied and unchanged key
          // columns are filled from the stored row at storageKey. The caller's array is left as it
          // was.
          if(!rowvariant1.changed && rowvariant1.getSetType() == 0) {
            cursorData.seekRow(storageKey);
            RowVariant arowvariant[] = new RowVariant[rowvariant.length];
            System.arraycopy(rowvariant, 0, arowvariant, 0, rowvariant.length);
            rowvariant = arowvariant;
            for(int k = 0; k < keyOrdinals.length; k++) {
              int l = keyOrdinals[k];
              if(!rowvariant[l].changed) {
                Variant variant = rowValues.getValue(l);
                RowVariant rowvariant2 = new RowVariant(variant.getType());
                rowvariant2.setVariant(variant);
                rowvariant[l] = rowvariant2;
              }
            }

            break;
          }
        }

        super.rowAccess.packKey(keyOrdinals, rowvariant);
        int i1 = super.rowStore.locateRow(false);
        // A status of 513 counts as a match. Matching the row itself clears the pending update and
        // its index update count; matching any other row raises a duplicate key error.
        if(i1 == 513) {
          if(super.rowStore.currentKey == storageKey) {
            pendingUpdate = false;
            cursorData.decrementIndexUpdate();
            return;
          }
          ValidationException.duplicateKey(cursorData.descriptor.getDataSet(), descriptor);
        }
        return;
      }

  }

  public final boolean hasRowFilterListener(RowFilterListener rowfilterlistener) {
    // A null listener matches only when neither an index name nor a listener is set. A non-null
    // one matches when its class name equals indexName, and it is then adopted as this index's
    // filter.
    if(rowfilterlistener == null) {
      return super.indexName == null && rowFilterListener == null;
    }
    else {
      if(super.indexName != null && rowfilterlistener.getClass().getName().equals(super.indexName)) {
        rowFilterListener = rowfilterlistener;
        return true;
      }
      else {
        return false;
      }
    }
  }

  public final void dropIndex() {
    if(super.rowStore != null && indexMaintained)
      super.rowStore.manager.removeIndex(cursorData.connection, cursorData.descriptor.storeName, super.rowStore);
  }

  int indexOf(RowSource rowsource) {
    int i = -1;
    // In sort-as-inserted mode with lastRow set, a row matches only when its stored long at 0
    // equals lastRow. The result is then currentRow, or -1 on a miss.
    if(sortAsInserted && lastRow > -1L)
      return lastRow == super.rowAccess.readLongValue(0) ? super.rowStore.currentRow : -1;
    if(matchCount > 0) {
      if(partialIndex >= 0) {
        // The prefix comparison is redone from the start when counter is 0, or from
        // rowsource.flags onward once counter reaches that value. Otherwise the previous
        // lastResult is reused.
        if(super.rowAccess.counter == 0)
          lastResult = super.rowAccess.compareRowPrefix(0, rowsource.copyToBuffer(), 0, rowsource.getLength());
        else if(super.rowAccess.counter >= rowsource.flags)
           lastResult = super.rowAccess.compareRowPrefix(rowsource.flags, rowsource.data, rowsource.dataStart, rowsource.size);
        // A prefix that is not a match returns -2. With no partial match and the prefix covering
        // every locate column, the row is accepted with 0.
        if(lastResult != 513 && (lastResult & 0x300) != 768) {
          return -2;
        }
        else if(!partialMatch && partialIndex == locateColumnCount - 1) {
          return 0;
        }
      }
      // Any further key columns are compared by searchKey; a nonzero result is returned as is.
      if(!partialMatch && partialIndex < matchCount - 1)
      {
        i = super.rowAccess.searchKey(rowsource.copyToBuffer(), 0, ((RecordBuffer)rowsource).getLength());
        if(i != 0)
          return i;
      }
    }
    // Search values outside the key, or a partial match, are checked against the source row found
    // by the storage key held at long 0.
    if(partialMatch || matchCount != locateColumnCount) {
      i = indexView.compareKey(super.rowAccess.readLongValue(0));
    }

    return i;
  }

  public void prepareInsert() {
    if(indexMaintained)
      super.rowAccess.copyKeyColumns(rowValues, keyOrdinals);
  }

  public final void prepareDelete() {
    if(indexMaintained)
      super.rowAccess.packKeyColumns(rowValues, keyOrdinals);
  }

  public final void prepareUpdate() {
    // Runs only after markForUpdate flagged the row, and never in sort-as-inserted mode, where
    // updateStore deletes and reloads the entry instead.
    if(pendingUpdate && !sortAsInserted) {
      super.rowAccess.packKeyColumns(rowValues, keyOrdinals);
      super.rowStore.processRowChange();
    }
  }

  public boolean markForUpdate(RowVariant arowvariant[]) {
    if(indexMaintained) {
      // With a row filter, every update is flagged whatever columns changed; otherwise only a
      // change in a key column flags it.
      if(rowFilterListener != null)
        return pendingUpdate = true;
      for(int i = 0; i < keyOrdinals.length; i++)
        if(arowvariant[keyOrdinals[i]].changed)
          return pendingUpdate = true;

    }
    return pendingUpdate = false;
  }

  public void updateStore(long l) {
    if(pendingUpdate)
    {
      // Cleared first, so a second updateStore for the same change does nothing.
      pendingUpdate = false;
      // The entry is removed and then reloaded through loadStore, which gives it the current row
      // count as its order value.
      if(sortAsInserted) {
        deleteStore(l);
        super.rowAccess.copyKeyColumns(rowValues, keyOrdinals);
        loadStore(l);
      }
      else
      {
        super.rowAccess.copyKeyColumns(rowValues, keyOrdinals);
        // The entry is reinserted only when no filter is set or the filter accepts the stored row
        // at l.
        if(rowFilterListener == null || filterRowAt(l))
          super.rowStore.beginInsert(super.rowAccess, false);
      }
    }
  }

  private final boolean filterRowAt(long l) {
    // Positions an internal read row at storage key l, whereas filterCurrentRow filters the source
    // row as it stands.
    InternalRow internalrow = cursorData.getInternalReadRow(cursorData.descriptor.getDataSet());
    internalrow.setInternalRow(l);
    rowFilterListener.filterRow(internalrow, response);
    return response.canAdd();
  }

  private final boolean filterCurrentRow() {
    rowFilterListener.filterRow(cursorData.sourceRow, response);
    return response.canAdd();
  }

  public void loadStore(long l) {
    if(indexMaintained && (rowFilterListener == null || (filterCurrentRow()))) {
      if(sortAsInserted)
        super.rowAccess.writeRowCount(super.rowStore.getRowCount());
      super.rowStore.beginInsert(super.rowAccess, false);
    }
  }

  public boolean addStore(long l) {
    if(!(indexMaintained) || (rowFilterListener != null && !filterCurrentRow()))
      return false;
    if(sortAsInserted) {
      // An insertPos from 0 to rowCount refreshes rows 0..insertPos and writes insertPos as the
      // order value; without one, the row is appended with rowCount.
      if (insertPos > -1 && insertPos <= super.rowStore.getRowCount() ){
        super.rowStore.seekRow(insertPos);
        int position = super.rowAccess.readRowCount();
        position = insertPos < position ? insertPos : position;
        if (position > 0)
          position--;
        if (keyOrdinals.length > 0) {
          position = 0;
        }
        super.rowStore.refreshRange(0, insertPos);
        super.rowAccess.writeRowCount(insertPos);
      } else
        super.rowAccess.writeRowCount(super.rowStore.getRowCount());
    }
    // usesRowOrder is fixed in the constructor from the store type.
    return super.rowStore.beginInsert(super.rowAccess, usesRowOrder);
  }

  public void delete(long l) {
    // A single long variant of type 5 is allocated once and reused to carry the storage key.
    if (deleteRow == null) {
      deleteRow = new RowVariant[1];
      deleteRow[0] = new RowVariant(5);
    }
    deleteRow[0].setLong(l);
    super.rowAccess.writeVariants(deleteRow, 0, 1);
    super.rowStore.processRowChange();
  }

  public void deleteStore(long l) {
    if (indexMaintained) {
      if (sortAsInserted) {
        // In sort-as-inserted mode the entry is found by storage key, and its index row is copied
        // into rowAccess only on an exact hit.
        findClosest(l, super.rowStore.currentRow);
        if (super.rowStore.currentKey == l) {
          super.rowStore.rowIndex.writeAll(super.rowAccess);
        }
      }
      super.rowStore.processRowChange();
    }
  }

  public final boolean isInverted() {
    return inverted;
  }

  public final boolean isIndexMaintained() {
    return indexMaintained;
  }

  public boolean isMaintained() {
    return true;
  }

  public void close() {
    synchronized(lock) {
      super.rowStore.detach();
      super.rowStore = null;
    }
  }

  private final int seekFromIndex(int currentRow, int matchmode, int count, int sparseindex) {
    // Packs every sorted search value. For a partial match, or locate columns outside the key, the
    // search values and match mode go to statusIndex so findRow can check them through this
    // locator.
    super.rowAccess.resetPosition();
    if(count > sparseindex + 1)
      sparseindex = -1;
    super.rowAccess.packKeyFully(super.sortOrder, super.sortedVariants, super.sortOrder.length, true);
    if(partialMatch || count != locateColumnCount) {
      cursorData.statusIndex.loadSearchValues(locateColumns, searchValues);
      ((LocatorBase)cursorData.statusIndex).keyAccess.setMatchMode(matchmode, partialColumnOrdinal);
    }
    return super.rowStore.findRow(super.rowAccess, currentRow, matchmode, this);
  }

  /**
   * With false, rowAccess stays locked only while locateRow runs, and the finally block clears the
   * lock even if locateRow throws.
   */
  private final int fetchWithLock(boolean loadCurrentRowOnly) {
    int status;
    if (loadCurrentRowOnly)
      status = super.rowStore.locateRow(false);
    else {
      try {
        ((Cursor)super.rowAccess).locked = true;
        status = super.rowStore.locateRow(false);
      }
      finally {
        ((Cursor)super.rowAccess).locked = false;
      }
    }
    return status;
  }

  public int locate(int row, int matchmode) {
    // A row past rowCount returns -1; a row equal to rowCount is allowed.
    if(row > super.rowStore.getRowCount())
      return -1;
    // A descending index is searched from the other end, so row and direction are mirrored.
    if(inverted) {
      // For example, 10 rows and row 2 become row 7; bits 0x40 and 0x20 swap, as do bits 2 and 4.
      row = (super.rowStore.getRowCount() - 1) - row;
      if((matchmode & 0x40) != 0)
        matchmode = (matchmode & 0xffffffbf) | 0x20;
      else
      if((matchmode & 0x20) != 0)
        matchmode = (matchmode & 0xffffffdf) | 0x40;
      if((matchmode & 2) != 0)
        matchmode = (matchmode & 0xfffffffd) | 4;
      else
      if((matchmode & 4) != 0)
        matchmode = (matchmode & 0xfffffffb) | 2;
    }
    // True when bit 8 of matchmode agrees with flipped.
    boolean flag = ((matchmode & 8) != 0) == flipped;
    matchCount = 0;
    partialIndex = super.sortOrder.length - 1;
    // partialIndex stops just before the first sortOrder entry that is out of key order, or that
    // holds a type-16 value when flag is false. For example, sortOrder {0,1,3} gives 1.
    for(int l = 0; l < super.sortOrder.length; l++)
      if(super.sortOrder[l] != l || (!flag && super.sortedVariants[l].getType() == 16))
      {
        partialIndex = l - 1;
        break;
      }

    partialColumnOrdinal = -1;
    if(locatePartialIndex > -1)
      partialColumnOrdinal = locateColumns[locatePartialIndex].getOrdinal();
    // A partial-column search keeps the prefix only when that prefix covers every locate column;
    // otherwise partialIndex becomes -1.
    if(locatePartialIndex != -1 && locateColumnCount != partialIndex + 1)
      partialIndex = -1;
    super.rowAccess.setMatchMode(matchmode, partialColumnOrdinal);
    partialMatch = (matchmode & 1) != 0 && super.sortOrder.length > 0 && super.rowAccess.isColumnEmpty(super.sortOrder[super.sortOrder.length - 1]);
    int k = -1;
    // Bits 2 and 4 go straight to seekFromIndex from the given row.
    if((matchmode & 2) != 0)
      k = seekFromIndex(row, matchmode, matchCount, partialIndex);
    else if((matchmode & 4) != 0)
      k = seekFromIndex(row, matchmode, matchCount, partialIndex);
    else {
      // True unless bit 0x40 is set without 0x20; it is passed to fetchWithLock as
      // loadCurrentRowOnly.
      boolean flag1 = (matchmode & 0x40) == 0;
      if((matchmode & 0x20) != 0)
        flag1 = true;
      if(partialIndex == -1)
        k = seekFromIndex(row, matchmode, matchCount, partialIndex);
      else {
        super.rowAccess.packKeyFully(super.sortOrder, super.sortedVariants, partialIndex + 1, true);
        int i1 = fetchWithLock(flag1);
        // When the prefix covers every locate column, a hit gives currentRow directly, and a
        // partial match continues with seekFromIndex from there. Otherwise a hit only seeds
        // seekFromIndex.
        if(locateColumnCount == partialIndex + 1) {
          if(i1 == 513 || (i1 & 0x300) == 768)
            k = super.rowStore.currentRow;
          if(partialMatch) {
            k = seekFromIndex(super.rowStore.currentRow, matchmode, matchCount, partialIndex);
          }
        } else
        if(i1 == 513 || (i1 & 0x300) == 768)
          k = seekFromIndex(super.rowStore.currentRow, matchmode, matchCount, partialIndex);
      }
    }
    // Found positions are mirrored back; -1 passes through unchanged.
    if(inverted && k > -1)
      return (super.rowStore.getRowCount() - 1) - k;
    else
      return k;
  }

  public final void loadSearchValues(Column acolumn[], RowVariant arowvariant[]) {
    if(cursorData.indexMap != null)
      arowvariant = cursorData.mapVariants(arowvariant);
    if(sortAsInserted)
      lastRow = -1L;
    searchValues = arowvariant;
    matchCount = 0;
    // Counts locate columns that are also key columns. Keys at ordinals {4,2} with locate ordinals
    // {2,7} give matchCount 1.
    for(int k1 = 0; k1 < locateColumnCount; k1++) {
      int l1 = acolumn[k1].getOrdinal();
      for(int i2 = 0; i2 < keyOrdinals.length; i2++)
        if(keyOrdinals[i2] == l1) {
          matchCount++;
          break;
        }

    }

    // The arrays are reallocated only when their size changes; otherwise they are overwritten.
    if(super.sortOrder == null || super.sortOrder.length != matchCount) {
      super.sortOrder = new int[matchCount];
      super.sortedVariants = new RowVariant[matchCount];
    }
    int i = 0;
    for(int l = 0; l < locateColumnCount; l++) {
      int k = acolumn[l].getOrdinal();
      for(int j1 = 0; j1 < keyOrdinals.length; j1++)
        if(keyOrdinals[j1] == k) {
          // Holds the key position, not the ordinal: in the example above sortOrder becomes {1}.
          // sortByOrdinal then reorders the pairs.
          super.sortOrder[i] = j1;
          super.sortedVariants[i] = arowvariant[k];
          i++;
          break;
        }

    }

    sortByOrdinal();
  }

  public int findClosest(long storageKey) {
    synchronized(lock) {
      // Uses currentRow as the search hint and returns the mirrored position when inverted.
      findClosest(storageKey, super.rowStore.currentRow);
      if(inverted)
        return (super.rowStore.getRowCount() - 1) - super.rowStore.currentRow;
      return super.rowStore.currentRow;
    }
  }

  public int findClosest(long storageKey, int row) {
    synchronized(lock) {
      if(inverted)
        row = (super.rowStore.getRowCount() - 1) - row;
      // An empty index resets internalRow to 0 and answers position 0.
      if(super.rowStore.getRowCount() < 1) {
        internalRow = 0L;
        return 0;
      }
      super.rowStore.seekKey(storageKey, row);
      int orgRow = super.rowStore.currentRow;
      internalRow = super.rowStore.currentKey;
      // Not an exact hit. The segment state is saved so that it can be restored if the fallbacks
      // fail.
      if(internalRow != storageKey) {
        int startKeyIndex = super.rowStore.segmentIndex;
        int startKeyRow = super.rowStore.segmentStartRow;
        if(sortAsInserted) {
          // lastRow lets indexOf match rows by storage key during a scan from row 0 with mode 32.
          // No mirroring is needed here because the constructor never sets inverted in
          // sort-as-inserted mode.
          lastRow = storageKey;
          super.rowStore.findRow(super.rowAccess, 0, 32, this);
          ((CursorEvent)cursorData).rowStore.seekKey(storageKey, 0);
          if(super.rowStore.currentKey == storageKey) {
            internalRow = super.rowStore.currentKey;
            return super.rowStore.currentRow;
          }
        } else {
          ((CursorEvent)cursorData).rowStore.seekKey(storageKey, 0);
          // The key must exist in the source. Its row is then loaded, its key columns packed and
          // located, and the hit is accepted only on status 513 with the same storage key.
          if(((CursorEvent)cursorData).rowStore.currentKey == storageKey) {
            cursorData.seekRow(storageKey);
            super.rowAccess.packKeyColumns(rowValues, keyOrdinals);
            if(super.rowStore.locateRow(false) == 513 && super.rowStore.currentKey == storageKey) {
              internalRow = super.rowStore.currentKey;
              if(inverted)
                return super.rowStore.getRowCount() - 1 - super.rowStore.currentRow;
              else
                return super.rowStore.currentRow;
            }
          }
        }
        // Not found: restore the original position.
        super.rowStore.currentKey = internalRow;
        // internalRow still holds the key found at orgRow, so this restores the state left by the
        // first seek.
        super.rowStore.currentRow = orgRow;
        super.rowStore.segmentIndex = startKeyIndex;
        super.rowStore.segmentStartRow = startKeyRow;
      }
      if(inverted)
        return super.rowStore.getRowCount() - 1 - orgRow;
      else
        return orgRow;
    }
  }

  public final long internalRow(int row) {
    synchronized(lock) {
      if(inverted)
        row = (super.rowStore.getRowCount() - 1) - row;
      // Positions the store as a side effect and caches the key in internalRow.
      super.rowStore.seekRow(row);
      internalRow = super.rowStore.currentKey;
      return internalRow;
    }
  }

  SortedIndex(DataSetChain datasetchain, IndexRef indexref, RowSetImpl indexedstore, String s, RowFilterListener rowfilterlistener, SortDescriptor sortdescriptor, int i, int j) {
    super(indexref, i, j);
    cursorData = indexref;
    // The IndexRef doubles as the monitor, so every locked method here serializes with other code
    // that synchronizes on it.
    lock = indexref;
    super.rowStore = indexedstore;
    super.rowAccess = indexedstore.getCursorView();
    indexView = ((CursorEvent)indexref).rowStore;
    rowValues = indexView.getCursorView();
    descriptor = sortdescriptor;
    usesRowOrder = indexedstore.storeType == -16381;
    sortAsInserted = sortdescriptor != null && sortdescriptor.isSortAsInserted();
    String as[];
    if(sortdescriptor == null)
      as = new String[0];
    else
      as = sortdescriptor.getKeys();
    keyOrdinals = new int[as.length];
    datasetchain.getColumns();
    for(int k = 0; k < as.length; k++)
      keyOrdinals[k] = datasetchain.getColumn(as[k]).getOrdinal();

    super.indexName = s;
    rowFilterListener = rowfilterlistener;
    // Only descending indexes outside sort-as-inserted mode are mirrored.
    inverted = sortdescriptor != null && sortdescriptor.isDescending() && !sortAsInserted;
    // Not maintained when the index store is the source view itself, or when it is inverted and
    // has no index name.
    indexMaintained = indexedstore != indexView && (!inverted || sortdescriptor.getIndexName() != null);
    if(sortdescriptor != null && sortdescriptor.isUnique())
      indexref.checkUnique = true;
    // Allocated only when a filter or an index name exists, which covers every path that calls
    // filterRow.
    if(rowfilterlistener != null || s != null)
      response = new RowFilterResponse();
    partialMatch = false;
  }
}
