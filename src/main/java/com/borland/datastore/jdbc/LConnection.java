package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.Ast;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;

import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Extends BConnection; implements the direct local driver type
 *
 */
public class LConnection extends BConnection {

  /**
   * The database model used by this JDBC connection.
   */
  DataStoreModel model;

  /**
   * The query engine.
   */
  private QueryEngine queryEngine;

  /**
   * The connection to the <CODE>DataStore</CODE> to which this object
   * is bound.<p>
   * <CODE>connection</CODE> is set to <CODE>null</CODE> when the local
   * connection is closed with the call to {@link #close}.
   */
  DataStoreConnection connection;

  /**
   * Builds a metadata result set with no owning statement over a MetaCursor. The return null is
   * never reached because throwGeneralError throws.
   */
  final ResultSet getMetaDataResultSet(int metaID,String cat,
                                       String schem, boolean computeCount) throws SQLException {
    try {
      return new CursorResultSet(null,
              new MetaCursor(model, metaID,cat,schem,computeCount));
    }
    catch (DataSetException e) {
      SqlState.throwGeneralError(e);
      return null;
    }
  }

  public com.borland.datastore.DataStoreConnection xaInit() {
    return connection;
  }

  // This is the local version. Executing a statement takes
  // one step: use the QueryEngine to run it localized.
  final synchronized void executeStatement(LStatement stmt,
                                           boolean doFlush)
                           throws SQLException {

    try {
        // The AST from execution replaces the parsed one on the statement.
        stmt.ast = queryEngine.execute(stmt);
        // With doFlush set, any result cursor is closed at once, so the caller does not get rows
        // back.
        if (doFlush && stmt.resultCursor != null)
          stmt.resultCursor.close();
      }
      catch (Exception ex) {
        // Check connection status first: the following will throw an exception
        // if the connection is closed.
        if(isClosed())
          SqlState.connectionHasBeenClosed();

        // Convert to SQL exception and rethrow.
        SqlState.throwCause((Throwable) ex);
      }
  }

  /**
   * Parse the SQL statement by calling the {@link QueryEngine#parse}
   * method of the query engine used by this <CODE>LConnection</CODE>.
   * <P>
   * The AST is returned to be kept in the <CODE>LStatement</CODE>
   * until it the statement is executed with a call to {@link #executeStatement}.
   *
   * @param stmt the <CODE>LStatement</CODE> for which the
   * AST should be constructed.
   * @return the root of the abstract syntax tree constructed
   * for <CODE>stmt</CODE>.
   * @exception SQLException
   * @see #executeStatement
   */
  final synchronized Ast parseStatement(LStatement stmt)
                              throws SQLException {
    // Logging level 4 records statement preparation.
    if (BConnection.isLogging(4)) {
      SqlLog.prepare(stmt);
    }

    try {
      // Called for its checks: it throws if the connection is closed and creates the engine
      // lazily.
      getQueryEngine();
      return queryEngine.parse(stmt);
    }
    catch (Exception e) {
      SqlState.throwSyntaxError(e);
      return null;
    }
  }

  /**
   * Uses queryEngine directly without checkOpen, so it needs an engine created earlier.
   */
  final void endTransaction(boolean commit) throws SQLException {
    if (commit)
      queryEngine.autoCommit();
    else
      queryEngine.autoRollback();
  }

  /**
   * Returns the query engine, either the existing one or a new one.
   * @return the query engine.
   * @exception SQLException if the query engine can't be created.
   */
  QueryEngine getQueryEngine() throws SQLException  {
    if (connection == null) {
      SqlState.connectionHasBeenClosed();
    }
    // If the store was closed underneath, this object closes itself before reporting, so
    // connection becomes null.
    if (!connection.isOpen()) {
      close();
      SqlState.connectionHasBeenClosed();
    }

    if (queryEngine == null) {
      try {
        queryEngine = new QueryEngine(model);
      } catch (DataSetException e) {
        SqlState.throwGeneralError(e);
      }
    }
    return queryEngine;
  }


  // Connection interface.

  public synchronized int getTransactionIsolation() throws SQLException {
    checkOpen();
    return connection.getTxIsolation();
  }

  public synchronized void setTransactionIsolation(int optionConstant) throws SQLException {
    checkOpen();
    connection.setTxIsolation(optionConstant);
  }

  public synchronized boolean isReadOnly() throws SQLException {
    checkOpen();
    // The readonly connection property makes this true no matter what the store's transaction
    // setting is.
    return super.noTransactions || connection.isReadOnlyTx();
  }

  public synchronized void setReadOnly(boolean readonly) throws SQLException {
    // In readonly mode requests are ignored silently, and no open check is made.
    if (super.noTransactions)
      return;

    checkOpen();
    try {
      connection.setReadOnlyTx(readonly);
    }
    catch (DataSetException e) {
      SqlState.throwGeneralError(e);
    }
  }

