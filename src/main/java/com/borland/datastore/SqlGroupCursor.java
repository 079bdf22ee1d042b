/*
 * Collapses consecutive parent rows that share the same leading encoded key bytes into one output
 * row. Subclass accumulators run over each run of rows, then the calculated columns are computed.
 * first and next call processGroup, which captures the group key and resets the accumulators. It
 * then accumulates and advances the parent until checkSameGroup sees a different key or the parent
 * ends. groupKey, keyLength and groupEnd carry the saved key between these steps, and endOfData
 * makes next return false once the parent is exhausted.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

public abstract class SqlGroupCursor
    extends SqlCalcCursor
{
  public SqlGroupCursor()
  {
  }

  private boolean ascending;
  private boolean hasGroupColumn;
  private int keyLength;
  private int groupEnd;
  private byte[] groupKey;

  public boolean sameColumnData;  // true when the group column bytes match the saved group key

  private int groupColumnCount;

  // Compares the last compareLength bytes of the first length bytes of the
  // saved group key with the cursor buffer starting at bufferOffset, scanning backwards.
  private final boolean sameKeyBytes(int bufferOffset, int length,
                                     int compareLength )
  {
    final RecordBuffer buffer = cursor.buffer;
    int index = bufferOffset + length;
    int stop = length - compareLength;

    // Example: with length 10 and compareLength 4, groupKey[9..6] is compared with
    // data[bufferOffset+9..+6] and the method is true only if all four match. A compareLength of 0
    // is true at once.
    while (length > stop &&
           buffer.data[index - 1] == groupKey[length - 1])
    {
      --index;
      --length;
    }

    return length == stop;
  }

  /**
   * Returns false when the group columns' combined encoded length or bytes differ from the saved
   * key, which ends the group. The optional extra column never ends a group. It only sets
   * sameColumnData, and on a change it copies fresh bytes into groupKey after keyLength, so later
   * rows compare against the latest value.
   */
  private final boolean checkSameGroup()
  {
    sameColumnData = false;

    RecordBuffer buffer = cursor.buffer;
    BlobCodec[] keyElements = cursor.keyElements;
    int start = 0;
    int groupStart = -1;

    if (groupColumnCount > 0)
    {
      start = keyElements[0].bindCursorField(0);
      groupStart = buffer.getEnd;

      for (int i = 1; i < groupColumnCount; ++i)
        start += keyElements[i].bindCursorField(start);

      if (keyLength != start ||
          !sameKeyBytes(groupStart, keyLength, keyLength))
        return false;
    }
    // check column data
    if (hasGroupColumn)
    {
      int end = start + keyElements[groupColumnCount].bindCursorField(start);
      if (groupColumnCount == 0)
        groupStart = buffer.getEnd;

      sameColumnData = (groupEnd == end) &&
          sameKeyBytes(groupStart, groupEnd, groupEnd - keyLength);
      if (!sameColumnData)
      {
        System.arraycopy(buffer.data, buffer.getEnd,
                         groupKey, keyLength, end - keyLength);
        groupEnd = end;
      }
    }
    return true;
  }

  /**
   * Saves the current parent row's key. keyLength is the encoded length of the group columns, and
   * groupEnd adds the optional group column. Those bytes are copied into groupKey.
   */
  private final void captureGroupKey()
  {
    RecordBuffer buffer = cursor.buffer;
    BlobCodec[] keyElements = cursor.keyElements;
    int start = 0;
    int groupStart = -1;

    if (groupColumnCount > 0)
    {
      start = keyElements[0].bindCursorField(0);
      groupStart = buffer.getEnd;

      for (int i = 1; i < groupColumnCount;++i)
        start += keyElements[i].bindCursorField(start);

    }
    keyLength = start;
    groupEnd = start;
    if (hasGroupColumn)
    {
      groupEnd += keyElements[groupColumnCount].bindCursorField(start);
      if (groupColumnCount == 0)
        groupStart = buffer.getEnd;
    }
    if (groupEnd > 0)
      System.arraycopy(buffer.data, groupStart, groupKey, 0, groupEnd);

    // Only in descending order are the group columns' values copied into this cursor's row
    // variants here.
    if (!ascending)
    {
      for (int i = 0; i < groupColumnCount;++i)
      {
        rowVariants[i].setVariant(cursor.getValue(i));
      }
    }
  }

  protected abstract void accumulate();

  protected abstract void resetAccumulators();

  private boolean endOfData;

  private final void processGroup()
  {
    captureGroupKey();
    resetAccumulators();

    do
    {
      accumulate();

      if (!cursor.next())
      {
        endOfData = true;
        break;
      }
      endOfData = false;

    } while (checkSameGroup());

    calc();
  }

  public boolean next()
  {
    if (endOfData)
      return false;
    processGroup();

    return true;
  }

  public boolean first()
  {
    if (!cursor.first())
      return false;
    processGroup();
    return true;
  }

/**
 * init - create a group cursor
 *
 * @param parent Cursor
 * @param visibleColumns int - number of leading key columns that form the group.
 * @param calcColumns int[] - column numbers in parent, negative for calculated columns.
 * @param columns Column[] - all the columns that are referenced.
 * @param hasGroupColumn boolean
 * @param ascending boolean
 */
  public void init(DataStoreConnection store,
                   Cursor parent, int visibleColumns,
                   int[] calcColumns, int firstCalcColumn,
                   com.borland.dx.dataset.Column[] columns,
                   boolean hasGroupColumn, boolean ascending)
  {
    this.groupColumnCount = visibleColumns;
    this.hasGroupColumn = hasGroupColumn;
    sameColumnData = false;
    this.ascending = ascending;
    int groupSize = 0;

    // groupSize sums the fixed sizes of the group key elements, plus the extra column's, so
    // groupKey can hold the captured bytes.
    for (int i = 0; i < visibleColumns; ++i)
      groupSize += parent.keyElements[i].fixedSize();
    if (hasGroupColumn)
      groupSize += parent.keyElements[visibleColumns].fixedSize();
    int calcCount = 0;
    for (int i = 0; i < calcColumns.length; ++i)
      if (calcColumns[i] < 0)
        ++calcCount;
    // simpleCopy is false, so calc packs calculated values into the row buffer.
    super.init(store, parent, calcColumns, calcCount, columns, false);
    groupKey = new byte[groupSize];

  }
}
