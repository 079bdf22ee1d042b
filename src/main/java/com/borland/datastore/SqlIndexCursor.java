package com.borland.datastore;

import com.borland.datastore.query.Ast;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * A cursor that navigates the rows of a table through a range of an index.<p>
 */
public class SqlIndexCursor extends SqlNavCursor {
  /**
   * The join expressions used with this cursor.<p>
   */
  public Ast[] equis;

  /**
   * The number of key columns that are compared.<p>
   */
  public int compareCount;

  /**
   * The number of columns used to calculate the range.<p>
   */
  public int matchCount;

  /**
   * The 0 based row numbers in the index of the start and end of a range.<p>
   *
   * The low row number is inclusive, the high row number is exclusive.<p>
   */
  int lowRow,highRow;

  /**
   * The cursor over the index used to navigate the table.
   */
  public CursorWrapper indexCursor;

  /**
   * The table being navigated.<p>
   */
  CursorWrapper table;

  /**
   * If true, the upper side of the range is inclusive.<p>
   */
  boolean upperInclusive;

  /**
   * If true, the lower side of the range is inclusive.<p>
   */
  boolean lowerInclusive;

  /**
   * If true, the cursor is descending.<p>
   */
  boolean descending;

  /**
   * The owner of the table's store.
   */
  private ContextHolder owner;

  /**
   * The connection associated with the cursor.
   */
  private DataStoreConnection connection;

  /**
   * The current row position the index is on.<p>
   */
  private int position2;

  /**
   * The starting row position (low end of range) for the current indexCursor.<p>
   */
  private int rangeStart;

  /**
   * The ending row position (high end of range) for the current indexCursor.<p>
   */
  private int rangeEnd;

  /**
   * The internal row of the current position.<p>
   */
  private long currentRow;

  /**
   * Returns true once the cursor has been initialized.<p>
   */
  public boolean isInited() { return indexCursor != null; }

  /**
   * Returns this cursor, or null if the table has no page buffer.<p>
   */
  public SqlIndexCursor sqlIndexCursor() {
    // A table without a page buffer yields null.
    if (table.table.pageBuffer == null)
      return null;
    return this;
  }

  /**
   * Provides the field bytes from the table.<p>
   */
  public void provideFieldBytes(int fieldIndex, int lock) {
    table.provideFieldBytes(fieldIndex,lock);
  }

  /**
   * Obtains the row offsets from the table.<p>
   */
  protected void getRowOffsets(int fieldIndex) {
    table.getRowOffsets(fieldIndex);
  }

  /**
   * Overriding Cursor.getThisInternalRow.<p>
   */
  public long getThisInternalRow(int fixedFields) {
    // Through a separate index, currentRow holds the table row found via the index; otherwise the
    // index cursor, which is the table itself, reports its own row.
    long value = (indexCursor != table) ? currentRow :
        indexCursor.getThisInternalRow(0);
    return value;
  }

  /**
   * Computes the range for the key values and sets the cursor bounds to it.<p>
   */
  public final void setRange(Variant[] rows, int active, int fieldsCount) {
    // The rows array holds both bounds: with rows [lo1, lo2, hi1, hi2], active is 2 and
    // fieldsCount is 2.
    computeRange(indexCursor,rows,active,fieldsCount,lowerInclusive,upperInclusive,
        descending);
    // The position and both range ends are reset to the new range.
    position2 = lowRow;
    rangeStart = position2;
    rangeEnd = highRow;
  }

  /**
   * Binds key values to the navigation cursor of the index.<p>
   *
   * @param active The index in rows of the first value to bind.
   * @param fieldsCount The number of values to bind.
   */
  private final void bindKeyValues(CursorWrapper indexCursor, Variant[] rows,
      int active, int fieldsCount) {
    int keyFieldOffset = 0;
    CursorWrapper nc = indexCursor.table.navView;
    // The offset is reset to 0 before writing and then set to the bytes written, so the locate
    // uses exactly the bound's key bytes.
    nc.offset = 0;
    for (int n = 0; n < fieldsCount ; ++n) {
      keyFieldOffset += nc.writeKeyColumn(n - nc.dataOrdinal,
          nc.getRowBytes(),keyFieldOffset,rows[n + active]);
    }
    nc.offset = keyFieldOffset;
  }

