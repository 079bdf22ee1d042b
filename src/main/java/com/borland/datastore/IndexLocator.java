/*
 * Locates rows through the store's cursor view by packing search values into an index key. locate
 * first measures how many leading sort-order entries equal their own position. It then either runs
 * a full-key search through findRow, or seeks the shorter prefix with locateRow and, if more
 * locate columns remain, resumes the full search from the row found.
 */
package com.borland.datastore;

class IndexLocator extends LocatorBase {
  private int matchedColumns;

  /**
   * Reads matchedColumns as left by the latest locate. When the whole sort order lines up with
   * positions, the key is compared directly, giving 0 on a match and -2 otherwise; otherwise the
   * key is searched in the row's copied buffer.
   */
  int indexOf(RowSource row) {
    if (this.matchedColumns == this.sortOrder.length - 1) {
      int result = this.rowAccess.compareToKey(row);
      return result != 513 && (result & 768) != 768 ? -2 : 0;
    } else {
      return this.rowAccess.searchKey(row.copyToBuffer(), 0, ((RecordBuffer)row).getLength());
    }
  }

  private final int locateIndexed(int startRow, int locateOptions, int columnCount) {
    this.rowAccess.resetPosition();
    // Packs every sort-order column into the key before findRow is handed this locator itself.
    this.rowAccess.packKeyFully(this.sortOrder, this.sortedVariants, this.sortOrder.length, false);
    return this.rowStore.findRow(this.rowAccess, startRow, locateOptions, this);
  }

  public int locate(int startRow, int locateOptions) {
    boolean optionBit = (locateOptions & 8) != 0;
    // count the leading key columns whose ordinal equals their position
    this.matchedColumns = this.sortOrder.length - 1;
    for(int i = 0; i < this.sortOrder.length; ++i) {
      if ((i != this.sortOrder[i])) {
        // For sort order {0, 1, 3} the loop stops at i = 2, leaving 1, so the first two columns
        // form the prefix.
        this.matchedColumns = i - 1;
        break;
      }
    }

    int lastOrdinal = this.sortOrder[this.sortOrder.length - 1];
    int partialOrdinal = -1;
    if (this.locatePartialIndex > -1) {
      partialOrdinal = this.locateColumns[this.locatePartialIndex].getOrdinal();
    }
    // A partial-match column forces the full-key search unless the locate columns are exactly the
    // prefix.
    if ((this.locatePartialIndex != -1 && this.locateColumnCount != this.matchedColumns + 1)) {
      this.matchedColumns = -1;
    }
    this.rowAccess.setMatchMode(locateOptions, partialOrdinal);
    int foundRow = -1;
    if ((locateOptions & 2) != 0) {
      foundRow = this.locateIndexed(startRow, locateOptions, this.matchedColumns);
    } else {
      int matchResult;
      if ((locateOptions & 4) != 0) {
        foundRow = this.locateIndexed(startRow, locateOptions, this.matchedColumns);
      } else {
        // Locking is skipped unless option 64 is set without option 32.
        boolean skipLock = (locateOptions & 64) == 0;
        if ((locateOptions & 32) != 0) {
          skipLock = true;
        }
        if (this.matchedColumns == -1) {
          foundRow = this.locateIndexed(startRow, locateOptions, this.matchedColumns);
        } else {
          this.rowAccess.packKeyFully(this.sortOrder, this.sortedVariants, this.matchedColumns + 1, false);
          if (skipLock) {
            matchResult = this.rowStore.locateRow(false);
          } else {
            try {
              ((Cursor)this.rowAccess).locked = true;
              matchResult = this.rowStore.locateRow(false);
            } finally {
              ((Cursor)this.rowAccess).locked = false;
            }
          }
          // A hit on exactly the prefix is final; otherwise the hit only marks the row where the
          // full search starts.
          if (this.locateColumnCount == this.matchedColumns + 1) {
            if (matchResult == 513 || (matchResult & 768) == 768) {
              foundRow = this.rowStore.currentRow;
            }
          } else if (matchResult == 513 || (matchResult & 768) == 768) {
            foundRow = this.locateIndexed(this.rowStore.currentRow, locateOptions, this.matchedColumns);
          }
        }
      }
    }
    return foundRow;
  }

  public final long internalRow(int row) {
    return (long)row;
  }

  public final int findClosest(long row) {
    return (int)(this.internalRow = row);
  }

  public final int findClosest(long row, int index) {
    return this.findClosest(index);
  }

  IndexLocator(DataHolder holder) {
    super(holder, 0, 0);
    this.rowAccess = this.rowStore.getCursorView();
  }
}
