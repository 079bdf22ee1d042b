/*
 * Gives forward-only, read-only JDBC result sets a shared base: subclasses supply the column-index
 * getters, findColumn, next, close, wasNull and getMetaData, and every getter taking a column name
 * here resolves the name through findColumn and then calls the index form. Cursor movement other
 * than next, fetch-size settings, row updates and the array, clob, blob, ref and cursor-name
 * accessors are refused with UnsupportedOperationException, while methods of later JDBC versions
 * throw SQLFeatureNotSupportedException instead. A static helper converts a Variant in place to a
 * requested type code, and another rescales decimal values.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base class with the common behaviour of forward-only, read-only result sets.
 */
public abstract class BResult implements ResultSet {

  /**
   * Converts v in place so its stored value has the form asked for by jdbcType, choosing the path
   * from the pair of type codes: targets 256 and 512 turn the value into a ConvStream, target 16
   * from a stream source turns it into a String, and every other pair goes to
   * ConvertVariant.convertVariant. IOException and RuntimeException raised on the way are handed
   * to SqlState.throwGeneralError and SqlState.throwCause respectively rather than propagating as
   * they are.
   */
  static final void applyConversion(Variant v, int jdbcType) throws SQLException {
    try {
      // The source type is read before any change, and every branch below picks its path from this
      // value together with jdbcType.
      int vtype = v.getType();

      switch (jdbcType) {
        // Both stream targets share this code because jdbcType itself is handed to ConvStream, so
        // the target code travels with the wrapped data.
        case 256:
        case 512:
          // A source of type 16 is read as a whole String and wrapped, with null as the third
          // ConvStream argument; a source of type 12 keeps its existing stream and is only
          // wrapped, so no data is read here.
          if (vtype == 16) {
            v.setInputStream(
                new ConvStream(jdbcType, v.getString(), null));
          }
          else if (vtype == 12) {
            v.setInputStream(
                new ConvStream(jdbcType, v.getInputStream()));
          }
          else { // don't know how to convert...
            // Any other source type with a stream target goes to SqlState.throwCannotConvert with
            // both codes, and v is not changed first.
            SqlState.throwCannotConvert(jdbcType,vtype);

          }
          break;
        // Target 16 from a stream source (type 12) is not passed to convertVariant; instead the
        // stream is turned into a String here, while any other source takes the generic path.
        case 16:
          if (vtype == 12) {
            // special case - read all converted data into a string
            ConvStream fi = new ConvStream(256,
                                           v.getInputStream());
            // The text from convertToString replaces the stream held in v, so afterwards v holds a
            // String and no longer a stream.
            v.setString( (fi).convertToString());
            fi.close();
          }
          else {
            ConvertVariant.convertVariant(v,jdbcType,-1,0);
          }
          break;

        // Uses the same call as the non-stream path of target 16, with -1 and 0 as the trailing
        // arguments, so both generic paths behave alike.
        default:
          ConvertVariant.convertVariant(v,jdbcType,-1,0);
          break;
      }
    }
    catch (IOException e) {
      // An IOException from the stream work above is reported through SqlState.throwGeneralError.
      SqlState.throwGeneralError(e);
    }
    catch (RuntimeException e) {
      // Unchecked failures, for example from convertVariant, go to SqlState.throwCause; any
      // SQLException raised inside the try is checked, so it passes neither handler and reaches
      // the caller unchanged.
      SqlState.throwCause((Throwable) e);
    }
  }

  /**
   * The statement given at construction, returned by getStatement and not otherwise read by this
   * class.
   */
  private Statement statement;

  /**
   * Subclass constructors pass the owning statement, which is stored as given with no null check.
   */
  BResult(Statement statement) {
    this.statement = statement;
  }

  public Statement getStatement() {
    return statement;
  }

  /**
   * Row positioning and editing are refused with an unchecked exception, in line with
   * TYPE_FORWARD_ONLY and CONCUR_READ_ONLY reported below; these methods declare no SQLException,
   * so callers catching only SQLException do not catch it.
   */
  public void moveToCurrentRow() {
    throw unsupported();
  }

  public void moveToInsertRow() {
    throw unsupported();
  }

  public void cancelRowUpdates() {
    throw unsupported();
  }

  public void refreshRow() {
    throw unsupported();
  }

  public void deleteRow() {
    throw unsupported();
  }

  public void updateRow() {
    throw unsupported();
  }

  public void insertRow() {
    throw unsupported();
  }

