/*
 * Loads the rows of a source StorageDataSet into a temporary table store and then renames that
 * store over the destination store named by a ColumnMap. loadData builds the temporary
 * TableDataSet and checks each flagged column pair against a type conversion matrix, reporting
 * warnings and mismatches to response listeners. It then calls copyRows for the main rows and, for
 * resolvable sources, for the delete and update index stores. copyRows encodes each row through a
 * RowIndex, byte-copying unchanged columns and converting, defaulting or calculating the rest. On
 * success the temporary store is renamed and saved sorts are reapplied; on failure the temporary
 * index stores are removed.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatter;
import com.borland.jb.util.EventMulticaster;

import java.util.TooManyListenersException;

/**
 * Copies the rows of a StorageDataSet into a temporary store, converting
 * columns whose types differ, and renames it over the destination store.
 */
class StoreLoader implements LoadCancel {
  // Constants for column actions affecting conversion handling
  private static final int ACTION_CONVERT = 4;
  /**
   * These values fill conversionMatrix and columnActions. ERROR and WARN raise listener events in
   * prepareColumnActions, while COPY and CONVERT raise none.
   */
  private static final int ACTION_ERROR = 2;
  private static final int ACTION_WARN = 1;
  private static final int ACTION_COPY = 0;

  /**
   * Incremented by reportConversionError on every failed parse, even when no listener is present
   * or errors are ignored; it is reported once by reportSkippedRows.
   */
  private int errorCount;
  /**
   * The three ignore flags are set when a listener answers ignore-all, and they silence further
   * events of that kind for the rest of this loader.
   */
  private boolean ignoreConversionErrors;
  private boolean ignoreTypeMismatch;
  private boolean ignoreTypeWarnings;
  // Formatters for columns converted to or from strings
  private VariantFormatter[] formatters;
  /**
   * The action prepareColumnActions chose for each destination column, indexed like the column
   * map; columns it skips stay 0 (COPY).
   */
  private int[] columnActions;
  // Matrix of possible conversions
  private int[][] conversionMatrix;

  /**
   * Set by cancelLoad and checked at the top of every row copied by copyRows.
   */
  private boolean cancelled;
  private EventMulticaster listeners;
  /**
   * Filled in loadData with one RowVariant per column of the mapping's table.
   */
  private RowVariant[] rowVariants;

  // Set when calculated fields or aggregates are loaded
  private boolean[] calcColumnFlags;
  /**
   * Length of columnMap; both come from the mapping's ordinals in loadData.
   */
  private int mappedColumnCount;
  /**
   * One entry per destination column: a plain source column index, a value with the high bit set
   * naming a source column to convert in its low 31 bits, or -1073741824 for a defaulted column.
   */
  private int[] columnMap;

  // Column mapping of the current load
  private ColumnMap mapping;

  /**
   * Calculated values of tempSet; copyRows encodes them for columns flagged in calcColumnFlags.
   */
  private Variant[] calcFieldValues;
  /**
   * Aggregate manager of tempSet, given each computed calcRow during copyRows and held in loading
   * mode until a successful load ends.
   */
  private AggManager aggManager;
  /**
   * Row of tempSet that copyRows fills with each source row's values before fields and aggregates
   * are calculated.
   */
  private DataRow calcRow;
  private CalcAggFieldsListener aggListener;
  private CalcFieldsListener calcListener;
  // Set when calculated fields or aggregates are present
  private boolean hasCalcFields;
  // Temporary destination, also used to calculate fields and aggregates
  // during loading.
  private StorageDataSet tempSet;

  /**
   * @see LoadCancel#cancelLoad()
   */
  public final void cancelLoad() {
    cancelled = true;
  }

