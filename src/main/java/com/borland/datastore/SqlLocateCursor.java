/*
 * Walks the rows of a data source whose key columns equal a fixed set of locate values, by
 * repeatedly searching the source table's navView index cursor. first() sorts the locate keys
 * once, packs them into the index cursor's key and searches from row 0. next() and prior() repack
 * the same key and search from the last found position, kept in position3. Each successful search
 * starts a new generation on the data source and may refresh the column set cursor's current row.
 * first() must run before next() or prior(), because the sorted key arrays are built there.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/*
 * Locate cursor class is used to traverse a translated locate query data source.
 */
public
class SqlLocateCursor extends SqlNavCursor
{
  /**
   * Index-cursor position of the last search result; negative after a failed search, and next()
   * searches from one past it.
   */
  private int position3;
  private DataStoreConnection connection;

  private CursorWrapper dataSource;
  private CursorWrapper rowSource;      // index cursor of the data source's table

  // Unsorted locate keys for query.
  public int[] locateOrdinals;
  public RowVariant[] locateValues;

  /**
   * Owner of the data source's table; a match refreshes the column set cursor's current row only
   * when this is non-null.
   */
  private ContextHolder sourceCursorHook;

  // Locate keys sorted by column ordinal
  private int[] sorted_ordinals;
  /**
   * Kept parallel to sorted_ordinals, so sorted_values[i] is the locate value for column
   * sorted_ordinals[i].
   */
  private RowVariant[] sorted_values;

  public Column[] getColumns() {return dataSource.getColumns();}

  /**
   * Insertion sort on the ordinals that swaps the values in step, so each value stays with its
   * column. The caller's arrays are copied only at the first swap, so already sorted input,
   * including a single key, keeps sharing them. Example: {5,2,7} is copied when 2 swaps with 5 and
   * ends as {2,5,7}.
   */
  private void sortLocateKeys()
    {
    if (sorted_ordinals == null) {  // only do it once
      sorted_ordinals = locateOrdinals;  // for smallest case. This also achieves
      sorted_values = locateValues; // our shortcut when length == 1.

      for (int i = 1; i < locateOrdinals.length; i++) {
        int j = i;
        while (j > 0) {
          if (sorted_ordinals[j] < sorted_ordinals[j-1]) { // swap j, j-1
            if (sorted_ordinals == locateOrdinals) {  // 1st swap, do copy
              int kl = locateOrdinals.length;
              sorted_ordinals = new int[kl];
              sorted_values = new RowVariant[kl];
              for (int k = 0; k < kl; k++) {
                sorted_ordinals[k] = locateOrdinals[k];
                sorted_values[k] = locateValues[k];
                }
              }
            int wk_ord = sorted_ordinals[j];
            RowVariant wk_var = sorted_values[j];

            sorted_ordinals[j] = sorted_ordinals[j-1];
            sorted_values[j] = sorted_values[j-1];

            sorted_ordinals[j-1] = wk_ord;
            sorted_values[j-1] = wk_var;

            j--;
            }
          else
            break;  // inner while loop
          } // end while
        } // end for outer
      }
    }

  /**
  * returns this cursor, or null if the data source's table
  * has no page buffer
  */
  public SqlLocateCursor sqlLocateCursor() {
    return (dataSource.table.pageBuffer == null) ? null : this;
  }

  public void provideFieldBytes(int n_fields_row,int n_fields_key) {
    dataSource.provideFieldBytes(n_fields_row, n_fields_key);
  }

  protected void getRowOffsets(int n_fields_key) {
    dataSource.getRowOffsets(n_fields_key);
  }

  public void close(){
    super.close();
    dataSource.close();
  }

  public long getThisInternalRow(int exclude_pool) {
    return dataSource.getThisInternalRow(exclude_pool);
  }

  public int getRowCount() {
    int size = dataSource.getRowCount();
    // Reports a fifth of the source's row count, never below 1: 12 rows give 2, and 5 or fewer
    // give 1.
    return (size > 5) ? size/5 : 1;
  }

  /**
   * Builds one key codec and one row variant per data source column and hands both arrays to the
   * base init.
   */
  public final void init() {
    int N = dataSource.getColumnCount();
    BlobCodec[] ke = new BlobCodec[N];
    RowVariant[] rv = new RowVariant[N];
    for (int i = 0; i < N; i++) {
      rv[i] = dataSource.getRowVariant(i);
      ke[i] = dataSource.getKeyElement(i);
    }
    init(ke, rv);
  }

  public boolean prior() {
    // Searches from the current position3 with match mode 132; a negative result means no matching
    // row.
    rowSource.packKeyFully(sorted_ordinals, sorted_values, sorted_ordinals.length, false);
    rowSource.setMatchMode(132,-1);
    position3 = rowSource.table.findRow(rowSource, position3, 132, null);
    if (position3<0) return false;
    dataSource.newGen();
    if (sourceCursorHook!=null && dataSource.table.columnSet.cursor != null)
      dataSource.table.columnSet.cursor.refreshRow(dataSource.table.currentRow,share,false);
    return true;
  }

  public boolean next() {
    // Checks the bound before searching, and position3 stays incremented when this returns false.
    if (++position3 >= rowSource.getRowCount())
       return false;
    rowSource.packKeyFully(sorted_ordinals, sorted_values, sorted_ordinals.length, false);
    rowSource.setMatchMode(130, -1);
    position3 = rowSource.table.findRow(rowSource, position3, 130, null );
    if (position3<0) return false;
    dataSource.newGen();
    if (sourceCursorHook!=null && dataSource.table.columnSet.cursor != null)
      dataSource.table.columnSet.cursor.refreshRow(dataSource.table.currentRow,share,false);
    return true;
  }

  public boolean first() {
    // The only place the sorted keys are built; prior() and next() use sorted_ordinals without
    // checking for null.
    sortLocateKeys();

    rowSource.packKeyFully(sorted_ordinals, sorted_values,
                sorted_ordinals.length, false);
    rowSource.setMatchMode(32,-1);
    position3 = rowSource.table.findRow(rowSource, 0, 32, null );
    if (position3<0) return false;
    dataSource.newGen();
    if (sourceCursorHook!=null && dataSource.table.columnSet.cursor != null)
      dataSource.table.columnSet.cursor.refreshRow(dataSource.table.currentRow,share,false);
    return true;
    }

  final int getFixedRowSize() { return dataSource.getFixedRowSize(); }

  SqlLocateCursor(DataStoreConnection conn, CursorWrapper ds, int[] ords, RowVariant[] values)
  {
    dataSource = ds;
    rowSource = ds.table.navView;
    locateOrdinals = ords;
    locateValues = values;
    // The cast needs ds.table to be a DataStoreCursor, otherwise construction throws
    // ClassCastException.
    sourceCursorHook = ((DataStoreCursor)ds.table).owner;
    connection = conn;
  }
}
