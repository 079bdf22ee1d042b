// Stand-in for the outside package com.borland.dx.dataset: a DataSetException for values that break
// a rule of the data set, such as a duplicate key.
package com.borland.dx.dataset;

public class ValidationException extends DataSetException {
  ValidationException(int errorCode, String message) {
    super(errorCode, message);
  }

  public static void duplicateKey(StorageDataSet dataSet, SortDescriptor sort) {
    duplicateKey(dataSet, sort == null ? null : String.join(", ", sort.getKeys()));
  }

  public static void duplicateKey(StorageDataSet dataSet, String keys) {
    throw new ValidationException(DUPLICATE_KEY, "Duplicate key value (" + keys + ") in "
        + (dataSet == null ? null : dataSet.getTableName()));
  }
}