  /**
   * Computes a range of rows for a descending or ascending index cursor.<p>
   *
   * @param rows The key values of both bounds.
   * @param active The number of key values of each bound.
   * @param fieldsCount The index in rows where the values of the second bound start.
   * @param lowInclusive The predicate to use for the low side.
   * @param highInclusive The predicate to use for the high side.
   * @param descending The sort order to use.
   */
  final void computeRange(CursorWrapper indexCursor, Variant[] rows,
      int active, int fieldsCount, boolean lowInclusive, boolean highInclusive, boolean descending) {
    int lowIndex = 0;
    // Ascending: the lower bound starts at rows[0] and the upper bound at rows[fieldsCount].
    int highIndex = fieldsCount;

    int rowCount = indexCursor.getRowCount();
    RowSetImpl table = indexCursor.table;

    // for a descending index the bounds and their inclusive flags swap sides
    if (descending) {
      // For a descending index, the bounds and their inclusive flags swap sides.
      boolean xpg = lowInclusive;
      lowInclusive = highInclusive;
      highInclusive = xpg;

      lowIndex = fieldsCount;
      highIndex = 0;
    }

    try {
      // a null upper bound leaves the range open to the end of the index
      if (rows[highIndex].isNull()) {
        highRow = rowCount;
      } else {
        // write out the values to the keys
        bindKeyValues(indexCursor, rows, highIndex, active);
        // The locked flag carries the inclusive choice into locateRow; the finally block resets it
        // even when locateRow throws.
        indexCursor.locked = highInclusive;
        int fixedFields = table.locateRow(true);
        highRow = table.currentRow;
        // highRow is exclusive, so when bit 2 is set, or the bound is inclusive and bit 0x200 is
        // set, it moves one past the located row.
        if ((fixedFields & 2) != 0 ||
            (highInclusive && (fixedFields & 0x200) != 0)) {
          ++highRow;
        }
      }
      // a null lower bound starts the range at the first row
      if (rows[lowIndex].isNull()) {
        lowRow = 0;
      } else {
        bindKeyValues(indexCursor, rows, lowIndex, active);
        indexCursor.locked = !lowInclusive;
        int fixedFields = table.locateRow(true);
        lowRow = table.currentRow;
        // For an exclusive lower bound with bit 0x200 set, or when bit 2 is set, the located row
        // is skipped.
        if ((fixedFields & 2) != 0 ||
            (!lowInclusive && ((fixedFields & 0x200) != 0))) {
          ++lowRow;
        }
      }
    } finally {
      if (indexCursor != null)
        indexCursor.locked = false;
    }
  }

  /**
   * Locates the single row matching the key values, or an empty range.<p>
   *
   * @param sourceCursor The index to find rows in.
   * @param searchValues The key values.
   * @param numberValues The number of key values.
   */
  final void locateRange(CursorWrapper sourceCursor,
      Variant[] searchValues, int numberValues) {
    bindKeyValues(sourceCursor,searchValues,0,numberValues);
    // 512 is 0x200, the same bit tested in computeRange; when it is set, the range is that one
    // row, otherwise empty.
    if ((sourceCursor.table.locateRow( true) & 0x200) ==
        512) {
      lowRow = sourceCursor.table.currentRow;
      highRow = lowRow+1;
    } else
      lowRow = highRow = 0;
  }

  /**
   * Returns the columns of the table.
   */
  public Column[] getColumns() { return table.getColumns(); }

  /**
   * Returns the number of rows in the range.
   */
  public int getRowCount() {
    // The count uses rangeStart and rangeEnd, which only setRange, setBounds and initCursor
    // update, not lowRow and highRow.
    return rangeEnd - rangeStart;
  }

