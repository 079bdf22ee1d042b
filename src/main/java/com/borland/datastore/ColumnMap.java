package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * ColumnMap maps the column ordinals of a data set to the column ordinals of a
 * stored table layout.<p>
 *
 * Each entry holds the table ordinal of the data set column, that ordinal with
 * MISMATCH_FLAG set when the columns are not compatible, or UNMATCHED when the
 * table has no column of that name.
 */
class ColumnMap {
  /**
   * Both high bits are set, so the value is negative and masking it with ORDINAL_MASK still leaves
   * bit 30 set; it never equals a real table ordinal.
   */
  static final int UNMATCHED = (1<<31)|(1<<30);
  static final int ORDINAL_MASK = ~(1<<31);
  /**
   * A flagged entry is negative, so the ordinals[i] < 0 tests treat mismatched and unmatched
   * columns alike.
   */
  static final int MISMATCH_FLAG = 1<<31;
  StorageDataSet dataSet;
  TableDataSet table;
  RowVariant nullRow;
  RowVariant[] rowValues;
  int[] ordinals;

  /**
   * True only when the stored sort indexes equal this map entry for entry, flags included.
   */
  boolean matches(StreamProperties props) {
    int[] sortIndexes = props.sortIndexes;
    if(sortIndexes.length != ordinals.length) {
      return false;
    }
    for(int i = 0; i < ordinals.length; i++) {
      if(sortIndexes[i] != ordinals[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Entries that are unmatched or mismatched yield an unassigned null instead of a source value.
   */
  final Variant[] mapVariants(Variant[] src, Variant[] dst) {
    for(int i = 0; i < dst.length; i++) {
      if(ordinals[i] < 0) {
        dst[i].setUnassignedNull();
      }
      else {
        dst[i].setVariant(src[ordinals[i]]);
      }
    }
    return dst;
  }

  final int getMapping(int i) {
    return ordinals[i];
  }

  /**
   * Every table slot starts as the shared null row, so table columns with no data set column read
   * as null.
   */
  final RowVariant[] mapRowVariants(RowVariant[] src, RowVariant[] dst) {
    for(int i = 0; i < rowValues.length; i++) {
      rowValues[i] = nullRow;
    }
    for(int i = 0; i < src.length; i++) {
      if(ordinals[i] < 0) {
        // A data set column with no usable table column may only carry an unassigned null; any
        // real value needs a restructure first.
        if(!src[i].isUnassignedNull()) {
          DataStoreException.throwColumnNeedsRestructure(dataSet.getColumn(i));
        }
      }
      else {
        rowValues[ordinals[i]] = src[i];
        dst[ordinals[i]].setVariant(src[i]);
      }
    }
    return rowValues;
  }

  /**
   * The map is unchanged only when it has one entry per table column and every entry is its own
   * index with no flag set.
   */
  final boolean isChanged() {
    if(ordinals.length != table.columnCount()) {
      return true;
    }
    for(int i = 0; i < ordinals.length; i++) {
      if(ordinals[i] != i) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shifts the entries between the two positions by one and puts the moved entry at "to", keeping
   * the order of the others.
   */
  final void moveColumn(int from, int to) {
    int column = ordinals[from];
    if(to < from) {
      for(; from > to; from--) {
        ordinals[from] = ordinals[from - 1];
      }
    }
    else {
      for(; to > from; from++) {
        ordinals[from] = ordinals[from + 1];
      }
    }
    ordinals[from] = column;
  }

  final void updateColumn(int ordinal, Column column, IndexRef refactorLog) {
    // UNMATCHED entries are left as they are; they have no table column to compare or rename.
    if(ordinals[ordinal] != UNMATCHED) {
      // map using masked ordinal. this ignores mismatches previously detected.
      Column tcolumn = table.getColumn(ordinals[ordinal]&ORDINAL_MASK);
      String colname = column.getColumnName();
      String tname = tcolumn.getColumnName();
      // The reference test makes any distinct name object count as a rename, even one equal in
      // content.
      if(colname != null && (colname != tname || !colname.equalsIgnoreCase(tname))) {
        refactorLog.renameColumn(tname, colname);
        tcolumn.setColumnName(colname);
      }
      if(!isCompatible(column, tcolumn)) {
        // The flag is recomputed from the current column, so an earlier mismatch is cleared when
        // the columns now agree.
        ordinals[ordinal] = (ordinals[ordinal]&ORDINAL_MASK)|MISMATCH_FLAG;
      }
      else {
        ordinals[ordinal] = ordinals[ordinal]&ORDINAL_MASK;
      }
    }
  }

  /**
   * Determines if columns A and B are compatible enough for one to be
   * substituted for the other. Compatibility requires that they have the
   * same data type, precision and scale, auto-increment value and calc
   * style. Calc fields are never compatible with non-calc fields.
   */
	static final boolean isCompatible(Column a, Column b) {
    if(a.getDataType() != b.getDataType()) {
      return false;
    }
    // A precision or scale of -1 on column A means "not given" and matches any value on B.
    if(a.getPrecision() != b.getPrecision() && a.getPrecision() > -1) {
      return false;
    }
    if(a.getScale() != b.getScale() && a.getScale() > -1) {
      return false;
    }
    if(a.isAutoIncrement() != b.isAutoIncrement()) {
      return false;
    }
    if(a.getCalcType() != b.getCalcType()) {
      return false;
    }
    return true;
  }

  final void removeColumn(int ordinal) {
    int[] map = new int[ordinals.length-1];
    System.arraycopy(ordinals, 0, map, 0, ordinal);
    System.arraycopy(ordinals, ordinal + 1, map, ordinal, ordinals.length - ordinal - 1);
    ordinals = map;
  }

  final void addColumn(Column column) {
    int[] map = new int[ordinals.length+1];
    System.arraycopy(ordinals, 0, map, 0, ordinals.length);
    // The new entry is UNMATCHED unless the table has a column of that name.
    map[ordinals.length] = UNMATCHED;
    Column match = table.hasColumn(column.getColumnName());
    if(match != null) {
      if(!isCompatible(column, match)) {
        map[ordinals.length] = match.getOrdinal()|MISMATCH_FLAG;
      }
      else {
        map[ordinals.length] = match.getOrdinal();
      }
    }
    ordinals = map;
  }

  /**
   * Returns the position in the map of the entry that refers to the given
   * table ordinal, with or without the mismatch flag, or -1 if no entry does.
   */
  int indexOf(int row) {
    for(int i = 0; i < ordinals.length; i++) {
      // Matches an entry whether or not its mismatch flag is set.
      if(ordinals[i] == row || (ordinals[i]&ORDINAL_MASK) == row) {
        return i;
      }
    }
    return -1;
  }

  private final static int[] identityMap(int size) {
    int[] map = new int[size];
    for(int i = 0; i < size; i++) {
      map[i] = i;
    }
    return map;
  }

  private void init() {
    nullRow = new RowVariant(0);
    rowValues = new RowVariant[table.columnCount()];
  }

  /**
   * Constructs a map from the data set columns to copies of the given catalog
   * columns, matching columns by name. Data set columns without a catalog
   * column of the same name are marked UNMATCHED.
   */
  ColumnMap(StorageDataSet ds, Column[] catalogColumns) {
    dataSet = ds;
    table = new TableDataSet();
    // With null catalog columns the table has no columns and every entry becomes UNMATCHED.
    if(catalogColumns != null) {
      Column[] original = catalogColumns;
      catalogColumns = new Column[original.length];
      for(int i = 0; i < catalogColumns.length; i++) {
        // Clones are used so renames made on the table columns do not change the caller's columns.
        catalogColumns[i] = (Column)original[i].clone();
      }
      table.setColumns(catalogColumns);
    }
    ordinals = new int[ds.getColumnCount()];
    for(int i = 0; i < ordinals.length; i++) {
      Column dcol = ds.getColumn(i);
      Column column = table.hasColumn(dcol.getColumnName());
      if(column == null) {
        ordinals[i] = UNMATCHED;
      }
      else if(!isCompatible(dcol, column)) {
        ordinals[i] = column.getOrdinal()|MISMATCH_FLAG;
      }
      else {
        ordinals[i] = column.getOrdinal();
      }
    }
    init();
  }

  /**
   * Constructs a column map from an existing set of column definitions and
   * an existing map. Data set columns beyond the length of the map are
   * added to it. The map array itself is used unchanged.
   */
  ColumnMap(StorageDataSet store, Column[] columns, int[] map) {
    super();
    table = new TableDataSet();
    table.setColumns(columns);
    ordinals = map;
    dataSet = store;
    Column[] appcols = store.getColumns();
    for(int i = map.length; i < appcols.length; i++) {
      addColumn(store.getColumn(i));
    }
    init();
  }

  ColumnMap(StorageDataSet store) {
    table = new TableDataSet();
    dataSet = store;
    table.setColumns(store.cloneColumns());
    // Each data set column maps to the table column at the same position.
    ordinals = identityMap(store.columnCount());
    init();
  }
}
