/*
 * Answers JDBC metadata queries for the driver with fixed capabilities, and leaves to subclasses
 * the queries that need real catalog data, such as tables, columns, indexes, keys and row size.
 * The connection comes from the abstract getBConnection. The transaction answers read that
 * connection's noTransactions flag, while the other concrete answers depend on no connection
 * state. Supported result sets are limited to forward-only and read-only, matching BConnection's
 * statement factories. Unsupported features among older JDBC methods throw
 * UnsupportedOperationException, while later-version methods throw
 * SQLFeatureNotSupportedException.
 */
package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Each abstract method here needs catalog or connection data that a subclass supplies.
 */
public abstract class BDatabaseMetaData implements DatabaseMetaData {
  public abstract int getMaxConnections() throws SQLException;

  /**
   * Supplies the connection that getConnection returns and that the transaction answers consult,
   * so it must not be null when those are called.
   */
  abstract BConnection getBConnection();

  public Connection getConnection() {
    return this.getBConnection();
  }

  public abstract ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException;

  public boolean supportsBatchUpdates() {
    return false;
  }

  /**
   * All nine detection and visibility answers ignore their type argument and return false.
   */
  public boolean insertsAreDetected(int type) {
    return false;
  }

  public boolean deletesAreDetected(int type) {
    return false;
  }

  public boolean updatesAreDetected(int type) {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) {
    return false;
  }

  public boolean ownUpdatesAreVisible(int type) {
    return false;
  }

  /**
   * Only ResultSet.TYPE_FORWARD_ONLY (1003) with CONCUR_READ_ONLY (1007) is supported, the same
   * pair BConnection accepts.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) {
    return type == 1003 && concurrency == 1007;
  }

  /**
   * Only forward-only is supported; the scroll types 1004 and 1005 give false.
   */
  public boolean supportsResultSetType(int type) {
    return type == 1003;
  }

  public abstract ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException;

  public abstract ResultSet getTypeInfo() throws SQLException;

  /**
   * Key and privilege queries throw the unchecked UnsupportedOperationException rather than
   * returning an empty result set.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException;

  public ResultSet getVersionColumns(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  /**
   * Best-row-identifier answers come from the subclass, though version columns throw.
   */
  public abstract ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException;

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException;

  public abstract ResultSet getTableTypes() throws SQLException;

  /**
   * Declares SQLException but throws the unchecked UnsupportedOperationException, so a catch for
   * SQLException does not handle it.
   */
  public ResultSet getCatalogs() throws SQLException {
    throw new UnsupportedOperationException();
  }

  public ResultSet getSchemas() {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException;

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) {
    throw new UnsupportedOperationException();
  }

