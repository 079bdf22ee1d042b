package com.borland.datastore;

import com.borland.datastore.query.Ast;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * <b>For Internal Use Only</b>.<p>
 *
 * Provides SQL utility functions to expose certain functions in the
 * datastore that are not part of the public API.
 */
public class SqlHelp implements AccessListener {

  /**
   * The execution log for this connection.<p>
   *
   * Only set when the connection has a diagnostic writer.
   */
  public SqlExecLog execLog;

  /**
   * Retrieve the diagnostic writer for this connection.
   */
  public static final PrintWriter getDiagWriter(DataStoreConnection connection) {
    // The writer is stored on the connection, so every SqlHelp built on that connection afterwards
    // sees it.
    return connection.logWriter;
  }

  /**
   * Set the diagnostic writer for this connection.
   */
  public static final void setDiagWriter(DataStoreConnection connection, PrintWriter writer) {
    connection.logWriter = writer;
  }

  /**
   * Sets whether the connection uses in-memory temporary stores.<p>
   */
  public static final void setInMemoryTemp(DataStoreConnection connection,
      boolean inMemoryTemp) {
    connection.autoCompact = inMemoryTemp;
  }

  /**
   * Lock for internal monitor access.<p>
   *
   * Clients must synchronize on this object.<p>
   */
  public final Object getRoMonitor() { return connection.storeManager.roMonitor; }

  /**
   * Returns the current contents of the cursor fields as Variants.<p>
   */
  public static final void getCursorValues(Cursor cursor, Variant[] values) {
    // The length of values sets how many fields are read, so the cursor must have at least that
    // many fields.
    for (int i = 0; i < values.length; ++i)
      values[i] = cursor.getValue(i);
  }

  /**
   * Initializes a key for a join operator.<p>
   *
   * The first count elements of owners are set to null.<p>
   */
  public static void initNullValues(Cursor cursor, Variant[] owners, int count) {
    Variant vh;
    // The owners array must hold count non-null Variants; the cursor argument is not read here.
    for (int i = 0; i < count; ++i) {
      vh = owners[i] ;
      vh.setVariant(Variant.nullVariant);
    }
  }

  /**
   * Sets the null or NOT null state of a cursor.<p>
   * @param cursor The cursor who's elements need to be set.
   * @param isNull if True, then we wish to set all the values in this cursor's row to null
   */
  public static void setNullValues(Cursor cursor, boolean isNull) {
    // Every key element is flagged, whatever the column count of the row.
    int n = cursor.keyElements.length;
    for (int j = 0; j < n; ++j)
      cursor.keyElements[j].setFlagged(isNull);
  }

  /**
   * Sets the values of a join key using a set of Variants.<p>
   *
   * The method starts a new generation on the cursor, then packs the
   * first count values of owners into the cursor's row bytes.<p>
   *
   * @param cursor The cursor to hold the values.
   * @param owners Source of the valued to be set.
   * @param count Number of elements in owners to use.
   */
  public static void setJoinValues(Cursor cursor, Variant[] owners, int count) {
    Variant vh;
    BlobCodec vc;
    int offset;
    // start a group
    cursor.newGen();
    // copy variant to field bytes
    offset = 0;
    // Each value is packed right after the previous one, so offset is the running byte total:
    // packed sizes of 4 and 8 put the second value at offset 4 and end at 12. The count must not
    // exceed keyElements.length, and rowBytes must hold all packed values.
    for (int i = 0; i < count; ++i) {
      vh = owners[i];
      vc = cursor.keyElements[i] ;
      vc.columnIndex = offset;
      vc.lengthBytes = cursor.segGen;
      vc.offset = cursor.segGen;
      vc.fieldIndex = cursor.keyElements.length;
      offset += vc.packField(cursor.rowBytes, offset, vh);
    }
  }

  /**
   * Determines if this connection is read-only.<p>
   */
  public final boolean isReadOnly() {
    return connection.storeManager.isReadOnly();
  }

  /**
   * Force transaction logging for this connection.<p>
   */
  public static final void setTxRequired(DataStoreConnection connection) {
    connection.requireTx();
  }

  /**
   * Provides access to the store manager's stream properties for internal use.<p>
   */
  public static StreamProperties getStreamProperties(DataStoreConnection connection,
      String name, short fieldIndex) {
    return connection.storeManager.getStreamProperties(connection, name, fieldIndex);
  }

