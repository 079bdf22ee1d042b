// Stand-in for the outside package com.borland.dx.dataset: the unchecked error of the data set
// classes, with an error code and a message; the static helpers throw it.
package com.borland.dx.dataset;

import java.io.IOException;

public class DataSetException extends RuntimeException {
  static final int IO_ERROR = 1;
  static final int CANNOT_CONVERT = 2;
  static final int INVALID_CLASS = 3;
  static final int INVALID_COLUMN_TYPE = 4;
  static final int READ_ONLY_STORE = 5;
  static final int EXCEPTION_CHAIN = 6;
  static final int TOO_MANY_AUTOINC = 7;
  static final int UNKNOWN_COLUMN = 8;
  static final int NOT_OPEN = 9;
  static final int NOT_SUPPORTED = 10;
  static final int DUPLICATE_KEY = 12;
  static final int NO_ROW = 13;
  static final int DUPLICATE_COLUMN = 14;

  private final int errorCode;

  public DataSetException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DataSetException(int errorCode, String message, Exception cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public static void IOException(IOException ex) {
    throw new DataSetException(IO_ERROR, ex.getMessage(), ex);
  }

  /** Rethrows a DataSetException as it is; anything else is wrapped in one. */
  public static void throwExceptionChain(Throwable ex) {
    if (ex instanceof DataSetException) {
      throw (DataSetException) ex;
    }
    if (ex instanceof Error) {
      throw (Error) ex;
    }
    throw new DataSetException(EXCEPTION_CHAIN, ex.toString(),
        ex instanceof Exception ? (Exception) ex : new RuntimeException(ex));
  }

  public static void invalidClass(Class cls) {
    throw new DataSetException(INVALID_CLASS, "Invalid class: " + (cls == null ? null : cls.getName()));
  }

  public static void invalidColumnType(Column column) {
    throw new DataSetException(INVALID_COLUMN_TYPE, "Column " + column.getColumnName()
        + " has a type that cannot be stored: " + Variant.typeName(column.getDataType()));
  }

  public static void readOnlyStore(String storeName) {
    throw new DataSetException(READ_ONLY_STORE, "Store " + storeName + " is read-only");
  }

  public static void tooManyAutoInc(Column first, Column second) {
    throw new DataSetException(TOO_MANY_AUTOINC, "Only one auto-increment column is allowed: "
        + first.getColumnName() + ", " + second.getColumnName());
  }

  static void unknownColumn(String name) {
    throw new DataSetException(UNKNOWN_COLUMN, "Unknown column: " + name);
  }

  static void duplicateColumn(String name) {
    throw new DataSetException(DUPLICATE_COLUMN, "Duplicate column: " + name);
  }

  static void notOpen() {
    throw new DataSetException(NOT_OPEN, "The data set is not open");
  }

  static void notSupported() {
    throw new DataSetException(NOT_SUPPORTED, "The storage does not support this operation");
  }

  static void noRow() {
    throw new DataSetException(NO_ROW, "There is no current row");
  }
}