  /**
   * Converts var in place for column columnIndex. copyRows passes the source column as targetCol
   * and the destination column as sourceCol, so dataType is the destination type. A type 16
   * destination gets the value formatted by the source column, a type 16 source string is parsed
   * by the column's formatter, and otherwise var is re-set through the getter of the destination
   * type. A failed parse is counted, reported under the destination column and leaves var
   * unassigned-null, as do destination types 12 and 17; null values pass through untouched.
   */
  private final void convertVariant(int columnIndex, Column targetCol, Column sourceCol, Variant var) {
    if (!var.isNull()) {
      int dataType = sourceCol.getDataType();
      if (dataType == 16) {
        var.setString(targetCol.format(var));
      }
      else if (targetCol.getDataType() == 16) {
        try {
          // The formatter at this index was set by prepareColumnActions, and parse writes its
          // result into var itself.
          formatters[columnIndex].parse(var.getString(), var);
        }
        catch (Exception e) {
          reportConversionError(sourceCol, var.getString(), e.getMessage());
          var.setUnassignedNull();
        }
      }
      else {
        switch (dataType) {
          case 3:
            var.setShort(var.getAsShort());
            break;
          case 4:
            var.setInt(var.getAsInt());
            break;
          case 5:
            var.setLong(var.getAsLong());
            break;
          case 6:
            var.setFloat(var.getAsFloat());
            break;
          case 7:
            var.setDouble(var.getAsDouble());
            break;
          case 13:
            var.setAsDate(var);
            break;
          case 14:
            var.setAsTime(var);
            break;
          case 15:
            var.setAsTimestamp(var);
            break;
          case 10:
            var.setBigDecimal(var.getAsBigDecimal());
            break;
          case 11:
            var.setBoolean(var.getAsBoolean());
            break;
          case 12:
          case 17:
            var.setUnassignedNull();
            break;
        }
      }
    }
  }

  /**
   * Fills row dataType of conversionMatrix: entries 3 to 7, 10, 11 and 13 to 15 become ERROR, 12
   * and 17 become WARN, and 16 becomes CONVERT. Entries 0, 1, 2, 8 and 9 keep 0, which is COPY.
   */
  private final void setStandardActionsRow(int dataType) {
    conversionMatrix[dataType][10] = ACTION_ERROR;
    conversionMatrix[dataType][7] = ACTION_ERROR;
    conversionMatrix[dataType][6] = ACTION_ERROR;
    conversionMatrix[dataType][5] = ACTION_ERROR;
    conversionMatrix[dataType][4] = ACTION_ERROR;
    conversionMatrix[dataType][3] = ACTION_ERROR;
    conversionMatrix[dataType][12] = ACTION_WARN;
    conversionMatrix[dataType][17] = ACTION_WARN;
    conversionMatrix[dataType][13] = ACTION_ERROR;
    conversionMatrix[dataType][14] = ACTION_ERROR;
    conversionMatrix[dataType][15] = ACTION_ERROR;
    conversionMatrix[dataType][16] = ACTION_CONVERT;
    conversionMatrix[dataType][11] = ACTION_ERROR;
  }

  /**
   * Sets exactly the same entries as setStandardActionsRow.
   */
  private final void setStandardActions(int dataType) {
    conversionMatrix[dataType][10] = ACTION_ERROR;
    conversionMatrix[dataType][7] = ACTION_ERROR;
    conversionMatrix[dataType][6] = ACTION_ERROR;
    conversionMatrix[dataType][5] = ACTION_ERROR;
    conversionMatrix[dataType][4] = ACTION_ERROR;
    conversionMatrix[dataType][3] = ACTION_ERROR;
    conversionMatrix[dataType][12] = ACTION_WARN;
    conversionMatrix[dataType][17] = ACTION_WARN;
    conversionMatrix[dataType][13] = ACTION_ERROR;
    conversionMatrix[dataType][14] = ACTION_ERROR;
    conversionMatrix[dataType][15] = ACTION_ERROR;
    conversionMatrix[dataType][16] = ACTION_CONVERT;
    conversionMatrix[dataType][11] = ACTION_ERROR;
  }

  /**
   * Builds an 18 by 18 matrix indexed by source type and then target type. Each listed type's row
   * starts from the standard actions, its diagonal becomes COPY and selected pairs become CONVERT;
   * for example, row 3 converts to 4, 5, 6, 7 and 10, while row 4 to 3 stays ERROR. Rows for types
   * not set here, such as 12, 16 and 17, stay all 0 and so mean COPY.
   */
  private final void buildConversionMatrix() {
    conversionMatrix = new int[18][18];
    setStandardActions(10);
    conversionMatrix[10][10] = ACTION_COPY;
    setStandardActions(7);
    conversionMatrix[7][7] = ACTION_COPY;
    setStandardActions(6);
    conversionMatrix[6][6] = ACTION_COPY;
    conversionMatrix[6][7] = ACTION_CONVERT;
    setStandardActions(5);
    conversionMatrix[5][5] = ACTION_COPY;
    conversionMatrix[5][10] = ACTION_CONVERT;
    setStandardActions(4);
    conversionMatrix[4][4] = ACTION_COPY;
    conversionMatrix[4][5] = ACTION_CONVERT;
    conversionMatrix[4][10] = ACTION_CONVERT;
    conversionMatrix[4][7] = ACTION_CONVERT;
    setStandardActions(3);
    conversionMatrix[3][3] = ACTION_COPY;
    conversionMatrix[3][4] = ACTION_CONVERT;
    conversionMatrix[3][5] = ACTION_CONVERT;
    conversionMatrix[3][10] = ACTION_CONVERT;
    conversionMatrix[3][6] = ACTION_CONVERT;
    conversionMatrix[3][7] = ACTION_CONVERT;
    setStandardActions(11);
    conversionMatrix[11][11] = ACTION_COPY;
    conversionMatrix[11][4] = ACTION_CONVERT;
    conversionMatrix[11][5] = ACTION_CONVERT;
    conversionMatrix[11][10] = ACTION_CONVERT;
    conversionMatrix[11][3] = ACTION_CONVERT;
    conversionMatrix[11][6] = ACTION_CONVERT;
    conversionMatrix[11][7] = ACTION_CONVERT;
    setStandardActionsRow(14);
    conversionMatrix[14][14] = ACTION_COPY;
    setStandardActionsRow(13);
    conversionMatrix[13][13] = ACTION_COPY;
    setStandardActionsRow(15);
    conversionMatrix[15][15] = ACTION_COPY;
    conversionMatrix[10][16] = ACTION_CONVERT;
  }