  /**
   * Drops an index or checks for its existence.<p>
   *
   * A TableDataSet is opened on the table to perform the operation and
   * closed afterwards.<p>
   */
  private static final boolean alterIndex(DataStoreConnection c, String tableName, String indexName, boolean isDrop) {
    // The descriptor only names the index; drop and existence checks look it up by that name.
    SortDescriptor sort = new SortDescriptor(indexName, null, null, false, false, null);
    boolean result;
    TableDataSet tds = new TableDataSet();
    tds.setStoreName(tableName);
    tds.setStore(c);
    // The data set is opened before the try, so close runs only once open has succeeded.
    tds.open();
    try {
      if (isDrop)
        result = tds.dropIndex(sort,null);
      else
        result = tds.indexExists(sort,null);
    } finally {
      // The data set is closed whether the drop or check returns or throws.
      tds.close();
    }
    return result;
  }

  /**
   * Drops an index of a table.<p>
   *
   * @see alterIndex
   */
  public static boolean dropIndex(DataStoreConnection c, String tableName, String indexName) {
    return alterIndex(c,tableName,indexName,true);
  }

  /**
   * Checks whether an index of a table exists.<p>
   *
   * @see alterIndex
   */
  public static boolean indexExists(DataStoreConnection c, String tableName, String indexName) {
    return alterIndex(c,tableName,indexName,false);
  }

  /**
   * Checks for the existence of a stream within a connection.<p>
   */
  public static boolean exists(DataStoreConnection connection, String name, int cat) {
    return connection.storeManager.directory.hasStreamOfType(name,cat);
  }

  /**
   * Internal method to return the version of a store.
   */
  public static int getStoreVersion(DataStoreConnection connection) { return connection.store.version; }

  /**
   * Locks the table named by a transaction exception.<p>
   */
  public void lock(TxException tx) {
    tx.table.lock(connection, tx.name, tx.mode, true);
  }

  /**
   * Locks the row named by a transaction exception.<p>
   */
  public void lockRow(TxException tx) {
    tx.rowStream.lockRow(tx.rowNum,tx.rowMode,true);
  }

  /**
   * Locks a store according to a mode, unless the connection is read-only.<p>
   */
  public void lock(String storeName, int mode) {
    // On a read-only connection nothing is locked and no stream is opened.
    if(!isReadOnly()) {
      RowLock rs = new RowLock( storeName, 1 );
      connection.openStream(storeName, rs, 1, mode, 0);
    }
  }

  /**
   * Locks the store of a data set according to a mode, unless the connection
   * is read-only.<p>
   */
  public void lock(StorageDataSet dataSet, int mode) {
    if(!isReadOnly()) {
      connection.setDataLockMask(dataSet, mode);
    }
  }

  /**
   * Updates the data access settings of a data set.<p>
   */
  public void cs(StorageDataSet d, boolean isUpdateInsert){
    connection.updateDataAccess(d, isUpdateInsert);
  }

  /**
   * Returns a stream to read a blob value.<p>
   *
   * @param fieldIndex The field to get the blob from.
   * @param rowBuf The row buffer holding the blob info.
   * @param rowOffset The offset in rowBuf.
   */
  public static InputStream getBlob(Cursor cursor, int fieldIndex, byte[] rowBuf, int rowOffset) {
    // The field must use a blob codec, or this cast throws ClassCastException.
    BlobValueCodec vc = (BlobValueCodec) cursor.getKeyElement(fieldIndex);
    // The length is read from the row buffer before the stream is opened on the same offset.
    vc.readLength(rowBuf,rowOffset);
    return vc.readBlob(rowBuf,rowOffset,false);
  }

  /**
   * Returns the maximum row size for this cursor.<p>
   */
  public static int getMaxRowSize(Cursor cursor) {
    int rowSize = cursor.getRowSize();
    // A non-positive row size is replaced by the sum of the fixed column sizes: columns of 4, 8
    // and 2 bytes give 14.
    if(rowSize <= 0){
      rowSize = 0;
      int n = cursor.getColumnCount();
      for(int i=0; i < n; i++){
        BlobCodec vc = cursor.getKeyElement(i) ;
        rowSize += vc.fixedSize();
      }
    }
    return rowSize;
  }

  /**
   * Parses stream properties text and initialize the StreamProperties object.<p>
   *
   * @param sp stream properties
   * @param encodedStringName stream properties text
   * @param identifierType the type id for this identifier
   * @return true if valid properties were parsed.
   */
  public static boolean parseProperties(DataStoreConnection c, StreamProperties sp,
      String encodedStringName, int identifierType) {
    // The manager parses sp itself, so its text must be set first.
    sp.text = encodedStringName;
    return c.storeManager.parseProperties(sp, identifierType, null);
  }

