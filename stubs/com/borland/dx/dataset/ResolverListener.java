// Stand-in for the outside package com.borland.dx.dataset: told while a resolver saves inserted,
// deleted and updated rows.
package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;
import java.util.EventListener;

public interface ResolverListener extends EventListener {
  void insertingRow(ReadWriteRow row, ResolverResponse response);

  void deletingRow(ReadWriteRow row, ResolverResponse response);

  void updatingRow(ReadWriteRow row, ReadRow oldRow, ResolverResponse response);

  void insertedRow(ReadWriteRow row);

  void deletedRow(ReadWriteRow row);

  void updatedRow(ReadWriteRow row, ReadRow oldRow);

  void insertError(DataSet dataSet, ReadWriteRow row, DataSetException ex, ErrorResponse response);

  void deleteError(DataSet dataSet, ReadWriteRow row, DataSetException ex, ErrorResponse response);

  void updateError(DataSet dataSet, ReadWriteRow row, ReadRow oldRow, ReadWriteRow updateRow,
                   DataSetException ex, ErrorResponse response);
}
