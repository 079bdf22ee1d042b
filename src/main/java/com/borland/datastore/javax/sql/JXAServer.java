package com.borland.datastore.javax.sql;

/**
 * The XA side of a connection on a remote server connection (jdbc.ServerConnection keeps one).
 */
public class JXAServer {
}