  /**
   * Sends one event with the accumulated errorCount when there are listeners and at least one
   * error. A cancel answer throws a restructure parse error, and loadData's finally block then
   * removes the temporary stores.
   */
  private final void reportSkippedRows() {
    if (this.listeners != null && (this.errorCount > 0)) {
      String msg = Res.bundle.format(55, Integer.toString(
          this.errorCount));
      ResponseEvent rtEvent = new ResponseEvent(this, 4, msg);
      this.listeners.dispatch(rtEvent);
      if (rtEvent.isCancel()) {
        DataStoreException.throwRestructureParseError(msg);
      }
    }
  }

  /**
   * Counts every failure, but sends an event only while listeners exist and ignore-all has not
   * been chosen. Cancel throws and ends the load; ignore-all stops later events while counting
   * goes on.
   */
  private final void reportConversionError(Column column, String value, String message) {
    this.errorCount++;
    if (this.listeners != null && !this.ignoreConversionErrors) {
      String msg = Res.bundle.format(66, value, column.
          getColumnName(), message);
      ResponseEvent rtEvent = new ResponseEvent(this, 3, msg);
      this.listeners.dispatch(rtEvent);
      if (rtEvent.isCancel()) {
        DataStoreException.throwRestructureParseError(msg);
      }
      if (rtEvent.isIgnoreAll()) {
        this.ignoreConversionErrors = true;
      }
    }
  }

  /**
   * Raised for ERROR actions. Cancel throws a precision-loss error and ignore-all silences later
   * mismatches; with no listeners nothing is reported and loading continues.
   */
  private final void reportTypeMismatch(Column sourceColumn, Column targetColumn) {
    if (this.listeners != null && !this.ignoreTypeMismatch) {
      String msg = Res.bundle.format(2,
                                     targetColumn.getColumnName(),
                                     Variant.typeName(sourceColumn.getDataType()),
                                     Variant.typeName(targetColumn.getDataType()));

      ResponseEvent rtEvent = new ResponseEvent(this, 2, msg);
      this.listeners.dispatch(rtEvent);
      if (rtEvent.isCancel()) {
        DataStoreException.throwRestructurePrecisionLoss(msg);
      }
      if (rtEvent.isIgnoreAll()) {
        this.ignoreTypeMismatch = true;
      }
    }
  }

  /**
   * Raised for WARN actions; it works like reportTypeMismatch, but cancel throws a data-loss
   * error.
   */
  private final void reportTypeWarning(Column sourceColumn, Column targetColumn) {
    if (this.listeners != null && !this.ignoreTypeWarnings) {
      String msg = Res.bundle.format(16,
                                     targetColumn.getColumnName(),
                                     Variant.typeName(sourceColumn.getDataType()),
                                     Variant.typeName(targetColumn.getDataType()));
      ResponseEvent rtEvent = new ResponseEvent(this, 1, msg);
      this.listeners.dispatch(rtEvent);
      if (rtEvent.isCancel()) {
        DataStoreException.throwRestructureDataLoss(msg);
      }
      if (rtEvent.isIgnoreAll()) {
        this.ignoreTypeWarnings = true;
      }
    }
  }

  /**
   * True only when neither column has calc type 2 or 3.
   */
  private final boolean isNotCalculated(Column st, Column tt) {
    return st.getCalcType() != 2 &&
        st.getCalcType() != 3 &&
        tt.getCalcType() != 2 &&
        tt.getCalcType() != 3;
  }

