/*
 * Carries out table-level work for the query layer on one DataStoreConnection, and keeps a singly
 * linked cache of TableObj entries chained through parentTable from cacheHead. The DDL methods
 * check existence through SqlHelp and raise QueryError on a mismatch. Those that open a
 * TableDataSet close it in a finally block. acquireTable hands out table objects, reusing a
 * statement's own cursor or a cached entry where it can. It stamps each entry with the running
 * accessCount and appends new ones with linkEntry. evictUnused later drops stale or old entries,
 * and close empties the cache and detaches the connection.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;

import java.util.Vector;

public class DataStoreModel
{
  /**
   * Locks the table's stream by its name text; no existence check is made here.
   */
  final void lockTable(SqlKeyword paramSqlKeyword)
  {
    this.con.lockTableStream(paramSqlKeyword.toString());
  }
  
  /**
   * paramSqlKeyword names the index and paramSqlKeyword1 the table. A missing table raises error
   * 32, and a false result from SqlHelp.dropIndex raises error 6 with the index name first.
   */
  final void dropIndex(SqlKeyword paramSqlKeyword, SqlKeyword paramSqlKeyword1)
  {
    String str1 = paramSqlKeyword1.toString();
    String str2 = paramSqlKeyword.toString();
    if (!tableExists(str1)) {
      QueryError.raise32(0, str1);
    }
    if (!SqlHelp.dropIndex(this.con, str1, str2)) {
      QueryError.raise6(0, str2, str1);
    }
  }
  
  /**
   * Oldest end of the cache chain; entries are appended at the tail, so walking parentTable visits
   * them in insertion order.
   */
  private TableObj cacheHead;
  /**
   * Width of the recent-use window evictUnused keeps; with accessCount 100 the cutoff ordinal is
   * 36.
   */
  static final int RECENT_WINDOW = 64;
  /**
   * Incremented once per acquireTable call and copied into the ordinal of the entry handed out.
   */
  private int accessCount;
  public DataStoreConnection con;
  
  /**
   * Connects first, then opens the named table with MatrixData.setResolvable(-1) applied before
   * open; the caller owns the open data set.
   */
  private final TableDataSet openDataSet(String paramString)
  {
    ensureConnected();
    TableDataSet localTableDataSet = new TableDataSet();
    localTableDataSet.setStore(this.con);
    localTableDataSet.setStoreName(paramString);
    MatrixData.setResolvable(localTableDataSet, -1);
    localTableDataSet.open();
    return localTableDataSet;
  }
  
  /**
   * Folds the three flags into one option word: paramBoolean1 sets 0xE, paramBoolean3 sets 0x1 and
   * paramBoolean2 sets 0x2. So the first and third flags together give 0xF. A null name or null
   * builder is passed through as null.
   */
  static final SortDescriptor buildSortDescriptor(SqlKeyword paramSqlKeyword, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, ArrayBuilder paramSortSpec1, ArrayBuilder paramSortSpec2)
  {
    int i = 0;
    if (paramBoolean1) {
      i |= 0xE;
    }
    if (paramBoolean3) {
      i |= 0x1;
    }
    if (paramBoolean2) {
      i |= 0x2;
    }
    return new SortDescriptor(paramSqlKeyword == null ? null : paramSqlKeyword.toString(), paramSortSpec1 == null ? null : paramSortSpec1.toStringArray(), paramSortSpec2 == null ? null : paramSortSpec2.toBooleanArray(), null, i);
  }
  
  /**
   * paramObject must be a SortDescriptor. Unknown key columns and an existing index of the same
   * name raise errors before the table is opened, so those errors leave no data set open.
   */
  final void createIndex(SqlKeyword paramSqlKeyword, Object paramObject)
  {
    String str = paramSqlKeyword.toString();
    SortDescriptor localSortDescriptor = (SortDescriptor)paramObject;
    validateColumns(str, localSortDescriptor.getKeys());
    if (indexExists(str, localSortDescriptor.getIndexName())) {
      QueryError.raise56(localSortDescriptor.getIndexName(), str);
    }
    TableDataSet localTableDataSet = new TableDataSet();
    localTableDataSet.setStoreName(str);
    localTableDataSet.setStore(this.con);
    MatrixData.setResolvable(localTableDataSet, -1);
    localTableDataSet.open();
    try
    {
      SqlHelp.createIndex(this.con, localTableDataSet, localSortDescriptor);
    }
    finally
    {
      localTableDataSet.close();
    }
  }
  
  /**
   * Opening through openDataSet also connects the store before the stream is closed and deleted by
   * name.
   */
  final void dropTable(SqlKeyword paramSqlKeyword)
  {
    String str = paramSqlKeyword.toString();
    if (!tableExists(str)) {
      QueryError.raise32(0, str);
    }
    openDataSet(str);
    this.con.closeStream(str);
    this.con.deleteStream(str);
  }
  
  /**
   * Applies changes in a fixed order. First it drops the indexes in paramVector4, clears defaults
   * on the columns named in paramVector2, drops the columns named in paramVector1 and adds
   * paramArrayOfColumn. It then copies defaults from paramArrayOfColumn1 onto the existing columns
   * of the same name. After reopening, it restructures only when the data set reports the need and
   * adds the sorts in paramVector3 last. All four vectors must be non-null; both arrays may be
   * null.
   */
  final void restructureTable(SqlKeyword paramSqlKeyword, Column[] paramArrayOfColumn, Vector paramVector1, Vector paramVector2, Column[] paramArrayOfColumn1, Vector paramVector3, Vector paramVector4)
  {
    TableDataSet localTableDataSet = new TableDataSet();
    localTableDataSet.setStoreName(paramSqlKeyword.toString());
    localTableDataSet.setStore(this.con);
    localTableDataSet.open();
    String str = paramSqlKeyword.toString();
    // Cached entries for this table whose closed flag is clear are closed first, and a closed head
    // is replaced by its successor.
    TableObj localTableObj = this.cacheHead;
    while (localTableObj != null)
    {
      if ((!localTableObj.closed) && (localTableObj.alias.equals(str)))
      {
        localTableObj.close(true);
        if (localTableObj == this.cacheHead) {
          this.cacheHead = localTableObj.parentTable;
        }
        localTableObj = localTableObj.parentTable;
      }
      else
      {
        localTableObj = localTableObj.parentTable;
      }
    }
    try
    {
      int i = paramVector4.size();
      for (int m = 0; m < i; m++) {
        localTableDataSet.dropIndex((SortDescriptor)paramVector4.elementAt(m), null);
      }
      int k = paramVector2.size();
      int j = 0;
      while (j < k)
      {
        String localString = (String)paramVector2.elementAt(j);
        Column localColumn1 = localTableDataSet.getColumn(localString);
        // Edits go through a clone handed to changeColumn at the same ordinal.
        Column localColumn2 = (Column)localColumn1.clone();
        localColumn2.setDefault(null);
        localTableDataSet.changeColumn(localColumn1.getOrdinal(), localColumn2);
        j++;
      }
      j = paramVector1.size();
      for (int m = 0; m < j; m++) {
        localTableDataSet.dropColumn((String)paramVector1.elementAt(m));
      }
      if (paramArrayOfColumn != null) {
        for (int m = 0; m < paramArrayOfColumn.length; m++) {
          localTableDataSet.addColumn(paramArrayOfColumn[m]);
        }
      }
      if (paramArrayOfColumn1 != null) {
        for (int m = 0; m < paramArrayOfColumn1.length; m++)
        {
          Column localObject1 = paramArrayOfColumn1[m];
          Column localObject2 = localTableDataSet.getColumn(localObject1.getColumnName());
          Column localColumn = (Column)localObject2.clone();
          localColumn.setDefault(localObject1.getDefault());
          localTableDataSet.changeColumn(localObject2.getOrdinal(), localColumn);
        }
      }
      localTableDataSet.open();
      if (localTableDataSet.getNeedsRestructure()) {
        localTableDataSet.restructure();
      }
      int m = paramVector3.size();
      for (int n = 0; n < m; n++) {
        localTableDataSet.setSort((SortDescriptor)paramVector3.elementAt(n));
      }
    }
    finally
    {
      localTableDataSet.close();
    }
  }
  
  /**
   * An existing table raises error 41. Columns are set and resolving turned off before the first
   * open, and each descriptor in paramVector, when present, is added as a sort before closing.
   */
  final void createTable(SqlKeyword paramSqlKeyword, Column[] paramArrayOfColumn, Vector paramVector)
  {
    String str = paramSqlKeyword.toString();
    if (tableExists(str)) {
      QueryError.raise41(str);
    }
    TableDataSet localTableDataSet = new TableDataSet();
    localTableDataSet.setStoreName(str);
    localTableDataSet.setStore(this.con);
    localTableDataSet.setColumns(paramArrayOfColumn);
    localTableDataSet.setResolvable(false);
    localTableDataSet.open();
    try
    {
      if (paramVector != null) {
        for (int i = 0; i < paramVector.size(); i++) {
          localTableDataSet.setSort((SortDescriptor)paramVector.elementAt(i));
        }
      }
    }
    finally
    {
      localTableDataSet.close();
    }
  }
  
  /**
   * Reads the table's stored column list; a missing table raises error 32. The first key name with
   * no exact, case-sensitive match raises error 21 naming it, and an empty key array passes
   * unchecked.
   */
  final void validateColumns(String paramString, String[] paramArrayOfString)
  {
    StreamProperties localStreamProperties = SqlHelp.getStreamProperties(this.con, paramString, (short)-32768);
    if (localStreamProperties == null) {
      QueryError.raise32(0, paramString);
    }
    Column[] arrayOfColumn = localStreamProperties.getColumns();
    for (int i = 0; i < paramArrayOfString.length; i++)
    {
      String str = paramArrayOfString[i];
      int j = 0;
      while (j < arrayOfColumn.length)
      {
        if (str.equals(arrayOfColumn[j].getColumnName())) {
          break;
        }
        j++;
      }
      if (j == arrayOfColumn.length) {
        QueryError.raise21(0, str);
      }
    }
  }
  
  /**
   * Passes paramString as both of the first two constructor arguments and adds settings by variant
   * type. Types 12, 16 and 17 get precision and inline size, and 17 also gets its Java class when
   * one is given. Type 10 gets precision and scale, and others get nothing more. A
   * DataSetException is swallowed: thrown by the constructor it leaves null as the result, and
   * thrown by a setter it returns the column as configured so far.
   */
  static Column createColumn(String paramString, ColumnType paramColumnType)
  {
    Object localObject = null;
    try
    {
      localObject = new Column(paramString, paramString, paramColumnType.variantType);
      if ((paramColumnType.variantType == 12) || (paramColumnType.variantType == 16) || (paramColumnType.variantType == 17))
      {
        if ((paramColumnType.variantType == 17) && (paramColumnType.javaType != null)) {
          ((Column)localObject).setJavaClass(paramColumnType.javaType);
        }
        ((Column)localObject).setPrecision(paramColumnType.precision);
        ((Column)localObject).setMaxInline(paramColumnType.inline);
      }
      else if (paramColumnType.variantType == 10)
      {
        ((Column)localObject).setPrecision(paramColumnType.precision);
        ((Column)localObject).setScale(paramColumnType.decimals);
      }
    }
    catch (DataSetException localDataSetException) {}
    return (Column)localObject;
  }
  
  /**
   * Resolves a table reference in one of four ways. If the statement's cursor stack holds the
   * table, it opens a cursor sharing that entry's cursor and carries its result data set over.
   * Otherwise it looks for a cached entry by table name. One from another statement state lends
   * its result data set, row buffer and cursor to a new entry, while one from the same state is
   * re-keyed to paramSqlKeyword2 and returned at once. With no cached entry the table must exist
   * (error 32 at paramInt1) and a fresh cursor is opened.
   */
  final TableObj acquireTable(Attribute paramAttribute, int paramInt1, SqlKeyword paramSqlKeyword1, SqlKeyword paramSqlKeyword2, int paramInt2)
  {
    String str1 = paramSqlKeyword1.toString();
    TableObj localTableObj = null;
    Object localObject1 = null;
    Object localObject2 = null;
    Object localObject3 = null;
    Object localObject4 = null;
    this.accessCount += 1;
    if ((paramAttribute != null) && ((localTableObj = paramAttribute.cursorStack.findTable(paramSqlKeyword1)) != null))
    {
      localObject4 = localTableObj.getResultDataSet();
      if (localObject4 == null) {
        paramAttribute.cursorStack.findTable(paramSqlKeyword1);
      }
      localObject1 = SqlHelp.openCursor(this.con, str1, localTableObj.cursor);
    }
    else
    {
      localTableObj = findCached(str1);
      if (localTableObj == null)
      {
        if (!tableExists(str1)) {
          QueryError.raise32(paramInt1, str1);
        }
        localObject1 = SqlHelp.openCursor(this.con, str1);
        localObject2 = SqlHelp.getDataSetOf((Cursor)localObject1);
      }
      else
      {
        // newGen is called on the shared cursor before reuse on either branch.
        localTableObj.cursor.newGen();
        if (localTableObj.state != paramAttribute.state)
        {
          localObject2 = localTableObj.getResultDataSet();
          localObject3 = localTableObj.getRowBuffer();
          localObject1 = localTableObj.cursor;
        }
        else
        {
          // the cached entry already belongs to this statement: reuse it as is
          localTableObj.closed = true;
          ((HashEntry)localTableObj).key = paramSqlKeyword2;
          localTableObj.assignTable(paramInt2, paramSqlKeyword2);
          if (paramAttribute != null)
          {
            paramAttribute.cursorStack.add(localTableObj, false);
            paramAttribute.tableStack.addEntries(((TableInfo)localTableObj).columns, true);
          }
          localTableObj.ordinal = this.accessCount;
          return localTableObj;
        }
      }
    }
    // One descriptor per cursor column, tagged with the alias keyword, the column index and
    // paramInt2; three columns get indexes 0, 1 and 2.
    Column[] arrayOfColumn = ((Cursor)localObject1).getColumns();
    ColumnDescriptor[] arrayOfColumnDescriptor = new ColumnDescriptor[arrayOfColumn.length];
    for (int j = 0; j < arrayOfColumnDescriptor.length; j++) {
      arrayOfColumnDescriptor[j] = new ColumnDescriptor(paramSqlKeyword2, arrayOfColumn[j], j, paramInt2);
    }
    localTableObj = new TableObj(this.con, paramSqlKeyword2, paramSqlKeyword1, (Cursor)localObject1, (StorageDataSet)localObject2, (DataRow)localObject3, (StorageDataSet)localObject4, arrayOfColumnDescriptor, paramInt2);
    // alias holds the table name rather than paramSqlKeyword2 because findCached and
    // restructureTable compare against table names.
    localTableObj.alias = str1;
    // A null paramAttribute, as findBestRowId passes, leaves the entry without a state and off the
    // statement's stacks.
    if (paramAttribute != null)
    {
      localTableObj.state = paramAttribute.state;
      localTableObj.state.stale = false;
      paramAttribute.tableStack.addEntries(arrayOfColumnDescriptor, true);
      paramAttribute.cursorStack.add(localTableObj, false);
    }
    linkEntry(localTableObj);
    localTableObj.ordinal = this.accessCount;
    return localTableObj;
  }
  
  final boolean indexExists(String paramString1, String paramString2)
  {
    return SqlHelp.indexExists(this.con, paramString1, paramString2);
  }
  
  final boolean tableExists(String paramString)
  {
    return SqlHelp.exists(this.con, paramString, -32768);
  }
  
  final void ensureConnected()
  {
    try
    {
      this.con.open();
    }
    catch (DataSetException localDataSetException)
    {
      QueryError.raise18();
    }
  }
  
  /**
   * Prunes the cache in one pass. Past 2048 accesses, entries whose closed flag is clear get
   * ordinal 0 and accessCount drops to 32, so the cutoff becomes 32 - 64 = -32 and they survive.
   * The pass clears every closed flag and unlinks entries that are invalidated, lack a result data
   * set or fall below the cutoff. For example, with accessCount 200 an entry stamped 130 goes and
   * one stamped 140 stays.
   */
  final void evictUnused()
  {
    TableObj localTableObj1 = this.cacheHead;
    if (this.accessCount > 2048)
    {
      // rebase the access stamps before the counter grows too large
      for (; localTableObj1 != null; localTableObj1 = localTableObj1.parentTable) {
        if (!localTableObj1.closed) {
          localTableObj1.ordinal = 0;
        }
      }
      this.accessCount = 32;
      localTableObj1 = this.cacheHead;
    }
    int i = this.accessCount - RECENT_WINDOW;
    // Last kept entry, used to splice out a dropped successor; while it is null a drop advances
    // cacheHead instead.
    TableObj localTableObj2 = null;
    while (localTableObj1 != null)
    {
      localTableObj1.closed = false;
      if ((localTableObj1.invalidated) || (localTableObj1.getResultDataSet() == null) || (localTableObj1.ordinal < i))
      {
        localTableObj1.close(true);
        localTableObj1 = localTableObj1.parentTable;
        if (localTableObj2 == null) {
          this.cacheHead = localTableObj1;
        } else {
          localTableObj2.parentTable = localTableObj1;
        }
      }
      else
      {
        localTableObj2 = localTableObj1;
        localTableObj1 = localTableObj1.parentTable;
      }
    }
  }
  
  /**
   * Walks to the tail on every append, so appending costs one step per cached entry.
   */
  private final void linkEntry(TableObj paramTableObj)
  {
    paramTableObj.closed = true;
    if (this.cacheHead == null) {
      this.cacheHead = paramTableObj;
    } else {
      for (TableObj localTableObj = this.cacheHead;; localTableObj = localTableObj.parentTable) {
        if (localTableObj.parentTable == null)
        {
          localTableObj.parentTable = paramTableObj;
          return;
        }
      }
    }
  }
  
  /**
   * Prefers the first entry for the table whose closed flag is clear, not invalidated and still
   * holding a result data set. Failing that, it returns the first matching entry with the flag
   * set, or null.
   */
  private final TableObj findCached(String paramString)
  {
    TableObj localTableObj1 = this.cacheHead;
    TableObj localTableObj2 = null;
    while (localTableObj1 != null)
    {
      boolean bool = localTableObj1.alias.equals(paramString);
      if (!localTableObj1.closed)
      {
        if ((bool) && (!localTableObj1.invalidated) && (localTableObj1.getResultDataSet() != null)) {
          return localTableObj1;
        }
      }
      else if ((bool) && (localTableObj2 == null)) {
        localTableObj2 = localTableObj1;
      }
      localTableObj1 = localTableObj1.parentTable;
    }
    return localTableObj2;
  }
  
  /**
   * Returns the first auto-increment column name, or paramString2 when there is none. An uncached
   * table is acquired without a statement, which links it into the cache, so the recursive call
   * finds it. Its closed flag is cleared afterwards.
   */
  public final String findBestRowId(String paramString1, String paramString2)
  {
    TableInfo localTableInfo = findCached(paramString1);
    if (localTableInfo != null)
    {
      ColumnDescriptor[] arrayOfColumnDescriptor = localTableInfo.columns;
      for (int i = 0; i < arrayOfColumnDescriptor.length; i++) {
        if (arrayOfColumnDescriptor[i].column.isAutoIncrement()) {
          return arrayOfColumnDescriptor[i].column.getColumnName();
        }
      }
      return paramString2;
    }
    SqlKeyword localSqlKeyword = SqlKeyword.fromString(paramString1);
    TableObj localTableObj = acquireTable(null, 0, localSqlKeyword, localSqlKeyword, 0);
    String str = findBestRowId(paramString1, paramString2);
    localTableObj.closed = false;
    return str;
  }
  
  /**
   * Prunes, closes every remaining entry and empties the cache; con is null afterwards, so methods
   * that use it cannot run until it is set again.
   */
  public final void close()
  {
    evictUnused();
    for (TableObj localTableObj = this.cacheHead; localTableObj != null; localTableObj = localTableObj.parentTable) {
      localTableObj.close(true);
    }
    this.cacheHead = null;
    this.con = null;
  }
  
  public DataStoreModel(DataStoreConnection paramDataStoreConnection)
  {
    this.con = paramDataStoreConnection;
  }
}
