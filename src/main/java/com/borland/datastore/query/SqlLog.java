/*
 * Writes a trace of connections, statements, parameters, transactions and exceptions through
 * DriverManager's log. Each logging call first runs logHeaderOnce, which prints a one-time legend
 * once BConnection reports the INIT bit as enabled. It then builds a prefix from the thread,
 * connection and statement hash codes. Those prefixes share static last-seen hashes, so a hash
 * equal to the previous one is replaced by a blank placeholder, keeping consecutive lines from the
 * same source short. setLogFilters turns a semicolon-separated list of filter names into the bit
 * mask that BConnection consults.
 */
package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;

import java.sql.DriverManager;
import java.util.StringTokenizer;

public class SqlLog {
  /**
   * Set once the header has been printed and never cleared, so the legend appears only once per
   * class load.
   */
  private static boolean enabled;
  private static String[] logFilterNames;
  private static int[] logFilterMasks;

  private static final String LOCK_ERRORS = "LOCK_ERRORS";
  private static final String ERRORS = "ERRORS";
  private static final String TRANSACTIONS = "TRANSACTIONS";
  private static final String EXECUTE = "EXECUTE";
  private static final String SET_PARAMETER = "SET_PARAMETER";
  private static final String PREPARE = "PREPARE";
  private static final String CONNECT = "CONNECT";
  private static final String INIT = "INIT";

  static {
    logFilterNames = (new String[] {INIT, CONNECT, PREPARE, SET_PARAMETER, EXECUTE, TRANSACTIONS, ERRORS, LOCK_ERRORS});
    // Masks pair with the names by index; ERRORS is 192, which contains LOCK_ERRORS's 128 plus 64,
    // so selecting ERRORS also turns on lock error logging.
    logFilterMasks = (new int[] {1, 2, 4, 8, 16, 32, 192, 128});
  }

  /**
   * Blank placeholder printed instead of a hex hash when the thread, connection or statement is
   * the same as the last one seen for that part.
   */
  private static String lastStateHashPrefix = "   \"    :";
  private static int lastConnectionHash;
  private static int lastStatementHash;
  private static int lastThreadHash;

  public static final void prop(String key, String value) {
    DriverManager.println(key + " property set to: " + (value == null ? "NULL" : value));
  }

  public static final void rollback(DataStoreConnection con) {
    logHeaderOnce();
    DriverManager.println(threadHashPrefix() + connectionHashPrefix(con) + "ROLLBACK");
  }

  public static final void commit(DataStoreConnection con) {
    logHeaderOnce();
    DriverManager.println(threadHashPrefix() + connectionHashPrefix(con) + "COMMIT");
  }

  public static final void close(DataStoreConnection con) {
    logHeaderOnce();
    DriverManager.println(threadHashPrefix() + connectionHashPrefix(con) + "DisConnect: " + con.getFileName());
  }

  public static final void connect(DataStoreConnection con) {
    logHeaderOnce();
    DriverManager.println(threadHashPrefix() + connectionHashPrefix(con) + "Connect: " + con.getFileName());
  }

  /**
   * Falls back to toString() when the exception has no message, then holds the lock of the log
   * stream or writer so the message and its stack trace are written together.
   */
  public static final void ex(Throwable ex) {
    logHeaderOnce();
    String msg = ex.getMessage();
    if (msg == null) {
      msg = ex.toString();
    }
    msg = threadHashPrefix() + "Exception: " + msg;
    // DriverManager holds either a PrintStream or a PrintWriter; the branch picks whichever is set
    // so printStackTrace goes to the same destination as println.
    if (DriverManager.getLogStream() != null) {
      synchronized (DriverManager.getLogStream()) {
        DriverManager.println(msg);
        ex.printStackTrace(DriverManager.getLogStream());
      }
    }
    else {
      synchronized (DriverManager.getLogWriter()) {
        DriverManager.println(msg);
        ex.printStackTrace(DriverManager.getLogWriter());
      }
    }
  }