  /**
   * Create a new StreamProperties object.<p>
   */
  public static final StreamProperties createStreamProperties() { return new StreamProperties();
  }

  /**
   * Returns the data set of a cursor, if defined.<p>
   */
  public static final StorageDataSet getDataSetOf(Cursor cursor) {
    // Only CursorWrapper carries a data set; any other cursor gives null.
    if (!(cursor instanceof CursorWrapper))
      return null;
    return ((CursorWrapper) cursor).dataSet;
  }

  /**
   * Returns the sort projection mapper of a sort cursor.<p>
   */
  public final int [] getSortProjections(Cursor cursor) {
    return ((StoreCursor) cursor).ordinals;
  }

  /**
   * Accepts all the rows from another cursor by inserting.<p>
   *
   * Rows are added through the data set when calc fields, calc agg fields,
   * a store class factory, validations or row filters are present. Otherwise
   * rows are copied directly, with a resolving insert if the data set is
   * resolvable.<p>
   *
   * @param cursor The cursor to insert to.
   * @param exporter The source cursor to read rows from. It is closed afterwards.
   * @return The number of rows inserted.
   */
  public final int append(Cursor cursor, Cursor exporter) {
    CursorWrapper c = cursor.unsupportedDataSet();
    int columns = c.getColumnCount();
    if (c.dataSet == null) {
      // a temporary table (makeTempTable) has no data set: the rows are copied to it as there
      int count = c.getRowCount();
      copyTemp(exporter, c, exporter.getOrdinals(true, columns), true, true);
      exporter.close();
      return c.getRowCount() - count;
    }
    CursorWrapper importer = ((CursorEvent) c.table.columnSet).rowCache;
    StorageDataSet dataSet = c.dataSet;
    int rows = 0;
    int resolve;
    if (exporter.first()) {
      // Calc fields, calc aggregates, a store class factory, validations and row filters are
      // handled by the data set, so rows go through addRow whenever any of them is present.
      if (dataSet.getCalcFieldsListener() != null
          || dataSet.getCalcAggFieldsListener() != null
          || dataSet.getStoreClassFactory() != null || dataSet.hasValidations()
          || c.table.columnSet.hasRowFilters()) {
        DataRow row = new DataRow(dataSet) ;
        do {
          for (int k = 0; k < columns; ++k)
            row.setVariant(k,exporter.getValue(k));
          dataSet.addRow(row);
          ++rows;
        } while (exporter.next());
      }
      else {
        int[] ordinals = new int[columns];
        // Identity mapping: source column n goes to target column n, so the exporter must have the
        // same columns in the same order.
        for (int n = 0; n < columns; ++n) ordinals[n] = n;
        // The same flag is passed to both copyTo and finishInsert for every row.
        resolve = (dataSet.isResolvable()) ? 4 : 8;
        do {
          // All rows pass through importer.rowBytes, so each insert is finished before the next
          // row is copied over it.
          exporter.copyTo(ordinals,importer,importer.rowBytes,0,resolve);
          // after each add finish the insert
          c.table.columnSet.finishInsert(
              importer.table.getNextKey() - 1,resolve);
          ++rows;
        }
        while (exporter.next());
      }
    }
    // The exporter is closed even when it had no rows and 0 is returned. If a row fails, the
    // exception skips this close.
    exporter.close();
    return rows;
  }

  /**
   * Appends rows to a table using this cursor to access table by name.<p>
   *
   * @param tableName The table to insert rows into.
   * @param source The rows to be inserted.
   * @return The number of rows inserted.
   */
  public final int append(String tableName, Cursor source) {
    CursorWrapper target = connection.openTableHandle(tableName);

    // do the appends
    int rows = append(target,source);
    // The target is closed only when the append returns normally.
    target.close();
    return rows;
  }

  /**
   * Copies the rows of a cursor to a temporary cursor.
   *
   * @param src Stream to copy from.
   * @param dest Stream to copy to.
   * @param ordinals The source columns to copy.
   * @param first If true, the source is positioned on its first row before copying.
   * @param saveBlobs If false, dest is attached to the current blob stream.
   */
  public final void copyTemp(Cursor src, Cursor dest, int[] ordinals,
      boolean first, boolean saveBlobs) {
    // When bit 0x10 is set, the destination is emptied once and the bit is cleared, so later calls
    // append instead of clearing again.
    if ((dest.flags & 0x10) != 0) {
      dest.flags &= ~0x10;
      ((CursorWrapper) dest).table.clearRows();
    }
    if (!saveBlobs) {
      // The destination's own cache is closed before it is attached to the shared current blob.
      if (dest.rowCache != null)
        dest.rowCache.close(true);
      setBlobUser(dest);
    }

    // copy the rows to the destination stream

    Cursor target=dest;
    // With first false, the do-while copies the current row before testing next(), so the source
    // must already be on a valid row.
    if (!first || src.first()) {
      do {
        src.copyTo(ordinals,target,target.rowBytes,0,8);
        target.add();
      } while (src.next());
    }
  }

