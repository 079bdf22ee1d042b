// Stand-in for the outside package com.borland.dx.dataset: where a column picks its values from:
// the pick-list data set, its columns to copy, the ones to show, and the columns to copy them to.
package com.borland.dx.dataset;

public class PickListDescriptor {
  private final DataSet pickListDataSet;
  private final String[] pickListColumns;
  private final String[] pickListDisplayColumns;
  private final String[] destinationColumns;

  public PickListDescriptor(DataSet pickListDataSet, String[] pickListColumns, String[] pickListDisplayColumns,
                            String[] destinationColumns) {
    this.pickListDataSet = pickListDataSet;
    this.pickListColumns = pickListColumns;
    this.pickListDisplayColumns = pickListDisplayColumns;
    this.destinationColumns = destinationColumns;
  }

  public DataSet getPickListDataSet() {
    return pickListDataSet;
  }

  public String[] getPickListColumns() {
    return pickListColumns;
  }

  /** The columns shown in the list; the pick-list columns when none were given. */
  public String[] getPickListDisplayColumns() {
    return pickListDisplayColumns != null ? pickListDisplayColumns : pickListColumns;
  }

  public String[] getDestinationColumns() {
    return destinationColumns;
  }
}
