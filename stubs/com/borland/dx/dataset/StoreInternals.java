// Stand-in for the outside package com.borland.dx.dataset: what a StorageDataSet asks of its store:
// open its rows (a MatrixData), and the table-level operations.
package com.borland.dx.dataset;

import java.util.Locale;

public interface StoreInternals {
  void open();

  MatrixData open(StorageDataSet dataSet, MatrixData data, int requiredRights, int rowTimeout,
                  AggManager aggManager, boolean quiet);

  void attach(StorageDataSet dataSet);

  boolean exists(StorageDataSet dataSet);

  StorageDataSet[] empty(StorageDataSet dataSet);

  void rename(String oldName, String newName);

  void updateProperties(StorageDataSet dataSet);

  boolean isReadOnly(String tableName);

  boolean isDataStore();

  boolean isSortable(Column column);

  Locale getLocale();

  Object getOpenMonitor(StorageDataSet dataSet);

  StorageDataSet getDuplicates(StorageDataSet dataSet);

  void deleteDuplicates(StorageDataSet dataSet);
}