  /**
   * Copies a cursor into a new temporary table.<p>
   *
   * @param source An open cursor stream to copy to the temporary table.
   * @param first If true, the source is positioned on its first row before copying.
   * @param blobBookKeeping If true, the source cursor is closed when done.
   * @param allColumns Passed on to select the columns that are copied.
   */
  public final CursorWrapper makeTempTable(Cursor source, boolean first,
      boolean blobBookKeeping, boolean allColumns) {
    CursorWrapper dest = null;
    // On success the caller owns dest. The finally block closes it only when ok was never set.
    boolean ok = false;
    // issue diagnostics
    long id = 0;

    try {
      // create a temp table name and use it to create a temp stream
      DataStoreConnection c = connection.getDataStoreRef();
      String tableName = nextTempName();
      // The same !allColumns flag is passed to both calls, so the ordinals line up with
      // destColumns.
      Column[] destColumns = source.getColumnsCopy(!allColumns);
      int[] ordinals = source.getOrdinals(!allColumns,destColumns.length);
      dest = c.openTableStream(tableName,destColumns,0);
      RowSetImpl ts = dest.table;
      CursorWrapper nc = ts.navView;
      ((Cursor) nc).flags |= 4;
      // issue diagnostics
      if (execLog != null) {
        id = execLog.logTempTable(source,dest);
      }

      // copy the source to the cursor view
      copyTemp(source,dest,ordinals,first,false);
      // we made it
      ok = true;
      return dest;
    } finally {
      // The source is closed on both success and failure when blobBookKeeping is set.
      if (blobBookKeeping)
        source.close();

      if (!ok && dest != null)
        dest.close();

      if (execLog != null) {
        execLog.logEnd(id);
      }
    }
  }

  /**
   * Gets a Cursor used to return a generated key.<p>
   *
   * @param key If null, a new cursor is created. If not null, its rows are cleared and it is reused.
   * @param insertKey The internal key of the insert.
   * @return A basic navigatable cursor.
   */
  public static final Cursor getGeneratedKeysCursor(DataStoreConnection connection,
      Cursor key, long insertKey) {
    CursorWrapper c;
    if (key == null) {
      // A single column holds the insert key.
      Column[] columns = new Column[] { new Column("INTERNALROW","",5) };
      c = newTempTable(connection,columns);
    } else {
      // A reused cursor has bit 0x10 and its rows cleared, so it only ever holds the newest key.
      c = (CursorWrapper) key ;
      c.flags &= ~0x10;
      c.table.clearRows();
    }
    RowVariant[] values = c.getRowVariants();
    values[0].setLong(insertKey);
    c.table.insertRow(values,(short) 8);

    // open the new row up
    c.table.beginUpdate(c.table.navView);
    return c;
  }

  /**
   * Create a temporary table stream with the column set specified initially.<p>
   * @param connection The store client.
   * @param columns The columns of the table.
   */
  private static final CursorWrapper newTempTable(DataStoreConnection connection, Column[] columns) {
    // Each call gets a fresh name from nextTempName, so temporary tables never share a name within
    // the process.
    return connection.getDataStoreRef().openTableStream(nextTempName(),columns,0);
  }

  /**
   * Creates a new cursor with the column set specified initially.<p>
   * @param tableName The name of the cursor (table) to create.
   * @param columns The columns for the cursor to create initially.
   */
  public final Cursor createCursor(String tableName, Column[] columns) {
    return connection.openTableStream(tableName, columns, 0);
  }

  /**
   * Returns a cursor that joins 2 input cursors using a merge join algorithm.<p>
   */
  public final Cursor createMergeJoinCursor(Cursor source1, Cursor source2,
      int joinColumns, boolean sharedTail, boolean unique1, int[] ordinals1, int[] ordinals2) {
    return new SqlMergeJoinCursor(source1,source2,joinColumns,sharedTail,unique1,ordinals1,ordinals2);
  }

  /**
   * Returns a master cursor over a set of cursors.<p>
   */
  public final Cursor createMasterCursor(Cursor[] cursorSet, int[] activeCursors, int[] ordinals) {
    return new JoinCursor(cursorSet,activeCursors,ordinals);
  }

