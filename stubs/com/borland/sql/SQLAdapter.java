// Stand-in for the outside package com.borland.sql: the interface a result set implements to be
// switched into another mode by a code (jdbc.CursorResultSet handles code 2, raw time values).
package com.borland.sql;

public interface SQLAdapter {
}
