/*
 * Loads the driver's message table once, statically, and returns message strings by integer id.
 */
package com.borland.datastore.jdbc;

import java.util.ResourceBundle;

public class Res
{
	static final com.borland.jb.util.StringArrayResourceBundle bundle =
		(com.borland.jb.util.StringArrayResourceBundle)ResourceBundle.getBundle( "com.borland.datastore.jdbc.ResTable" );

	static String getMessage( int id )
	{
		return bundle.getString( id );
	}
}