  /**
   * Returns a cursor over the sorted rows of a cursor.<p>
   *
   * @param cursor The rows to sort.
   * @param sortColumns The columns for the sorted stream.
   * @param keyColumns The key columns.
   * @param ds The sort to use.
   */
  public final Cursor createSortCursor(Cursor cursor, Column[] sortColumns,
      Column[] keyColumns, SortDescriptor ds, int[] ordinals, int[] keys,
      boolean unique, boolean useInMemory, boolean secondSort) {
    Table table = new Table();
    // The unique flag selects between two configure flag values, 128 and 64.
    int cFlags = (unique) ? 128 : 64;

    table.configure(connection, connection.storeManager, cursor, sortColumns, keyColumns,
        ds, ordinals, keys, null, null, null, 14,
        17, currentBlob, unique, cFlags, useInMemory, secondSort);
    // With logging on, the view is opened between logSort and logEnd, so the log entry covers the
    // sort.
    if (execLog != null) {
      long id = execLog.logSort(cursor,sortColumns,keyColumns);
      StoreCursor cursorView = table.openCursorView();
      execLog.logEnd(id);
      return cursorView;
    }
    return table.openCursorView();
  }

  /**
   * Returns a cursor that joins a primary cursor to an index cursor.<p>
   *
   * @param primary The primary cursor.
   * @param secondary The index cursor joined to the primary cursor row.
   * @param joinColumns The columns used in the index join.
   */
  public final Cursor createIndexJoinCursor(Cursor primary, Cursor secondary, int[] joinColumns) {
    return new SeekJoinCursor(primary,(SqlIndexCursor) secondary,joinColumns);
  }

  /**
   * Returns the names of the key columns of an index cursor, or null for
   * other cursors.<p>
   */
  public final String[] getIndexKeys(Cursor cursor) {
    // Non-index cursors give null, not an empty array.
    if (!(cursor instanceof SqlIndexCursor))
      return null;

    // get the key values
    int active = cursor.getKeyCount();
    // The first getKeyCount() columns are taken as the key columns.
    Column[] columns = cursor.getColumns();
    String[] indexKeys = new String[active];
    for (int i = 0; i < active; ++i)
      indexKeys[i] = columns[i].getColumnName();
    return indexKeys;
  }

  /**
   * Heuristic used to determine if an index range is worth using.<p>
   *
   * For a unique cursor the range is always used. Otherwise the range is
   * used only if it covers at most a seventh of the rows.<p>
   *
   * @param cursorModel The index cursor to set the range on.
   * @param rows The key values.
   * @param active The number of key values used.
   */
  public final boolean goodRange(SqlIndexCursor cursorModel, Variant[] rows, int active) {
    int totalRows;
    if (cursorModel.isUnique) {
      // A unique index gives a range of zero or one row, which is always accepted.
      cursorModel.locateRange(cursorModel.indexCursor,rows,cursorModel.matchCount);
      cursorModel.setBounds(cursorModel.lowRow,cursorModel.highRow);
    } else {
      // Accepted only if 0 <= span < totalRows and 7 * span <= totalRows. With 700 rows, a span of
      // 100 passes (700 <= 700) and a span of 101 fails (707 > 700).
      totalRows = cursorModel.table.table.getRowCount();
      // The active argument is the number of values per bound and matchCount is where the second
      // bound starts. After this call, active is reused to hold the row span.
      cursorModel.computeRange(cursorModel.indexCursor,rows,active,
          cursorModel.matchCount,cursorModel.lowerInclusive,
          cursorModel.upperInclusive,cursorModel.descending);
      // what we want to know is the total range in rows
      active = cursorModel.highRow - cursorModel.lowRow;
      // row range must be positive && less than total
      if (active < 0 || active >= totalRows || totalRows < (7 * active)) {
        // we don't like this range
        return false;
      } else {
        // A rejected range leaves the bounds unchanged, although lowRow and highRow were already
        // overwritten.
        cursorModel.setBounds(cursorModel.lowRow,cursorModel.highRow);
      }
    }
    return true;
  }

  /**
   * Private index cursor instance used as a place holder in cost computation.
   */
  private SqlIndexCursor cachedIndexCursor;

