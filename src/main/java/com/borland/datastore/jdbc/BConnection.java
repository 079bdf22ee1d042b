/*
 * Supplies the shared base for the driver's JDBC connection. Subclasses provide transactions,
 * metadata, statement creation and property loading, while this class answers the rest with fixed
 * values or by throwing. Statement factories accept only forward-only, read-only result sets and
 * funnel into the plain or abstract forms. Property helpers read driver settings from a Properties
 * object, log each lookup when category 2 logging is on, and fall back to defaults. Logging is
 * gated by a static category mask and a lazily probed DriverManager sink, both shared by all
 * connections.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.SqlLog;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class BConnection implements Connection {
  /**
   * BDatabaseMetaData reports no transaction support of any kind while this is true.
   */
  boolean noTransactions;
  /**
   * Bit mask tested against a logging category; it starts at -1 in the static block, so every
   * category passes until setLogFilterMask narrows it.
   */
  private static int logFilterMask;
  // 0 = not yet probed, 1 = log stream only, 2 = log writer available
  private static int logState;
  /**
   * Filled once in the static initializer; both tables hold 19 entries, so one index addresses
   * both.
   */
  static final int[] jdbcTypeCodes;
  static final byte[] jdbcTypeFlags;

  public abstract void setTransactionIsolation(int level) throws SQLException;

  public abstract int getTransactionIsolation() throws SQLException;

  public abstract PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

  public static final void setLogFilterMask(int mask) {
    // Bit 1 is always forced on, so category 1 passes for any mask; for example, mask 4 is stored
    // as 5.
    logFilterMask = mask | 1;
  }

  public static final boolean isLogging(int category) {
    // A category is logged only when DriverManager has a sink of the probed kind and its bit is in
    // the mask.
    if (logState == 2) {
      return DriverManager.getLogWriter() != null && (category & logFilterMask) != 0;
    } else if (logState == 1) {
      return DriverManager.getLogStream() != null && (category & logFilterMask) != 0;
    } else {
      // This runs on the first call only: if getLogWriter throws anything, the log stream is used
      // from then on.
      try {
        DriverManager.getLogWriter();
        logState = 2;
      } catch (Throwable e) {
        logState = 1;
      }

      // The recursion runs just once, since logState is now 1 or 2.
      return isLogging(category);
    }
  }

  boolean getBooleanProperty(String name, Properties properties, boolean defaultValue) {
    String value = this.getStringProperty(name, properties, (String)null);
    if (value != null) {
      // Only "true" in any case gives true; a present value such as "yes" gives false, not the
      // default.
      return value.equalsIgnoreCase("true");
    } else {
      return defaultValue;
    }
  }

  int getIntProperty(String name, Properties properties, int defaultValue) {
    try {
      String value = this.getStringProperty(name, properties, (String)null);
      if (value != null) {
        // A non-numeric value such as "12a" makes parseInt throw; the exception is swallowed and
        // the default is returned.
        defaultValue = Integer.parseInt(value);
      }
    } catch (Exception e) {
    }

    return defaultValue;
  }

  String getStringProperty(String name, Properties properties, String defaultValue) {
    // The logged value is the one returned, so an absent property is logged with its default.
    String value = properties.getProperty(name, defaultValue);
    if (isLogging(2)) {
      SqlLog.prop(name, value);
    }

    return value;
  }

  public void finalize() {
    // Calls close when the object is collected; any exception from close is discarded.
    try {
      this.close();
    } catch (Exception e) {
    }

  }

  public void setTypeMap(Map map) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public Map getTypeMap() throws SQLException {
    throw new UnsupportedOperationException();
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    // 1003 and 1007 are ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY; any other pair throws
    // the unchecked UnsupportedOperationException rather than an SQLException.
    if (resultSetType == 1003 && resultSetConcurrency == 1007) {
      return this.prepareCall(sql);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // Same rule as prepareCall: only the forward-only, read-only pair reaches the plain
    // createStatement.
    if (resultSetType == 1003 && resultSetConcurrency == 1007) {
      return this.createStatement();
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Warnings are never collected, so clearing has nothing to do and getWarnings always returns
   * null.
   */
  public void clearWarnings() {
  }

  public SQLWarning getWarnings() {
    return null;
  }

  /**
   * Catalogs are not used: the getter returns null and the setter ignores its argument.
   */
  public String getCatalog() {
    return null;
  }

  public void setCatalog(String catalog) {
  }

  public abstract boolean isReadOnly() throws SQLException;

  public abstract void setReadOnly(boolean readOnly) throws SQLException;

  public abstract DatabaseMetaData getMetaData() throws SQLException;

  public abstract boolean isClosed() throws SQLException;

  public abstract void close() throws SQLException;

  public abstract void rollback() throws SQLException;

  public abstract void commit() throws SQLException;

  public abstract boolean getAutoCommit() throws SQLException;

  public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

  public String nativeSQL(String sql) {
    // SQL is passed through unchanged, with no escape translation.
    return sql;
  }


  /**
   * The exception is unchecked, so callers catching only SQLException will not catch it.
   */
  public CallableStatement prepareCall(String sql) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * Supplies forward-only and read-only, the same pair the other factories accept.
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return this.prepareStatement(sql, 1003, 1007);
  }

  public abstract Statement createStatement() throws SQLException;

  abstract void loadProperties(String url, Properties properties) throws SQLException;

  // Methods of later JDBC versions, which this driver does not support.

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // These throw the checked SQLFeatureNotSupportedException, unlike the older methods above,
    // which throw UnsupportedOperationException.
    throw new SQLFeatureNotSupportedException();
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void setHoldability(int holdability) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isValid(int timeout) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * setClientInfo may only throw SQLClientInfoException, so the not-supported exception is its
   * cause.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw new SQLClientInfoException(null, new SQLFeatureNotSupportedException());
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    throw new SQLClientInfoException(null, new SQLFeatureNotSupportedException());
  }

  public String getClientInfo(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Properties getClientInfo() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void setSchema(String schema) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public String getSchema() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void abort(Executor executor) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int getNetworkTimeout() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Throws rather than casting or returning false, so every wrapper lookup fails.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  static {
    jdbcTypeCodes = new int[]{0, 0, -6, 5, 4, -5, 7, 8, 0, 0, 2, -7, -4, 91, 92, 93, 12, 2000, -2};
    jdbcTypeFlags = new byte[]{0, 0, 4, 6, 11, 20, 13, 22, 0, 0, -1, 5, -1, 10, 8, 19, -1, -1, -1};
    logFilterMask = -1;
  }
}
