package com.borland.datastore;

/**
 * Exceptions of the transaction layer (log files, anchor, locks). Codes are BASE_ERROR_CODE plus
 * a small offset. A lock conflict carries what the conflicting operation waited for, so the
 * caller can wait for that lock and retry (SqlHelp.lock, SqlHelp.lockRow).
 */
public class TxException
    extends DataStoreException
{
  private final static int BASE_ERROR_CODE = 6000;
  public final static int ANCHOR_UNREADABLE = BASE_ERROR_CODE + 1;
  public final static int INVALID_BLOCK_SIZE = BASE_ERROR_CODE + 2;
  public final static int LOG_CORRUPTED = BASE_ERROR_CODE + 3;
  public final static int LOG_EXISTS = BASE_ERROR_CODE + 4;
  public final static int NO_TX_LOG = BASE_ERROR_CODE + 5;
  public final static int NO_TX_SUPPORT = BASE_ERROR_CODE + 6;
  public final static int STORE_MISMATCH = BASE_ERROR_CODE + 7;
  public final static int LOG_MISSING = BASE_ERROR_CODE + 8;
  /**
   * TX_REQUIRED sits apart at offset 20; the other codes run from 1 to 9.
   */
  public final static int TX_REQUIRED = BASE_ERROR_CODE + 20;
  public final static int USER_REQUIRED = BASE_ERROR_CODE + 9;

  // The table lock waited for: lock manager, stream name and lock mode.
  StoreDispatcher table;
  String name;
  int mode;
  // The row lock waited for.
  StreamDataHandle rowStream;
  long rowNum;
  boolean rowMode;

  TxException(int statusCode, String text)
  {
    super(statusCode, text);
  }

  /**
   * This always throws. The void type gives callers no sign of that, so code after a throw call
   * still needs its own return or throw to compile.
   */
  private static final void throwWithCode(int code, String text)
  {
    throw new TxException(code, text);
  }

  static final void throwAnchorUnreadable(String file)
  {
    // The number passed to format picks a message from Res.bundle; the arguments fill its
    // placeholders in order.
    throwWithCode(ANCHOR_UNREADABLE, Res.bundle.format(57, file));
  }

  static final void throwInvalidBlockSize(String file, int length)
  {
    throwWithCode(INVALID_BLOCK_SIZE, Res.bundle.format(124, file, Integer.toString(length)));
  }

  static final void throwCorrupted(String file, long lsn)
  {
    // The LSN is shown in hex, so 4096 appears as 1000.
    throwWithCode(LOG_CORRUPTED, Res.bundle.format(36, file, Long.toHexString(lsn)));
  }

  static final void throwLogExists(String file)
  {
    throwWithCode(LOG_EXISTS, Res.bundle.format(122, file));
  }

  static final void throwLogMissing(String file)
  {
    throwWithCode(LOG_MISSING, Res.bundle.format(89, file));
  }

  static final void throwNoTxLog(String file, String userName)
  {
    throwWithCode(NO_TX_LOG, Res.bundle.format(78, file, userName));
  }

  static final void throwNoTxSupport(String file)
  {
    throwWithCode(NO_TX_SUPPORT, Res.bundle.format(93, file));
  }

  static final void throwStoreMismatch(String file)
  {
    throwWithCode(STORE_MISMATCH, Res.bundle.format(27, file));
  }

  static final void throwTxRequired(String file)
  {
    throwWithCode(TX_REQUIRED, Res.bundle.format(126, file));
  }

  static final void throwUserRequired(String userName)
  {
    throwWithCode(USER_REQUIRED, Res.bundle.format(12, userName));
  }
}
