/*
 * Answers JDBC database metadata calls for one DataStore connection. Every catalog query goes
 * through queryMetaData to the LConnection with an integer kind from 0 to 7 plus an optional table
 * name, column name and unique flag. Limits, user, read-only state and URL come from the
 * DataStoreConnection or from DataStore statics, and the supported function lists are fixed
 * strings. The constructor sets both collaborators, and nothing in this class reassigns them
 * afterwards.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/*package*/ class ConnectionMetaData extends BDatabaseMetaData {
  /**
   * Returns the same LConnection object that the metadata queries use, typed as its BConnection
   * supertype.
   */
  BConnection getBConnection() {
    return connection;
  }

  //
  //  Overridden methods
  //

  @Override
  public int getMaxConnections() {
    // The limit is a DataStore-wide static value, not something read from this connection.
    return DataStore.getMaxConnections();
  }

  /**
   * Every metadata result set comes from LConnection.getMetaDataResultSet keyed by an integer kind;
   * catalog and schema arguments are dropped.
   */
  private final ResultSet queryMetaData(int type, String table, String column, boolean unique) throws SQLException {
    return connection.getMetaDataResultSet(type, table, column, unique);
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int types[]) throws SQLException {
    // Kind 7 with the schema pattern passed in the table slot and the type-name pattern passed in
    // the column slot; the types array is not forwarded.
    return queryMetaData(7,
                         schemaPattern, typeNamePattern, false);
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    // Kind 3; only the table name and the unique flag are forwarded, and approximate is ignored.
    return queryMetaData(3, table, null, unique);
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    return queryMetaData(4, null, null, false);
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return queryMetaData(2, table, null, false);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    // Kind 5; scope and nullable are not forwarded, so every scope gets the same result.
    return queryMetaData(5, table, null, false);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // Kind 1; only the table pattern is forwarded, and the column slot is passed as null.
    return queryMetaData(1, tableNamePattern, null, false);
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    return queryMetaData(6, null, null, false);
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
    // Kind 0; the table-type filter array is not forwarded.
    return queryMetaData(0, tableNamePattern, null,
                         false);
  }

  @Override
  public int getMaxRowSize() throws SQLException {
    // The maximum row size is reported as the store's block size.
    return storeConnection.getBlockSize();
  }

  @Override
  public String getExtraNameCharacters() throws SQLException {
    // An empty string means no name characters beyond the standard ones are reported.
    return "";
  }

  @Override
  public String getSearchStringEscape() throws SQLException {
    return "";
  }

  @Override
  public String getTimeDateFunctions() throws SQLException {
    return "CURDATE, CURTIME, DAYOFMONTH, HOUR, MINUTE, MONTH, NOW, SECOND, YEAR";
  }

  @Override
  public String getSystemFunctions() throws SQLException {
    return "";
  }

  @Override
  public String getStringFunctions() throws SQLException {
    return "CONCAT, LENGTH, LCASE, LOCATE, LTRIM, RTRIM, SUBSTRING, UCASE";
  }

  @Override
  public String getNumericFunctions() throws SQLException {
    return "ABS, SQRT";
  }

  @Override
  public String getSQLKeywords() throws SQLException {
    return "";
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    return DataStoreConnection.getProductVersion();
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    return storeConnection.isReadOnly();
  }

  @Override
  public String getUserName() throws SQLException {
    return storeConnection.getUserName();
  }

  @Override
  public String getURL() throws SQLException {
    // Builds the URL from the fixed prefix and the store's file name, so a file "data.jds" gives
    // "jdbc:borland:dslocal:data.jds".
    return "jdbc:borland:dslocal:" + storeConnection.getFileName();
  }

  //
  //  Members
  //

  private LConnection connection;
  private DataStoreConnection storeConnection;

  //
  //  Methods
  //

  /*package*/
  ConnectionMetaData(LConnection c, DataStoreConnection sc) {
    // Both references must be non-null before any query method is called, because none of them
    // checks for null.
    storeConnection = sc;
    connection = c;
  }
}
