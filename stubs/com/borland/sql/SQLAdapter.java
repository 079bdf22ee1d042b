// Stand-in for the outside package com.borland.sql: the interface a result set implements to be
// switched into another mode by a code (jdbc.CursorResultSet handles code 2, raw time values).
package com.borland.sql;

import java.sql.SQLException;

public interface SQLAdapter {

  /**
   * Switches the mode named by code on; false when the implementor does not know the code.
   */
  boolean adapt(int code, Object arg) throws SQLException;

  /**
   * Switches the mode named by code off again.
   */
  void revert(int code) throws SQLException;
}