  /**
   * The name-based update methods throw before findColumn is ever called, so an unknown column
   * name gives the same UnsupportedOperationException as a known one.
   */
  public void updateObject(String columnName, Object x) {
    throw unsupported();
  }

  public void updateObject(String columnName, Object x, int scale) {
    throw unsupported();
  }

  public void updateCharacterStream(String columnName, Reader reader, int len) {
    throw unsupported();
  }

  public void updateBinaryStream(String columnName, InputStream x, int len) {
    throw unsupported();
  }

  public void updateAsciiStream(String columnName, InputStream x, int len) {
    throw unsupported();
  }

  public void updateTimestamp(String columnName, Timestamp x) {
    throw unsupported();
  }

  public void updateTime(String columnName, Time x) {
    throw unsupported();
  }

  public void updateDate(String columnName, Date x) {
    throw unsupported();
  }

  public void updateBytes(String columnName, byte[] x) {
    throw unsupported();
  }

  public void updateString(String columnName, String x) {
    throw unsupported();
  }

  public void updateBigDecimal(String columnName, BigDecimal x) {
    throw unsupported();
  }

  public void updateDouble(String columnName, double x) {
    throw unsupported();
  }

  public void updateFloat(String columnName, float x) {
    throw unsupported();
  }

  public void updateLong(String columnName, long x) {
    throw unsupported();
  }

  public void updateInt(String columnName, int x) {
    throw unsupported();
  }

  public void updateShort(String columnName, short x) {
    throw unsupported();
  }

  public void updateByte(String columnName, byte x) {
    throw unsupported();
  }

  public void updateBoolean(String columnName, boolean x) {
    throw unsupported();
  }

  public void updateNull(String columnName) {
    throw unsupported();
  }

  /**
   * The index-based update methods likewise throw without checking columnIndex, so an out-of-range
   * index is not reported as such.
   */
  public void updateObject(int columnIndex, Object x) {
    throw unsupported();
  }

  public void updateObject(int columnIndex, Object x, int scale) {
    throw unsupported();
  }

  public void updateCharacterStream(int columnIndex, Reader x, int len) {
    throw unsupported();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int len) {
    throw unsupported();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int len) {
    throw unsupported();
  }

  public void updateTimestamp(int columnIndex, Timestamp x) {
    throw unsupported();
  }

  public void updateTime(int columnIndex, Time x) {
    throw unsupported();
  }

  public void updateDate(int columnIndex, Date x) {
    throw unsupported();
  }

  public void updateBytes(int columnIndex, byte[] x) {
    throw unsupported();
  }

  public void updateString(int columnIndex, String x) {
    throw unsupported();
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) {
    throw unsupported();
  }

  public void updateDouble(int columnIndex, double x) {
    throw unsupported();
  }

  public void updateFloat(int columnIndex, float x) {
    throw unsupported();
  }

  public void updateLong(int columnIndex, long x) {
    throw unsupported();
  }

  public void updateInt(int columnIndex, int x) {
    throw unsupported();
  }

  public void updateShort(int columnIndex, short x) {
    throw unsupported();
  }

  public void updateByte(int columnIndex, byte x) {
    throw unsupported();
  }

  public void updateBoolean(int columnIndex, boolean x) {
    throw unsupported();
  }

  public void updateNull(int columnIndex) {
    throw unsupported();
  }

  /**
   * With updates refused, no row can have been deleted, inserted or updated through this result
   * set, so all three checks answer false for every row.
   */
  public boolean rowDeleted() {
    return false;
  }

  public boolean rowInserted() {
    return false;
  }

  public boolean rowUpdated() {
    return false;
  }

  /**
   * These constants agree with the refusals in this class: no update method is supported and no
   * movement except next.
   */
  public int getConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  /**
   * Fetch size can neither be read nor set, so callers that tune fetching must expect
   * UnsupportedOperationException.
   */
  public int getFetchSize() {
    throw unsupported();
  }

  public void setFetchSize(int rows) {
    throw unsupported();
  }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  /**
   * FETCH_FORWARD is accepted as a no-op and every other value is refused; for example
   * FETCH_REVERSE throws.
   */
  public void setFetchDirection(int direction) {
    if (direction != ResultSet.FETCH_FORWARD) {
      throw unsupported();
    }
  }

  /**
   * All scrolling and position queries are refused, including isFirst and isLast, so next is the
   * only way to move through the rows.
   */
  public boolean previous() {
    throw unsupported();
  }

