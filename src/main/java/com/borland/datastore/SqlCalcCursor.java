package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public abstract class SqlCalcCursor extends Cursor
{
  private boolean useSimpleSort;
  protected Cursor cursor;
  private BlobCodec[] sortElements;
  private int[] calcIndexes;
  private int calcCount;

  public SqlCalcCursor()
  {
  }

  public void close()
  {
    if (cursor != null)
      cursor.close();
  }

/**
 * getRowSource - detaches and returns the underlying cursor when it is
 * a temporary cursor with the same number of key elements.
 * @return CursorWrapper, or null if the cursor cannot be detached
 */
  CursorWrapper getRowSource()
  {
    if (cursor == null || !cursor.isTemp() ||
        cursor.keyElements.length != keyElements.length)
      return null;

    CursorWrapper wrapper = (CursorWrapper) cursor;

    cursor = null;  // disassociate cursor;
    return wrapper;
  }

  public void provideFieldBytes(int tableColumn, int rowColumn)
  {
    if (calcCount < keyElements.length)
      cursor.provideFieldBytes(tableColumn, rowColumn);

    if (calcCount > 0)
      super.provideFieldBytes(tableColumn, rowColumn);
  }

  protected void getRowOffsets(int columnIndex)
  {
    if (calcCount < keyElements.length)
      cursor.getRowOffsets();
  }

  boolean isRowBuffered()
  {
    return true;
  }

  public void calc()
  {
    newGen();

    int rowBytesUsed = 0;

    for (int i = 0; i < calcCount; ++i)
    {
      int index = calcIndexes[i];
      if (index < 0)
        continue;

      RowVariant v = rowVariants[index];
      calc(index, v);
      BlobCodec key = keyElements[index];
      key.columnIndex = key.offset = rowBytesUsed;
      key.offsetGen = key.valueGen = segGen;
      key.offsetLimit = keyElements.length;

      if (!useSimpleSort)
        rowBytesUsed += key.packField(rowBytes, rowBytesUsed, v);

    }
  }

  protected abstract void calc(int index, Variant value)
  ;

/**
 * getFixedRowSize - delegates to the underlying cursor when it has at
 * least as many key elements as this cursor.
 *
 * @return int, or -1 when it cannot be delegated
 */
  final int getFixedRowSize()
  {
    if (keyElements == null || cursor == null ||
        cursor.keyElements == null ||
        keyElements.length > cursor.keyElements.length)
      return -1;
    return cursor.getFixedRowSize();
  }

/**
 * init - create a CalcCursor
 *
 * @param parent Cursor
 * @param calcColumns int[] - column numbers in parent, negative for calculated columns.
 * @param calcColumnCount int - number of calculated columns.
 * @param columns Column[] - all the columns that are referenced.
 * @param simpleCopy boolean
 */
  public void init(DataStoreConnection store, Cursor parent, int[] calcColumns,
                   int calcColumnCount, com.borland.dx.dataset.Column[] columns,
                   boolean simpleCopy)
  {
    calcCount = calcColumnCount;
    cursor = parent;
    useSimpleSort = simpleCopy;

    int len = calcColumns.length;
    BlobCodec[] elements = new BlobCodec[len];
    BlobCodec[] calcElements = new BlobCodec[calcCount];
    RowVariant[] rowVariants = new RowVariant[len];

    calcIndexes = new int[calcCount];
    int ownCount = -1;

    for (int i = 0; i < len; ++i)
    {
      int columnIndex = calcColumns[i];
      if (columnIndex < 0)
      {
        rowVariants[i] = new RowVariant(columns[i].getDataType());
        calcElements[++ownCount] =
        elements[i] = TableOwner.createElement(columns[i], false, false,
                                     64, false,
                                     false, null, store.store.getLocale(), null,
                             store.store.keyOption, store.store.keyFlags, false, false);

        elements[i].setKeyIndex(i);
        calcIndexes[ownCount] = i;
      }
      else
      {
        rowVariants[i] = parent.getRowVariant(columnIndex);
        elements[i] = parent.getKeyElement(columnIndex);
      }
    }

    if (calcCount > 0)
    {
      if (useSimpleSort)
      {
        initialize(0, calcCount, calcElements, -1, null,
                   rowSize, null, null, null,
                   4096, 0);
      }
      else
      {
        int indexSize = 0;
        BlockIndexCursor indexCursor = new BlockIndexCursor();

        StringEncoder encoder = new StringEncoder();
        StringDecoder decoder = new StringDecoder(false);

        for (int i = 0; i < calcCount; ++i)
        {
          indexSize += calcElements[i].fixedSize();
        }
        initialize(indexSize, calcCount, calcElements, -1, indexCursor,
                   indexSize, null, encoder, decoder, 4096,
                   0);

        allocateBuffer();

        indexCursor.setBuffer(getRowBytes(), 0, new int[1], 1);
      }
      for (int i = 0; i < calcCount; ++i)
        elements[calcIndexes[i]] = calcElements[i] = keyElements[i];

    }
    init(elements, rowVariants);
    this.sortElements = calcElements;

  }

}
