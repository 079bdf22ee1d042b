/*
 * Implements a JDBC statement and prepared statement on top of the query engine's per-statement
 * state, which this class extends. SQL text is parsed through the owning connection into an AST,
 * the connection executes it, and the result cursor or update count is read back from inherited
 * fields. Every execute path then calls the connection's endTransaction with a flag telling
 * whether execution returned normally. Prepared parameters are written into one reused Variant and
 * handed to the query engine under a 0-based index. A null connection field marks the statement as
 * closed. Batches, several JDBC options and the newer JDBC methods are rejected with exceptions.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.query.Ast;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class LStatement
	extends State
	implements JdsStatement, PreparedStatement {

	/**
	 * Only written by setFetchSize and returned by getFetchSize.
	 */
	private int fetchSize;
	/**
	 * One Variant shared by every parameter setter. ensureParamValue creates it on first use, each
	 * setter overwrites its value, and bindParameter then passes it to the query engine. close
	 * sets it back to null.
	 */
	private Variant paramValue;
	/**
	 * Closed and cleared by close when it is not null.
	 */
	private CursorResultSet currentResultSet;

	/**
	 * Owning connection. Null means this statement is closed, and every execute path and
	 * bindParameter check for that before use. close sets it to null, and the constructor sets it
	 * only after init has run.
	 */
	private LConnection connection;
	/**
	 * Cleared by close together with the other references.
	 */
	LStatement owner;

	/**
	 * Returns the inherited AST that parseSql last stored.
	 */
	final Ast getAst() {
		return ast;
	}

	/**
	 * Runs in the finally block of every execute method, so endTransaction is called whether
	 * execution returned or threw. success is false when parseSql or executeStatement threw. The
	 * String-taking execute methods pass true for isBatch, and the prepared ones pass false.
	 */
	final void completeExecution(boolean isBatch, boolean success) throws SQLException {
		connection.endTransaction(success);
	}

	/**
	 * parseStatement is given only this statement, not the string, so the text is set on it first.
	 * The returned AST replaces any earlier one.
	 */
	final void parseSql(String sql) throws SQLException {
		this.sql = sql;
		ast = connection.parseStatement(this);
	}

	/**
	 * typeName and sqlType are dropped, and the parameter is bound as an assigned null exactly as
	 * by the two-argument setNull.
	 */
	public void setNull(int paramIndex,
					  int sqlType, String typeName) throws SQLException {
		setNull(paramIndex, sqlType);
	}

	/**
	 * The Calendar is ignored. The instant is passed as milliseconds plus the Timestamp's
	 * nanosecond field. A null x throws NullPointerException at getTime.
	 */
	public void setTimestamp(int paramIndex, Timestamp x,
						   Calendar cal) throws SQLException {
		ensureParamValue();
		long ms = x.getTime();
		paramValue.setTimestamp(ms, x.getNanos());
		bindParameter(paramIndex);
	}

	/**
	 * As in the other Calendar overloads, cal is not consulted; only the millisecond value of x is
	 * stored, and a null x throws NullPointerException.
	 */
	public void setTime(int paramIndex, Time x, Calendar cal) throws
		SQLException {
		ensureParamValue();
		long ms = x.getTime();
		paramValue.setTime(ms);
		bindParameter(paramIndex);
	}

	public void setDate(int paramIndex, Date x, Calendar cal) throws
		SQLException {
		ensureParamValue();
		long ms = x.getTime();
		paramValue.setDate(ms);
		bindParameter(paramIndex);
	}

	/**
	 * This method and the setters below throw the unchecked UnsupportedOperationException, not an
	 * SQLException, so callers that catch only SQLException will not intercept them.
	 */
	public ResultSetMetaData getMetaData() {
		throw new UnsupportedOperationException();
	}

	public void setArray(int i, Array x) {
		throw new UnsupportedOperationException();
	}

	public void setClob(int i, Clob x) {
		throw new UnsupportedOperationException();
	}

	public void setBlob(int i, Blob x) {
		throw new UnsupportedOperationException();
	}

	public void setRef(int i, Ref x) {
		throw new UnsupportedOperationException();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) {
		throw new UnsupportedOperationException();
	}

	/**
	 * addBatch, executeBatch, clearBatch and addBatch(String) all throw
	 * UnsupportedOperationException.
	 */
	public void addBatch() {
		throw new UnsupportedOperationException();
	}

	public Connection getConnection() {
		// this is open status agnostic
		return connection;
	}

	public int[] executeBatch() {
		throw new UnsupportedOperationException();
	}

	public void clearBatch() {
		throw new UnsupportedOperationException();
	}

	public void addBatch(String sql) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The type and concurrency are fixed as forward-only and read-only, which matches
	 * getFetchDirection and setFetchDirection.
	 */
	public int getResultSetType() {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Any int is accepted, including a negative one, and is stored unchanged.
	 */
	public void setFetchSize(int fs) {
		fetchSize = fs;
	}

	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * Only FETCH_FORWARD is accepted, and it changes nothing. FETCH_REVERSE or FETCH_UNKNOWN throw
	 * UnsupportedOperationException.
	 */
	public void setFetchDirection(int direction) {
		if (direction != ResultSet.FETCH_FORWARD)
			throw new UnsupportedOperationException();
	}

	/**
	 * Runs the SQL that was parsed earlier. success becomes true only after executeStatement
	 * returns, so a throw leaves it false for completeExecution. Returns true when execution left
	 * a result cursor, which getResultSet can then wrap.
	 */
	public synchronized boolean execute() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			connection.executeStatement(this, false);
			success = true;
			return resultCursor != null;
		}
		finally {
			completeExecution(false, success);
		}
	}

	/**
	 * The Variant chooses the stored type from the object itself. The four-argument setObject also
	 * uses this form for SQL types it does not map.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		ensureParamValue();
		paramValue.setObject(x);
		bindParameter(parameterIndex);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws
		SQLException {
		setObject(parameterIndex, x, targetSqlType, 0);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
						  int scale) throws SQLException {
		// x is cast to the class the target type implies, so a mismatched object throws
		// ClassCastException. A null x throws for the primitive cases. TINYINT, SMALLINT and INTEGER
		// expect an Integer, REAL expects a Float, and BIGINT, FLOAT and DOUBLE take any Number. The
		// scale argument is ignored.
		switch (targetSqlType) {
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				// object has to be a byte[]
				setBytes(parameterIndex, (byte[]) x);
				return;
			case java.sql.Types.BIT:
				setBoolean(parameterIndex, ((Boolean) x).booleanValue());
				return;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				setString(parameterIndex, (String) x);
				return;
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				setBigDecimal(parameterIndex, (BigDecimal) x);
				return;
			// The Integer is narrowed without a range check: 300 becomes byte 44 (300 - 256), and
			// 200 becomes -56.
			case java.sql.Types.TINYINT:
				setByte(parameterIndex, ((Integer) x).byteValue());
				return;
			// The value is narrowed in the same way: Integer 70000 becomes short 4464 (70000 -
			// 65536).
			case java.sql.Types.SMALLINT:
				setShort(parameterIndex, ((Integer) x).shortValue());
				return;
			case java.sql.Types.INTEGER:
				setInt(parameterIndex, ((Integer) x).intValue());
				return;
			// Any Number is accepted, and longValue truncates, so a Double of 2.9 is bound as 2.
			case java.sql.Types.BIGINT:
				setLong(parameterIndex, ((Number) x).longValue());
				return;
			case java.sql.Types.REAL:
				setFloat(parameterIndex, ((Float) x).floatValue());
				return;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				setDouble(parameterIndex, ((Number) x).doubleValue());
				return;
			case java.sql.Types.DATE:
				setDate(parameterIndex, (java.sql.Date) x);
				return;
			case java.sql.Types.TIME:
				setTime(parameterIndex, (java.sql.Time) x);
				return;
			case java.sql.Types.TIMESTAMP:
				setTimestamp(parameterIndex, (java.sql.Timestamp) x);
				return;
			// Unlisted types fall back to the two-argument setObject, so targetSqlType has no
			// effect for them.
			default:
				setObject(parameterIndex, x);
				return;
		}
	}

	/**
	 * Passes index 0 with a null value instead of the shared Variant. paramValue itself is kept,
	 * so the next setter reuses it.
	 */
	public void clearParameters() throws SQLException {
		connection.getQueryEngine();
		QueryEngine.setParameter(this, 0, null);
		// do not null current result set here
	}

	/**
	 * The length is ignored. The binary, Unicode and ASCII stream setters all store the stream
	 * through the same setInputStream call, so all three bind identically.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
		throws SQLException {
		ensureParamValue();
		paramValue.setInputStream(x);
		bindParameter(parameterIndex);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
		throws SQLException {
		ensureParamValue();
		paramValue.setInputStream(x);
		bindParameter(parameterIndex);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws
		SQLException {
		ensureParamValue();
		paramValue.setInputStream(x);
		bindParameter(parameterIndex);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws
		SQLException {
		ensureParamValue();
		paramValue.setTimestamp(x);
		bindParameter(parameterIndex);
	}

	public void setTime(int parameterIndex, Time x)
		throws SQLException {
		ensureParamValue();
		paramValue.setTime(x);
		bindParameter(parameterIndex);
	}

	public void setDate(int parameterIndex, Date x)
		throws SQLException {
		ensureParamValue();
		paramValue.setDate(x);
		bindParameter(parameterIndex);
	}

	/**
	 * x.length is read before binding, so a null array throws NullPointerException; a 3-byte array
	 * is stored with length 3.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws
		SQLException {
		ensureParamValue();
		paramValue.setByteArray(x, x.length);
		bindParameter(parameterIndex);
	}

	public void setString(int parameterIndex, String x) throws
		SQLException {
		ensureParamValue();
		paramValue.setString(x);
		bindParameter(parameterIndex);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws
		SQLException {
		ensureParamValue();
		paramValue.setBigDecimal(x);
		bindParameter(parameterIndex);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		ensureParamValue();
		paramValue.setDouble(x);
		bindParameter(parameterIndex);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		ensureParamValue();
		paramValue.setFloat(x);
		bindParameter(parameterIndex);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		ensureParamValue();
		paramValue.setLong(x);
		bindParameter(parameterIndex);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		ensureParamValue();
		paramValue.setInt(x);
		bindParameter(parameterIndex);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		ensureParamValue();
		paramValue.setShort(x);
		bindParameter(parameterIndex);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		ensureParamValue();
		paramValue.setByte(x);
		bindParameter(parameterIndex);

	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		ensureParamValue();
		paramValue.setBoolean(x);
		bindParameter(parameterIndex);
	}

	/**
	 * sqlType is ignored. The Variant is marked as an assigned null and bound like any other
	 * value.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		ensureParamValue();
		paramValue.setAssignedNull();
		bindParameter(parameterIndex);
	}

	// JDBC parameter indexes are 1-based, the query engine's are 0-based
	private void bindParameter(int parameterIndex) throws SQLException {
		// Every setter passes through this closed check. For example, setInt(1, 42) leaves 42 in
		// paramValue and binds it at engine index 0.
		if (connection == null)
			SqlState.statementHasBeenClosed();
		// The returned engine is not kept, because setParameter is static and takes this statement
		// as its first argument.
		connection.getQueryEngine();
		QueryEngine.setParameter(this, parameterIndex - 1, paramValue);
	}

	/**
	 * Creates the shared Variant the first time any setter runs; later calls keep the same object.
	 */
	private void ensureParamValue() {
		if (paramValue == null)
			paramValue = new Variant();
	}

	/**
	 * Of the prepared paths, only this one passes true to executeStatement. It returns the
	 * inherited updateCount that execution left behind.
	 */
	public synchronized int executeUpdate() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			connection.executeStatement(this, true);
			success = true;
			return updateCount;
		}
		finally {
			completeExecution(false, success);
		}
	}

	/**
	 * When no cursor was produced, throwNoResultSet is reached after success is already true, so
	 * endTransaction still receives true even if that call throws. Each successful call wraps the
	 * cursor in a new CursorResultSet.
	 */
	public synchronized ResultSet executeQuery() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			connection.executeStatement(this, false);
			success = true;
			if (resultCursor == null)
				SqlState.throwNoResultSet();
			return new CursorResultSet(this, resultCursor);
		}
		finally {
			completeExecution(false, success);
		}
	}

	/**
	 * Under JDBC, false together with an update count of -1 means there are no further results, so
	 * this statement never reports a second result.
	 */
	public boolean getMoreResults() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		updateCount = -1;
		return false;
	}

	public int getUpdateCount() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		return updateCount;
	}

	/**
	 * Wraps the cursor from the last execution again, so two calls give two CursorResultSet
	 * objects over the same cursor. No transaction is ended here.
	 */
	public ResultSet getResultSet() throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		if (resultCursor == null)
			SqlState.throwNoResultSet();
		return new CursorResultSet(this, resultCursor);
	}

	/**
	 * Asks the inherited state for a keys cursor, using the connection's inner connection field,
	 * and wraps it the same way getResultSet does.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		Cursor cur = getGeneratedKeysCursor(connection.connection);
		return new CursorResultSet(this, cur);
	}

	/**
	 * Parses and runs in one call. parseSql is inside the try, so a parse error also ends the
	 * transaction with false.
	 */
	public synchronized boolean execute(String sql) throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			parseSql(sql);
			connection.executeStatement(this, false);
			success = true;
			return resultCursor != null;
		}
		finally {
			completeExecution(true, success);
		}
	}

	public void setCursorName(String cursor) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Warnings are never collected: getWarnings always returns null, and this method does nothing.
	 */
	public void clearWarnings() throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	/**
	 * Cancel, timeouts and row or field limits are all reported through
	 * SqlState.throwNotImplemented(). The getters return 0 only if that call returns.
	 */
	public void cancel() throws SQLException {
		SqlState.throwNotImplemented();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		SqlState.throwNotImplemented();
	}

	public int getQueryTimeout() throws SQLException {
		SqlState.throwNotImplemented();
		return 0;
	}

	/**
	 * Accepted and ignored for either value.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
	}

	public void setMaxRows(int max) throws SQLException {
		SqlState.throwNotImplemented();
	}

	public int getMaxRows() throws SQLException {
		SqlState.throwNotImplemented();
		return 0;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		SqlState.throwNotImplemented();
	}

	public int getMaxFieldSize() throws SQLException {
		SqlState.throwNotImplemented();
		return 0;
	}

	/**
	 * Takes this statement's lock first and then the connection's, so a close cannot overlap an
	 * execute on this statement or other code synchronized on the connection. If the connection
	 * reports itself closed, the method returns before the try and the connection field stays set.
	 */
	public synchronized void close() throws SQLException {
		// nothing to do once the statement or its connection is closed
		if (connection == null)
			return;
		synchronized (connection) {
			if (connection.isClosed())
				return;
			try {
				if (connection.connection == null)
					return;
				// Any open result set is closed before closeState releases the inherited query
				// state.
				if (currentResultSet != null) {
					currentResultSet.close();
					currentResultSet = null;
				}
				closeState();
				owner = null;
				connection = null;
				currentResultSet = null;
				paramValue = null;
			}
			catch (DataSetException de) {
			}
			finally {
				// Runs on every path out of the try, including the early return and a swallowed
				// DataSetException, so the statement counts as closed even when cleanup failed
				// part way.
				connection = null;
			}
		}
	}

	public synchronized int executeUpdate(String sql) throws SQLException {
		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			parseSql(sql);
			connection.executeStatement(this, true);
			success = true;
			return updateCount;
		}
		finally {
			completeExecution(true, success);
		}
	}

	public synchronized ResultSet executeQuery(String sql) throws SQLException {

		if (connection == null)
			SqlState.statementHasBeenClosed();
		boolean success = false;
		try {
			parseSql(sql);
			connection.executeStatement(this, false);
			success = true;
			if (resultCursor == null)
				SqlState.throwNoResultSet();
			return new CursorResultSet(this, resultCursor);
		}
		finally {
			completeExecution(true, success);
		}
	}

	/**
	 * close returns at once when connection is already null, so finalizing a closed statement does
	 * nothing. An SQLException from close is discarded.
	 */
	public void finalize() {
		try {
			close();
		}
		catch (SQLException sx) {
		}
	}

	// Methods of later JDBC versions, which this statement does not support.

	public boolean getMoreResults(int current) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * This method throws as well, so callers cannot ask whether close has run.
	 */
	public boolean isClosed() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Package-private. init prepares the inherited query state from the connection's model before
	 * the connection field is set, and that field is what marks the statement as open.
	 */
	LStatement(LConnection connection) {
		super();
		this.init(connection.model);
		this.connection = connection;
	}

}
