package com.borland.datastore.jdbc;

/**
 * Accepts names that start with the log prefix, are 20+digitCount characters long and have digits
 * in every position checked.
 */
class LogFileFilter implements java.io.FilenameFilter {

	private int digitCount;

	public boolean accept(
				java.io.File dir,
				String name
		) {
		boolean answer = false ;
		char ch ;

		if( name.startsWith( "datastoreserver_log_" ) &&
			name.length() == 20+digitCount ) {

			answer = true ;
			for( int i=20; i < 20+digitCount; i++ ) {
				ch = name.charAt( i );
				if( ch < '0' || ch > '9' ) {
					return false ;
				}
			}
		}
		return answer ;
	} // end accept()

	LogFileFilter( int digitCount ) {
		this.digitCount = digitCount ;
	}

}