  /**
   * Computes the range of an index for the key values and returns an index
   * cursor over it when the range is small enough and smaller than the range
   * of the given cursor model.<p>
   *
   * @param source The table cursor.
   * @param index The index to use.
   * @param cursorModel The last cursor model, returned unchanged if the new range is not better.
   * @param keyValues The key values.
   */
  public final SqlIndexCursor compareCursor(Cursor source, DirectIndex index,
      SqlIndexCursor cursorModel, Variant[] keyValues, int arrayOffset,
      int keyLength, boolean lowerIncl, boolean upperIncl) {
    SortedIndex iIndex = (SortedIndex) index;
    RowSetImpl indexTable = iIndex.rowStore;
    CursorWrapper indexCursor = indexTable.navView;
    SortDescriptor sort = index.getSort();
    boolean descend = sort.isDescending(0) && !sort.isDescending();
    int totalRows = indexTable.getRowCount();

    // One scratch cursor per SqlHelp is reused; each call overwrites its lowRow and highRow.
    if (cachedIndexCursor == null)
      cachedIndexCursor = new SqlIndexCursor();

    cachedIndexCursor.computeRange(indexCursor,keyValues,arrayOffset,
        keyLength,lowerIncl,upperIncl,descend);
    // The arrayOffset argument is reused for the row span. Besides the one-seventh rule, a model
    // must also be beaten: with 1000 rows and a model of 50 rows, a span of 40 is accepted and a
    // span of 50 is not.
    arrayOffset = (cachedIndexCursor.highRow - cachedIndexCursor.lowRow);
    // row range must be positive
    if (arrayOffset < 0 || arrayOffset >= totalRows ||
        totalRows < (7 * arrayOffset) ||
        (cursorModel != null && arrayOffset >= cursorModel.getRowCount())) {
      // the cursor model cannot be bettered, so keep it as it is
    } else {
      if (cursorModel == null)
        cursorModel = new SqlIndexCursor();
      // An existing model is reinitialised in place, so the caller's previous object is changed
      // rather than replaced.
      cursorModel.initCursor(connection,(CursorWrapper) source,indexCursor,
          lowerIncl, cachedIndexCursor.lowRow, upperIncl,
          cachedIndexCursor.highRow, descend);
    }
    return cursorModel;
  }

  /**
   * Creates an index cursor over the rows of a cursor matching a key.<p>
   *
   * @param source The cursor navigation table.
   * @param keyValues The key value.
   */
  public final SqlIndexCursor mkIRCursor(Cursor source, Variant[] keyValues) {
    CursorWrapper indexCursor = (CursorWrapper) source;
    SqlIndexCursor cursorModel = new SqlIndexCursor();
    // Only one key value is matched, so the range has zero or one row.
    cursorModel.locateRange(indexCursor,keyValues,1);
    cursorModel.initCursor(connection,indexCursor,indexCursor,true,
        cursorModel.lowRow, true, cursorModel.highRow, false);
    return cursorModel;
  }

  /**
   * Returns an index cursor that operates over a unique index key.<p>
   *
   * @param index The index key to make a lookup cursor for.
   * @param keyValues The key values.
   * @param matchCount The number of key values used.
   */
  public final SqlIndexCursor mkUniqueCursor(DirectIndex index, Variant[] keyValues,
      int matchCount) {
    SortedIndex indexBase = (SortedIndex) index;
    SqlIndexCursor cursorModel = new SqlIndexCursor();
    cursorModel.locateRange(indexBase.rowAccess,keyValues,matchCount);
    cursorModel.initCursor(connection,indexBase.rowValues,indexBase.rowAccess,true,
        cursorModel.lowRow, true, cursorModel.highRow, false);
    return cursorModel;
  }

  /**
   * Returns a join cursor over the rows of a table.<p>
   *
   * @param cursor The primary cursor containing rows.
   * @param equis The join expressions.
   */
  public final SqlIndexCursor mkJoinCursor(Cursor cursor, Ast[] equis) {
    SqlIndexCursor sic = new SqlIndexCursor();
    CursorWrapper c = (CursorWrapper) cursor;
    // The bounds start at 0 and 0, an empty range until setRange or setBounds sets real ones.
    sic.initCursor(connection,c,c,true,0, true, 0, false);
    sic.equis = equis;
    return sic;
  }

  /**
   * Returns a join cursor over the rows of a table, navigated through an index.<p>
   *
   * @param cursor The primary cursor containing rows.
   * @param equis The join expressions.
   * @param index The index to join to.
   */
  public final SqlIndexCursor mkJoinCursor(Cursor cursor, Ast[] equis,
      DirectIndex index, boolean descending) {
    SqlIndexCursor sic = new SqlIndexCursor();
    CursorWrapper c = (CursorWrapper) cursor;
    SortedIndex indexBase = (SortedIndex) index;
    sic.initCursor(connection,c,indexBase.rowAccess,true,0, true, 0, descending);
    sic.equis = equis;
    return sic;
  }

