/*
 * Exposes one index as a locator. The constructor keeps the index and its key count, and
 * loadSearchValues writes that many leading values into the row access. locate returns the store's
 * current row on a hit. dropIndex removes the index through the store's manager and then closes
 * this cursor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class IndexCursor extends LocatorBase {
  private int indexColumnCount;
  private IndexDefinition index;

  public final void dropIndex() {
    if (this.rowStore != null) {
      this.rowStore.manager.removeIndex(this.connection, ((CursorEvent)this.index).indexName, this.rowStore);
      this.close();
    }
  }

  /**
   * Both arguments are ignored: only a locateRow result of exactly 513 yields the current row, and
   * anything else gives -1.
   */
  public final int locate(int startRow, int locateOptions) {
    return this.rowStore.locateRow(false) == 513 ? this.rowStore.currentRow : -1;
  }

  public final void loadSearchValues(Column[] columns, RowVariant[] values) {
    this.rowAccess.writeVariants(values, 0, this.indexColumnCount);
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

  IndexCursor(IndexDefinition index, int start, int end) {
    super(index, start, end);
    this.indexColumnCount = index.keyCount;
    this.index = index;
  }
}