  public boolean relative(int rows) {
    throw unsupported();
  }

  public boolean absolute(int row) {
    throw unsupported();
  }

  public int getRow() {
    throw unsupported();
  }

  public boolean last() {
    throw unsupported();
  }

  public boolean first() {
    throw unsupported();
  }

  public void afterLast() {
    throw unsupported();
  }

  public void beforeFirst() {
    throw unsupported();
  }

  public boolean isLast() throws SQLException {
    throw unsupported();
  }

  public boolean isFirst() {
    throw unsupported();
  }

  public boolean isAfterLast() {
    throw unsupported();
  }

  public boolean isBeforeFirst() {
    throw unsupported();
  }

  /**
   * @param v Variant to fetch BigDecimal from
   * @param scale target scale
   * @return BigDecimal, with target scale
   */
  final BigDecimal getScaledBigDecimal(Variant v, int scale) {
    // A SQL null stays null rather than becoming zero, so callers must check for null.
    if (v.isNull())
      return null;

    BigDecimal bd = v.getBigDecimal();
    // When the stored scale already matches, the same BigDecimal is returned without building a
    // new one.
    if (bd.scale() == scale)
      return bd;
    // Scales above 127 are cut to 127 before rescaling; for example a request for scale 200 yields
    // scale 127, while negative scales pass through unchanged.
    if (scale > 127)
      scale = 127;
    // Rounding is half-even: 2.345 at scale 2 becomes 2.34 and 2.355 becomes 2.36; raising the
    // scale, such as 1.5 at scale 3, only adds zeros and gives 1.500.
    return bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
  }