  private final boolean isCalculated(Column st, Column tt) {
    return st.getCalcType() == 2 ||
        st.getCalcType() == 3 ||
        tt.getCalcType() == 2 ||
        tt.getCalcType() == 3;
  }

  /**
   * Returns true for every pair except non-calculated type 10 columns of the same type with equal
   * precision and scale. For example, two type 10 columns with precision 10 and scale 2 return
   * false, while any other same-type pair still returns true.
   */
  private final boolean needsConversion(Column sourceCol, Column targetCol) {
    if (sourceCol.getDataType() == targetCol.getDataType()
        && sourceCol.getCalcType() == 0
        && sourceCol.getCalcType() == targetCol.getCalcType()) {
      switch (sourceCol.getDataType()) {
        case 10:
          return (sourceCol.getPrecision() != targetCol.getPrecision()
                  || sourceCol.getScale() != targetCol.getScale());
        default:
          return true;
      }
    }
    return true;
  }

  /**
   * Chooses an action for each column that the map flags (negative, but not the defaulted value)
   * and that needsConversion accepts, reporting WARN and ERROR actions to listeners as it goes.
   * The matrix and the formatter array are created on the first such column. Calculated columns
   * get COPY or WARN instead of a matrix lookup. Returns true when any column got an action, which
   * sends loadData down the restructuring path.
   */
  private final boolean prepareColumnActions(DataStoreConnection store,
                                             StorageDataSet sourceDS,
                                             StorageDataSet destDS,
                                             int[] colMap) {
    columnActions = new int[colMap.length];
    boolean rc = false;
    for (int ii = 0; ii < colMap.length; ii++) {
      int colIndex = colMap[ii];
      // Only columns flagged in the mapping, except defaulted ones
      if (colIndex < 0 && colIndex != -1073741824) {
        // The low 31 bits of the map entry are the source column index.
        Column sourceCol = sourceDS.getColumn(colIndex & 0x7fffffff);
        Column targetCol = destDS.getColumn(ii);
        if (needsConversion(sourceCol, targetCol)) {
          if (conversionMatrix == null) {
            buildConversionMatrix();
          }
          if (formatters == null) {
            formatters = new VariantFormatter[colMap.length];
          }
          if (isCalculated(sourceCol, targetCol)) {
            if (isNotCalculated(sourceCol, targetCol)) {
              columnActions[ii] = ACTION_WARN;
            }
            else {
              columnActions[ii] = ACTION_COPY;
            }
          }
          else {
            columnActions[ii] = conversionMatrix[sourceCol.getDataType()][
                targetCol.getDataType()];
          }
          switch (columnActions[ii]) {
            case ACTION_WARN:
              reportTypeWarning(sourceCol, targetCol);
              break;
            case ACTION_ERROR:
              reportTypeMismatch(sourceCol, targetCol);
              break;
          }
          // Columns converted to or from type 16 get the destination column's export formatter,
          // which convertVariant uses to parse.
          if (sourceCol.getDataType() == 16) {
            formatters[ii] = targetCol.getExportFormatter();
          }
          else if (targetCol.getDataType() == 16) {
            formatters[ii] = targetCol.getExportFormatter();
          }
          rc = true;
        }
      }
    }
    return rc;
  }

  /**
   * Copies the column-keyed entries of the source row cache store into the destination's and
   * rewrites each entry's column number, read from position 1, to its destination position.
   * mappedColumns is indexed by stored column number, starting at the source data ordinal; entries
   * with a negative number or for converted or unmapped columns are dropped. For example, with
   * offset 2, an entry for stored column 5 whose mapped index is 1 is written with 3. Returns at
   * once if either side has no row cache.
   */
  private final void remapIndexRows(ColumnMap mapping,
                                    CursorWrapper sourceCache,
                                    CursorWrapper destCache) {
    ColumnWriter masterWriter = sourceCache.rowCache;
    ColumnWriter detailWriter = destCache.rowCache;
    if (detailWriter == null || masterWriter == null) {
      return;
    }
    final Variant rowno = new Variant();
    final RowSetImpl detailStore = detailWriter.getRowSet();
    final RowSetImpl masterStore = masterWriter.getRowSet();

    final CursorWrapper masterStoreCache = masterStore.getCursorView();
    final CursorWrapper slaveStoreCache = detailStore.getCursorView();

    int offset = sourceCache.getDataOrdinal();
    int colCount = mapping.table.getColumnCount();
    int[] mappedColumns = new int[offset + colCount];
    for (int ii = 0; ii < colCount; ii++) {
      int mappedColumn = mapping.indexOf(ii);
      // Converted columns are not remapped
      if (mappedColumn > -1 && (mapping.ordinals[mappedColumn] & 0x80000000) != 0) {
        mappedColumn = -1;
      }
      mappedColumns[offset+ii] = mappedColumn;
    }

    int masterRowCount = masterStore.getRowCount();
    if (masterRowCount > 0) {
      masterStoreCache.findPosition(0);
      // Inserts append only when the destination store started out empty.
      boolean appending = (detailStore.getRowCount() == 0);
      for (int ii = 0; ii < masterRowCount; ii++) {
        masterStoreCache.writeKeyValue(1, rowno);
        short rownoMaster = rowno.getShort();
        // Rows of unmapped columns are skipped
        if (rownoMaster > -1 && mappedColumns[rownoMaster] != -1) {
          slaveStoreCache.loadFrom(masterStoreCache, true);
          int mappedColumnIndex = mappedColumns[rownoMaster];
          // Use mapped column (start at zero)
          if (mappedColumnIndex > -1 && mappedColumnIndex + offset != rownoMaster) {
            rowno.setShort((short) (mappedColumnIndex + offset));
            slaveStoreCache.writeColumn(1, rowno);
          }
          detailStore.beginInsert(slaveStoreCache, appending);
        }
        masterStoreCache.next();
      }
    }
  }

