/*
 * Exposes a DataStore Cursor as a forward-only JDBC result set. The first next() positions the
 * cursor on its first row and records the column count; when no row remains, the set closes
 * itself. Each typed getter calls fetchValue with a target Variant type code, and fetchValue
 * checks the position and index, reads the cell into currentValue and converts it if its type
 * differs. wasNull then reports on that last fetched value. The SQLAdapter code 2 switches
 * rawTimes, which decides whether the date and time getters return the Variant's own object or a
 * fresh copy.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.query.Ast;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/*package*/ class CursorResultSet extends BResult implements SQLAdapter {
  /**
   * Null once close has cleared the statement, or when no statement was given.
   */
  final Ast getAst() { return statement2 == null ? null : statement2.getAst(); }

  /**
   * Keeps one reusable Variant per column, allocated lazily, and copies the fetched value into it.
   * currentValue then points at that cached copy, so the conversion that follows works on it.
   */
  private final void loadVariant(int column) {
    if (columnValues == null) {
      columnValues = new Variant[columnCount];
    }

    if (columnValues[column] == null) {
      columnValues[column] = new Variant();
    }

    columnValues[column].setVariant(currentValue);
    currentValue = columnValues[column];
  }

  private final void fetchValue(int column, int type) throws SQLException {
    // onRow is false before the first next(), after the last row and after close; checkState picks
    // which of these errors to raise.
    if (!onRow) {
      checkState();
    }

    // The index is checked against the count recorded by the first next(), and it is still 1-based
    // at this point.
    if (column < 1 || column > columnCount) {
      SqlState.throwColumnIndexOutOfRange();
    }

    try {
      // The cursor uses 0-based indexes, so a JDBC column 1 reads cursor value 0.
      --column;

      currentValue = cursor.getValue(column);

      // Conversion runs only on a type mismatch; for example, getInt on a column already holding
      // type 4 skips it.
      if (currentValue.getType() != type) {
        if (currentValue.getSetType() != 0) {
          loadVariant(column);
        }

        applyConversion(currentValue, type);
      }
    }

    catch (Exception e) {
      // Cursor or conversion failures of any kind are rethrown through SqlState.throwCause.
      SqlState.throwCause(e);
    }
  }

  private void checkState() throws SQLException {
    // The closed test must come first, because close also sets beforeFirst to true; otherwise a
    // closed set would report before-first.
    if (cursor == null) {
      SqlState.throwResultSetClosed();
    } else if (beforeFirst) {
      SqlState.throwBeforeFirst();
    } else {
      SqlState.throwAfterLast();
    }
  }

  private boolean rawTimes;

  @Override
  public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
    fetchValue(column, 15);

    if (currentValue.isNull()) {
      return null;
    }

    Timestamp ts = currentValue.getTimestamp();

    // In raw mode with no calendar, the Variant's own Timestamp is returned. The calendar is never
    // used for an offset; it only forces one of the branches below.
    if (cal == null && rawTimes) {
      return ts;
    }

    long t = ts.getTime();

    if (rawTimes) {
      ts.setTime(t);
    } else {
      int n = ts.getNanos();

      // A Timestamp built from milliseconds alone carries only millisecond precision, so the saved
      // nanos are put back; a value of 500123456 ns keeps all nine digits instead of becoming
      // 500000000.
      ts = new Timestamp(t);
      ts.setNanos(n);
    }

    return ts;
  }

  @Override
  public Time getTime(int column, Calendar cal) throws SQLException {
    fetchValue(column, 14);

    if (currentValue.isNull()) {
      return null;
    }

    Time t = currentValue.getTime();

    if (cal == null && rawTimes) {
      return t;
    }

    long v = t.getTime();

    if (rawTimes) {
      t.setTime(v);
    } else {
      // Outside raw mode, a new Time with the same milliseconds is returned, so the caller does
      // not get the Variant's object.
      t = new Time(v);
    }

    return t;
  }

  @Override
  public Date getDate(int column, Calendar cal) throws SQLException {
    fetchValue(column, 13);

    if (currentValue.isNull()) {
      return null;
    }

    Date d = currentValue.getDate();

    if (cal == null && rawTimes) {
      return d;
    }

    long t = d.getTime();

    if (rawTimes) {
      d.setTime(t);
    } else {
      // Outside raw mode, a new Date with the same milliseconds is returned instead of the
      // Variant's object.
      d = new Date(t);
    }

    return d;
  }

  @Override
  public BigDecimal getBigDecimal(int column) throws SQLException {
    fetchValue(column, 10);
    return currentValue.isNull() ? null : currentValue.getBigDecimal();
  }

  /**
   * Loaded on the first findColumn call and cleared by close.
   */
  private Column columns[];

  @Override
  public int findColumn(String columnName) throws SQLException {
    try {
      if (columns == null) {
        columns = cursor.getColumns();
      }

      int i = 0;

      while (i < columns.length) {
        // Matching ignores case and returns the first match as a 1-based index, so a name matching
        // columns[2] gives 3; a later duplicate name is never found.
        if (columnName.equalsIgnoreCase(columns[i].getColumnName())) {
          return i + 1;
        }

        i++;
      }

      SqlState.throwUnknownColumn();
    } catch (com.borland.dx.dataset.DataSetException dse) {
      SqlState.throwUnknownColumn();
    }

    return 0;
  }

  @Override
  public Object getObject(int column) throws SQLException {
    fetchValue(column, 17);
    return currentValue.isNull() ? null : currentValue.getObject();
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    if (cursor == null) {
      SqlState.throwResultSetClosed();
    }

    // A new metadata object is built on each call, from the live cursor and the statement's query
    // tree.
    return new CursorMetaData(this, cursor);
  }

  @Override
  public InputStream getBinaryStream(int column) throws SQLException {
    fetchValue(column, 12);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  @Override
  public InputStream getUnicodeStream(int column) throws SQLException {
    fetchValue(column, 512);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  @Override
  public InputStream getAsciiStream(int column) throws SQLException {
    fetchValue(column, 256);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  @Override
  public Timestamp getTimestamp(int column) throws SQLException {
    return getTimestamp(column, null);
  }

  @Override
  public Time getTime(int column) throws SQLException {
    return getTime(column, null);
  }

  @Override
  public Date getDate(int column) throws SQLException {
    return getDate(column, null);
  }

  @Override
  public byte[] getBytes(int column) throws SQLException {
    fetchValue(column, 18);
    return currentValue.isNull() ? null : currentValue.getByteArray();
  }

  @Override
  public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
    fetchValue(column, 10);
    // Scaling to the requested scale is done by the inherited getScaledBigDecimal, which also
    // receives null values.
    return getScaledBigDecimal(currentValue, scale);
  }

  @Override
  public double getDouble(int column) throws SQLException {
    fetchValue(column, 7);
    // The primitive getters return whatever the Variant yields, with no null check; callers test
    // wasNull afterwards.
    return currentValue.getDouble();
  }

  @Override
  public float getFloat(int column) throws SQLException {
    fetchValue(column, 6);
    return currentValue.getFloat();
  }

  @Override
  public long getLong(int column) throws SQLException {
    fetchValue(column, 5);
    return currentValue.getLong();
  }

  @Override
  public int getInt(int column) throws SQLException {
    fetchValue(column, 4);
    return currentValue.getInt();
  }

  @Override
  public short getShort(int column) throws SQLException {
    fetchValue(column, 3);
    return currentValue.getShort();
  }

  @Override
  public byte getByte(int column) throws SQLException {
    fetchValue(column, 2);
    return currentValue.getByte();
  }

  @Override
  public boolean getBoolean(int column) throws SQLException {
    fetchValue(column, 11);
    return currentValue.getBoolean();
  }

  @Override
  public String getString(int column) throws SQLException {
    fetchValue(column, 16);
    return currentValue.isNull() ? null : currentValue.getString();
  }

  @Override
  public boolean wasNull() {
    // False before any value is fetched and after close, because both leave currentValue null.
    return currentValue != null ? currentValue.isNull() : false;
  }

  @Override
  public synchronized void close() throws SQLException {
    // A second close does nothing, because cursor is already null. If cursor.close throws, the
    // fields are left as they were.
    if (cursor != null) {
      try {
        cursor.close();
        cursor = null;
        currentValue = null;
        columnValues = null;
        columns = null;
        statement2 = null;
        onRow = false;
        // Resetting beforeFirst together with the null cursor makes any later next() return false
        // without touching the cursor.
        beforeFirst = true;
      }

      catch (DataSetException dse) {
        SqlState.throwGeneralError(dse);
      }
    }
  }

  @Override
  public boolean next() throws SQLException {
    try {
      if (beforeFirst) {
        // A set closed before its first row returns false here.
        if (cursor == null) {
          return false;
        } else {
          beforeFirst = false;
          onRow = cursor.first();
          // columnCount is recorded only on this first move, and fetchValue's index check depends
          // on it.
          columnCount = cursor.getColumnCount();
        }
      } else {
        onRow = cursor.next();
      }
    }

    catch (DataSetException dse) {
      SqlState.throwGeneralError(dse);
    }

    if (!onRow) {
      // Moving past the last row closes the set, so the next call to next() takes the beforeFirst
      // branch with a null cursor and returns false.
      close();
    }

    return onRow;
  }

  private Cursor cursor;
  private boolean beforeFirst; // at beginning of rowset
  private boolean onRow;
  private int columnCount;
  private Variant currentValue; // the last object field returned to the user
  private Variant[] columnValues; // cache of previously instantiated column values
  /**
   * Kept in this class so getAst can reach the statement's query tree, and cleared by close.
   */
  private LStatement statement2;

  public void revert(int code) throws SQLException {
    // Only code 2 is recognised; revert turns off raw time mode and ignores any other code.
    if (code == 2) {
      rawTimes = false;
    }
  }

  /**
   * adapt returns true only for code 2, which turns on raw time mode; arg is ignored.
   */
  public boolean adapt(int code, Object arg) throws SQLException {
    if (code == 2) {
      rawTimes = true;
      return true;
    }

    return false;
  }

  CursorResultSet(LStatement statement, Cursor c) {
    super(statement);
    cursor = c;
    // The set starts before the first row, so the first next() will call cursor.first().
    beforeFirst = true;
    onRow = false;
    statement2 = statement;
  }
}