  /**
   * Closes this cursor and the table if the flags indicate it should.
   */
  public void close() {
    // Without bit 8 this does nothing, and neither this cursor nor the table is closed.
    if ((flags & 8) != 0) {
      super.close();
      table.close();
    }
  }

  /**
   * Position the index and the table on the next row of the range.<p>
   */
  public boolean next() {
    CursorWrapper indexCursor = this.indexCursor;
    // The index is moved back to position2 before advancing, and position2 is incremented first,
    // so rangeEnd is never reached.
    indexCursor.table.refreshRowCursor(position2);
    if (++position2 < rangeEnd && indexCursor.table.hasNextRow()) {
      if (indexCursor != table) {
        // The index row is turned into a table key, the table row is looked up, and then a new
        // generation is started.
        currentRow = indexCursor.getThisInternalRow(indexCursor.table.currentRow) ;
        table.table.lookupKey(currentRow);
        table.newGen();
      } else currentRow = table.table.currentKey;
      // Listeners are notified by hand because the table is moved by key lookup.
      if (owner != null && table.table.columnSet.cursor != null)
        table.table.columnSet.cursor.notifyRow(currentRow,share,false);
      return true;
    }
    return false;
  }

  /**
   * Positions on the first row in the range, if any.<p>
   */
  public boolean first() {
    // An empty or inverted range returns false and leaves the position unchanged.
    if (rangeEnd <=  rangeStart)
      return false;
    indexCursor.table.refreshRowCursor(rangeStart);
    if ((indexCursor != table)) {
      currentRow = indexCursor.getThisInternalRow(indexCursor.table.currentRow) ;
      table.table.lookupKey(currentRow);
    } else currentRow = table.table.currentKey;
    table.newGen();
    // we must send this event by hand
    if (owner != null && table.table.columnSet.cursor != null)
      table.table.columnSet.cursor.notifyRow(currentRow,share,false);
    // The position is reset to rangeStart, so next() continues from the first row.
    position2 = rangeStart;
    return true;
  }

  /*  This is table specific.
   *
   */
  final int getFixedRowSize() { return table.getFixedRowSize(); }

  /**
   * Initialize the index cursor to go.
   *
   * @param connection The connection for this cursor.
   * @param table The table this index acts on.
   * @param indexCursor The active indexCursor for a table.
   * @param ltInclusive The lt predicate for the range
   * @param gtInclusive The gt predicate for the range
   */
  final void initCursor(DataStoreConnection connection, CursorWrapper table,
      CursorWrapper indexCursor, boolean ltInclusive, int ltPos,
      boolean gtInclusive, int gtPos, boolean descending) {
    this.table = table;
    this.indexCursor = indexCursor;
    lowerInclusive = ltInclusive;
    upperInclusive = gtInclusive;
    this.descending = descending;
    // Only the range ends are set here; lowRow and highRow keep their earlier values.
    rangeEnd = gtPos;
    // the initial position is always ltPos
    position2 = ltPos;
    rangeStart = ltPos;
    // table.table must be a DataStoreCursor or this cast throws.
    owner = ((DataStoreCursor) table.table).owner;
    this.connection = connection;

    int n = table.getColumnCount();
    // Codecs and row variants are taken from the table column by column and passed to init.
    BlobCodec[] vc = new BlobCodec[n];
    RowVariant[] values = new RowVariant[n];
    for (int i = 0; i < n; ++i) {
      values[i] = table.getRowVariant(i);
      vc[i] = table.getKeyElement(i);
    }
    init(vc,values);
  }

  /**
   * Sets the bounds of the rows to be used.<p>
   *
   * @param low The lower bound
   * @param high The upper bound.
   */
  final void setBounds(int low, int high) {
    position2 = low;
    rangeStart = low;
    rangeEnd = high;
  }

}