  /**
   * Returns one RowVariant per column, each typed like its column.
   */
  static RowVariant[] createRowVariants(StorageDataSet ds) {
    RowVariant[] rc = new RowVariant[ds.getColumnCount()];
    for (int ii = 0; ii < rc.length; ii++) {
      Column column = ds.getColumn(ii);
      rc[ii] = new RowVariant(column.getDataType());
    }
    return rc;
  }

  /**
   * Copies the rows reachable from the source cursor into the destination row set through a
   * RowIndex, encoding each destination column according to its columnMap entry. With optimize
   * set, the destination takes each source row's counter instead of a new one, and a row holding a
   * compressed column switches this on partway through. Calculated fields and aggregates are
   * computed from calcRow before each row is encoded. At the end the writer is finished, the
   * destination key is set from the source's next key and column-keyed rows are remapped.
   */
  private final void copyRows(IndexRef sourceHandle, Column[] sourceCol,
                              IndexRef destHandle, Column[] destCol, boolean optimize) {
    int rowCount;
    int segmentOffset = 0;
    LogCursor dataBuffer;
    RowIndex writer;
    CursorWrapper dc;
    RecordBuffer src;

    final Variant var = new Variant();

    final RowSetImpl rowStore = sourceHandle.rowStore;
    final RowSetImpl rowSet2 = destHandle.rowStore;
    dc = sourceHandle.rowCache;
    src = dc.buffer;
    // dataBuffer is the owner table's log. It is flushed when full after each row, but only when
    // calculated fields or aggregates exist.
    dataBuffer = rowSet2.owner == null ? null : rowSet2.owner.table;
    final CursorWrapper destCache = destHandle.rowCache;

    writer = new RowIndex();
    writer.open(rowSet2, rowSet2.ownId);
    if (optimize) {
      destCache.useCounter = true;
    }

    rowCount = rowStore.getRowCount();
    dc.findPosition(0);
    /* Make sure the cursor points at the first row *
     * and has the proper index position.
     */
    if (rowCount < 1 && dc.next()) {
      dc.findPosition(0);
      rowCount = 1;
    }

    boolean indexRef = destHandle instanceof IndexRef;
    if (this.aggManager == null && this.calcFieldValues == null) {
      dataBuffer = null;
    }
    if (rowCount > 0) {
      for (;;) {
        if (this.cancelled) {
          DataStoreException.throwOperationCanceled();
        }
        dc.getRowOffsets();
        writer.selectBuffer();
        byte[] dest = writer.buffer;
        int bufferPos = writer.offset;
        // Each record then starts with the bytes copyRowTo copies from the source row, and segment
        // offsets are appended after the columns.
        if (indexRef) {
          bufferPos += dc.copyRowTo(dest, bufferPos);
        }
        if (optimize) {
          // Assign new counter values.
          destCache.counter = dc.getCounter();
        }

        // Fills calcRow with the mapped source values, converting flagged ones. Defaulted columns
        // are left unset, and plain values are copied only when hasCalcFields is set.
        if (calcColumnFlags != null) {
          for (int ii = 0; ii < this.mappedColumnCount; ii++) {
            int destCol2 = this.columnMap[ii];
            if ((destCol2 & 0x80000000) != 0) {
              if (destCol2 != -1073741824) {
                int srcCol2 = destCol2 & Integer.MAX_VALUE;
                dc.updateKeyValue(srcCol2, var);
                convertVariant(ii, sourceCol[srcCol2], destCol[ii], var);
                this.calcRow.setVariant(ii, var);
              }
            }
            else if (this.hasCalcFields) {
              dc.updateKeyValue(destCol2, var);
              this.calcRow.setVariant(ii, var);
            }
          }
          if (this.calcFieldValues != null) {
            MatrixData.calcFields(this.tempSet, this.calcRow);
          }
          if (this.aggManager != null) {
            this.aggManager.add(this.calcRow, destCache.counter);
          }
        }

        for (int ii = 0; ii < this.mappedColumnCount; ii++) {
          // Every eighth column from 8 on records where it starts relative to the record start;
          // for example, column 16 stores into slot 2.
          if (ii > 7 && (ii & 0x7) == 0) {
            ((Cursor) destCache).segmentOffsets[ii >> 3] = bufferPos - writer.offset;
          }
          int mappedCol = columnMap[ii];
          // Columns whose destination has calc type 1 take their value from calcFieldValues.
          if (calcColumnFlags != null && calcColumnFlags[ii]) {
            bufferPos += (destCache.writeKeyColumn(ii, dest, bufferPos, this.calcFieldValues[ii]));
          }
          else {
            if ( (mappedCol & 0x80000000) != 0) {
              // A defaulted column writes the single byte -128 when its key element has a fixed
              // size above 0, and nothing otherwise.
              if (mappedCol == -1073741824) {
                if (destCache.getKeyElement(ii).fixedSize() > 0) {
                  dest[bufferPos++] = -128;
                }
              }
              else {
                int srcCol2 = mappedCol & Integer.MAX_VALUE;
                dc.updateKeyValue(srcCol2, var);
                convertVariant(ii, sourceCol[srcCol2], destCol[ii], var);
                bufferPos += (destCache.writeKeyColumn(ii, dest, bufferPos, var));
              }
            }
            // Arraycopy from the row buffer
            else {
              BlobCodec cb2 = dc.getKeyElement(mappedCol);
              int element = cb2.bindCursorField(cb2.columnIndex);

              // A column whose current byte is 12 and that the codec reports as compressed is
              // decoded and re-encoded instead of byte-copied. The first such column turns counter
              // reuse on.
              if (src.data[src.getEnd] == 12
                  && cb2.isCompressed(src.data, src.getEnd)) {
                if (!optimize) {
                  // start a new counter w/ first insert
                  optimize = true;
                  destCache.useCounter = true;
                  destCache.counter = dc.getCounter();
                }
                dc.updateKeyValue(mappedCol, var);
                bufferPos += (destCache.writeKeyColumn(ii, dest, bufferPos, var));
              }
              else {
                // Otherwise the column's bytes are copied unchanged from src.getEnd, with the
                // length returned by bindCursorField.
                System.arraycopy(src.data, src.getEnd,
                                 dest, bufferPos, element);
                bufferPos += element;
              }
            }
          }
        }
        if (indexRef) {
          // Segment offsets are written only when there are more than 7 columns, matching the
          // slots filled in the column loop.
          if (this.mappedColumnCount > 7) {
            bufferPos = destCache.writeSegmentOffsets(dest, bufferPos);
          }
        }
        // The length excludes everything before writer.offset, so the writer can place the record
        // or copy it from scratch.
        writer.writeRecordHeader(bufferPos - writer.offset);
        if (dataBuffer != null) {
          dataBuffer.flushIfFull();
        }
        // Past the counted rows, go on only while the counters keep increasing
        if (++segmentOffset >= rowCount) {
          // For example, with rowCount 3, the fourth row and later are copied only while each
          // row's counter is above the previous one.
          long lastCounter = dc.getCounter();
          if (!dc.next() || dc.getCounter() <= lastCounter) {
            break;
          }
        }
        else if (!dc.next()) {
          break;
        }
      }
    }
    // Commits the last chained page or the pending records and resets the node, even when no row
    // was copied.
    writer.finish();
    rowSet2.setKey(rowStore.getNextKey());
    // Counter reuse stays on only for the duration of this copy.
    destCache.useCounter = false;

    remapIndexRows(this.mapping, dc, destCache);
  }

