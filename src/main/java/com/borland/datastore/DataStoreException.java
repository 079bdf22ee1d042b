/*
 * Defines datastore error codes as offsets from a base of 2000, plus static helpers that each
 * build a message, usually from the resource bundle Res.bundle by entry number, and throw a
 * DataStoreException carrying the matching code. Most helpers funnel through the private
 * throwWithCode; throwStreamOpenTwice constructs the exception itself, and the three restructure
 * helpers pass the caller's text through with no bundle lookup. Every helper ends by throwing, so
 * code after a call, such as the return in Cursor.unsupportedDataSet, is never reached. Some
 * constants share a value, so a handler that tests the code cannot tell those pairs apart.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

/**
 * JDataStore-specific subclass of {@link com.borland.dx.dataset.DataSetException}.
 */

public class DataStoreException
    extends DataSetException
{

  /**
   * Each public code is this base plus an offset, so SECURITY_ERROR is 2051 and STORE_NAME_NOT_SET
   * is 2001.
   */
  private final static int BASE_ERROR_CODE = 2000;
  public final static int SECURITY_ERROR = BASE_ERROR_CODE + 51;
  public final static int CONNECTION_COUNT_EXCEEDED = BASE_ERROR_CODE + 50;
  public final static int DATASTORE_IS_UNLICENSED = BASE_ERROR_CODE + 49;
  public final static int INVALID_DIRECTORY_ATTRIBUTES = BASE_ERROR_CODE + 48;
  /**
   * CANNOT_LOCK_DIR and CANNOT_OPEN on the next line both equal 2047, so checking the code cannot
   * distinguish them.
   */
  public final static int CANNOT_LOCK_DIR = BASE_ERROR_CODE + 47;
  public final static int CANNOT_OPEN = BASE_ERROR_CODE + 47;
  public final static int INCOMPATIBLE_BLOCK_SIZE = BASE_ERROR_CODE + 46;
  public final static int INVALID_PATTERN = BASE_ERROR_CODE + 45;
  public final static int DATA_HAS_DUPLICATES = BASE_ERROR_CODE + 44;
  public final static int INLINE_TOO_SMALL = BASE_ERROR_CODE + 42;
  public final static int OLDER_VERSION = BASE_ERROR_CODE + 41;
/**
 *  The datastore is read-only.
 */
  public final static int READ_ONLY = BASE_ERROR_CODE + 40;
  public final static int TOO_MANY_ERRORS = BASE_ERROR_CODE + 39;
  public final static int ROW_NOT_FOUND = BASE_ERROR_CODE + 38;
  /**
   * Offset 37 has no constant, so the codes are not contiguous; offsets 43, 21, 20, 18, 5, 3 and 2
   * are skipped as well.
   */
  public final static int FILE_EXISTS = BASE_ERROR_CODE + 36;
  public final static int DATASET_EXISTS = BASE_ERROR_CODE + 35;
  public final static int NEWER_VERSION = BASE_ERROR_CODE + 34;
  /**
   * STREAM_NOT_FOUND and FILE_NOT_FOUND are both 2033, and the two CANT_CREATE_OPEN codes below
   * are both 2032.
   */
  public final static int STREAM_NOT_FOUND = BASE_ERROR_CODE + 33;
  public final static int FILE_NOT_FOUND = BASE_ERROR_CODE + 33;
  public final static int CANT_CREATE_OPEN_STREAM = BASE_ERROR_CODE + 32;
  public final static int CANT_CREATE_OPEN_FILE = BASE_ERROR_CODE + 32;
  public final static int STREAM_CLOSED = BASE_ERROR_CODE + 31;
  public final static int DATASTORE_ALREADY_OPEN = BASE_ERROR_CODE + 30;
  public final static int BIGDECIMAL_PRECISION_ERROR = BASE_ERROR_CODE + 29;

  public final static int RESTRUCTURE_PARSE_ERROR = BASE_ERROR_CODE + 28;
/**
 *
 * Restructure warning: loss of precision in rescaling data
 */
  public final static int RESTRUCTURE_PRECISION_LOSS = BASE_ERROR_CODE + 27;
/**
 * Executing a restructure will permanently delete data.
 */
  public final static int RESTRUCTURE_DATA_LOSS = BASE_ERROR_CODE + 26;
/**
 *  Thrown if the user cancels an operation.
 */
  public static final int OPERATION_CANCELED = BASE_ERROR_CODE + 25;
  public final static int AGG_OPERATOR_NOT_FOUND = BASE_ERROR_CODE + 24;
/**
 *   Thrown when a block read fails.
 */
  public final static int READ_BLOCK_ERROR = BASE_ERROR_CODE + 23;
/**
 *   Thrown when a block write fails to complete.
 */
  public final static int WRITE_BLOCK_ERROR = BASE_ERROR_CODE + 22;
  public final static int DATASTORE_OPEN = BASE_ERROR_CODE + 19;
  public final static int DATASTORE_EXISTS = BASE_ERROR_CODE + 17;
/**
 *  The operation is not supported for this DataStore.
 */
  public final static int STORE_OPERATION_UNSUPPORTED = BASE_ERROR_CODE + 16;
/**
 *  The indicated name is already assigned for this DataStore.
 */
  public final static int NAME_NOT_UNIQUE = BASE_ERROR_CODE + 15;
/**
 * A stream is already open for the current blob.  Only one stream is
 * allowed.
 */
  public final static int STREAM_OPEN_TWICE = BASE_ERROR_CODE + 14;
  public final static int UPDATE_FAILED = BASE_ERROR_CODE + 13;
  public final static int DATASTORE_INVALID = BASE_ERROR_CODE + 12;
  public final static int DATASTORE_NOT_FOUND = BASE_ERROR_CODE + 11;
  public final static int DATASTORE_NOT_OPEN = BASE_ERROR_CODE + 10;
  public final static int COLUMN_NEEDS_RESTRUCTURE = BASE_ERROR_CODE + 9;
  public final static int CANNOT_RESTRUCTURE = BASE_ERROR_CODE + 8;
  public final static int DATASET_ALREADY_OPEN = BASE_ERROR_CODE + 7;
/**
 *  Row is too wide for an ordinary dataview.
 */
  public final static int ROW_TOO_WIDE = BASE_ERROR_CODE + 6;
  public final static int DUPLICATE_KEY = BASE_ERROR_CODE + 4;
  public final static int STORE_NAME_NOT_SET = BASE_ERROR_CODE + 1;

  /**
   * Formats bundle entry resNo with text inserted and throws with SECURITY_ERROR;
   * throwSecurityDefault uses the entry as it stands.
   */
  static final void throwSecurityFormatted(int resNo, String text)
  {
    throwWithCode(SECURITY_ERROR, Res.bundle.format(resNo, text));
  }

  static final void throwSecurityDefault(int resNo)
  {
    throwWithCode(SECURITY_ERROR,Res.bundle.getString(resNo));
  }

  /**
   * Both unlicensed helpers throw DATASTORE_IS_UNLICENSED, differing only in which bundle entry
   * supplies the message.
   */
  static final void throwUnlicensed()
  {
    throwWithCode(DATASTORE_IS_UNLICENSED, Res.bundle.getString(130));
  }

  static final void throwConnectionCountExceeded()
  {
    throwWithCode(CONNECTION_COUNT_EXCEEDED, Res.bundle.getString(14));
  }

  static final void throwUnlicensedMessage()
  {
    throwWithCode(DATASTORE_IS_UNLICENSED, Res.bundle.getString(115));
  }

  /**
   * CANNOT_LOCK_DIR is the same value as CANNOT_OPEN, so callers catching by code see both
   * failures alike.
   */
  static final void throwCannotLockDir(String message)
  {
    throwWithCode(CANNOT_LOCK_DIR, Res.bundle.format(100, message));
  }

  static final void throwIncompatibleBlockSize(String file,String key)
  {
    throwWithCode(INCOMPATIBLE_BLOCK_SIZE,Res.bundle.format(68,file,key));
  }

  static final void throwInvalidPattern(String pattern,int errIx)
  {
    // The error index is turned into a decimal string before formatting, so an index of 7 appears
    // in the message as "7".
    throwWithCode(INVALID_PATTERN,Res.bundle.format(109, pattern,Integer.toString(errIx)));
  }

  static final void throwDataHasDuplicates()
  {
    throwWithCode(DATA_HAS_DUPLICATES, Res.bundle.getString(72));
  }

  static final void throwInlineTooSmall(String ident,int inline, int min)
  {
    // Both sizes are converted to strings and placed after the identifier in the formatted
    // message.
    throwWithCode(INLINE_TOO_SMALL,Res.bundle.format(28,
                                                ident,
                                                new Integer(inline).toString(),
                                                new Integer(min).toString()));
  }

  static final void throwReadOnly(String where)
  {
    throwWithCode(READ_ONLY,Res.bundle.format(134,where));
  }

  static final void throwTooManyErrors()
  {
    throwWithCode(TOO_MANY_ERRORS, Res.bundle.getString(106) );
  }

static final void throwRowNotFound(long rowId)
  {
    // The row id is boxed as a Long so it can be passed to the bundle's format call.
    throwWithCode(ROW_NOT_FOUND,Res.bundle.format(31,
                                             new Long(rowId)));
  }

  static final void throwFileExists(String name)
  {
    throwWithCode(FILE_EXISTS,Res.bundle.format(70, name));
  }

  static final void throwDatasetExists(String name)
  {
    throwWithCode(DATASET_EXISTS,Res.bundle.format(83,name));
  }

  static final void throwOlderVersion(String ext)
  {
    throwWithCode(OLDER_VERSION,Res.bundle.format(4, ext));
  }

  static final void throwNewerVersion(String ext)
  {
    throwWithCode(NEWER_VERSION,Res.bundle.format(10, ext));
  }

  static final void throwFileNotFound( String streamName, String msg)
  {
    // Uses STREAM_NOT_FOUND, which has the same value as FILE_NOT_FOUND, so either constant
    // matches this exception.
    throwWithCode(STREAM_NOT_FOUND,Res.bundle.format(17, streamName, msg));
  }

  static final void throwCantCreateFile(String name)
  {
    // CANT_CREATE_OPEN_FILE has the same value as CANT_CREATE_OPEN_STREAM.
    throwWithCode(CANT_CREATE_OPEN_FILE,Res.bundle.format(43,name));
  }

  static final void throwStreamClosed()
  {
    throwWithCode(STREAM_CLOSED, Res.bundle.getString(69));
  }

  static final void throwDatastoreAlreadyOpen(String message)
  {
    throwWithCode(DATASTORE_ALREADY_OPEN,Res.bundle.format(50,message));
  }

  static final void throwRestructureParseError(String message)
  {
    // The three restructure helpers use the caller's message directly as the exception text, with
    // no bundle entry.
    throwWithCode(RESTRUCTURE_PARSE_ERROR,message);
  }

  static final void throwRestructurePrecisionLoss(String message)
  {
    throwWithCode(RESTRUCTURE_PRECISION_LOSS,message);
  }

  static final void throwRestructureDataLoss(String message)
  {
    throwWithCode(RESTRUCTURE_DATA_LOSS,message);
  }

  static final void throwInvalidDirectoryAttributes(String name)
  {
    throwWithCode(INVALID_DIRECTORY_ATTRIBUTES, Res.bundle.format(39, name));
  }

  static final void throwAggOperatorNotFound(String id)
  {
    throwWithCode(AGG_OPERATOR_NOT_FOUND,Res.bundle.format(85, id));
  }

  static final void throwDatastoreNotOpen(String name,String userName)
  {
    throwWithCode(DATASTORE_NOT_OPEN,Res.bundle.format(118,name,userName));
  }

  static final void throwDatastoreOpen(String file)
  {
    throwWithCode(DATASTORE_OPEN,Res.bundle.format(125,file));
  }

  static final void throwStoreOperationUnsupported()
  {
    // Cursor.throwNotSupported calls this, so every Cursor operation left as a stub fails with
    // STORE_OPERATION_UNSUPPORTED.
    throwWithCode(STORE_OPERATION_UNSUPPORTED, Res.bundle.getString(79));
  }

  static final void throwStreamOpenTwice()
  {
    // Constructs and throws directly rather than through throwWithCode; the result is the same
    // kind of exception with STREAM_OPEN_TWICE.
    throw new DataStoreException(STREAM_OPEN_TWICE, Res.bundle.getString(13));
  }

  static final void throwDatasetAlreadyOpen(String name)
  {
    throwWithCode(DATASET_ALREADY_OPEN,Res.bundle.format(103,name));
  }

  private static final void throwWithCode(int code,String text)
  {
    // Shared throw point for nearly all helpers; it is declared void, so Java still requires
    // callers that return a value to write a return after calling a helper.
    throw new DataStoreException(code, text);
  }

  static final void throwUpdateFailed()
  {
    throwWithCode(UPDATE_FAILED, Res.bundle.getString(15));
  }

  static final void throwDatastoreNotFound(String name)
  {
    throwWithCode(DATASTORE_NOT_FOUND, Res.bundle.format(24,name));
  }

  static final void throwDatastoreExists(String file)
  {
    throwWithCode(DATASTORE_EXISTS, Res.bundle.format(123, file));
  }

  static final void throwDatastoreInvalid(String file)
  {
    throwWithCode(DATASTORE_INVALID, Res.bundle.format(32, file));
  }

  DataStoreException(int statusCode, String text, Exception ex)
  {
    // Keeps the cause exception along with the code and text by handing all three to
    // DataSetException; both constructors are package-private, so instances come from this
    // package.
    super(statusCode, text, ex);
  }

  DataStoreException(int statusCode, String text)
  {
    super(statusCode,text);
  }

  static final void throwCannotRestructure()
  {
    throwWithCode(CANNOT_RESTRUCTURE, Res.bundle.getString(20));
  }

  static final void throwColumnNeedsRestructure(Column c)
  {
    // The message names the column by its current column name.
    throwWithCode(COLUMN_NEEDS_RESTRUCTURE,Res.bundle.format(110,c.getColumnName()));
  }

  static final void throwBigDecimalPrecisionError(int p)
  {
    // The precision value is formatted into the message as a decimal string.
    throwWithCode(BIGDECIMAL_PRECISION_ERROR, Res.bundle.format(71,Integer.toString(p)));
  }

  static final void throwOperationCanceled()
  {
    throwWithCode(OPERATION_CANCELED, Res.bundle.getString(104));
  }

  static final void throwWriteBlockError(String file)
  {
    // Both write-block helpers use WRITE_BLOCK_ERROR; this one formats in a file name, the next a
    // detail message, each from a different bundle entry.
    throwWithCode(WRITE_BLOCK_ERROR,Res.bundle.format(11,file));
  }

  static final void throwWriteBlockErrorDetail(String message)
  {
    throwWithCode(WRITE_BLOCK_ERROR,Res.bundle.format(58, message));
  }

/**
 *  Thrown when a name is not unique.
 */
  static final void throwNameNotUnique(String message)
  {
    // Formats bundle entry 101 with the given message and throws with NAME_NOT_UNIQUE.
    throwWithCode(NAME_NOT_UNIQUE,Res.bundle.format(101, message));
  }

  static final void throwRowTooWide()
  {
    throwWithCode(ROW_TOO_WIDE, Res.bundle.getString(75));
  }

  static final void throwStoreNameNotSet()
  {
    throwWithCode(STORE_NAME_NOT_SET,Res.bundle.getString(23));
  }

  static final void throwDuplicateKeyError()
  {
    // DUPLICATE_KEY is 2004; its message is a fixed bundle entry with no key value inserted.
    throwWithCode(DUPLICATE_KEY,Res.bundle.getString(25));
  }

}
