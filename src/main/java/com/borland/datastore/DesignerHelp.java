package com.borland.datastore;

import java.util.Vector;

import com.borland.dx.dataset.StorageDataSet;

/**
 * Design-time helper: while a designer is active (DataStore.designerActive) the data sets that
 * connections open are registered here, so the designer can find them.
 */
class DesignerHelp {
  private static final Vector dataSets = new Vector();

  static void register(StorageDataSet dataSet) {
    synchronized (dataSets) {
      // Registering the same data set again adds nothing; Vector.contains compares with equals.
      if (!dataSets.contains(dataSet)) {
        dataSets.addElement(dataSet);
      }
    }
  }
}
