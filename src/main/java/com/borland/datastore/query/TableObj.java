/*
 * Represents one table reference in a query, holding its column descriptors, the cursor and data
 * sets it reads, and a row buffer. It registers itself as an access listener on the table's data
 * set. Access events with id 2 mark it invalid, set the owning State's stale flag and detach it
 * from that State. assignTable and assignRowIds renumber the descriptors, visitRows gathers the
 * referenced ones, and resetRows clears them. close removes the listener, optionally closes the
 * cursor and result data set, and drops every reference.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

public class TableObj extends TableInfo implements AccessListener {

  TableObj parentTable;

  String alias;
  int ordinal;

  boolean invalidated;
  boolean closed;

  State state;

  DataStoreConnection connection;
  private StorageDataSet dataSet;
  private DataRow rowBuffer;
  private StorageDataSet resultDataSet;
  Cursor cursor;
  public int tableno;
  ColumnDescriptor extraRow;

  /**
   * Built lazily over the result data set on first use.
   */
  final DataRow getRowBuffer() {
    if (rowBuffer == null) {
      rowBuffer = new DataRow(resultDataSet);
    }
    return rowBuffer;
  }

  final TableObj getTable() {
    return this;
  }

  final StorageDataSet getDataSet() {
    return dataSet;
  }

  final StorageDataSet getResultDataSet() {
    return resultDataSet;
  }

  final void assignTable(int tableno, SqlKeyword tableName) {
    this.tableno = tableno;

    // Only the first column is tested as a shortcut; the loop below always rewrites every column
    // together, so a matching first column means all are already assigned.
    if (columns.length > 0 &&
        (columns[0].columnIndex != tableno ||
         ( (HashEntry)columns[0]).qualifier != tableName)) {
      for (int i = 0; i < columns.length; i++) {
        ColumnDescriptor d = columns[i];
        d.columnIndex = tableno;
        // The table number is written both to columnIndex and to the type's flags.
        d.type.flags = tableno;
        ( (HashEntry)d).qualifier = tableName;
      }
    }
    if (extraRow != null && (extraRow.columnIndex != tableno ||
                             ( (HashEntry)extraRow).qualifier != tableName)) {
      extraRow.columnIndex = tableno;
      extraRow.type.flags = tableno;
      ( (HashEntry)extraRow).qualifier = tableName;
    }
  }

  /**
   * Uses the same tests as assignTable and returns true exactly when assignTable would change
   * something.
   */
  final boolean needsReassign(int tableno, SqlKeyword tableName) {
    if (columns.length > 0 &&
        (columns[0].columnIndex != tableno ||
         ( (HashEntry)columns[0]).qualifier != tableName)) {
      return true;
    }
    if (extraRow != null && (extraRow.columnIndex != tableno ||
                             ( (HashEntry)extraRow).qualifier != tableName)) {
      return true;
    }
    return false;
  }

  public void accessChange(AccessEvent e) {

    if (e.getID() == 2) {
      markInvalid();

      // without a separate result data set, release the table here
      if (resultDataSet == null && e.getReason() == 7) {
        try {
          close(true);
        }
        catch (DataSetException ex) {
          // ignored
        }
      }
    }
  }

  private final void markInvalid() {
    invalidated = true;
    if (state != null) {
      state.stale = true;
      // Detaches from the state after marking it stale, so later events do not touch that state
      // again.
      state = null;
    }
  }

  final void close(boolean closeTables) {
    // An IllegalArgumentException from removing the listener or closing the result data set is
    // swallowed, so the fields below are still cleared.
    try {
      if (dataSet != null) {
        dataSet.removeAccessListener(this);
      }
      if (resultDataSet != null && closeTables) {
        resultDataSet.close();
      }
    }
    catch (IllegalArgumentException ex) {
      // ignored
    }
    if (cursor != null && closeTables) {
      SqlHelp.close(connection, cursor, resultDataSet);
    }
    cursor = null;
    resultDataSet = null;
    rowBuffer = null;
    dataSet = null;
    markInvalid();
  }

  /**
   * Gives the columns consecutive ids after rowid and returns the last one; for example, rowid 10
   * with three columns yields 11, 12 and 13 and returns 13. The extra row gets a negative id from
   * its table number, so columnIndex 2 gives -3, apart from column ids whenever rowid starts at 0
   * or more.
   */
  final int assignRowIds(int rowid) {
    for (int i = 0; i < columns.length; i++) {
      ColumnDescriptor d = columns[i];
      d.hash = ++rowid;
    }
    if (extraRow != null) {
      extraRow.hash = -(extraRow.columnIndex + 1);
    }
    return rowid;
  }

  final void visitRows(ColumnList list) {
    for (int i = 0; i < columns.length; i++) {
      ColumnDescriptor d = columns[i];
      // Only descriptors with a positive reference count are collected.
      if (d.count > 0) {
        list.add(d);
      }
    }
    if (extraRow != null && extraRow.count > 0) {
      list.add(extraRow);
    }
  }

  /**
   * Restores baseRowId and clears values, reference counts and the links of a join plan, so ids
   * from assignRowIds and links do not survive a reset.
   */
  final void resetRows(int generation) {
    for (int i = 0; i < columns.length; i++) {
      ColumnDescriptor d = columns[i];
      d.value = null;
      d.next = null;
      d.count = 0;
      d.generation = generation;
      d.hash = d.baseRowId;
    }
    if (extraRow != null) {
      extraRow.value = null;
      extraRow.count = 0;
      extraRow.generation = generation;
      extraRow.hash = extraRow.baseRowId;
    }
  }

  final ColumnDescriptor getExtraRow() {
    if (extraRow == null) {
      // Created on first request with the table key and the current table number.
      extraRow = new ColumnDescriptor(key, tableno);
    }
    return extraRow;
  }

  public String toString() {
    return qualifier.toString();
  }

  TableObj(DataStoreConnection connection, SqlKeyword tableKeyword,
           SqlKeyword tableDescriptor, Cursor cursor,
           StorageDataSet resultDataSet,
           DataRow rowBuffer, StorageDataSet tableDataSet,
           ColumnDescriptor[] descriptors,
           int tableno) {
    super(descriptors);
    this.key = tableKeyword;
    this.qualifier = tableDescriptor;
    this.tableno = tableno;
    this.cursor = cursor;
    this.resultDataSet = resultDataSet;
    this.rowBuffer = rowBuffer;
    dataSet = tableDataSet;
    this.connection = connection;

    // With no separate table data set, the result data set is the one listened to and the one
    // returned by getDataSet.
    if (dataSet == null) {
      dataSet = resultDataSet;
    }
    dataSet.addAccessListener(this);
  }



}