  /**
   * Returns a new <CODE>ConnectionMetaData</CODE>.
   * @return an instance of <CODE>ConnectionMetaData</CODE>
   */
  public final synchronized DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return new ConnectionMetaData(this,connection);
  }

  private final void checkOpen() throws SQLException {

    if (null == connection|| !connection.isOpen()) {
      SqlState.connectionHasBeenClosed();
    }
  }


  /**
   * Checks whether this connection is closed. <CODE>true</CODE> is returned
   * when {@link #connection} is <CODE>null</CODE> or no longer open.
   * @return <CODE>true</CODE> if this connection has been closed,
   * <CODE>false</CODE> if it is still open
   */
  public final synchronized boolean isClosed() {
    return null == connection||!connection.isOpen();
  }

  /**
   * Closes this <CODE>LConnection</CODE> and the <CODE>DataStore</CODE>
   * connection currently associated.<p>
   * After <CODE>close</CODE> has returned, {@link #connection} is
   * <CODE>null</CODE>.
   */
  public synchronized void close() throws SQLException {

    if (connection != null) {
      if (BConnection.isLogging(2))
        SqlLog.close(connection);

      if (model != null)
        model.close();
      // The engine is dropped before the store closes, so a later getQueryEngine fails on the null
      // connection and never builds a new engine on a closed store.
      queryEngine = null;
      try {
        connection.close();
      }
      catch (DataSetException dse) {
        SqlState.throwGeneralError(dse);
      }
      finally {
        // Cleared even if close fails, so a second close is a no-op.
        connection = null;
      }
    }
  }

  /**
   * These three do not call checkOpen and rely on queryEngine already existing; once closed,
   * queryEngine is null.
   */
  public void rollback() throws SQLException {
    queryEngine.rollback();
  }

  public void commit() throws SQLException {
    queryEngine.commit();
  }

  public boolean getAutoCommit() throws SQLException {
    return queryEngine.isAutoCommit();

  }

  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
    queryEngine.setAutoCommit(autoCommit);
  }

  public synchronized PreparedStatement prepareStatement(String sql,
                                            int resultType,
                                            int resultConcurrency)
                                      throws SQLException {
    // Only forward-only is accepted; updatable concurrency is passed on to the statement.
    if (resultType != ResultSet.TYPE_FORWARD_ONLY || (
        resultConcurrency != ResultSet.CONCUR_READ_ONLY &&
        resultConcurrency != ResultSet.CONCUR_UPDATABLE))
      throw new UnsupportedOperationException();

    LStatement lstmt = new LStatement(this);
    boolean parseExecuted=false;

    try {
      lstmt.concurrency = resultConcurrency;

      // do not return until properly initialized!!!
      lstmt.parseSql(sql);
      parseExecuted = true; // No exception thrown.

    }
    finally {
      // Always runs. If parsing threw, the first flag is true; on success only the second flag is
      // set.
      lstmt.completeExecution(!parseExecuted, parseExecuted);
    }

    return lstmt;
  }

  public Statement createStatement() throws SQLException {
    return new LStatement(this);
  }

  /**
   * @param filename local path to the jds file to open or create
   * @param info connection properties
   */
  final void loadProperties(String filename, Properties info)
               throws SQLException {

    try {
      // get values from properties
      String userName = getStringProperty("user",info,"");
      String password = getStringProperty("password",info,"");
      // Defaults: lock wait 10000, and -1 or 0 mean the store's own setting is kept, as the checks
      // below show.
      int lockWaitTime = getIntProperty("lockWaitTime",info,10000);
      int readOnlyTxDelay = getIntProperty("readOnlyTxDelay",info,-1);
      int minCacheSize = getIntProperty("minCacheSize",info,0);
      super.noTransactions = getBooleanProperty("readonly",info,false);
      // Read but the value is discarded.
      getBooleanProperty("inMemory",info,false);
      boolean inMemoryTemp = getBooleanProperty("inMemoryTemp",info,false);
      // A raw Properties get, because the writer is an object rather than a string; a
      // non-PrintWriter value throws ClassCastException.
      PrintWriter diagWriter = (PrintWriter) info.get("diagWriter");
      String tableLockTables = getStringProperty("tableLockTables",info,null);
      String logFilters = getStringProperty("jds.logFilters",info,null);
      int maxRowLocks = getIntProperty("maxRowLocks", info, -1);

      connection = new DataStoreConnection();
      connection.setReadOnly(super.noTransactions);
      connection.setFileName(filename);
      connection.setUserName(userName);
      connection.setPassword(password);
      connection.setTableLockTables(tableLockTables);
      if (maxRowLocks > 0)
        connection.setMaxRowLocks(maxRowLocks);
      connection.setLockWaitTime(lockWaitTime);
      SqlHelp.setDiagWriter(connection,diagWriter);
      SqlHelp.setInMemoryTemp(connection,inMemoryTemp);
      if (logFilters != null)
        SqlLog.setLogFilters(logFilters);
      if (readOnlyTxDelay != -1)
        connection.setReadOnlyTxDelay(readOnlyTxDelay);
      // Set before open, like the other options, so it applies when the store opens.
      SqlHelp.setTxRequired(connection);

      if (minCacheSize > 0)
        connection.setMinCacheSize(minCacheSize);

      connection.open();

      model = new DataStoreModel(connection);

      // the store could not be opened in the requested read-only mode
      if (connection.isReadOnly() != super.noTransactions) {
        connection.close();
        if (super.noTransactions)
          SqlState.throwCannotOpenReadOnly();
        else
          SqlState.throwReadOnly();
      }

      getQueryEngine();
      // Autocommit is on only for writable connections.
      queryEngine.setAutoCommit(!super.noTransactions);

      if (BConnection.isLogging(2))
        SqlLog.connect(connection);
    }
    catch (DataSetException dse) {
      // Error code 6020 is reported as a store that is not transactional (IM0010, which points to
      // the readonly property); all other errors are converted generically.
      if (dse.getErrorCode() == 6020)
        SqlState.throwNotTransactional();
      else
        SqlState.throwGeneralError(dse);
    }
  }
}