  /*
   * Copies the rows of sourceSet into a temporary store that is then
   * renamed to the destination store.
   */
  final void loadData(StorageDataSet sourceSet, IndexRef sourceIndex,
                      ColumnMap columnMapping,
                      CalcFieldsListener cfListener,
                      CalcAggFieldsListener agListener) {
    boolean result = false;
    Column[] destCol;

    RowSetImpl rowSet0 = null;
    RowSetImpl rowSet1 = null;
    RowSetImpl rowSet2 = null;
    IndexRef tmpRef1;
    IndexRef sourceCop;
    // At most one auto-increment column is allowed; a second one makes tooManyAutoInc report both
    // columns.
    int oldAutoIncCol = -1;
    int sourceColCount = sourceSet.getColumnCount();
    for (int ii = 0; ii < sourceColCount; ii++) {
      if (sourceSet.getColumn(ii).isAutoIncrement()) {
        if (oldAutoIncCol != -1) {
          DataSetException.tooManyAutoInc(sourceSet.getColumn(oldAutoIncCol),
                                          sourceSet.getColumn(ii));
        }
        oldAutoIncCol = ii;
      }
    }
    // Without a mapping, a ColumnMap built from sourceSet alone is used.
    if (columnMapping == null) {
      columnMapping = new ColumnMap(sourceSet);
    }
    this.mapping = columnMapping;
    this.calcListener = cfListener;
    this.aggListener = agListener;

    String destStoreName = this.mapping.dataSet.getStoreName();
    // The temporary name appends the current time to the destination name, so it differs from the
    // name it is later renamed to.
    String storeNameTemp = destStoreName + ":temp:"
        + System.currentTimeMillis();
    DataStoreConnection store = (DataStoreConnection) this.mapping.dataSet.
        getStore();
    boolean restructuring = false;
    this.columnMap = this.mapping.ordinals;
    this.mappedColumnCount = this.columnMap.length;
    this.listeners = store.store.getResponseListeners();
    // Warnings and mismatches are reported before the try block, so a cancel here leaves no
    // temporary store to clean up.
    boolean needsConversion = prepareColumnActions(store, this.mapping.table,
                                                   this.mapping.dataSet,
                                                   this.columnMap);

    this.tempSet = new TableDataSet();
    this.aggManager = null;

    // Sorts of unfiltered SortedIndex indices are kept to rebuild after the rename. Other slots
    // stay null and are skipped.
    SortDescriptor[] sorts = null;
    DirectIndex[] indexes = sourceIndex.getIndices();
    if (indexes != null) {
      sorts = new SortDescriptor[indexes.length];
      for (int ii = 0; ii < indexes.length; ii++) {
        if (indexes[ii] instanceof SortedIndex) {
          DataIndex ndx = (SortedIndex) indexes[ii];
          if (ndx.getRowFilterListener() == null) {
            sorts[ii] = ndx.getSort();
          }
        }
      }
    }
    try {
      // Holds the lock on the mapping table's storage data set while the main and index copies
      // run.
      synchronized (this.mapping.table.getStorageDataSet()) {
        this.tempSet.setTableName(sourceSet.getTableName());
        this.tempSet.setStoreName(storeNameTemp);
        // tempSet takes sourceSet's table name and cloned columns. A TooManyListenersException
        // leaves the listener not added and the load goes on.
        this.tempSet.setColumns(sourceSet.cloneColumns());
        if (cfListener != null) {
          try {
            this.tempSet.addCalcFieldsListener(cfListener);
          }
          catch (TooManyListenersException x) {}
        }
        this.tempSet.setStore(store);
        try {
          if (this.mapping.dataSet.getCalcAggFieldsListener() != null) {
            this.tempSet.addCalcAggFieldsListener(this.mapping.dataSet.getCalcAggFieldsListener());
          }
        }
        catch (TooManyListenersException x) {}
        // tempSet is made resolvable exactly when sourceSet is.
        int update = (sourceSet.isResolvable()) ? 1 : 0;
        MatrixData.setResolvable(this.tempSet, update);
        this.tempSet.open();

        tmpRef1 = IndexRef.getStoreData(this.tempSet);

        // The temporary store is locked and this loader is registered as its load cancel, through
        // which cancelLoad reaches copyRows.
        store.updateDataAccess(this.tempSet, true);
        store.lockTableStream(this.tempSet.getStoreName());
        tmpRef1.setLoadCancel(this.tempSet, this);

        this.rowVariants = createRowVariants(this.mapping.table);

        this.calcRow = null;
        Column[] sourceCol = this.mapping.table.getColumns();
        destCol = this.tempSet.getColumns();
        this.aggManager = MatrixData.getAggManager(this.tempSet);
        this.calcFieldValues = MatrixData.getCalcFieldsValues(this.tempSet);
        if (this.aggManager != null || this.calcFieldValues != null) {
          this.hasCalcFields = true;
          // Aggregates are switched to loading mode here and switched back only after a successful
          // load.
          if (this.aggManager != null) {
            this.aggManager.setLoading(true);
          }
        }
        // Any calculated field or needed conversion makes copyRows reuse source counters, because
        // restructuring is passed as optimize.
        if (this.hasCalcFields || needsConversion) {
          restructuring = true;
          if (this.hasCalcFields) {
            this.calcRow = new DataRow(this.tempSet);
            this.calcColumnFlags = new boolean[this.mapping.ordinals.length];
            for (int ii = 0; ii < this.mappedColumnCount; ii++) {
              // Marks destination columns of calc type 1, whose values copyRows takes from
              // calcFieldValues.
              this.calcColumnFlags[ii] = ( (destCol[ii].getCalcType() == 1));
            }
          }
        }
        rowSet0 = ( (CursorEvent) tmpRef1).rowStore;
        // Main rows are copied first; for resolvable sources, the delete and update index stores
        // follow when the destination store has them.
        copyRows(sourceIndex, sourceCol, tmpRef1, destCol, restructuring);
        if (sourceSet.isResolvable()) {
          if (store.storeManager.hasIndex(store, destStoreName, -16382)) {
            IndexRef deleteIndex = IndexRef.getStoreData(this.tempSet).getDeleteIndexData();
            rowSet1 = ( (CursorEvent) deleteIndex).rowStore;
            sourceCop = IndexRef.getStoreData(sourceSet).getDeleteIndexData();
            copyRows(sourceCop, sourceCol, deleteIndex, destCol, restructuring);
          }
          if (store.storeManager.hasIndex(store, destStoreName, -16380)) {
            IndexRef transferIndex = IndexRef.getStoreData(this.tempSet).getUpdateIndexData();
            rowSet2 = ( (CursorEvent) transferIndex).rowStore;
            sourceCop = IndexRef.getStoreData(sourceSet).getUpdateIndexData();
            copyRows(sourceCop, sourceCol, transferIndex, destCol, restructuring);
          }
          if (store.storeManager.hasIndex(store, storeNameTemp, -16381)) {
            RowSetImpl uidStore = ( (LocatorBase) tmpRef1.getInsertIndex()).rowStore;
            store.storeManager.registerIndex(store, storeNameTemp, -16381,
                                             uidStore.ownId);
          }
        }
        // Runs before result is set, so a cancel at the skipped-row report still discards the
        // temporary store.
        reportSkippedRows();
        result = true;
      }
    }
    finally {
      // On success the temporary set is closed and the insert index is transferred when the source
      // has inserted rows. The source indexes and destination streams are then closed before the
      // temporary store is renamed to the destination name.
      if (result) {
        this.tempSet.close();
        if (this.aggManager != null) {
          this.aggManager.setLoading(false);
        }
        if( MatrixData.getData(sourceSet).getInsertedRowCount() > 0 ){
          LocatorBase index = (LocatorBase) sourceIndex.getInsertIndex();
          store.storeManager.transferIndex(store, sourceSet.getStoreName(),
                                           -16381, index.rowStore.getStoreId(), storeNameTemp);
        }
        store.storeManager.closeIndexes(sourceSet, 1, true, 7, true);
        // Close the destination store's streams before the rename
        store.storeManager.closeStoreStreams(store, this.mapping.dataSet.getStorageDataSet().getStoreName());
        store.getStoreInternals().rename(storeNameTemp, destStoreName);
        this.tempSet.close();
        // Saved sorts are rebuilt by reopening tempSet under the destination name; a sort that
        // fails with DataSetException is skipped.
        if (sorts != null) {
          this.tempSet.setStoreName(destStoreName);
          this.tempSet.open();
          try {
            for (int ii = 0; ii < sorts.length; ii++) {
              if (sorts[ii] != null) {
                try {
                  this.tempSet.setSort(sorts[ii]);
                }
                catch (DataSetException x) {}
              }
            }
          }
          finally {
            this.tempSet.close();
          }
        }
      }
      else {
        // On failure each temporary index store that was created is removed and detached, and
        // nothing is renamed.
        if (rowSet0 != null) {
          store.storeManager.removeIndex(store, storeNameTemp, rowSet0);
          rowSet0.detach();
        }
        if (rowSet1 != null) {
          store.storeManager.removeIndex(store, storeNameTemp, rowSet1);
          rowSet1.detach();
        }
        if (rowSet2 != null) {
          store.storeManager.removeIndex(store, storeNameTemp, rowSet2);
          rowSet2.detach();
        }
      }
    }
  }
}