  /**
   * Data-definition statements are reported as neither ignored within nor committing the
   * transaction.
   */
  public boolean dataDefinitionIgnoredInTransactions() {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() {
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() {
    return false;
  }

  /**
   * Reads the connection flag on each call, so the answer follows a connection that has
   * transactions turned off.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() {
    return !this.getBConnection().noTransactions;
  }

  /**
   * Only level 8, Connection.TRANSACTION_SERIALIZABLE, is supported, and no level at all when the
   * connection has no transactions; level 2, for example, gives false.
   */
  public boolean supportsTransactionIsolationLevel(int level) {
    return this.getBConnection().noTransactions ? false : level == 8;
  }

  public boolean supportsTransactions() {
    return !this.getBConnection().noTransactions;
  }

  /**
   * Reported as serializable whatever the connection's noTransactions flag is.
   */
  public int getDefaultTransactionIsolation() {
    return 8;
  }

  /**
   * Each size limit in this class that is neither abstract nor thrown is Integer.MAX_VALUE.
   */
  public int getMaxUserNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxTablesInSelect() {
    return Integer.MAX_VALUE;
  }

  public int getMaxTableNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxStatements() {
    return Integer.MAX_VALUE;
  }

  public int getMaxStatementLength() {
    return Integer.MAX_VALUE;
  }

  /**
   * Blob data is reported as outside the row-size limit that subclasses give through
   * getMaxRowSize.
   */
  public boolean doesMaxRowSizeIncludeBlobs() {
    return false;
  }

  public abstract int getMaxRowSize() throws SQLException;

  /**
   * Catalog, procedure, schema and cursor name limits throw instead of returning a number.
   */
  public int getMaxCatalogNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxProcedureNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxSchemaNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxIndexLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxCursorNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxColumnsInTable() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInSelect() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInOrderBy() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInIndex() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInGroupBy() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxCharLiteralLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxBinaryLiteralLength() {
    return Integer.MAX_VALUE;
  }

  /**
   * Open statements survive both commit and rollback; open cursors survive rollback but not
   * commit.
   */
  public boolean supportsOpenStatementsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenStatementsAcrossCommit() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit() {
    return false;
  }

  /**
   * Set operations and every subquery form are reported unsupported.
   */
  public boolean supportsUnionAll() {
    return false;
  }

  public boolean supportsUnion() {
    return false;
  }

  public boolean supportsCorrelatedSubqueries() {
    return false;
  }

  public boolean supportsSubqueriesInQuantifieds() {
    return false;
  }

  public boolean supportsSubqueriesInIns() {
    return false;
  }

  public boolean supportsSubqueriesInExists() {
    return false;
  }

  public boolean supportsSubqueriesInComparisons() {
    return false;
  }

  public boolean supportsStoredProcedures() {
    return false;
  }

  public boolean supportsSelectForUpdate() {
    return false;
  }

  /**
   * Positioned update and delete are reported supported although SELECT FOR UPDATE is not.
   */
  public boolean supportsPositionedUpdate() {
    return true;
  }

  public boolean supportsPositionedDelete() {
    return true;
  }

  /**
   * Catalogs and schemas are accepted in no statement kind, in line with BConnection.getCatalog
   * returning null.
   */
  public boolean supportsCatalogsInPrivilegeDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls() {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() {
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions() {
    return false;
  }

  public boolean supportsSchemasInTableDefinitions() {
    return false;
  }

  public boolean supportsSchemasInProcedureCalls() {
    return false;
  }

  public boolean supportsSchemasInDataManipulation() {
    return false;
  }

  /**
   * Catalog, procedure and schema terms throw, like the catalog and schema listings above.
   */
  public String getCatalogSeparator() {
    throw new UnsupportedOperationException();
  }

  public boolean isCatalogAtStart() {
    throw new UnsupportedOperationException();
  }

  public String getCatalogTerm() {
    throw new UnsupportedOperationException();
  }

  public String getProcedureTerm() {
    throw new UnsupportedOperationException();
  }

  public String getSchemaTerm() {
    throw new UnsupportedOperationException();
  }

  public boolean supportsLimitedOuterJoins() {
    return false;
  }

  /**
   * Neither full nor limited outer joins are claimed, consistent with supportsOuterJoins returning
   * false.
   */
  public boolean supportsFullOuterJoins() {
    return false;
  }

  public boolean supportsOuterJoins() {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() {
    return false;
  }

  public boolean supportsANSI92FullSQL() {
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() {
    return false;
  }

  /**
   * Only ANSI-92 entry level and the minimum SQL grammar are claimed.
   */
  public boolean supportsANSI92EntryLevelSQL() {
    return true;
  }

  public boolean supportsExtendedSQLGrammar() {
    return false;
  }

  public boolean supportsCoreSQLGrammar() {
    return false;
  }

  public boolean supportsMinimumSQLGrammar() {
    return true;
  }

  /**
   * Reports that columns cannot be declared NOT NULL.
   */
  public boolean supportsNonNullableColumns() {
    return false;
  }

  /**
   * Transactions may be open at once on different connections, but one statement yields at most
   * one result set.
   */
  public boolean supportsMultipleTransactions() {
    return true;
  }

  public boolean supportsMultipleResultSets() {
    return false;
  }

  public boolean supportsLikeEscapeClause() {
    return true;
  }

  /**
   * GROUP BY may use only columns in the select list, while ORDER BY may use unrelated columns and
   * expressions.
   */
  public boolean supportsGroupByBeyondSelect() {
    return false;
  }

  public boolean supportsGroupByUnrelated() {
    return false;
  }

  public boolean supportsGroupBy() {
    return true;
  }

  public boolean supportsOrderByUnrelated() {
    return true;
  }

  public boolean supportsExpressionsInOrderBy() {
    return true;
  }

  /**
   * Table aliases are allowed and need not differ from the table names.
   */
  public boolean supportsDifferentTableCorrelationNames() {
    return false;
  }

  public boolean supportsTableCorrelationNames() {
    return true;
  }

  /**
   * No CONVERT conversions are claimed for any pair of types.
   */
  public boolean supportsConvert(int fromType, int toType) {
    return false;
  }

  public boolean supportsConvert() {
    return false;
  }

  /**
   * Adding a null to a non-null value yields null.
   */
  public boolean nullPlusNonNullIsNull() {
    return true;
  }

  /**
   * Column aliases, and ALTER TABLE adding or dropping columns, are supported.
   */
  public boolean supportsColumnAliasing() {
    return true;
  }

  public boolean supportsAlterTableWithDropColumn() {
    return true;
  }

  public boolean supportsAlterTableWithAddColumn() {
    return true;
  }

  /**
   * Keyword and function lists are left to subclasses as strings.
   */
  public abstract String getExtraNameCharacters() throws SQLException;

  public abstract String getSearchStringEscape() throws SQLException;

  public abstract String getTimeDateFunctions() throws SQLException;

  public abstract String getSystemFunctions() throws SQLException;

  public abstract String getStringFunctions() throws SQLException;

  public abstract String getNumericFunctions() throws SQLException;

  public abstract String getSQLKeywords() throws SQLException;

  /**
   * Quoted identifiers use a double quote character.
   */
  public String getIdentifierQuoteString() {
    return "\"";
  }

  /**
   * Unquoted identifiers are stored upper case; quoted ones are case-sensitive, and none of the
   * three storage flags for quoted names is set.
   */
  public boolean storesMixedCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() {
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() {
    return true;
  }

  public boolean storesMixedCaseIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseIdentifiers() {
    return true;
  }

  public boolean supportsMixedCaseIdentifiers() {
    return false;
  }

  /**
   * The database lives in local files, but not one file per table.
   */
  public boolean usesLocalFilePerTable() {
    return false;
  }

  public boolean usesLocalFiles() {
    return true;
  }

  /**
   * Minor 0 and major 3 match the "3.0" version string, so change them together.
   */
  public int getDriverMinorVersion() {
    return 0;
  }

  public int getDriverMajorVersion() {
    return 3;
  }

  public String getDriverVersion() {
    return "3.0";
  }

  public String getDriverName() {
    return "DataStore Driver";
  }

  public abstract String getDatabaseProductVersion() throws SQLException;

  public String getDatabaseProductName() {
    return "DataStore";
  }

  /**
   * Nulls sort high: they are placed neither at the end nor at the start, so their place follows
   * the sort direction.
   */
  public boolean nullsAreSortedAtEnd() {
    return false;
  }

  public boolean nullsAreSortedAtStart() {
    return false;
  }

  public boolean nullsAreSortedLow() {
    return false;
  }

  public boolean nullsAreSortedHigh() {
    return true;
  }

  public abstract boolean isReadOnly() throws SQLException;

  public abstract String getUserName() throws SQLException;

  public abstract String getURL() throws SQLException;

  /**
   * Every table is reported selectable but no procedure callable, matching
   * supportsStoredProcedures returning false.
   */
  public boolean allTablesAreSelectable() {
    return true;
  }

  public boolean allProceduresAreCallable() {
    return false;
  }

  // Methods of later JDBC versions, which this driver does not support.

  public boolean supportsSavepoints() throws SQLException {
    // Even yes-or-no capability checks from later versions throw rather than return false.
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsNamedParameters() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getResultSetHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Database version numbers throw although getDatabaseProductVersion is left to subclasses.
   */
  public int getDatabaseMajorVersion() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getDatabaseMinorVersion() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getJDBCMajorVersion() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getJDBCMinorVersion() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getSQLStateType() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsStatementPooling() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * The two-argument schema listing throws the checked exception, while the no-argument form
   * throws the unchecked one.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Throws rather than casting or returning false, like the connection's wrapper methods.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
}