  /**
   * Each name-based getter calls the abstract findColumn first, so an unknown name fails with
   * whatever findColumn throws before the index getter runs, and a found column returns exactly
   * what the index form returns.
   */
  public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
    return getTimestamp(findColumn(columnName),cal);
  }

  public Time getTime(String columnName, Calendar cal) throws SQLException {
    return getTime(findColumn(columnName),cal);
  }

  public Date getDate(String columnName, Calendar cal) throws SQLException {
    return getDate(findColumn(columnName),cal);
  }

  /**
   * Character streams are refused for both names and indexes, while the byte streams further down
   * are delegated to subclasses.
   */
  public Reader getCharacterStream(String columnName) throws SQLException {
    throw unsupported();
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  public BigDecimal getBigDecimal(String columnName) throws SQLException {
    return getBigDecimal(findColumn(columnName));
  }

  public Object getObject(String columnName) throws SQLException {
    return getObject(findColumn(columnName));
  }

  /**
   * Array, Clob, Blob and Ref access is refused without resolving the column, for names and
   * indexes alike.
   */
  public Array getArray(String columnName) {
    throw unsupported();
  }

  public Clob getClob(String columnName) {
    throw unsupported();
  }

  public Blob getBlob(String columnName) {
    throw unsupported();
  }

  public Ref getRef(String columnName) {
    throw unsupported();
  }

  /**
   * The map reaches the index overload, which ignores it and returns getObject(columnIndex), so
   * custom type mappings have no effect.
   */
  public Object getObject(String columnName, Map map) throws SQLException {
    return getObject(findColumn(columnName),map);
  }

  public Array getArray(int columnIndex) {
    throw unsupported();
  }

  public Clob getClob(int columnIndex) {
    throw unsupported();
  }

  public Blob getBlob(int columnIndex) {
    throw unsupported();
  }

  public Ref getRef(int columnIndex) {
    throw unsupported();
  }

  public Object getObject(int columnIndex, Map map) throws SQLException {
    return getObject(columnIndex);
  }

  public String getCursorName() {
    throw unsupported();
  }

  /**
   * Warnings are not collected: clearWarnings does nothing and getWarnings returns null, which
   * JDBC callers read as no warnings.
   */
  public void clearWarnings() {}
  public SQLWarning getWarnings() { return null; }

  public InputStream getBinaryStream(String columnName) throws SQLException {
    return getBinaryStream(findColumn(columnName));
  }

  public InputStream getUnicodeStream(String columnName) throws SQLException {
    return getUnicodeStream(findColumn(columnName));
  }

  public InputStream getAsciiStream(String columnName) throws SQLException {
    return getAsciiStream(findColumn(columnName));
  }

  public Timestamp getTimestamp(String columnName) throws SQLException {
    return getTimestamp(findColumn(columnName));
  }

  public Time getTime(String columnName) throws SQLException {
    return getTime(findColumn(columnName));
  }

  public Date getDate(String columnName) throws SQLException {
    return getDate(findColumn(columnName));
  }

  public byte[] getBytes(String columnName) throws SQLException {
    return getBytes(findColumn(columnName));
  }

  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    return getBigDecimal(findColumn(columnName),scale);
  }

  public double getDouble(String columnName) throws SQLException {
    return getDouble(findColumn(columnName));
  }

  public float getFloat(String columnName) throws SQLException {
    return getFloat(findColumn(columnName));
  }

  public long getLong(String columnName) throws SQLException {
    return getLong(findColumn(columnName));
  }

  public int getInt(String columnName) throws SQLException {
    return getInt(findColumn(columnName));
  }

  public short getShort(String columnName) throws SQLException {
    return getShort(findColumn(columnName));
  }

  public byte getByte(String columnName) throws SQLException {
    return getByte(findColumn(columnName));
  }

  public boolean getBoolean(String columnName) throws SQLException {
    return getBoolean(findColumn(columnName));
  }

  public String getString(String columnName) throws SQLException {
    return getString(findColumn(columnName));
  }

  /**
   * Subclasses implement these index getters; the name-based forms in this class depend on them
   * and on findColumn.
   */
  public abstract InputStream getBinaryStream(int columnIndex) throws SQLException;

  public abstract InputStream getUnicodeStream(int columnIndex) throws SQLException;

  public abstract InputStream getAsciiStream(int columnIndex) throws SQLException;

  public abstract Timestamp getTimestamp(int columnIndex) throws SQLException;

  public abstract Time getTime(int columnIndex) throws SQLException;

  public abstract Date getDate(int columnIndex) throws SQLException;

  public abstract byte[] getBytes(int columnIndex) throws SQLException;

  public abstract BigDecimal getBigDecimal(int columnIndex,int scale) throws SQLException;

  public abstract double getDouble(int columnIndex) throws SQLException;

  public abstract float getFloat(int columnIndex) throws SQLException;

  public abstract long getLong(int columnIndex) throws SQLException;

  public abstract int getInt(int columnIndex) throws SQLException;

  public abstract short getShort(int columnIndex) throws SQLException;

  public abstract byte getByte(int columnIndex) throws SQLException;

  public abstract boolean getBoolean(int columnIndex) throws SQLException;

  public abstract String getString(int columnIndex) throws SQLException;

  public abstract Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException;

  public abstract Date getDate(int columnIndex, Calendar cal) throws SQLException;

  public abstract Time getTime(int columnIndex, Calendar cal) throws SQLException;

  public abstract BigDecimal getBigDecimal(int columnIndex) throws SQLException;

  public abstract Object getObject(int columnIndex) throws SQLException;

  /**
   * Maps a column name to the index used by the index getters; every name-based getter in this
   * class goes through it.
   */
  public abstract int findColumn(String columnName) throws SQLException;

  public abstract ResultSetMetaData getMetaData() throws SQLException;

  /**
   * wasNull refers to the last value read by a getter and declares no SQLException.
   */
  public abstract boolean wasNull();
  public abstract boolean next() throws SQLException;
  public abstract void close() throws SQLException;

  /**
   * When the object is collected, close is attempted and any SQLException is discarded, so a
   * failure in close at that point goes unreported.
   */
  public void finalize() { try { close();} catch (SQLException sqx) {} }

  // Methods of later JDBC versions, which this result set does not support.

  public RowId getRowId(int columnIndex) throws SQLException {
    // These methods throw the checked SQLFeatureNotSupportedException, unlike the older methods
    // above, so callers catching SQLException handle these refusals but not the
    // UnsupportedOperationException ones.
    throw new SQLFeatureNotSupportedException();
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public String getNString(int columnIndex) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public URL getURL(int columnIndex) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public String getNString(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public URL getURL(String columnLabel) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateArray(String columnLabel, Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNString(String columnLabel, String nString) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Holdability is not reported, even though the cursor type and concurrency are.
   */
  public int getHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * isClosed is refused as well, so callers cannot ask for the state and have to track closing
   * themselves.
   */
  public boolean isClosed() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Wrapper queries throw instead of answering, so isWrapperFor never returns false and unwrap
   * never returns an object.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * The exception is returned rather than thrown, so each caller writes throw unsupported(), which
   * lets methods with a return type compile without a dummy return value.
   */
  private final UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException();
  }
}
