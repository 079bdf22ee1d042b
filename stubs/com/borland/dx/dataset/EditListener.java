// Stand-in for the outside package com.borland.dx.dataset: told before and after each edit of a
// data set's rows; the "-ing" calls may veto by throwing.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface EditListener extends EventListener {
  void canceling(DataSet dataSet) throws Exception;

  void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception;

  void updated(DataSet dataSet);

  void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception;

  void added(DataSet dataSet);

  void deleting(DataSet dataSet) throws Exception;

  void deleted(DataSet dataSet);

  void modifying(DataSet dataSet) throws Exception;

  void inserting(DataSet dataSet) throws Exception;

  void inserted(DataSet dataSet);
}
