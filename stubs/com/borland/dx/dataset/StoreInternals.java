// Stand-in for the outside package com.borland.dx.dataset: what a StorageDataSet asks of its store:
// open its rows (a MatrixData), and the table-level operations.
package com.borland.dx.dataset;

public interface StoreInternals {
  MatrixData open(StorageDataSet dataSet, MatrixData data, int requiredRights, int rowTimeout,
                  AggManager aggManager, boolean quiet);

  void attach(StorageDataSet dataSet);

  StorageDataSet[] empty(StorageDataSet dataSet);

  Object getOpenMonitor(StorageDataSet dataSet);

  StorageDataSet getDuplicates(StorageDataSet dataSet);
}
