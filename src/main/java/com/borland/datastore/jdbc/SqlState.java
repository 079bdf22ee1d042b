/*
 * Builds and throws the driver's SQLExceptions from numbered message entries, where each entry
 * supplies both the SQL state (the text before the first colon) and the message (the text after
 * it). Most helpers throw a plain SqlState with that text, optionally filled with arguments
 * through MessageFormat. Two helpers also attach the underlying exception in an ExceptionChain and
 * log it; the printStackTrace overrides print that chain instead of the default trace when one is
 * present.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.Variant;

public class SqlState extends java.sql.SQLException implements com.borland.jb.util.ChainedException 
{

	/**
	 * Code 256 maps to the AsciiStream resource text and 512 to the UnicodeStream text; every
	 * other code is named by Variant.typeName.
	 */
	static private String describeType( int i ) {
		if( i == 256 ) {
			return Res.bundle.getString( 19 );
		}
		if( i == 512 ) {
			return Res.bundle.getString( 24 );
		}
		return Variant.typeName( i );
	} // end describeType()


	/**
	 * Uses the cause's original message as argument {0}; with code 15 the entry "07001:Runtime
	 * Error: {0}" gives state 07001 and message "Runtime Error: " followed by that text.
	 */
	private static void throwWithCause(
			int code,
			Throwable t
		) throws java.sql.SQLException {
		String s = formatMessage(
					code,
					new Object[] { com.borland.jb.util.ExceptionChain.getOriginalMessage( t ) }
						);

		SqlState se = new SqlState( s, getSqlState( code ) );
		se.exceptionChain = new com.borland.jb.util.ExceptionChain();
		se.exceptionChain.append( t );
		log( t );
		throw se;
	} // end throwWithCause()



	public static final void log( Throwable t ) {
		if( BConnection.isLogging( 64 ) ) {
			SqlLog.ex( t );
		}
	} // end log()



	/**
	 * With originalMessage false the reason is the whole resource entry, prefix included: for code
	 * 23 the reason is "IM006:Transfer Error" and the state is "IM006". With true, the reason is
	 * the cause's original message.
	 */
	private static void throwException(
				int code,
				Exception cause,
				boolean originalMessage
		) throws java.sql.SQLException {

		String reason =
				originalMessage ?
					com.borland.jb.util.ExceptionChain.getOriginalMessage( cause ) :
					Res.bundle.getString( code ) ;

		log( cause );

		SqlState se = new SqlState( reason, getSqlState( code ) );
		se.exceptionChain = new com.borland.jb.util.ExceptionChain();
		se.exceptionChain.append( cause );
		throw se;
	} // end throwException()



	private static void throwFormatted(
			int code,
			Object arg0,
			Object arg1
		) throws java.sql.SQLException {

		String s = formatMessage( code, new Object[] { arg0, arg1 } );
		throw new SqlState( s, getSqlState( code ) );
	} // end throwFormatted()



	private static void throwFormattedOne(
			int code,
			Object arg0
		) throws java.sql.SQLException {

		String s = formatMessage( code, new Object[] { arg0 } );
		throw new SqlState( s, getSqlState( code ) );
	} // end throwFormattedOne()



	private static void throwById( int code ) throws java.sql.SQLException {
		throw new SqlState(
					getMessageText( code ),
					getSqlState( code )
				);
	} // end throwById()



	private static void throwWithMessage(
		int code, String arg0 ) throws java.sql.SQLException
	{
		throw new SqlState(
					arg0,
					getSqlState( code )
				);
	} // end throwWithMessage()



	/**
	 * Apostrophes in a message pattern act as quote characters for MessageFormat, so an entry
	 * formatted here must double any apostrophe meant to appear in the text.
	 */
	static final String formatMessage(
			int code,
			Object[] args
		) {
		String s = getMessageText( code );
		return java.text.MessageFormat.format( s, args );
	} // end formatMessage()



	/**
	 * Returns the text after the first colon only, so "07000:Syntax Error: {0}" becomes "Syntax
	 * Error: {0}"; with no colon, indexOf gives -1 and the whole string is returned.
	 */
	static final String getMessageText( int code ) {
		String s = Res.bundle.getString( code );
		int i = s.indexOf( ':' );
		return s.substring( i + 1, s.length() );
	} // end getMessageText()



	/**
	 * Returns the code before the first ':', without the colon. With no ':',
	 * substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	static final String getSqlState( int code ) {
		String s = Res.bundle.getString( code );
		int i = s.indexOf( ':' );
		return s.substring( 0, i );
	} // end getSqlState()



	/**
	 * The caller's text becomes the message as is, and the state is IM002 from entry 32.
	 */
	public static void connectError( String s ) throws java.sql.SQLException {
		throwWithMessage( 32, s );
	} // end connectError()



	static void throwServerNotFound( String servername, int port )
			throws java.sql.SQLException {
		// The port is passed as a string so MessageFormat does not apply locale number grouping,
		// which would render 2508 as "2,508".
		throwFormatted( 5, servername, Integer.toString( port ) );
	} // end throwServerNotFound()



	static void throwNotTransactional() throws java.sql.SQLException {
		throwById( 7 );
	} // end throwNotTransactional()



	static void throwReadOnly() throws java.sql.SQLException {
		throwById( 4 );
	} // end throwReadOnly()



	static void throwCannotOpenReadOnly() throws java.sql.SQLException {
		throwById( 18 );
	} // end throwCannotOpenReadOnly()



	static void throwProtocolError() throws java.sql.SQLException {
		// The message is the whole "Protocol Error" entry, which has no state prefix, so the state
		// is borrowed from entry 23 (IM006); this is a plain SQLException, with no chain.
		throw new java.sql.SQLException( Res.bundle.getString( 16 ),
				getSqlState( 23 ) );
	} // end throwProtocolError()



	static void throwCause( Throwable t ) throws java.sql.SQLException {
		throwWithCause( 15, t );
	} // end throwCause()



	static void throwSyntaxError( Exception ex )
			throws java.sql.SQLException {
		throwWithCause( 17, ex );
	} // end throwSyntaxError()



	static void throwTruncatedMessage( String message )
			throws java.sql.SQLException {
		// Keeps the first 9 characters and adds "...", so "abcdefghijkl" is reported as
		// "abcdefghi..."; a message shorter than 9 characters makes substring throw
		// StringIndexOutOfBoundsException.
		String substr = message.substring( 0, 9 ) + "...";
		throwFormattedOne( 20, substr );
	} // end throwTruncatedMessage()



	static void throwVersionMismatch(
			int serverVersion,
			int clientVersion
		) throws java.sql.SQLException {

		throwFormatted( 21,
			Integer.toString( serverVersion ),
			Integer.toString( clientVersion ) );
	} // end throwVersionMismatch()



	static void throwIoError( java.io.IOException ex )
			throws java.sql.SQLException {
		throwException( 23, ex, false );
	} // end throwIoError()



	static void throwBadUrl() throws java.sql.SQLException {
		throwById( 28 );
	} // end throwBadUrl()



	static void throwConnectionError( Exception ex )
			throws java.sql.SQLException {

		throwException( 32, ex, true );
	} // end throwConnectionError()



	static void throwNotImplemented() throws java.sql.SQLException {
		throwById( 36 );
	} // end throwNotImplemented()



	static void throwUnknownColumn() throws java.sql.SQLException {
		throwById( 13 );
	} // end throwUnknownColumn()



	static void throwGeneralError( Exception ex )
			throws java.sql.SQLException {
	
		throwException( 14, ex, true );
	} // end throwGeneralError()



	public static void connectionHasBeenClosed() throws java.sql.SQLException {
		throwById( 30 );
	} // end connectionHasBeenClosed()



	static void throwLossOfPrecision() throws java.sql.SQLException {
		throwById( 6 );
	} // end throwLossOfPrecision()



	static void throwNumericOverflow() throws java.sql.SQLException {

		throwById( 8 );
	} // end throwNumericOverflow()



	static void throwCannotConvert( int originType, int otherType )
			throws java.sql.SQLException {

		// Entry 10 reads "Attempt to get a {1} as a {0}", so the message names otherType first and
		// originType second.
		throwFormatted(
					10,
					describeType( originType ),
					describeType( otherType )
				);
	} // end throwCannotConvert()



	static void throwColumnIndexOutOfRange() throws java.sql.SQLException {
		throwById( 22 );
	} // end throwColumnIndexOutOfRange()



	static void throwBigDecimalTooLarge() throws java.sql.SQLException {
		throwById( 25 );
	} // end throwBigDecimalTooLarge()



	static void throwUnknownSqlType( int type ) 
			throws java.sql.SQLException {
		throwFormattedOne( 29, Integer.toString( type ) );
	} // end throwUnknownSqlType()



	static void throwNoResultSet() throws java.sql.SQLException {
		throwById( 31 );
	} // end throwNoResultSet()



	public static void statementHasBeenClosed() throws java.sql.SQLException {
		throwById( 33 );
	} // end statementHasBeenClosed()



	static void throwAfterLast() throws java.sql.SQLException {
		throwById( 35 );
	} // end throwAfterLast()



	static void throwBeforeFirst() throws java.sql.SQLException {
		throwById( 37 );
	} // end throwBeforeFirst()



	static void throwResultSetClosed() throws java.sql.SQLException {
		throwById( 38 );
	} // end throwResultSetClosed()



	/**
	 * Set only by throwWithCause and throwException; null for every other SqlState.
	 */
	private com.borland.jb.util.ExceptionChain exceptionChain;



	public void printStackTrace( java.io.PrintWriter pw ) {
		if( exceptionChain == null ) {
			super.printStackTrace( pw );
		} else {
			exceptionChain.printStackTrace( pw );
		}
	} // end printStackTrace()



	public void printStackTrace( java.io.PrintStream ps ) {
		if( exceptionChain == null ) {
			super.printStackTrace( ps );
		} else {
			exceptionChain.printStackTrace( ps );
		}
	} // end printStackTrace()



	/**
	 * Routes through the PrintStream overload so the chain, when present, is printed to System.err
	 * as well.
	 */
	public void printStackTrace() {
		printStackTrace( System.err );
	} // end printStackTrace()



	public com.borland.jb.util.ExceptionChain getExceptionChain() {
		return exceptionChain;
	} // end getExceptionChain()



	public SqlState( String reason, String SQLState ) {
		super( reason, SQLState );
	} // end constructor SqlState(String,String)

	
} // end class SqlState
