package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Descriptor of a stream (table, index, blob or file stream) as the directory keeps it: its
 * name, store type, slot, columns and codecs, and for indexes the key description.
 */
public class StreamProperties {
  // The store the stream belongs to.
  TableOwner lock;
  String streamName;
  int storeType;
  int options;
  int tableSlot;
  int fixedColumnCount;
  BlobCodec[] columns;
  int columnInfo;
  int sequenceId;
  int recordCount;
  StreamWriter listener;
  long baseKey;
  int nodeCount;

  // Layout of a stream table (StreamIndexView, StreamWriter): the codecs are columns, the key
  // columns fixedColumnCount.
  int dataLength;
  int blockSize;
  int pageSize;

  // Directory row of the stream.
  int tableIdentifier;
  String text;
  int version;
  int refCount;
  int blockCount;
  int columnCount;
  int rootSlot;
  int dataOffset;
  String encodingName;
  String[] columnNames;
  int header;
  String filterClassName;
  String className;
  StreamProperties parentProperties;

  // Column mapping of a restructured or copied table.
  int columnOffset;
  StorageDataSet targetColumns;
  Column[] sourceColumns;
  int rangeStart;
  int rangeLength;
  boolean hiddenColumn;

  // Key description of an index.
  int[] sortIndexes;
  ColumnMap keyFormat;
  String indexName;
  boolean unique;
  boolean primary;
  boolean[] descending;
  Column[] columnList;

  /**
   * Leaves every field at its default. With descending null, isDescending returns false for every
   * column.
   */
  public StreamProperties() {
  }

  /**
   * Sets only the first group of fields. Layout, directory, mapping and key fields keep their
   * defaults.
   */
  StreamProperties(TableOwner lock, String streamName, int storeType, int options, int tableSlot,
                   int fixedColumnCount, BlobCodec[] columns, int columnInfo, int sequenceId,
                   int recordCount, StreamWriter listener, long baseKey, int nodeCount) {
    this.lock = lock;
    this.streamName = streamName;
    this.storeType = storeType;
    this.options = options;
    this.tableSlot = tableSlot;
    this.fixedColumnCount = fixedColumnCount;
    this.columns = columns;
    this.columnInfo = columnInfo;
    this.sequenceId = sequenceId;
    this.recordCount = recordCount;
    this.listener = listener;
    this.baseKey = baseKey;
    this.nodeCount = nodeCount;
  }

  /**
   * True when the last column is a hidden column of the store's own, not a column of the data set.
   */
  boolean hasHiddenColumn() {
    return hiddenColumn;
  }

  public String getIndexName() {
    return indexName;
  }

  /**
   * Returns the field itself, so changes made by callers are visible here.
   */
  public Column[] getColumns() {
    return columnList;
  }

  public boolean isUnique() {
    return unique;
  }

  public boolean isPrimary() {
    return primary;
  }

  /**
   * A null array means ascending on every column. Otherwise column must be within the array.
   */
  public boolean isDescending(int column) {
    return descending != null && descending[column];
  }
}
