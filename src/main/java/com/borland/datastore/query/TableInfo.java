package com.borland.datastore.query;

import java.util.HashSet;

// The columns of a table or of a combination of tables.
class TableInfo extends HashEntry {
  ColumnDescriptor[] columns;

  /**
   * Matches by name offset. Returns null if no column matches, and returns the first match if
   * names repeat.
   */
  ColumnDescriptor findColumn(SqlKeyword cname) {
    for (int i = 0; i < columns.length; i++) {
      if (((HashEntry) columns[i]).key.offset == cname.offset) {
        return columns[i];
      }
    }
    return null;
  }

  // Combines the optional extra columns with the columns of left and right,
  // leaving out left and right columns whose names are hidden
  TableInfo(TableInfo left, TableInfo right, ColumnList extraColumns, HashSet hiddenColumnNames) {
    // The initial capacity leaves out the extra columns. In the result, extra columns come first,
    // followed by the left and then the right columns. The hidden check applies only to the left
    // and right columns, never to the extras.
    ColumnList combined = new ColumnList(left.columns.length + right.columns.length);

    if (extraColumns != null) {
      combined.addAll(extraColumns);
    }

    for (int j = 0; j < left.columns.length; j++) {
      if (hiddenColumnNames == null || !hiddenColumnNames.contains(left.columns[j].column.getColumnName())) {
        combined.add(left.columns[j]);
      }
    }

    for (int j = 0; j < right.columns.length; j++) {
      if (hiddenColumnNames == null || !hiddenColumnNames.contains(right.columns[j].column.getColumnName())) {
        combined.add(right.columns[j]);
      }
    }

    columns = combined.toArray();
  }

  protected TableInfo(ColumnDescriptor[]columns) {
    this.columns = columns;
  }
}
