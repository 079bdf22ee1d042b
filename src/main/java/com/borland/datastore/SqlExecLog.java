package com.borland.datastore;

import java.io.PrintWriter;

import com.borland.dx.dataset.Column;

/**
 * Writes the steps of query execution (temporary tables, sorts) to a connection's diagnostic
 * writer. Each step gets an id; logEnd writes the time the step took.
 */
public class SqlExecLog {
  private final PrintWriter out;
  private long lastId;
  /**
   * Maps a step id to its start time in milliseconds. logEnd removes the entry, so a second logEnd
   * for the same id writes nothing.
   */
  private final java.util.Hashtable started = new java.util.Hashtable();

  public SqlExecLog(DataStoreConnection connection, PrintWriter out) {
    this.out = out;
  }

  public long logTempTable(Cursor source, CursorWrapper dest) {
    return begin("temporary table from " + source.getClass().getName());
  }

  public long logSort(Cursor cursor, Column[] sortColumns, Column[] keyColumns) {
    StringBuffer sb = new StringBuffer("sort on");
    // A null or empty keyColumns writes just "sort on".
    for (int i = 0; keyColumns != null && i < keyColumns.length; i++) {
      sb.append(i == 0 ? " " : ", ").append(keyColumns[i].getColumnName());
    }
    return begin(sb.toString());
  }

  public void indexJoin(Cursor left, Cursor right, int rightColumnCount, Object[] keyColumns,
                        int keyCount, Object filter) {
    step("index join on " + keyCount + " key columns" + (filter == null ? "" : " with filter"));
  }

  public void memoryJoin(Cursor cursor, Column[] columns) {
    StringBuffer sb = new StringBuffer("memory join on");
    for (int i = 0; columns != null && i < columns.length; i++) {
      sb.append(i == 0 ? " " : ", ").append(columns[i].getColumnName());
    }
    step(sb.toString());
  }

  /**
   * An unknown id writes nothing. This method is not synchronized and relies on Hashtable for the
   * removal.
   */
  public void logEnd(long id) {
    Long start = (Long) started.remove(Long.valueOf(id));
    if (start != null) {
      out.println("[" + id + "] done in " + (System.currentTimeMillis() - start.longValue())
                  + " ms");
      out.flush();
    }
  }

  /**
   * Shares the instance lock with begin, so those writes go out one at a time.
   */
  private synchronized void step(String step) {
    out.println(step);
    out.flush();
  }

  private synchronized long begin(String step) {
    // Ids start at 1 and are unique per log, since they are incremented under the lock.
    long id = ++lastId;
    started.put(Long.valueOf(id), Long.valueOf(System.currentTimeMillis()));
    out.println("[" + id + "] " + step);
    out.flush();
    return id;
  }
}
