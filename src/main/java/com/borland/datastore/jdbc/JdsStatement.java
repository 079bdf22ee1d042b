/*
 * Declares one method that returns a statement's generated keys as a ResultSet.
 */
package com.borland.datastore.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface JdsStatement {
   public ResultSet getGeneratedKeys() throws SQLException;
}
