// Stand-in for the outside package com.borland.datastore.javax.sql: only the type of the XA server
// proxy that jdbc.JdbcHelp stores on a server connection and hands back; no member is used.
package com.borland.datastore.javax.sql;

public interface JXAServer {
}