  /**
   * Returns the data set associated with the input cursor.<p>
   *
   * @param cursor The cursor to get the data set from.
   */
  public static final StorageDataSet getDataSet(Cursor cursor) {
    return ((CursorWrapper) cursor).dataSet;
  }

  /**
   * Returns a union cursor over the given cursors.<p>
   */
  public final Cursor createUnionCursor(Cursor[] allCursors) {
    return new CursorChain(allCursors);
  }

  /**
   * Returns a parallel cursor over the given cursors.<p>
   */
  public final Cursor createParallelCursor(Cursor[] cursors) {
    return new CartesianCursor(cursors);
  }

  /**
   * Returns a cross product cursor over the given cursors.
   */
  public final Cursor createCrossProductCursor(Cursor[] joinCursors) {
    return new SqlCrossProductCursor(joinCursors);
  }

  /**
   * Creates a locate cursor that matches columns for a set of rows.<p>
   *
   * @param cursor The cursor of the table to access rows.
   * @param searchFields The fields to search on.
   * @param rows The values to match.
   */
  public final SqlLocateCursor createLocateCursor(Cursor cursor, int[] searchFields,
      RowVariant[] rows) {
    return new SqlLocateCursor(connection,(CursorWrapper) cursor,searchFields,rows);
  }

  /**
   * Opens a cursor on a table by name.<p>
   *
   * @param name The name of a table.
   */
  public static final Cursor openCursor(DataStoreConnection c, String name) {
    // call the internal routine
    Cursor cursor = c.openTableHandle(name);
    // Bit 2 set here is cleared again by close before the cursor is closed.
    cursor.flags |= 2;
    // we must reset generation for each segment
    cursor.newGen();
    return cursor;
  }

  /**
   * Closes the cursor if its flags indicate it should, otherwise closes the data set.<p>
   */
  public static final void close(DataStoreConnection c, Cursor cursor, StorageDataSet dataSet) {
    // Cursors with bit 1 set, such as those from the three-argument openCursor, are closed under
    // the connection's sync object; otherwise the data set is closed instead.
    if ((cursor.flags & 1) != 0) {
      synchronized (c.getSyncObject()) {
        cursor.flags &= ~2;
        cursor.close();
      }
    } else
      dataSet.close();
  }

  /**
   * Opens a new cursor that shares the data set and column set of an
   * existing cursor.
   *
   * @param name The name of a table.
   * @param orig The original cursor.
   */
  public static final Cursor openCursor(DataStoreConnection c, String name, Object orig) {
    CursorWrapper original = (CursorWrapper) orig;
    original.table.dirty = true;
    // The new store shares the original's page buffer store and owner, so both views read the same
    // rows.
    RowSetImpl table = new RowSetImpl(
        original.table.pageBuffer.metaData,
        ((DataStoreCursor) original.table).owner);
    table.dirty = true;
    CursorWrapper view = table.navView;
    // We have the same dataSet as the original
    view.dataSet = original.dataSet;
    // Same update mode
    view.table.columnSet =
        original.table.columnSet;
    // make row/value arrays
    ((Cursor) view).rowVariants = CursorEvent.createRowVariants(
           original.getColumns());
    // Bits 1 and 2 make close(c, cursor, dataSet) close this view directly rather than the data
    // set.
    view.flags |= 3;
    // The view is returned already positioned on its first row.
    view.first();
    return view;
  }

  /**
   * Creates an index on a data set by opening it with the given sort.<p>
   *
   * If the index is unique and the data has duplicates, the index is dropped
   * and an exception is thrown.
   */
  public static void createIndex(DataStoreConnection conn, StorageDataSet ds, SortDescriptor sort) {
    // The old sort is kept so the data set goes back to it whether or not the index is accepted.
    SortDescriptor oldSort = ds.getSort();
    ds.setSort(sort);
    ds.open();
    if (sort.isUnique()) {
      // On duplicates, the data set is reopened on the old sort without the new index before the
      // exception is thrown.
      if (ds.getDuplicates() != null) {
        // reset things and throw the error
        ds.close();
        ds.dropIndex();
        ds.setSort(oldSort);
        ds.open();
        DataStoreException.throwDataHasDuplicates();
      }
    }
    // reset things when the index creation has suceeded
    ds.setSort(oldSort);
  }

  /**
   * The current blob stream being used to build a table.<p>
   */
  private StreamWriter currentBlob;

