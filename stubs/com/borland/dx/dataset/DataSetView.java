// Stand-in for the outside package com.borland.dx.dataset: a second cursor over the rows of a
// StorageDataSet, with its own current row.
package com.borland.dx.dataset;

public class DataSetView extends DataSet {
  public DataSetView() {
  }

  public void setStorageDataSet(StorageDataSet dataSet) {
    close();
    storage = dataSet;
  }

  /** Opens the storage data set too when it is closed. */
  public void open() {
    if (isOpen()) {
      return;
    }
    if (storage == null) {
      DataSetException.notOpen();
    }
    fireOpen(0);
    storage.open();
    bind(storage.columns);
    index = storage.data.openIndex(this, false);
    storage.data.addDataSet(this);
    row = 0;
    loadRow();
    fireOpen(1);
    fireAccess(1, 1);
    fireNavigated();
  }

  public void close() {
    if (!isOpen()) {
      return;
    }
    post();
    fireOpen(2);
    if (index instanceof MemoryIndex) {
      index.close();
    }
    if (storage.data != null) {
      storage.data.removeDataSet(this);
    }
    index = null;
    row = -1;
    fireOpen(3);
    fireAccess(2, 7);
  }

  /** Moves to the row at position, or to the nearest one when position is out of range. */
  public void goToClosestRow(int position) {
    checkOpen();
    int last = getRowCount() - 1;
    goToRow(Math.max(0, Math.min(position, last)));
  }
}
