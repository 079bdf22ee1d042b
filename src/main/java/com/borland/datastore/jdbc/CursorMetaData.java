/*
 * Describes the columns of a cursor-backed result set for JDBC callers. The constructor snapshots
 * the cursor's Column array and computes one flag word per column from the statement's query tree
 * using QueryEngine.getColumnFlags. After that, each method turns the 1-based JDBC index into an
 * array index and reads either the Column or a single bit of that column's flag word. Bit 1 marks
 * read-only, 2 searchable, 4 currency, 8 nullable, 16 signed and 32 case-sensitive. Catalog,
 * schema and table names are always reported as empty strings.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.query.Ast;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/*package*/ class CursorMetaData implements ResultSetMetaData {
  /**
   * Every flag query validates the index first, so a bad index is rejected before any bit is
   * tested.
   */
  private boolean isFlagSet(int column, int flag) throws SQLException {
    int i = toZeroBasedIndex(column);

    return (flags[i] & flag) != 0;
  }

  private int toZeroBasedIndex(int column) throws SQLException {
    // Valid JDBC indexes run from 1 to the column count; with 3 columns, 0 and 4 are both passed
    // to the out-of-range error.
    if (column <= 0 || column > columns.length) {
      SqlState.throwColumnIndexOutOfRange();
    }

    return column - 1;
  }

  @Override
  public String getColumnClassName(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    // The reported class depends on both the Variant data type and the column's own Java class, so
    // object columns can report their specific class.
    return ConvertVariant.getColumnClassName(columns[i].getDataType(), columns[i].getJavaClass());
  }

  @Override
  public boolean isDefinitelyWritable(int column) throws SQLException {
    // Both writability answers are the inverse of the read-only bit 1, so isWritable and
    // isDefinitelyWritable always agree.
    return !isFlagSet(column, 1);
  }

  @Override
  public boolean isWritable(int column) throws SQLException {
    return !isFlagSet(column, 1);
  }

  @Override
  public boolean isReadOnly(int column) throws SQLException {
    return isFlagSet(column, 1);
  }

  @Override
  public String getColumnTypeName(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    return Variant.typeName(columns[i].getDataType());
  }

  @Override
  public int getColumnType(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    // The Variant data type is used directly as an index into BConnection.jdbcTypeCodes to get the
    // java.sql.Types code.
    return BConnection.jdbcTypeCodes[columns[i].getDataType()];
  }

  @Override
  public String getCatalogName(int column) {
    return "";
  }

  @Override
  public String getTableName(int column) {
    return "";
  }

  @Override
  public int getScale(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    return columns[i].getScale();
  }

  @Override
  public int getPrecision(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    return columns[i].getPrecision();
  }

  @Override
  public String getSchemaName(int column) {
    return "";
  }

  @Override
  public String getColumnName(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    return columns[i].getColumnName();
  }

  @Override
  public String getColumnLabel(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    return columns[i].getCaption();
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException {
    int i = toZeroBasedIndex(column);
    Column col = columns[i];

    // Width depends on the Variant type: type 12 gives two characters per unit of precision
    // (precision 8 gives 16), types 16 to 18 use the precision unchanged, and the rest read a
    // fixed width from BConnection.jdbcTypeFlags indexed by data type.
    switch (col.getDataType()) {
      case 10:
        return col.getPrecision() + 2; // +2 for sign and decimal point

      case 12:
        return col.getPrecision() * 2;

      case 16:
      case 17:
      case 18:
        return col.getPrecision();

      default:
        return BConnection.jdbcTypeFlags[col.getDataType()];
    }
  }

  @Override
  public boolean isSigned(int column) throws SQLException {
    return isFlagSet(column, 16);
  }

  @Override
  public int isNullable(int column) throws SQLException {
    // Only two answers are possible: columnNullable when bit 8 is set, otherwise columnNoNulls,
    // never columnNullableUnknown.
    return isFlagSet(column, 8) ? columnNullable : columnNoNulls;
  }

  @Override
  public boolean isCurrency(int column) throws SQLException {
    return isFlagSet(column, 4);
  }

  @Override
  public boolean isSearchable(int column) throws SQLException {
    return isFlagSet(column, 2);
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException {
    return isFlagSet(column, 32);
  }

  @Override
  public boolean isAutoIncrement(int column) {
    // Always false, whatever the column.
    return false;
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  // Methods of later JDBC versions, which this driver does not support.

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Both wrapper methods always throw, so callers cannot unwrap this object to any interface.
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  private Cursor cursor;
  private Column columns[];
  private int flags[];

  /*package*/
  CursorMetaData(CursorResultSet set, Cursor cursor) throws SQLException {
    try {
      this.cursor = cursor;

      // Column order here must match the cursor's value order, because flags[i] is computed for
      // columns[i].
      columns = cursor.getColumns(); // this can throw

      flags = new int[columns.length];
      // The tree is null when the result set has no statement, and it is passed to getColumnFlags
      // unchanged.
      Ast ast = set.getAst();

      for (int i = 0; i < columns.length; i++) {
        flags[i] = QueryEngine.getColumnFlags(ast, i, columns[i].getDataType());
      }
    }

    catch (DataSetException dse) {
      // Cursor failures during setup surface to the caller as a general SQL error.
      SqlState.throwGeneralError(dse);
    }
  }
}
