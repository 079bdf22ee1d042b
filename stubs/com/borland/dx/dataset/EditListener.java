// Stand-in for the outside package com.borland.dx.dataset: told before and after each edit of a
// data set's rows; the "-ing" calls may veto by throwing.
package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;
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

  void editError(DataSet dataSet, Column column, Variant value, DataSetException ex, ErrorResponse response);

  void addError(DataSet dataSet, ReadWriteRow row, DataSetException ex, ErrorResponse response);

  void updateError(DataSet dataSet, ReadWriteRow row, DataSetException ex, ErrorResponse response);

  void deleteError(DataSet dataSet, DataSetException ex, ErrorResponse response);
}