  /**
   * A pool of unused blob streams.<p>
   */
  private StreamWriter[] blobPool;

  /**
   * Cause a cursor to own the current blob.<p>
   *
   * If the blob does not have any rows, it is released instead.
   *
   * @param cursor The cursor to move the blob to.
   */
  public final void setBlobOwner(Cursor cursor) {
    // The cursor takes the blob only when it has no cache or already uses the current blob;
    // otherwise the current blob is released.
    if (cursor.rowCache == null || cursor.rowCache == currentBlob) {
      // An empty blob is released to the pool rather than handed over.
      if (currentBlob == null || currentBlob.getRowCount() <= 0) {
        releaseBlob();
      } else {
        // hand the blob to this cursor
        cursor.rowCache = currentBlob;
        cursor.cacheEnabled = true;
        cursor.ownsCache = true;
        // Clearing currentBlob leaves the cursor as sole owner, and the next mkBlob takes another
        // stream.
        currentBlob = null;
      }
    } else {
      releaseBlob();
    }
  }

  /**
   * Attach this cursor as a blob user.<p>
   *
   * A blob is allocated first if there is no current one.<p>
   */
  public final void setBlobUser(Cursor cursor) {
    if (currentBlob == null)
      mkBlob();
    cursor.attachCache(currentBlob);
  }

  /**
   * Release the current blob.<p>
   *
   * An empty blob is put back in the pool if there is room, otherwise it is closed.
   */
  final void releaseBlob() {
    if (currentBlob != null) {
      // Only empty blobs are pooled, up to four; non-empty ones and any overflow are closed at
      // 893.
      if (currentBlob.getRowCount() == 0) {
        if (blobPool == null)
          blobPool = new StreamWriter[4];
        // add this blob to the pool
        for (int i = 0; i < blobPool.length; ++i) {
          if (blobPool[i] == null) {
            blobPool[i] = currentBlob;
            currentBlob = null;
            break;
          }
        }
      }
      if (currentBlob != null) {
        currentBlob.close(true);
        currentBlob = null;
      }
    }
  }

  /**
   * Makes a current blob, taken from the pool or newly created.<p>
   */
  public final void mkBlob() {
    // A pooled stream is reused before a new blob stream is created.
    if (currentBlob == null && blobPool != null) {
      for (int i = 0; i < blobPool.length; ++i) {
        if (blobPool[i] != null) {
          currentBlob = blobPool[i];
          blobPool[i] = null;
          break;
        }
      }
    }
    if (currentBlob == null) {
      DataStoreConnection rdbc = connection.getDataStoreRef();
      currentBlob = rdbc.storeManager.createBlobStream(rdbc,nextTempName(),null);
    }
  }

  /**
   * Chars used by nextTempName().
   */
  private static char[] tempNameChars = { '$','@','$','_','t','m','p',
    'A','A','A','A','A','A','A','A','A','A','A','A' };

  /**
   * Generates the next internal temporary table name.<p>
   *
   * The names have a fixed length and are not valid TableDataSet table names.<p>
   */
  private static final synchronized String nextTempName() {
    // The array is static and shared by all instances, which is why this method is synchronized.
    int i = tempNameChars.length - 1;
    // Odometer count over the trailing letters: the last letter is incremented, and a letter past
    // 'Z' resets to 'A' and carries left. The first call ends in "AB", and "…AZ" is followed by
    // "…BA".
    while (i > 0 && ++tempNameChars[i] > 'Z')
      tempNameChars[i--] = 'A';
    return new String(tempNameChars);
  }

  /**
   * The connection being serviced.<p>
   */
  private DataStoreConnection connection;

  /**
   * Initialize the help class.<p>
   *
   * @param connection The connection to help with.
   */
  public SqlHelp(DataStoreConnection connection) {
    this.connection = connection;
    PrintWriter dw = getDiagWriter(connection);
    // The exec log is created only if a writer is set before construction; a later setDiagWriter
    // does not add one.
    if (dw != null) execLog = new SqlExecLog(connection,dw);
    // Registering as a listener lets accessChange close the pooled blobs.
    connection.addAccessListener(this);
  }

  /**
   * Closes the pooled blobs.<p>
   */
  public void accessChange(AccessEvent e) {
    if (blobPool != null) {
      // If a close throws, the remaining entries are skipped and the pool is kept.
      try {
        for (int i = 0; i < blobPool.length; ++i)
          if (blobPool[i] != null) blobPool[i].close(true);
        blobPool = null;
      } catch (Exception ex) {
      }
    }
  }

}
