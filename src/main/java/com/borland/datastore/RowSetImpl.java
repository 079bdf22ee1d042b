/*
 * Maintains a paged, tree-shaped row store whose root page is ownId; the root header keeps the row
 * count as an int at offset 35, the next sequence key as a long at 39 and the level count as a
 * short at 47. Each change calls beginModify, which uses busy to refuse re-entry, then descends
 * from the root. Child pages are picked with selectKeyKind, and each parent's count links are
 * adjusted on the way back up. Header updates are written into the page bytes and, when an owner
 * exists, logged to its table. The cached position (currentRow, currentKey, segmentIndex,
 * segmentStartRow, currentVersion) is used only while lastGeneration equals generation, and each
 * structural change increments generation. navView carries the packed search key or row, and
 * mainView collects data a lower level hands back to its parent.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class RowSetImpl extends CountingBase {
  int storeId;
  int keyColumnIndex;
  /**
   * Set by beginModify and cleared when a change finishes; a second beginModify while it is set
   * throws.
   */
  private boolean busy;
  int sequenceId;
  int storeType;
  boolean dirty;
  private boolean modified;
  /**
   * Incremented by every structural change and by invalidate; cached positions are used only while
   * lastGeneration matches it.
   */
  int generation;
  /**
   * Set to generation once a position is cached; set below generation to force the next seek to
   * start again from the root.
   */
  private int lastGeneration;
  /**
   * Snapshots taken by refreshRowCursor and refreshIfStale so that repeat calls with nothing
   * changed do no work.
   */
  private int lastRowGeneration;
  private int lastStoreVersion = -1;
  long currentKey;
  /**
   * Length of the current rowIndex record when the position was cached; a different length means
   * the cached position must be found again.
   */
  private int currentVersion;
  int currentRow;
  int pendingRowLimit;
  /**
   * First row number of the leaf page segmentIndex, which holds currentRow; seekRow and seekKey
   * use the pair to resume scans without descending from the root.
   */
  int segmentStartRow;
  int segmentIndex;
  private boolean writable;
  private boolean inBatch;
  /**
   * Amount added to each count link on the descent path: 1 for a single insert, or the batch size
   * passed to beginRowEdit.
   */
  private int updateMode;
  boolean autoCommit;
  /**
   * Rows removed by deleteFrom during a visit; subtracted from the parent link and then from the
   * row count.
   */
  private int pendingRows;
  private boolean forceFlag;
  private boolean inNavigation;
  private boolean inVisit;
  int rowsVisited;
  int levelCount;
  boolean indexed;
  /**
   * Offset from baseKey of the next sequence key; adjustCount folds it into baseKey in versioned
   * stores.
   */
  private int rowSeq;
  /**
   * Highest key seen in the key column; rows with a null key get the next value after it.
   */
  long lastKeyValue;
  long baseKey;
  boolean temporary;
  private boolean versioned;
  int lastLevel;
  BlockCache treeIndex;
  private int rowCount;
  CursorWrapper mainView;
  CursorWrapper navView;
  int ownId;
  RecordEncoder chunkTable;
  RowSource rowIndex;
  BlockBuffer pageBuffer;
  /**
   * Byte length of a stream's data, and the blocks it takes, as the directory records them.
   */
  int byteLength;
  int blockCount;
  TableOwner manager;
  IndexRef columnSet;

  /**
   * Takes the event for itself when its openCount equals this store's id; otherwise lets the child
   * row cache, if present, decide.
   */
  boolean tryAttach(Event event) {
    if (event.openCount == ownId) {
      event.node = this;
      return true;
    }
    ColumnWriter rowCache = ((Cursor) navView).rowCache;
    if (rowCache != null && rowCache.matches(event)) {
      return true;
    }
    return false;
  }

  final int getRowOffset() {
    // Returns -1 instead of a row once a change has moved generation past the cached position.
    return generation == lastGeneration ? currentRow : -1;
  }

  final Column[] getColumns() {
    return columnSet.getColumnsCopy();
  }

  final boolean isRowLocked() {
    // busy counts as locked here, and a child row set is asked only when this store is not busy.
    if (busy) {
      return true;
    }
    ColumnWriter rowCache = ((Cursor) navView).rowCache;
    if (rowCache != null && rowCache.rowSet != null) {
      return rowCache.rowSet.isRowLocked();
    }
    return false;
  }

  final int getStoreId() {
    return ownId;
  }

  final int getBufferSize() {
    return pageBuffer.bufferSize;
  }

  final StreamWriter getChildCursor() {
    return ((Cursor) navView).rowCache;
  }

  private final void ensureBuffered() {
    // Reselects the root unless both the buffer's page number and its loaded block already equal
    // ownId.
    if (pageBuffer.pageNo != ownId || pageBuffer.page.blockNumber != ownId) {
      pageBuffer.selectPage(ownId);
    }
  }

  private final void adjustLevelCount(int delta) {
    // The level count lives in the short at offsets 47–48; the new value is logged before the
    // fields change.
    ensureBuffered();
    if (((DataStoreCursor) this).owner != null) {
      ((DataStoreCursor) this).owner.table.logUpdateShort(pageBuffer.page, 47,
                                                          (short) (levelCount + delta));
    }
    // Example: levelCount 2 and delta 1 give newValue 3, so only byte 48 is rewritten; levelCount
    // 255 and delta 1 give 256, which repacks the whole short.
    int newValue = (levelCount & 0xff) + delta;
    levelCount += delta;
    // only the low byte changes when no carry or borrow occurs
    if (newValue < 255 && newValue > 0) {
      pageBuffer.data[48] = (byte) newValue;
    }
    else {
      Packer.packShort(pageBuffer.data, 47, levelCount);
    }
  }

  final void writeValue(long key, int value) {
    // Does nothing on an empty store; otherwise it finds the row for key and writes the tagged
    // value into the page that is now selected.
    if (rowCount > 0) {
      beginModify();
      ensurePosition(key);
      markModified();
      navView.writeTagged(((DataStoreCursor) this).owner, pageBuffer.page, (short) value);
      busy = false;
    }
  }

  final long nextSequence() {
    return baseKey + rowSeq++;
  }

  final long insertRow(RowVariant[] variants, short tag) {
    // With a key column, explicit keys set the row key and null keys are numbered from
    // lastKeyValue; without one, keys come from baseKey plus rowSeq.
    if (keyColumnIndex > -1) {
      rowSeq = 0;
      int collide = 0;
      long key;
      if (variants[keyColumnIndex].isNull()) {
        // When lastKeyValue still equals baseKey, the incremented key is not used. The row takes
        // the sequence key baseKey + 0 below and rowSeq becomes 1. Example: baseKey 100 and
        // lastKeyValue 100 give a row keyed 100, while lastKeyValue becomes 101.
        if (lastKeyValue == baseKey) {
          collide = 1;
        }
        key = ++lastKeyValue;
      }
      else {
        key = variants[keyColumnIndex].getAsLong();
        // A key above lastKeyValue raises it; a key below baseKey calls freeFetchIndex on the
        // column set instead.
        if (key > lastKeyValue) {
          lastKeyValue = key;
        }
        else if (key < baseKey) {
          columnSet.freeFetchIndex();
        }
      }
      if (collide == 0) {
        navView.packRowKeyWithTag(key, tag, variants);
        return key;
      }
    }
    navView.packRowKeyWithTag(baseKey + rowSeq, tag, variants);
    return baseKey + rowSeq++;
  }

  /**
   * Adds delta to the row count at offset 35. In versioned stores it also folds pending sequence
   * numbers into baseKey at offset 39. tryWriteRow calls it before the descent and undoes it if
   * nothing was written.
   */
  private final void adjustCount(int delta) {
    markModified();
    byte[] data = pageBuffer.data;
    // Computed from the old count so the single-byte shortcut below can tell whether the low byte
    // alone carries the change.
    int newValue = (rowCount & 0xff) + delta;
    if (((DataStoreCursor) this).owner != null) {
      // A delta of exactly 1 uses the compact increment record; any other delta logs the old and
      // new ints.
      if (delta == 1) {
        ((DataStoreCursor) this).owner.table.logIncRowCount(pageBuffer.page);
      }
      else {
        ((DataStoreCursor) this).owner.table.logUpdateInts(pageBuffer.page, 35,
                                                           rowCount, rowCount + delta);
      }
    }
    rowCount += delta;
    if (newValue < 255 && newValue > 0) {
      data[38] = (byte) newValue;
    }
    else {
      Packer.packInt(data, 35, rowCount);
    }
    if (versioned && rowSeq > 0) {
      if (((DataStoreCursor) this).owner != null) {
        if (rowSeq == 1) {
          ((DataStoreCursor) this).owner.table.logIncNextRow(pageBuffer.page);
        }
        else {
          ((DataStoreCursor) this).owner.table.logUpdateLong(pageBuffer.page, 39,
              baseKey + rowSeq);
        }
      }
      // Same low-byte shortcut for the long key: example baseKey low byte 240 and rowSeq 3 give
      // 240 < 252, so byte 46 becomes 243; low byte 0 or a carry past 255 repacks all eight bytes.
      int low = (int) baseKey & 0xff;
      if (low < 255 - rowSeq && low > 0) {
        data[46] = (byte) (low + rowSeq);
      }
      else {
        Packer.packLong(data, 39, baseKey + rowSeq);
      }
      // After folding, the next key is baseKey itself, so rowSeq restarts at 0.
      baseKey += rowSeq;
      rowSeq = 0;
    }
  }

  /**
   * Same count update as adjustCount, but it neither marks the page modified nor touches the
   * sequence key, and it reselects the root first.
   */
  private final void shiftRowCount(int delta) {
    ensureBuffered();
    if (((DataStoreCursor) this).owner != null) {
      if (delta == 1) {
        ((DataStoreCursor) this).owner.table.logIncRowCount(pageBuffer.page);
      }
      else {
        ((DataStoreCursor) this).owner.table.logUpdateInts(pageBuffer.page, 35,
                                                           rowCount, rowCount + delta);
      }
    }
    int newValue = (rowCount & 0xff) + delta;
    rowCount += delta;
    // Example: rowCount 300 (low byte 44) and delta -1 write 43 into byte 38; rowCount 256 and
    // delta -1 give newValue -1, so the full int is repacked.
    if (newValue < 255 && newValue > 0) {
      pageBuffer.data[38] = (byte) newValue;
    }
    else {
      Packer.packInt(pageBuffer.data, 35, rowCount);
    }
  }

  final void setRowCount(int count) {
    shiftRowCount(count - rowCount);
  }

  final int getRowCount() {
    return rowCount;
  }

  /**
   * Runs one change in visit mode, where writeRow removes rows at the level above the leaves and
   * counts them in pendingRows, which then comes off the row count.
   */
  private final void processRows() {
    super.modCount++;
    rowsVisited = 0;
    pendingRows = 0;
    inVisit = true;
    try {
      processRowChange();
    }
    finally {
      inVisit = false;
    }
    shiftRowCount( -pendingRows);
  }

  final void writeRows(RowVariant[] variants, int start, boolean force) {
    // While the log replays, the forced pass is skipped and only the navigation pass runs.
    if (((DataStoreCursor) this).owner != null && ((DataStoreCursor) this).owner.table != null
        && ((DataStoreCursor) this).owner.table.replaying) {
      force = false;
    }
    if (force) {
      // Repeats visit passes until one removes no rows, reloading navView from variants each time.
      do {
        navView.writeVariants(variants, 0, start);
        forceFlag = false;
        processRows();
      }
      while (pendingRows != 0);
    }
    try {
      // inNavigation makes writeRow also try the right neighbour when a key matched only by
      // prefix; the loop repeats while a pass still changes a page.
      inNavigation = true;
      do {
        navView.writeVariants(variants, 0, start);
        processRowChange();
      }
      while (pageBuffer.changed);
    }
    finally {
      inNavigation = false;
    }
  }

  final void release() {
    // The child row cache is released first, and its link is cleared so that detach has nothing
    // left to flush through it.
    ColumnWriter rowCache = ((Cursor) navView).rowCache;
    if (rowCache != null) {
      rowCache.ensureOpen();
      rowCache.rowSet.release();
      // released, the child has nothing more for detach to flush
      ((Cursor) navView).rowCache = null;
    }
    manager.freePage(ownId, this, ((DataStoreCursor) this).owner);
    detach();
  }

  /**
   * With at most one level the whole store is emptied in place. The root's left link and every
   * linked page are freed, the root is reinitialised, and level and row counts drop to zero.
   * Deeper trees are positioned on row 0 and removed row-wise through processRows.
   */
  final boolean deleteRow() {
    boolean result = false;
    super.modCount++;
    // With levelCount 0 or 1, the pages hang directly off the root, so freeing them and
    // reinitialising the root empties the store without visiting rows.
    if (levelCount <= 1) {
      beginModify();
      pageBuffer.selectPage(ownId);
      markModified();
      // The clear is logged from offset 9 to the page end before the bytes are reinitialised.
      if (((DataStoreCursor) this).owner != null) {
        ((DataStoreCursor) this).owner.table.logClearBytes(pageBuffer.page, 9,
                                                           pageBuffer.size - 9);
      }
      if (levelCount == 1) {
        manager.freePage(pageBuffer.getLeftPage(), this, ((DataStoreCursor) this).owner);
        while (rowIndex.advance()) {
          manager.freePage(rowIndex.readCurrentLink(), this,
                           ((DataStoreCursor) this).owner);
        }
      }
      pageBuffer.initPage(ownId, true, true);
      adjustLevelCount( -levelCount);
      shiftRowCount( -rowCount);
      busy = false;
    }
    else {
      seekRow(0);
    }
    // Reached with levelCount still above 0 only on the deeper path, where seekRow(0) has left a
    // page other than the root selected; the row loaded into navView then drives the visit passes.
    if (levelCount > 0 && pageBuffer.pageNo != ownId) {
      navView.loadFrom(navView, true);
      forceFlag = true;
      processRows();
      if (super.refCount > 1) {
        modified = true;
      }
    }
    else if (((Cursor) navView).rowCache != null) {
      ColumnWriter rowCache = ((Cursor) navView).rowCache;
      rowCache.ensureOpen();
      result = rowCache.rowSet.deleteRow();
    }
    else {
      result = true;
    }
    return result;
  }

  /**
   * Packs nothing itself; it searches for the key already packed in navView, starting at row 0 of
   * the root.
   */
  final int locateRow(boolean test) {
    super.modCount++;
    if (rowCount > 0) {
      currentRow = 0;
      int result = locateInSegment(ownId);
      // A full match (0x201), a prefix match (both 0x300 bits) or, when test is set, a result with
      // both 0x101 bits caches the found row as current.
      if (result == 0x201 || (result & 0x300) == 768 || test && (result & 0x101) == 0x101) {
        currentKey = navView.getThisInternalRow(currentRow);
        currentVersion = ((RecordBuffer) rowIndex).getLength();
        lastGeneration = generation;
      }
      return result;
    }
    // An empty store reports 0 and resets the position.
    currentKey = 0;
    currentRow = 0;
    return 0;
  }

  final boolean isCurrentKey(long key) {
    return currentKey == key && generation == lastGeneration;
  }

  /**
   * Descends non-leaf pages by row position, then scans the leaf for key near the row skipCount
   * places into it. After k advances the cursor is on row currentRow - steps, so rows currentRow-2
   * through currentRow+2 are compared with key.
   */
  private void seekInSegment(int segment, CursorWrapper view, long key) {
    pageBuffer.selectPage(segment);
    if (pageBuffer.compressed) {
      segmentIndex = segment;
      segmentStartRow = currentRow - pageBuffer.skipCount;
      int steps = pageBuffer.skipCount + 1;
      // In versioned stores the first leaf row is probed once. If it is above key, or more than
      // twice steps below it, the scan stops and takes that row.
      boolean checkFirst = versioned;
      while (rowIndex.advance() && --steps > -3) {
        if (checkFirst) {
          checkFirst = false;
          long probe = view.getThisInternalRow(currentRow - steps);
          if (probe > key || probe + steps * 2 < key) {
            currentVersion = ((RecordBuffer) rowIndex).getLength();
            currentKey = probe;
            currentRow -= steps;
            return;
          }
        }
        if (steps < 3) {
          long probe = view.getThisInternalRow(currentRow - steps);
          currentVersion = ((RecordBuffer) rowIndex).getLength();
          if (probe == key) {
            currentKey = probe;
            currentRow -= steps;
            return;
          }
          // With no exact match, currentKey ends up as the key of the row at the requested
          // position.
          if (steps == 0) {
            currentKey = probe;
          }
        }
      }
    }
    else {
      seekInSegment(selectKeyKind(pageBuffer.searchPosition(view), pageBuffer, false), view, key);
    }
  }

  /**
   * Fills currentRow and currentKey for key, starting near row; row is clamped to rowCount.
   */
  final void seekKey(long key, int row) {
    if (rowCount < 1) {
      currentRow = 0;
      currentKey = 0;
    }
    else {
      super.modCount++;
      int segment;
      if (lastGeneration == generation) {
        if (key == currentKey) {
          return;
        }
        if (row > rowCount) {
          row = rowCount;
        }
        // Reuses the cached leaf when row lies strictly after its first row and before currentRow
        // + 3. Example: segmentStartRow 40, currentRow 45 and row 47 give skipCount 7 on
        // segmentIndex.
        if (row > segmentStartRow && row < currentRow + 3) {
          pageBuffer.skipCount = row - segmentStartRow;
          segment = segmentIndex;
        }
        else {
          pageBuffer.skipCount = row;
          segment = ownId;
        }
      }
      else {
        pageBuffer.skipCount = row;
        segment = ownId;
      }
      currentRow = row;
      navView.segGen++;
      seekInSegment(segment, navView, key);
      // In versioned stores a key not found near row is searched for by value, and if still
      // missing the position falls back to the row number.
      if (versioned && currentKey != key) {
        navView.packLongAt(key, 0);
        locateRow(false);
        if (currentKey != key) {
          seekRow(row);
        }
      }
      lastGeneration = generation;
    }
  }

  /**
   * Moves the cached position to row, reusing the current leaf where it can.
   */
  final void seekRow(int row) {
    super.modCount++;
    if (rowCount < 1) {
      currentKey = 0;
      currentRow = 0;
    }
    else {
      if (generation == lastGeneration) {
        if (row == currentRow) {
          return;
        }
        // Rows from segmentStartRow up to 31 past currentRow are reached by stepping forward.
        // Example: start 100, current 110 and row 130 take 20 steps, while row 150 is found again
        // from the root.
        if (row >= segmentStartRow && row < currentRow + 32) {
          // Going backwards, or a changed record length, or a different selected page, restarts
          // the walk one before the leaf's first row.
          if (currentRow > row || currentVersion != ((RecordBuffer) rowIndex).getLength() ||
              !pageBuffer.isPage(segmentIndex)) {
            pageBuffer.selectPage(segmentIndex);
            currentRow = segmentStartRow - 1;
          }
          else if (currentRow == row) {
            return;
          }
          while (pageBuffer.advanceCursor()) {
            ++currentRow;
            if (currentRow >= row) {
              break;
            }
            // Crossing into the next leaf moves the cached segment start with it.
            if (pageBuffer.pageNo != segmentIndex) {
              segmentIndex = pageBuffer.pageNo;
              segmentStartRow = currentRow;
            }
          }
          currentVersion = ((RecordBuffer) rowIndex).getLength();
          currentKey = navView.getThisInternalRow(currentRow);
          return;
        }
      }
      currentRow = row;
      pageBuffer.skipCount = row;
      recomputeSegment(ownId, navView);
      currentVersion = ((RecordBuffer) rowIndex).getLength();
      currentKey = navView.getThisInternalRow(currentRow);
      lastGeneration = generation;
    }
  }

  final void revalidateRow(int row) {
    if (row != currentRow) {
      seekRow(row);
    }
    else {
      if (!pageBuffer.isPage(segmentIndex) || ((RecordBuffer) rowIndex).getLength() != currentVersion) {
        // Lowering lastGeneration stops seekRow from returning early, so the same row is found
        // again from the root.
        --lastGeneration;
        seekRow(row);
      }
    }
  }

  final int lookupKey(long key) {
    navView.packLongAt(key, 0);
    return findInView(navView);
  }

  final boolean containsKey(long key) {
    // Keys below baseKey are reported absent without a search; otherwise only a lookup result of
    // 0x201 counts as absent.
    if (key < baseKey) {
      return false;
    }
    if (lookupKey(key) == 0x201) {
      return false;
    }
    return true;
  }

  final void ensurePosition(long key) {
    // First tries a cheap seek by key from the cached row, then checks the result and falls back
    // to a full search; a key still not found throws.
    if (rowCount > currentRow) {
      seekKey(key, currentRow);
    }
    if (currentKey != key || !pageBuffer.isPage(segmentIndex) || key != navView.getThisInternalRow(currentRow)) {
      navView.packLongAt(key, 0);
      locateRow(false);
      if (currentKey != key) {
        DataStoreException.throwRowNotFound(key);
      }
    }
  }

  final void refreshRowCursor(int row) {
    // Refreshes when the row differs, any other operation has run since the last refresh, the leaf
    // is no longer selected, or the row buffer length changed.
    if (currentRow != row || lastStoreVersion != super.modCount || !pageBuffer.isPage(segmentIndex) ||
        lastRowGeneration != (((Cursor) navView).buffer).getLength()) {
      revalidateRow(row);
      navView.newGen();
      navView.getRowOffsets();
      // The snapshots are taken after revalidateRow, whose seek increments modCount, so an
      // immediate repeat call is a no-op.
      lastStoreVersion = super.modCount;
      lastRowGeneration = (((Cursor) navView).buffer).getLength();
    }
  }

  final void refreshIfStale(long key) {
    if (currentKey != key || lastStoreVersion != super.modCount || !pageBuffer.isPage(segmentIndex) ||
        lastRowGeneration != (((Cursor) navView).buffer).getLength()) {
      ensurePosition(key);
      navView.newGen();
      navView.getRowOffsets();
      lastStoreVersion = super.modCount;
      lastRowGeneration = (((Cursor) navView).buffer).getLength();
    }
  }

  int getKeyOffset(int row) {
    return -1;
  }

  /**
   * Returns the matching row number or -1; a compare result of -2 ends the search without a match.
   */
  int findRow(CursorWrapper view, int row, int mode, LocatorBase matcher) {
    if (rowCount < 1) {
      return -1;
    }
    seekRow(row);
    // Searching backward, it scans the leaf up to row and keeps the last match. Then it moves to
    // earlier pages, scanning each whole page.
    if ((mode & 68) != 0) { // backward search
      int cmp, found = -1;
      pageBuffer.selectPage(segmentIndex);
      int i2 = segmentStartRow - 1;
      // The scan moves the cursor, so the cached position is marked stale.
      lastGeneration = generation - 1;
      boolean ok = true;
      while (rowIndex.advance() && ++i2 <= row) {
        if (matcher == null) {
          cmp = view.searchKey(rowIndex.data, rowIndex.dataStart, ((RecordBuffer) rowIndex).getLength());
        }
        else {
          cmp = matcher.indexOf(rowIndex);
        }
        if (cmp == 0) {
          found = i2;
        }
        else if (cmp == -2) {
          ok = false;
        }
      }
      if (found != -1) {
        return found;
      }
      if (!ok) {
        return -1;
      }
      if (!pageBuffer.moveToPrevPage()) {
        return -1;
      }
      // last is the row number of the final row on the earlier page. After a whole page, a match
      // at position found of i2 rows is row last - (i2 - found). Example: last 49, i2 10 and found
      // 7 give 46.
      int last = segmentStartRow - 1;
      i2 = 0;
      while (true) {
        if (rowIndex.advance()) {
          ++i2;
          if (matcher == null) {
            cmp = view.searchKey(rowIndex.data, rowIndex.dataStart, ((RecordBuffer) rowIndex).getLength());
          }
          else {
            cmp = matcher.indexOf(rowIndex);
          }
          if (cmp == 0) {
            found = i2;
          }
          else if (cmp == -2) {
            ok = false;
          }
        }
        else {
          if (found != -1) {
            if (found != -1) {
              return last - (i2 - found);
            }
            return -1;
          }
          if (!ok) {
            return -1;
          }
          if (!pageBuffer.moveToPrevPage()) {
            return -1;
          }
          last -= i2;
          i2 = 0;
        }
      }
    }
    // Forward search compares from row onward, crossing into following pages; a match caches the
    // position at the matching row.
    revalidateRow(currentRow);
    int cmp = 1;
    while (true) {
      if (matcher == null) {
        cmp = view.searchKey(rowIndex.data, rowIndex.dataStart, ((RecordBuffer) rowIndex).getLength());
      }
      else {
        cmp = matcher.indexOf(rowIndex);
      }
      if (cmp == 0) {
        currentRow = row;
        currentKey = view.getThisInternalRow(row);
        currentVersion = ((RecordBuffer) rowIndex).getLength();
        return row;
      }
      else if (cmp == -2) {
        lastGeneration = generation - 1;
        return -1;
      }
      row++;
      if (!rowIndex.advance()) {
        // Moving to the next page changes the selected page, so the modification counter is
        // increased first.
        super.modCount++;
        if (pageBuffer.moveToNextPage()) {
          segmentIndex = pageBuffer.pageNo;
          segmentStartRow = row;
          if (!rowIndex.advance()) {
            lastGeneration = generation - 1;
            return -1;
          }
        }
        else {
          lastGeneration = generation - 1;
          return -1;
        }
      }
    }
  }

  final int compareKey(long key) {
    ensurePosition(key);
    return mainView.searchKey(pageBuffer.data, rowIndex.dataStart,
                              ((RecordBuffer) rowIndex).getLength());
  }

  final boolean hasNextRow() {
    // Advancing moves the cursor, so the cached position is marked stale before the step.
    super.modCount++;
    lastGeneration = generation - 1;
    return pageBuffer.advanceCursor();
  }

  /**
   * Steps to the next row and compares it with the key packed in navView, with findInView's result
   * codes (0x201 for a full match, both 0x300 bits for a match of the packed prefix); 0 when there
   * is no next row.
   */
  final int nextStatus() {
    if (!hasNextRow()) {
      return 0;
    }
    return navView.compareToKey(rowIndex);
  }

  final int countRows() {
    super.modCount++;
    navView.newGen();
    // The cursor is moved by positionOf, so the cached position is marked stale.
    lastGeneration = generation - 1;
    return pageBuffer.positionOf(navView);
  }

  /**
   * Descends by row position to the leaf, then advances skipCount rows; if the leaf runs out
   * first, the leftover count is taken off currentRow.
   */
  private void recomputeSegment(int segment, CursorWrapper view) {
    pageBuffer.selectPage(segment);
    if (pageBuffer.compressed) {
      segmentIndex = pageBuffer.pageNo;
      segmentStartRow = currentRow - pageBuffer.skipCount;
      while (rowIndex.advance() && pageBuffer.skipCount > 0) {
        --pageBuffer.skipCount;
      }
      currentVersion = ((RecordBuffer) rowIndex).getLength();
      currentRow -= pageBuffer.skipCount;
    }
    else {
      recomputeSegment(selectKeyKind(pageBuffer.searchPosition(view), pageBuffer, false), view);
    }
  }

  /**
   * Each level adds the rows before the found entry to currentRow, so on return currentRow is the
   * absolute row of the match.
   */
  private final int locateInSegment(int segment) {
    pageBuffer.selectPage(segment);
    int result = pageBuffer.searchKey(navView);
    if (pageBuffer.compressed) {
      // Result 2 on a leaf continues the search on the next leaf, one row further on. When there
      // is no next leaf, result 2 is returned as it is.
      if (result == 2) {
        int next = pageBuffer.getNextPage();
        currentRow += pageBuffer.countBefore(result, navView);
        if (next == 0) {
          return result;
        }
        ++currentRow;
        return locateInSegment(next);
      }
      segmentIndex = segment;
      segmentStartRow = currentRow;
      currentVersion = ((RecordBuffer) rowIndex).getLength();
      currentRow += pageBuffer.countBefore(result, navView);
      return result;
    }
    else {
      currentRow += pageBuffer.countBefore(result, navView);
      // The navView locked flag decides whether a both-0x300 result still follows the previous
      // link.
      return locateInSegment(selectKeyKind(result, pageBuffer, ((Cursor) navView).locked));
    }
  }

  private int locateIndexPage(int page, CursorWrapper view) {
    pageBuffer.selectPage(page);
    int result = pageBuffer.searchKey(view);
    if (pageBuffer.compressed) {
      return result;
    }
    else {
      int next = locateIndexPage(selectKeyKind(result, pageBuffer, false), view);
      // When the child gave neither a full nor a prefix match but the parent entry matched by
      // prefix, the parent is searched again. The descent then goes to the right page, because
      // 0x201 has none of the 0x104 or 0x100 bits.
      if (next != 0x201 && (next & 768) != 768 && (result & 768) == 768) {
        pageBuffer.selectPage(page);
        pageBuffer.searchKey(view);
        return locateIndexPage(selectKeyKind(0x201, pageBuffer, false), view);
      }
      return next;
    }
  }

  final int findInView(CursorWrapper view) {
    super.modCount++;
    return locateIndexPage(ownId, view);
  }

  private void setBufferSlot(int slot, int value) {
    rowIndex.addToLink(slot, value);
  }

  /**
   * Picks the count link to change: slot 31 for the left page (the count propagateRows reads
   * there), the previous slot for 0x100, otherwise the current one. It adds delta when nonzero.
   */
  private int resolveUpdateFlag(int flags, int delta) {
    int result;
    if ((flags & 0x104) == 260) {
      result = 31;
    }
    else if ((flags & 256) == 256) {
      result = rowIndex.getPreviousPosition();
    }
    else {
      result = rowIndex.position;
    }
    if (delta != 0) {
      rowIndex.addToLink(result, delta);
    }
    return result;
  }

  /**
   * Flags 0x104 select the left page. Flag 0x100 selects the link of the slot before the current
   * one, unless checkFlag is set and both 0x300 bits are present. Everything else goes right.
   */
  static int selectKeyKind(int flags, BlockBuffer buffer, boolean checkFlag) {
    if ((flags & 0x104) == 260) {
      return buffer.getLeftPage();
    }
    if ((flags & 256) == 256 && (!checkFlag || (flags & 768) != 768)) {
      return buffer.cursor.rowIndex.readPreviousLink();
    }
    return buffer.getRightPage();
  }

  /**
   * Flags for the next level: 1 after going left, 3 when navView fits in the page, otherwise 2.
   */
  private final int resolveSegmentType(int flags) {
    if ((flags & 0x104) == 260) {
      return 1;
    }
    if (navView.getLength() <= pageBuffer.size) {
      return 3;
    }
    return 2;
  }

  /**
   * Applies the change in navView one level down from the selected page, then fixes this page's
   * count link from what the child did.
   */
  private void writeRow(int flags, int depth) {
    if (pageBuffer.compressed) {
      pageBuffer.writeRecord(navView, mainView, flags);
    }
    else if (inVisit && depth == levelCount - 1) {
      markModified();
      pendingRows = pageBuffer.deleteFrom(navView, mainView, flags, forceFlag);
    }
    else {
      int saved = pageBuffer.pageNo;
      int link = -1;
      int hold = 0;
      // hasOwn marks a transfer buffer that is not an insert; such rows, like visit rows, do not
      // lower the link before descending.
      int hasOwn = navView.buffer2 != null && !navView.buffer2.inserted ? 1 : 0;
      int kind = pageBuffer.searchKey(navView);
      int level = resolveSegmentType(kind);
      int slot;
      if (inVisit) {
        slot = resolveUpdateFlag(kind, 0);
      }
      else if (hasOwn != 0) {
        slot = resolveUpdateFlag(kind, 0);
      }
      else {
        // For a plain change the link is lowered by one before the descent. Each later branch
        // raises it again unless the child changed and navView holds no data, so it stays lowered
        // only then.
        markModified();
        slot = resolveUpdateFlag(kind, -1);
      }
      pageBuffer.selectPage(selectKeyKind(kind, pageBuffer, false));
      writeRow(level, depth + 1);
      // Under navigation, an unchanged child after a prefix match restores the link and also tries
      // the right neighbour, lowering that link in turn.
      if (!pageBuffer.changed && inNavigation && (kind & 768) == 768) {
        pageBuffer.selectPage(saved);
        markModified();
        setBufferSlot(slot, 1);
        pageBuffer.searchKey(navView);
        int rootKind = selectKeyKind(0x201, pageBuffer, false);
        if (rootKind > 0) {
          slot = resolveUpdateFlag(0x201, -1);
          int level2 = resolveSegmentType(0x201);
          pageBuffer.selectPage(rootKind);
          writeRow(level2, depth + 1);
        }
      }
      if (inVisit && pendingRows != 0) {
        pageBuffer.selectPage(saved);
        markModified();
        setBufferSlot(slot, -pendingRows);
      }
      if (pageBuffer.changed) {
        if (navView.hasData()) {
          pageBuffer.selectPage(saved);
          markModified();
          if (!inVisit && hasOwn == 0) {
            setBufferSlot(slot, 1);
          }
          // A pending block from the child is written before the returned record, so the record
          // lands after it.
          if (navView.pendingLength > 0) {
            pageBuffer.writeBlock(navView.pendingBlock, navView.pendingLength);
            navView.pendingLength = 0;
          }
          // When the child also returned data in mainView, navView's record is written first, and
          // mainView's data is then inserted into the saved page.
          if (mainView.hasData()) {
            pageBuffer.writeRecord(navView, null, 0);
            pageBuffer.selectPage(saved);
            markModified();
            pageBuffer.insertData(mainView, mainView, false, false);
          }
          else {
            pageBuffer.writeRecord(navView, mainView, flags);
          }
        }
        else if (hasOwn != 0) {
          pageBuffer.selectPage(saved);
          markModified();
          setBufferSlot(slot, -1);
        }
      }
      else if (!inVisit && hasOwn == 0) {
        pageBuffer.selectPage(saved);
        markModified();
        setBufferSlot(slot, 1);
      }
    }
  }

  /**
   * Applies one update or removal for the key in navView, starting from the root.
   */
  final void processRowChange() {
    autoCommit = false;
    // Increasing generation makes every cached position stale, since pages may be split or
    // emptied.
    generation++;
    super.modCount++;
    mainView.clearData();
    navView.pendingLength = 0;
    beginModify();
    pageBuffer.selectPage(ownId);
    pageBuffer.changed = false;
    writeRow(0, 0);
    // Outside a visit, a changed page means one row went away; visit passes subtract pendingRows
    // in processRows instead.
    if (!inVisit && pageBuffer.changed) {
      shiftRowCount( -1);
    }
    pageBuffer.selectPage(ownId);
    // an emptied non-leaf root collapses into its only child
    if (pageBuffer.size == pageBuffer.firstOffset && !pageBuffer.compressed) {
      pageBuffer.selectPage(pageBuffer.getLeftPage());
      if (((DataStoreCursor) this).owner != null) {
        ((DataStoreCursor) this).owner.table.logClearBytes(pageBuffer.page, 9,
                                                           pageBuffer.size - 9);
      }
      pageBuffer.compactPage(ownId);
      manager.freePage(pageBuffer.pageNo, this, ((DataStoreCursor) this).owner);
      adjustLevelCount( -1);
    }
    modified = true;
    busy = false;
  }

  /**
   * Loads the row at row into navView as the key, then applies the change to it.
   */
  final void writeValueAt(int row) {
    seekRow(row);
    navView.loadFrom(navView, true);
    processRowChange();
  }

  final void setKeyAndRefresh(long key) {
    navView.packLongAt(key, 0);
    processRowChange();
    // With a key column, a key above baseKey moves baseKey to key + 1, and lastKeyValue is kept no
    // lower than baseKey.
    if (keyColumnIndex > -1 && key > baseKey) {
      setKey(key + 1);
      if (baseKey > lastKeyValue) {
        lastKeyValue = baseKey;
      }
    }
  }

  final void applyRow(RecordHeader header) {
    navView.packLongAt(header.key, 0);
    // The header stays attached to the transfer buffer only for this call; the finally detaches it
    // even on failure.
    RowSlot transfer = navView.buffer2;
    try {
      transfer.state = header;
      transfer.inserted = false;
      processRowChange();
      // When the change left the transfer unmodified, its stored bytes are inserted as a new row.
      if (!transfer.modified) {
        navView.loadRowBytes(true, transfer.rowData, 0, transfer.status);
        beginInsert(navView, false);
      }
    }
    finally {
      transfer.state = null;
    }
  }

  final void skipRows(int count) {
    // Runs writeValueAt count times, each time at index rowCount - count as computed on entry.
    // Example: rowCount 10 and count 3 give three calls at row 7; count 0 gives none.
    int delta = rowCount - count;
    count++;
    if (navView.buffer2 != null) {
      navView.buffer2.inserted = true;
    }
    while ( -- count > 0) {
      writeValueAt(delta);
    }
  }

  /**
   * inserted false sends the bytes through the insert path.
   */
  final void writeRawRow(byte[] bytes, int offset, int length) {
    navView.loadRowBytes(true, bytes, offset, length);
    if (navView.buffer2 != null) {
      navView.buffer2.inserted = false;
    }
    beginInsert(navView, false);
  }

  /**
   * inserted true sends the bytes through the change path instead of the insert path.
   */
  final void writeRawRowAndAdvance(byte[] bytes, int offset, int length) {
    navView.loadRowBytes(true, bytes, offset, length);
    if (navView.buffer2 != null) {
      navView.buffer2.inserted = true;
    }
    processRowChange();
  }

  /**
   * On an index page the int at offset 31 is the row count under the left page, which is visited
   * first when it exceeds to. Each entry's value is then added to count, a running first row, and
   * once count passes to the right page is descended too. On a leaf every row from position to
   * onward gets updateRowNumber.
   */
  private void propagateRows(int from, int to, int depth) {
    markModified();
    if (!pageBuffer.compressed) {
      int saved = pageBuffer.pageNo;
      int count = Packer.unpackInt(pageBuffer.data, 31);
      int count2 = count;
      pageBuffer.selectPage(pageBuffer.getLeftPage());
      if (count2 > to) {
        propagateRows(from, to, depth);
      }
      pageBuffer.selectPage(saved);
      markModified();
      navView.clearState();
      rowIndex.initAt(pageBuffer.firstOffset, pageBuffer.size);
      while (rowIndex.advance()) {
        markModified();
        int rowLen = rowIndex.readCurrentValue();
        navView.updateRowNumber(((DataStoreCursor) this).owner, pageBuffer, false, count, depth);
        count += rowLen;
        if (count > to) {
          int savedPos = pageBuffer.pageNo;
          int nextPos = rowIndex.position;
          pageBuffer.selectPage(pageBuffer.getRightPage());
          propagateRows(count - rowLen, to, depth);
          pageBuffer.selectPage(savedPos);
          if (nextPos == pageBuffer.size) {
            return;
          }
          rowIndex.seekTo(nextPos);
        }
      }
    }
    else {
      rowIndex.initAt(pageBuffer.firstOffset, pageBuffer.size);
      while (rowIndex.advance()) {
        if (from >= to) {
          navView.updateRowNumber(((DataStoreCursor) this).owner, pageBuffer, true, from, depth);
        }
        from++;
      }
    }
  }

  final void refreshRange(int from, int to) {
    // Row numbers are renumbered in place, so cached positions are made stale and busy guards the
    // walk.
    generation++;
    super.modCount++;
    beginModify();
    pageBuffer.selectPage(ownId);
    propagateRows(0, from, to);
    busy = false;
  }

  /**
   * Walks from the selected page to the leaf along navView's key, adding updateMode to each count
   * link on the way.
   */
  private void writeRemainingRows() {
    if (!pageBuffer.compressed) {
      markModified();
      int kind = pageBuffer.searchKey(navView);
      int next = selectKeyKind(kind, pageBuffer, false);
      resolveUpdateFlag(kind, updateMode);
      pageBuffer.selectPage(next);
      writeRemainingRows();
    }
  }

  final void moveToRowIndex(int index) {
    generation++;
    super.modCount++;
    updateMode = index;
    // The first row of the page already selected becomes the key that picks the path.
    rowIndex.initAt(pageBuffer.firstOffset, pageBuffer.size);
    rowIndex.advance();
    navView.loadRowBytes(true, pageBuffer.data, rowIndex.dataStart, rowIndex.getLimit());
    beginModify();
    pageBuffer.selectPage(ownId);
    writeRemainingRows();
    // busy is cleared before the count update because shiftRowCount needs no guard and only
    // reselects the root.
    busy = false;
    shiftRowCount(index);
  }

  /**
   * Inserts source at the leaf. Links are raised by updateMode on the way down and undone if
   * nothing was inserted, and a child's returned data in target is inserted into the parent.
   */
  private void writeRowRecursive(CursorWrapper source, CursorWrapper target, int depth) {
    if (pageBuffer.compressed) {
      // The leaf write is logged only for pages with flag 0x10, in non-temporary stores with an
      // owner, and not while replaying.
      if (((DataStoreCursor) this).owner != null
          && (pageBuffer.pageFlags & 0x10) != 0
          && !temporary
          && !((DataStoreCursor) this).owner.table.replaying) {
        ((DataStoreCursor) this).owner.table.logRecordWithBytes(17, ownId,
            ((Cursor) source).rowBytes, ((Cursor) source).position);
      }
      pageBuffer.insertData(source, target, autoCommit, true);
    }
    else {
      markModified();
      int saved = pageBuffer.getPageNo();
      int kind;
      // With autoCommit the descent follows the first entry instead of searching for source.
      if (autoCommit) {
        kind = pageBuffer.firstEntry();
      }
      else {
        kind = pageBuffer.searchKey(source);
      }
      int next = selectKeyKind(kind, pageBuffer, false);
      int slot = resolveUpdateFlag(kind, updateMode);
      pageBuffer.selectPage(next);
      // A batch stops one level above the leaves.
      if (!inBatch || depth < levelCount - 1) {
        writeRowRecursive(source, target, depth + 1);
      }
      // Data returned by the child is one new entry for this page; its batchSize is taken off this
      // link before the entry is inserted.
      if (target.hasData()) {
        pageBuffer.selectPage(saved);
        markModified();
        setBufferSlot(slot, -target.batchSize);
        pageBuffer.insertData(target, target, false, false);
      }
      else if (!pageBuffer.changed) {
        pageBuffer.selectPage(saved);
        markModified();
        setBufferSlot(slot, -updateMode);
      }
    }
  }

  /**
   * Returns the page number of the leftmost leaf, following the first entry down from the root.
   */
  final int findNextRow() {
    super.modCount++;
    pageBuffer.selectPage(ownId);
    int row;
    if (pageBuffer.compressed) {
      row = ownId;
    }
    else {
      do {
        pageBuffer.firstEntry();
        row = rowIndex.readCurrentLink();
        pageBuffer.selectPage(row);
      }
      while (!pageBuffer.compressed);
    }
    return row;
  }

  /**
   * Used when the root split: it totals the rows under the root and writes them with mainView into
   * a new root header, one level higher.
   */
  private void advanceChildRows() {
    pageBuffer.selectPage(ownId);
    int total;
    if (pageBuffer.compressed) {
      total = 0;
      while (rowIndex.advance()) {
        ++total;
      }
    }
    else {
      // On an index root the total is getLength plus the count stored in each entry.
      total = pageBuffer.getLength();
      while (rowIndex.advance()) {
        total += rowIndex.readCurrentValue();
      }
    }
    pageBuffer.writeHeader(mainView, total);
    adjustLevelCount(1);
  }

  private final boolean tryWriteRow(CursorWrapper source) {
    generation++;
    super.modCount++;
    navView.clearState();
    beginModify();
    pageBuffer.selectPage(ownId);
    pageBuffer.changed = false;
    // The count is raised before the descent so that the log and the header already hold the new
    // value; it is lowered again when nothing was written.
    adjustCount(updateMode);
    writeRowRecursive(source, mainView, 0);
    modified = true;
    if (!pageBuffer.changed) {
      shiftRowCount( -updateMode);
      busy = false;
      return false;
    }
    // Data still in mainView after the root-level call means the root split.
    if (mainView.hasData()) {
      advanceChildRows();
    }
    busy = false;
    return true;
  }

  final void beginModify() {
    if (busy) {
      DataStoreException.throwUpdateFailed();
    }
    // pageNo -1 matches no page, so ensureBuffered must reselect and hasRow treats no block as
    // selected until a page is chosen.
    pageBuffer.pageNo = -1;
    busy = true;
  }

  final void beginRowEdit(int row, int mode) {
    autoCommit = false;
    updateMode = mode;
    inBatch = true;
    // The page was written in place, so it ends at dataEnd (its size is from when it was
    // selected); its first row shares no bytes, so it is rowIndex.size long.
    rowIndex.initAt(pageBuffer.firstOffset, pageBuffer.dataEnd);
    rowIndex.advance();
    navView.loadRowBytes(true, pageBuffer.data, rowIndex.dataStart, rowIndex.size);
    mainView.loadRowBytes(true, pageBuffer.data, rowIndex.dataStart, rowIndex.size);
    // mainView is primed with the edited row bytes, the starting row number and the batch size
    // that the descent applies to each link.
    mainView.setCounter(row);
    mainView.batchSize = mode;
    // busy is cleared because tryWriteRow calls beginModify, which throws when busy is set.
    busy = false;
    tryWriteRow(navView);
    if (((DataStoreCursor) this).owner != null) {
      LogCursor table = ((DataStoreCursor) this).owner.table;
      if (table != null && !table.replaying) {
        // The batch is logged only after it has been applied, and not while the log replays.
        table.logAppendBlock(ownId, mode);
      }
    }
  }

  final boolean beginInsert(CursorWrapper source, boolean autoCommitFlag) {
    this.autoCommit = autoCommitFlag;
    // A single row raises each link by one; autoCommitFlag chooses between descending by search
    // and by first entry.
    updateMode = 1;
    inBatch = false;
    mainView.clearData();
    return tryWriteRow(source);
  }

  final boolean beginUpdate(CursorWrapper source) {
    // Same as beginInsert with autoCommit forced on, so the descent follows first entries.
    autoCommit = true;
    updateMode = 1;
    inBatch = false;
    mainView.clearData();
    return tryWriteRow(source);
  }

  final CursorWrapper getMainView() {
    return mainView;
  }

  final CursorWrapper getCursorView() {
    return navView;
  }

  final boolean isPositioned(CountingBase source, LockRequest request) {
    // A lock request on the selected block clears the selection; the call always reports true.
    if (pageBuffer != null && request.blockNumber == pageBuffer.pageNo) {
      pageBuffer.pageNo = -1;
    }
    return true;
  }

  final boolean removeRow(LockRequest request) {
    // Requests with status bits 0x48 are refused; otherwise it is allowed when the block is not
    // selected or no change is running.
    if ((request.statusFlags & 72) != 0) {
      return false;
    }
    return hasRow(request) || !busy;
  }

  final void reset() {
    busy = false;
  }

  boolean hasPendingRows() {
    return busy;
  }

  final boolean moveTo(int mode) {
    return writable;
  }

  /**
   * The /SYS/USERS streams are the only ones opened read-only.
   */
  final boolean isReadOnly() {
    return !writable;
  }

  final boolean findRow(LockRequest request) {
    if (pageBuffer == null) {
      return true;
    }
    // No buffer allows the request; flag 0x10 on the selected page refuses it. A dirty store makes
    // positions stale and allows it.
    if ((pageBuffer.pageFlags & 0x10) != 0) {
      return false;
    }
    if (dirty) {
      super.modCount++;
      generation++;
      return true;
    }
    return false;
  }

  final boolean hasRow(LockRequest request) {
    BlockBuffer page = this.pageBuffer;
    int pageNo = request.blockNumber;
    // True when no buffer is open or the requested block is neither the selected page nor the one
    // claimed through pageIndex.
    return page == null || (pageNo != page.pageNo && pageNo != page.pageIndex);
  }

  final boolean isOpen() {
    return pageBuffer != null;
  }

  final LockRequest allocateRow(int key) {
    modified = true;
    // pageIndex claims the block so hasRow reports it as in use; setKey clears it again once
    // written.
    pageBuffer.pageIndex = key;
    LockRequest request = manager.lockFor(key, this);
    request.markModified();
    return request;
  }

  final void markModified() {
    modified = true;
    // ORs the manager's state bits into the selected page's status.
    pageBuffer.page.statusFlags |= ((BlobStore) manager).state;
  }

  final void markDirty() {
    modified = true;
  }

  final void releaseRowLock(boolean force) {
    if (!((Cursor) navView).closed) {
      ColumnWriter rowCache = ((Cursor) navView).rowCache;
      // The child cache is flushed only on a forced release.
      if (rowCache != null && force) {
        rowCache.flush(force);
      }
      // The lock owner is released only for named stores that are not temporary (or have storeType
      // 8192), and only when this store or its child row set changed.
      if ((!temporary || storeType == 8192) && ((DataStoreCursor) this).name != null
          && (modified || rowCache != null && rowCache.rowSet != null
              && rowCache.rowSet.modified)) {
        manager.releaseLockOwner(((DataStoreCursor) this).owner, this);
        modified = false;
        if (((DataStoreCursor) this).owner != null) {
          ((DataStoreCursor) this).owner.table.flushIfFull();
        }
      }
    }
  }

  final void detach() {
    // Repeat calls do nothing, since pageBuffer is cleared first.
    if (pageBuffer != null) {
      pageBuffer.pageNo = -1;
      pageBuffer = null;
      // Views with flag bit 1 skip releasing the row lock.
      if (navView != null && (((Cursor) navView).flags & 1) == 0) {
        releaseRowLock(true);
      }
      super.modCount++;
      if (navView != null) {
        ((Cursor) navView).rowCache = null;
      }
      if (mainView != null) {
        ((Cursor) mainView).rowCache = null;
      }
      navView = null;
      mainView = null;
      rowIndex = null;
      chunkTable = null;
      columnSet = null;
    }
  }

  final long getSequence() {
    return rowSeq;
  }

  final long getNextKey() {
    return baseKey + rowSeq;
  }

  final void setKey(long key) {
    // Works inside or outside a running change; only a call that started its own change clears
    // busy afterwards.
    boolean wasBusy = busy;
    rowSeq = 0;
    if (!wasBusy) {
      beginModify();
    }
    LockRequest request = allocateRow(ownId);
    if (((DataStoreCursor) this).owner != null) {
      ((DataStoreCursor) this).owner.table.logUpdateLong(request, 39, key);
    }
    baseKey = key;
    // The key is written into the data of the root's lock request at offset 39, not into the
    // selected buffer, and is logged when an owner exists.
    Packer.packLong(request.data, 39, key);
    pageBuffer.pageIndex = -1;
    if (!wasBusy) {
      busy = false;
    }
  }

  final void unlinkRow(int index) {
    // walks the hash chain without acting on its entries
    for (LockRequest request = treeIndex.getHashHead(index); request != null;
         request = request.hashNext) {
    }
  }

  final int countRowsInView() {
    return navView.getRowCount();
  }

  protected void init(StreamProperties properties, ContextHolder context
      ) throws DataStoreException {
    ((DataStoreCursor) this).owner = context;
    super.modCount++;
    manager = properties.lock;
    ((DataStoreCursor) this).name = properties.streamName;
    super.refCount = properties.refCount;
    sequenceId = properties.sequenceId;
    storeType = properties.storeType;
    // Versioning is fixed by the store type and decides whether the header's key at offset 39 is
    // read and kept up to date.
    versioned = DataStore.isVersioned(storeType);
    ownId = properties.tableSlot;
    writable = true;
    if (((DataStoreCursor) this).name != null &&
        (((DataStoreCursor) this).name.equals("/SYS/USERS")
         || ((DataStoreCursor) this).name.equals("/SYS/USERS.NEW"))) {
      writable = false;
    }
    BlobCodec[] columns = properties.columns;
    treeIndex = manager.getStoreIndex();
    int blockSize = manager.getBlockSize();
    lastLevel = blockSize - 1;
    int fixedSize = 0;
    int i2;
    // fixedSize sums the first fixedColumnCount columns; varSize adds the rest, and a row wider
    // than the block allows is refused.
    for (i2 = 0; i2 < properties.fixedColumnCount; i2++) {
      fixedSize += columns[i2].getSize();
    }
    int varSize = fixedSize;
    for (; i2 < columns.length; i2++) {
      varSize += columns[i2].getSize();
    }
    temporary = (properties.options & 8) != 0;
    if (varSize > DataStore.maxRowSize(blockSize, temporary)) {
      DataStoreException.throwRowTooWide();
    }
    // Only stores that are not versioned, not of type -16379, and have option bits 0x28 clear keep
    // a row index.
    indexed = !versioned && storeType != -16379 &&
        (properties.options & 40) == 0;
    rowIndex = new RowSource(fixedSize, varSize, indexed);
    chunkTable = new RecordEncoder(fixedSize, varSize,
                                   storeType == -16377
                                   || storeType == -16381,
                                   properties.hasHiddenColumn(), indexed);
    pageBuffer = new BlockBuffer(properties, this, rowIndex, chunkTable,
                                 lastLevel);
    if (!temporary && properties.listener != null) {
      properties.listener.setSource(this);
    }
    keyColumnIndex = -1;
    // For type -16377 with target columns, each column but a trailing hidden one takes the ordinal
    // of the target column with the same name.
    if (storeType == -16377 && properties.targetColumns != null) {
      int last = columns.length - 1;
      if (properties.hasHiddenColumn()) {
        --last;
      }
      for (int k = 0; k < last; k++) {
        columns[k].setKeyIndex(properties.targetColumns.findColumn(properties.sourceColumns[k].getColumnName()).getOrdinal());
      }
    }
    else {
      for (int k = 0; k < columns.length; k++) {
        BlobCodec column = columns[k];
        column.setKeyIndex(k);
        // Otherwise each column's key index is its position, and keyColumnIndex is that position
        // less columnOffset; with several key fields, the last one is kept.
        if (column.isKeyField()) {
          keyColumnIndex = k - properties.columnOffset;
        }
      }
    }
    StringEncoder encoder = new StringEncoder();
    StringDecoder decoder = new StringDecoder(!versioned);
    mainView = new CursorWrapper(this, fixedSize, properties.fixedColumnCount, columns,
                                 properties.columnInfo, rowIndex, varSize, properties.listener,
                                 encoder, decoder, storeType, properties.columnOffset);
    // navView is built on mainView's row buffer, so both views share it.
    navView = new CursorWrapper(mainView, ((Cursor) mainView).buffer);
  }

  final void clearRows() {
    // Empties only the header: the row count and next key are reset, and free space starts at
    // offset 49, just past the level-count short. None of it is logged.
    if (rowCount > 0) {
      beginModify();
      pageBuffer.selectPage(ownId);
      rowCount = 0;
      baseKey = 0;
      Packer.packInt(pageBuffer.data, 35, 0);
      Packer.packLong(pageBuffer.data, 39, 0L);
      pageBuffer.page.statusFlags |= ((BlobStore) manager).state;
      pageBuffer.writeFreeSpace(49);
      busy = false;
    }
    // The child cache is refreshed even when the store was already empty.
    if (((Cursor) navView).rowCache != null) {
      ((Cursor) navView).rowCache.refresh();
    }
  }

  /**
   * Creates a new, empty store on its root page; init must run first because it creates
   * pageBuffer.
   */
  void open(StreamProperties properties, ContextHolder context) {
    baseKey = properties.baseKey;
    modified = true;
    init(properties, context);
    beginModify();
    pageBuffer.setRange(properties.rangeStart, properties.rangeLength);
    pageBuffer.initPage(ownId, true, true);
    if (context != null) {
      context.table.logUpdateIntValue(pageBuffer.page, 35, 0);
      context.table.logUpdateShort(pageBuffer.page, 47, (short) 0);
    }
    rowCount = 0;
    levelCount = 0;
    Packer.packInt(pageBuffer.data, 35, 0);
    Packer.packShort(pageBuffer.data, 47, 0);
    // Versioned stores restart their keys at 0, replacing the baseKey taken from properties.
    if (versioned) {
      if (context != null) {
        context.table.logUpdateLong(pageBuffer.page, 39, 0L);
      }
      Packer.packLong(pageBuffer.data, 39, 0L);
      baseKey = 0;
    }
    // The root was just written and logged, so its dirty and marked flags are cleared.
    pageBuffer.page.clearDirty();
    pageBuffer.page.clearMarked();
    busy = false;
  }

  final void invalidate() {
    if (pageBuffer != null) {
      pageBuffer.pageNo = -1;
    }
    super.modCount++;
    generation++;
    // With currentKey -1 the cached key matches no row, in addition to generation moving on.
    currentKey = -1;
  }

  void handleEvent(int event) {
    // Events are refused while a change is running.
    if (busy) {
      DataStoreException.throwUpdateFailed();
    }
    switch (event) {
      case 1:
        if (pageBuffer != null) {
          releaseRowLock(false);
        }
        break;
      case 3:
      case 4:
        // Events 3 and 4 reload the header and invalidate positions, then take the row lock again
        // unless the view is closed.
        refetchRow(event);
        if (!((Cursor) navView).closed) {
          manager.lockRow(((DataStoreCursor) this).owner, this);
        }
        break;
      default:
        break;
    }
  }

  final void refetchRow(int event) {
    // Reloads counts and base key from the root page and drops cached positions and the modified
    // mark, passing the same event to the child row set.
    pageBuffer.selectPage(ownId);
    loadHeader(pageBuffer.data);
    invalidate();
    modified = false;
    ColumnWriter rowCache = ((Cursor) navView).rowCache;
    if (rowCache == null || rowCache.rowSet == null) {
      return;
    }
    rowCache.rowSet.handleEvent(event);
  }

  private final void loadHeader(byte[] bytes) {
    rowCount = Packer.unpackInt(bytes, 35);
    levelCount = Packer.unpackShort(bytes, 47);
    if (versioned) {
      baseKey = Packer.unpackLong(bytes, 39);
    }
  }

  void reopen(StreamProperties properties, ContextHolder context) {
    modified = false;
    init(properties, context);
    pageBuffer.selectPage(properties.tableSlot);
    loadHeader(pageBuffer.data);
    // With a key column, lastKeyValue resumes at baseKey for an empty store or one past the last
    // row's key.
    if (keyColumnIndex > -1) {
      if (rowCount == 0) {
        lastKeyValue = baseKey;
      }
      else {
        seekRow(rowCount - 1);
        lastKeyValue = currentKey + 1;
      }
    }
    // The page range is read back from the int at offset 11 and the short at offset 15 of the
    // root.
    pageBuffer.setRange(Packer.unpackInt(pageBuffer.data, 11),
                        Packer.unpackShort(pageBuffer.data, 15));
  }

  RowSetImpl(StreamProperties properties, ContextHolder context) {
    // -1 differs from the starting generation of 0, so no position is trusted before a first seek.
    lastGeneration = -1;
    reopen(properties, context);
  }

  RowSetImpl() {
    lastGeneration = -1;
  }
}