  static final void logExecuteUpdateCount(State state) {
    logHeaderOnce();
    // An update count of -1 and a row count of 0 are what gets logged when the state has no plan
    // or the plan has no result cursor.
    int UpdateCount = -1;
    int rowCount = 0;
    if (state.queryPlan != null) {
      UpdateCount = state.queryPlan.updateCount;
      if (state.queryPlan.resultCursor != null) {
        rowCount = state.queryPlan.resultCursor.getRowCount();
      }
    }
    DriverManager.println(statePrefix(state) + "Execute updateCount:  " + UpdateCount + " rowCount:  " +
                          rowCount);
  }

  public static final void prepare(State state) {
    logHeaderOnce();

    DriverManager.println(statePrefix(state) + "Prepare:  " + state.sql);
  }

  static final void logExecute(State state) {
    logHeaderOnce();
    DriverManager.println(statePrefix(state) + "Execute:  " + state.sql);
  }

  static final void logSetParameter(State state, int index, Variant val) {
    logHeaderOnce();
    DriverManager.println(statePrefix(state) + "Set:  " + index + " value:  " +
                          (val == null ? "NULL" : val.toString()));
  }

  /**
   * For example "CONNECT;EXECUTE" gives 2 | 16 = 18; unrecognised tokens add 0 to the mask and are
   * reported, and an empty string leaves the mask at 0.
   */
  public static final void setLogFilters(String filters) {
    StringTokenizer tokens = new StringTokenizer(filters, ";");
    int mask = 0;
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      int filterBit = filterMaskFor(token);
      mask |= filterBit;
      if (filterBit == 0) {
        DriverManager.println("Unknown logFilter option:  " + token);
      }
    }
    BConnection.setLogFilterMask(mask);
  }

  private static int filterMaskFor(String maskName) {
    for (int i = 0; i < logFilterNames.length; i++) {
      if (logFilterNames[i].equals(maskName)) {
        return logFilterMasks[i];
      }
    }
    return 0;
  }

  private static final void logHeaderOnce() {
    // Bit 1 is the INIT mask, so the legend is printed only when INIT logging is on.
    if (!enabled && BConnection.isLogging(1)) {
      enabled = true;
      DriverManager.println("Prefix format: <thread.hashCode()>:[<connection.hashCode()>[:<statement.hashCode():>]]");
      DriverManager.println("");

      DriverManager.println("Set logFilters extended property to filter log output.");
      DriverManager.println("Concatenate one or more of the following string values with ';' as a separator:");
      for (int i = 0; i < logFilterNames.length; i++) {
        DriverManager.println(logFilterNames[i]);
      }
      DriverManager.println("");
      DriverManager.println("Product Version:  " + DataStoreConnection.getProductVersion());
      DriverManager.println("");
    }
  }

  /**
   * Builds the thread part, then the connection part, then the statement part, in that order, and
   * each updates its own last-seen hash.
   */
  final static private String statePrefix(State state) {
    return threadHashPrefix() + connectionHashPrefix(state.getCon()) + stateHashPrefix(state);
  }

  final static private String stateHashPrefix(State state) {
    int hashCode = state.hashCode();
    if (hashCode == lastStatementHash) {
      return lastStateHashPrefix;
    }
    else {
      lastStatementHash = hashCode;
    }
    // For example, a hash of 255 prints as "ff:".
    return Integer.toHexString(hashCode) + ":";
  }

  final static private String connectionHashPrefix(DataStoreConnection con) {
    int hashCode = con.hashCode();
    if (hashCode == lastConnectionHash) {
      return lastStateHashPrefix;
    }
    else {
      lastConnectionHash = hashCode;
    }
    return Integer.toHexString(hashCode) + ":";
  }

  final static private String threadHashPrefix() {
    int hashCode = Thread.currentThread().hashCode();
    if (hashCode == lastThreadHash) {
      return lastStateHashPrefix;
    }
    else {
      lastThreadHash = hashCode;
    }
    return Integer.toHexString(hashCode) + ":";
  }

}
