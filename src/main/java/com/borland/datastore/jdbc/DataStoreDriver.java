package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for local stores. It registers itself with the DriverManager when its class is
 * loaded, so Class.forName on its name is enough. URLs have the form
 * <CODE>jdbc:borland:dslocal:</CODE><I>file</I>, where the file is the path of an existing store
 * file, taken as it is. The connection properties go to {@link LConnection#loadProperties}.
 */
public class DataStoreDriver implements Driver {

  private static final String PROTOCOL = "jdbc:borland:dslocal";

  /**
   * Returns null for a URL of another driver, as JDBC asks, so that the DriverManager can try
   * the next one. A dslocal URL without a file after the ':' gets the bad URL error.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    // The character right after the protocol must be ':' and at least one more must follow. So
    // jdbc:borland:dslocal: alone, or jdbc:borland:dslocalx, gets the bad URL error.
    if (url.length() <= PROTOCOL.length() + 1 || url.charAt(PROTOCOL.length()) != ':')
      SqlState.throwBadUrl();

    LConnection c = new LConnection();
    c.loadProperties(url.substring(PROTOCOL.length() + 1), info);
    return c;
  }

  public boolean acceptsURL(String url) throws SQLException {
    // This is a prefix test only: a URL that starts with the protocol is claimed even without the
    // ':'. Null is refused.
    return url != null && url.startsWith(PROTOCOL);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    // No properties are described; the result is an empty array, never null.
    return new DriverPropertyInfo[0];
  }

  /**
   * The version is the one BDatabaseMetaData reports for the driver, 3.0.
   */
  public int getMajorVersion() {
    return 3;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  static {
    // A failed registration is logged, not thrown, so loading the class still succeeds.
    try {
      DriverManager.registerDriver(new DataStoreDriver());
    } catch (SQLException e) {
      SqlState.log(e);
    }
  }
}
