/*
 * Joins several cursors into one whose rows are every combination of their rows, stepping them
 * like an odometer with the last cursor varying fastest. init concatenates the sources' columns,
 * key elements and row variants in cursor order. The close, next, first, row-offset and field-byte
 * calls then fan out to the source cursors. init must run before navigation, because next and
 * first read cursors and cursorCount.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlCrossProductCursor
    extends Cursor
{
  public SqlCrossProductCursor()
  {
  }

  public SqlCrossProductCursor(Cursor[] cursor)
  {
    init(cursor);
  }

  protected com.borland.dx.dataset.Column[] columns;
  public Cursor[] cursors;
  protected int cursorCount;

  /**
   * Returns the internal row of the source cursor at position column, asking that cursor for its
   * own column 0.
   */
  public long getThisInternalRow(int column)
  {
    return cursors[column].getThisInternalRow(0);
  }

  public void close()
  {
    for (int i = 0; i < cursorCount;++i)
      cursors[i].close();
  }

  protected void getRowOffsets(int keyNumber)
  {
    for (int i = 0; i < cursorCount; ++i)
      cursors[i].getRowOffsets();
  }

  public void provideFieldBytes(int tableColumnOffset, int rowTargetColumn)
  {
    for (int i = 0; i < cursorCount; ++i)
      cursors[i].provideFieldBytes(tableColumnOffset, rowTargetColumn);
  }

  public Column[] getColumns()
  {
    return columns;
  }

  /**
   * Advances the last cursor. When it runs out, walks left to the nearest cursor that can still
   * advance and rewinds every cursor to its right with first. Example: with two sources of 2 and 3
   * rows, at (row 1, row 3) the second fails, the first moves to row 2 and the second restarts at
   * row 1. The method returns false only when cursor 0 is exhausted.
   */
  public boolean next()
  {
    int i = cursorCount;
    if (!cursors[--i].next())
    {
      while (true)
      {
        --i;
        if (i >= 0)
        {
          if (!cursors[i].next())
            continue;
        }
        else
          return false;

        for (i = i + 1; i < cursorCount; ++i)
          cursors[i].first();

        return true;
      }

    }

    return true;
  }

  /**
   * Rewinds each source in order; one empty source makes the whole product empty.
   */
  public boolean first()
  {
    for (int i = 0; i < cursorCount; ++i)
      if (!cursors[i].first())
        return false;

    return true;
  }

  public void init(Cursor[] cursor)
  {
    int columnCount = 0;
    int cursorCount = cursor.length;
    int column;

    for (column = 0; column < cursorCount; ++column)
      columnCount += cursor[column].getColumnCount();

    BlobCodec[] keyElements = new BlobCodec[columnCount];
    RowVariant[] rowVariants = new RowVariant[columnCount];

    columns = new Column[columnCount];

    int columnsToDate = 0;

    for (column = 0; column < cursorCount; ++column)
    {
      Cursor source = cursor[column];
      int subColumnCount = source.getColumnCount();

      for (int i = 0; i < subColumnCount; ++i)
      {
        keyElements[columnsToDate + i] = source.getKeyElement(i);
        rowVariants[columnsToDate + i] = source.getRowVariant(i);
      }
      com.borland.dx.dataset.Column[] columns = source.getColumns();

      System.arraycopy(columns, 0, this.columns, columnsToDate, columns.length);
      columnsToDate += subColumnCount;
    }

    init(keyElements, rowVariants);

    this.cursors = cursor;
    this.cursorCount = cursorCount;
  }
}
