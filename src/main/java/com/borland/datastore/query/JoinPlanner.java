/*
 * Plans how the rows of a multi-table query are read and joined. addSelectTerm and addHavingTerm
 * group selection terms per table. planIndexSelections then lets chooseIndexCursor pick an index
 * or locate cursor for each table and saves it in indices. buildPlanCursor wraps every table
 * cursor in a MappedCursor and shrinks the slot count step by step: joinByIndex, then repeated
 * joinInMemory, then mergeSortJoin while equi-joins remain, and finally a cross product. Each join
 * folds one slot's mapping into another, updates tableGroups and compacts slots with removeTables,
 * so syncMappingIndexes runs before column descriptors are compared with slot numbers again.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.CursorWrapper;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.datastore.SqlLocateCursor;
import com.borland.datastore.SqlNavCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * tableCount, equiJoins, otherTerms, env and queryPlan are not declared here and are inherited
 * through QueryNode. Slot numbers index cursors, mapping, indexRowEstimates and tableSizes. They
 * start equal to table numbers and drift apart once joins merge slots, which is what tableGroups
 * tracks.
 */
class JoinPlanner extends QueryNode {

  /**
   * Per slot, the estimate chooseIndexCursor recorded: the row count of an index cursor kept
   * alone, 1 for a unique locate cursor, a tenth of the running estimate for a non-unique one, and
   * Integer.MAX_VALUE when nothing was chosen. removeTables moves entries along with their
   * cursors.
   */
  private int[] indexRowEstimates; /* expected number of rows from table */
  /**
   * Set once chooseIndexCursor returns a cursor for any table; only resetPlan clears it.
   */
  protected boolean hasOptimizations;
  /**
   * Set when a key or range bound evaluates to null, or when addSelectTerm gets a null fold for
   * two terms on one column; resetPlan clears it.
   */
  protected boolean isEmptySet;
  /**
   * Rebuilt into this planner by resetPlan, and appended to the caller's list at the end of
   * buildPlanCursor.
   */
  protected Ast completeTerm;
  /**
   * Join terms from addWhereTerm, created on first use; buildPlanCursor binds their ordinals to 0.
   */
  protected ExprList otherJoins;
  /**
   * One ColumnList per slot, starting empty and filled by bindColumn. A join appends the absorbed
   * slot's list to the surviving one and sets the absorbed entry to null; buildPlanCursor sets the
   * whole array to null for a single table.
   */
  protected ColumnList[] mapping;
  /** indexed array of index cursors */
  protected Cursor[] indices;
  /**
   * Working cursor per slot, built by buildPlanCursor. A join leaves null in the absorbed slot
   * until removeTables fills the hole from the end.
   */
  protected Cursor[] cursors;
  /**
   * Cached access cursors per table number, reused by chooseIndexCursor across calls; allocated by
   * planIndexSelections and set to null by closeCursors after each entry is closed.
   */
  protected SqlNavCursor[] selectCursors;
  /**
   * Per-table selection terms from addSelectTerm, at most one per column position;
   * chooseIndexCursor removes the terms it turns into keys.
   */
  protected ExprList[] indexSelections;
  /**
   * Per-table terms from addHavingTerm; like indexSelections they end up in tableFilter, but no
   * index is chosen from them.
   */
  protected ExprList[] otherSelections;
  public MappedCursor planCursor; // the final planned cursor

  /** maps original table numbers to their current cursor slot */
  private int[] tableGroups;

  /**
   * Sizes the per-table arrays from tableCount as it stands after the super call and gives every
   * table an empty column list, so bindColumn can add to any table straight away.
   */
  JoinPlanner(QueryPlan plan, Ast complete) {
    super(plan);
    completeTerm = complete;
    indexRowEstimates = new int[tableCount];
    indices = new Cursor[tableCount];
    mapping = new ColumnList[tableCount];
    for (int i = 0; i < tableCount; i++)
      mapping[i] = new ColumnList(0);
  }

  /**
   * Clears every collected term list and both flags, keeping the list objects, and then has
   * completeTerm build its plan into this planner again.
   */
  final void resetPlan() {
    hasOptimizations = false;
    isEmptySet = false;
    applyTerms(equiJoins);
    applyTerms(otherTerms);
    applyTermArray(indexSelections);
    applyTerms(otherJoins);
    applyTermArray(otherSelections);
    completeTerm.buildPlan(this);
  }

  /**
   * Null-safe clear; the list object is kept for reuse.
   */
  final void applyTerms(ExprList exprList) {
    if (exprList != null)
      exprList.clear();
  }

  /**
   * Clears each non-null list in the array, leaving the array and its null entries in place.
   */
  final void applyTermArray(ExprList[] exprList) {
    if (exprList != null)
      for (int i = 0; i < exprList.length; ++i)
        if (exprList[i] != null)
          exprList[i].clear();
  }

  /**
   * Closes every cached select cursor and then the plan cursor, setting both fields to null so a
   * second call closes nothing twice and planIndexSelections allocates a fresh cache.
   */
  final void closeCursors() {
    if (selectCursors != null) {
      for (int i = 0; i < selectCursors.length; ++i)
        if (selectCursors[i] != null)
          selectCursors[i].closeCached();
      selectCursors = null;
    }
    if (planCursor != null) {
      planCursor.close();
      planCursor = null;
    }
  }

  /**
   * Removes from exprList the terms at the given positions. chooseIndexCursor passes the select
   * cursor's exprIndexes, so terms now served as keys no longer show up in tableFilter.
   */
  private final void applyKeyOrdinals(ExprList exprList, int[] assignments) {
    exprList.removeIndices(assignments);
  }

  /**
   * Loads the locate keys from the terms the cursor recorded in exprIndexes, walking them in order
   * until locateValues is full. Each comparison's right operand is evaluated, its value copied
   * into the next key slot, and the column's position stored in the matching locateOrdinals entry.
   * A term that is not a comparison takes no slot: with exprIndexes {0, 2, 4}, two key slots and a
   * non-comparison at 2, terms 0 and 4 fill slots 0 and 1.
   */
  private void fillLocateKeys(SqlLocateCursor cursor, ExprList exprList) {
    RowVariant[] keyValues = cursor.locateValues;
    int[] termPositions = cursor.exprIndexes;
    int[] locateOrdinals = cursor.locateOrdinals;
    int keyCount = keyValues.length;
    int keysFilled = 0;
    for (int j = 0; j < termPositions.length && keysFilled < keyCount; ++j) {
      Ast termNode = exprList.items[termPositions[j]];
      EquiTerm eq = termNode.asComparison();
      if (eq != null) {
        eq.right.evaluate(env);
        if (env.topValue.isNull()) // then predicate always false for this join
          isEmptySet = true;
        RowVariant key;
        // A key slot's RowVariant is made once, with the type of the first value placed in it, and
        // is overwritten in place on every later call.
        if (keyValues[keysFilled] == null) {
          keyValues[keysFilled] = key = new RowVariant(env.topValue.getType());
        }
        else
          key = keyValues[keysFilled];
        locateOrdinals[keysFilled] = eq.getColumnRefOperand().columnObj.position;
        key.setVariant(env.topValue);
        keysFilled++;
      }
    }
  }

  /**
   * Counts distinct column positions among terms that have a value expression and a column
   * reference; a term repeating an earlier position is not counted again. Terms on positions 3, 5,
   * 3 give 2; an empty list gives 0. chooseIndexCursor applies the same rule when it builds
   * exprIndexes, so the two must stay in step.
   */
  private final int countUniqueKeys(ExprList exprList) {
    int keyCount = 0;
    for (int i = 0; i < exprList.size; i++) {
      Ast termNode = exprList.items[i];
      if (termNode.getValueExpr() != null) {
        ColumnRef left = termNode.getColumnRefOperand();
        if (left != null) {
          boolean isUnique = true;
          for (int j = 0; j < i; ++j) {
            if (exprList.items[j].getValueExpr() != null) {
              ColumnRef priorLeft = exprList.items[j].getColumnRefOperand();
              if (priorLeft != null && priorLeft.columnObj.position == left.columnObj.position) {
                isUnique = false;
                break;
              }
            }
          }
          if (isUnique)
            ++keyCount;
        }
      }
    }
    return keyCount;
  }

  /**
   * Chooses the access cursor for one table's selection terms and records it in indices and
   * indexRowEstimates by table number. It first reuses the cached select cursor, refreshing its
   * keys. If goodRange rejects that or nothing is cached, it tries an mkIRCursor cursor through
   * bindRowIdKey and then findBestIndex. The index is kept alone for isIR cursors, tables over 100
   * rows, or terms with no unique key column; otherwise a locate cursor over the unique key
   * columns is made or reused. Terms turned into keys leave exprList, and null is returned when
   * nothing applies.
   */
  private Cursor chooseIndexCursor(int tableNumber, Cursor cursor,
                                   ExprList exprList, boolean firstTime) {
    Cursor result = null;
    // Stays at Integer.MAX_VALUE unless a cursor is chosen below.
    int estRows = Integer.MAX_VALUE;
    SqlLocateCursor locateCursor = null;
    SqlIndexCursor indexCursor = null;
    SqlNavCursor selectCursor = null;

    selectCursor = selectCursors[tableNumber];
    if (selectCursor != null)
      indexCursor = selectCursor.sqlIndexCursor();
    // reuse the cached select cursor if it is unique or uses a single comparison
    if (selectCursor != null &&
        (selectCursor.isUnique ||
         indexCursor != null && indexCursor.compareCount <= 1)) {
      // One key is assumed for the goodRange check on the isIR and locate paths; plain index use
      // replaces it with the cursor's key term count.
      int keyCount = 1;
      if (selectCursor.isIR) {
        // Refreshes keyValues from the matching term's current value.
        bindRowIdKey(exprList);
      }
      else {
        locateCursor = selectCursor.sqlLocateCursor();
        if (locateCursor != null) {
          fillLocateKeys(locateCursor, exprList);
        }
        else { // normal index use
          // Term i of the cursor's key sets lower bound slot i and upper bound slot keyCount + i
          // of keyValues.
          keyCount = indexCursor.exprIndexes.length;
          for (int i = 0; i < keyCount; ++i)
            setKeyBounds(
                exprList.items[indexCursor.exprIndexes[i]], i, keyCount, indexCursor.isUnique
                );
        }
      }
      // A reused cursor whose new key range goodRange rejects is closed and dropped from the
      // cache, so the search below starts from scratch.
      if (locateCursor == null &&
          !env.sqlHelp.goodRange(indexCursor, keyValues, keyCount)) {
        indexCursor.closeCached();
        selectCursors[tableNumber] = null;
        if (indexCursor == selectCursor)
          selectCursor = null;
        indexCursor = null;
      }
    }

    // A new cursor is looked for unless a unique locate cursor was reused.
    if (indexCursor == null && (locateCursor == null || !locateCursor.isUnique)) {
      if (bindRowIdKey(exprList)) {
        // A key from bindRowIdKey gives a single lower and upper value, and the cursor is marked
        // unique with a match count of 1.
        indexCursor = env.sqlHelp.mkIRCursor(cursor, keyValues);
        indexCursor.isUnique = true;
        indexCursor.isIR = true;
        indexCursor.matchCount = 1;
      }
      else {
        StorageDataSet ds = SqlHelp.getDataSet(cursor);
        // The data set is opened before its indexes are read.
        ds.open();
        DirectIndex[] indices = MatrixData.getData(ds).getIndices();
        if (indices != null) {
          // Three passes: sort option mask 14, then 2, then 0 with sortPresent false; the first
          // that returns a cursor wins. A non-zero mask makes findBestIndex build unique cursors
          // only, while 0 lets it build a compare cursor.
          indexCursor = findBestIndex(cursor, ds, indices, exprList,
                                      firstTime, 14, true);
          if (indexCursor == null) {
            indexCursor = findBestIndex(cursor, ds, indices, exprList,
                                        firstTime, 2, true);
            if (indexCursor == null) {
              indexCursor = findBestIndex(cursor, ds, indices, exprList,
                                          firstTime, 0, false);
            }
          }
        }
      }
    }

    // sync up select and index cursors in case indexCursor is non-null

    if (indexCursor != null) {
      // An index cursor replaces any reused select cursor, so the fields set below apply to it.
      selectCursor = indexCursor;
    }
    if (selectCursor != null) {
      // A row count below 1 marks the chosen cursor empty.
      selectCursor.isEmpty = (selectCursor.getRowCount() < 1);
    }

    int keyCount = 0;
    boolean createLocate = false;
    if (indexCursor != null) {
      // The index is kept alone for isIR cursors, for tables over 100 rows, or when no unique key
      // column exists. countUniqueKeys runs only when the first two tests fail, and a positive
      // count skips this branch and leads to the locate cursor below.
      if (indexCursor.isIR || cursor.getRowCount() > 100
          || (keyCount = countUniqueKeys(exprList)) < 1) {
        keyCount = 0; // ensure use only of index
        // Without recorded terms, the key prefix that findBestIndex or bindRowIdKey left in
        // keyColumnIndexes is copied, so applyKeyOrdinals removes those terms.
        if (selectCursor.exprIndexes == null) {
          selectCursor.exprIndexes = new int[keyPrefixLength];
          for (int i = 0; i < keyPrefixLength; ++i)
            selectCursor.exprIndexes[i] = keyColumnIndexes[i];
        }
        // A locate cursor left over from reuse is closed because the index now serves alone.
        if (locateCursor != null) {
          locateCursor.closeCached();
          locateCursor = null;
        }
        result = indexCursor;
        estRows = result.getRowCount();
        selectCursors[tableNumber] = indexCursor;
      }
    }
    else {
      // With no index at all, a locate cursor on the unique key columns is the only option left.
      keyCount = countUniqueKeys(exprList);
    }

    if (keyCount > 0) {  // locate on the unique keys instead
      if (keyCount > 0) {
        if (selectCursor != null) {
          locateCursor = selectCursor.sqlLocateCursor();
        }
        else {
          locateCursor = null;
        }
        // No reusable locate cursor exists, so a new one is made with keyCount empty key slots and
        // cached for the table. It takes over the index cursor's isUnique and isEmpty before that
        // cursor is closed.
        if (locateCursor == null) {
          createLocate = true;
          locateCursor = env.sqlHelp.createLocateCursor(cursor,
                                                       new int[keyCount], new RowVariant[keyCount]
                                                       );
          selectCursors[tableNumber] = locateCursor;
          if (indexCursor != null) {
            locateCursor.isUnique = indexCursor.isUnique;
            locateCursor.isEmpty = indexCursor.isEmpty;
            indexCursor.closeCached();
          }
          selectCursor = locateCursor;
          // record the positions of the first term for each distinct key column
          selectCursor.exprIndexes = new int[keyCount];
          // Same distinct-position rule as countUniqueKeys, so exactly keyCount entries are
          // written; terms on positions 3, 5, 3 at items 0, 1, 2 give exprIndexes {0, 1}.
          int keyIndex = -1;
          for (int i = 0; i < exprList.size; i++) {
            Ast left = exprList.items[i];
            if (left.getValueExpr() != null) {
              ColumnRef leftRef = left.getColumnRefOperand();
              if (leftRef != null) {
                for (int j = 0; j < i; ++j) {
                  Ast nodej = exprList.items[j];
                  if (nodej.getValueExpr() != null) {
                    ColumnRef leftRefj = nodej.getColumnRefOperand();
                    if (leftRefj != null && leftRefj.columnObj.position == leftRef.columnObj.position) {
                      left = null;
                      break;
                    }
                  }
                }
                if (left != null)
                  selectCursor.exprIndexes[++keyIndex] = i;
              }
            }
          }
        }
        // Keys are refilled on each call, for new and reused locate cursors alike.
        fillLocateKeys(locateCursor, exprList);
      }
      if (locateCursor != null) {
        // A unique locate returns one row; otherwise the estimate is cut by ten. estRows is still
        // Integer.MAX_VALUE whenever this path runs, so a non-unique locate records 214748364.
        if (locateCursor.isUnique) {
          estRows = 1;
        }
        else {
          estRows = estRows / 10;
        }
        if (createLocate == true) {
          // Only a newly made locate cursor is initialised; a reused one keeps its state.
          locateCursor.init();
        }
        result = locateCursor;
      }
    }
    // Terms the chosen cursor evaluates are dropped from the table's selection list.
    if (selectCursor != null && selectCursor.exprIndexes != null) {
      applyKeyOrdinals(exprList, selectCursor.exprIndexes);
    }
    // Recorded by table number even when result is null, so a later call can replace an earlier
    // choice.
    indices[tableNumber] = result;
    indexRowEstimates[tableNumber] = estRows;
    if (result != null)
      hasOptimizations = true;
    return result;
  }

  /**
   * Looks for a term on a pseudo or auto-increment column and turns it into a one-column key. The
   * term position goes into slot 0 of both index arrays, its value becomes both keyValues[0] and
   * keyValues[1], and keyPrefixLength becomes 1. Every term is scanned and each match overwrites
   * the last, so the last such term wins. Returns whether any term matched; the arrays are
   * untouched when none did.
   */
  private final boolean bindRowIdKey(ExprList exprList) {
    boolean result = false;
    for (int i = 0; i < exprList.size; i++) {
      ColumnRef leftRef = exprList.items[i].getColumnRefOperand();
      if (leftRef.isPseudoColumn() || leftRef.isAutoIncrement()) {
        // A request for 1 is raised to 5, so keyValues has at least 10 slots.
        ensureKeyCapacity(1);
        keyTermIndexes[0] = i; // because key is first here
        keyColumnIndexes[0] = i; // because key is first here
        keyPrefixLength = 1;
        exprList.items[i].asComparison().right.evaluate(env);
        setKeyValue(0, env.topValue);
        setKeyValue(1, env.topValue);
        result = true;
      }
    }
    return result;
  }

  /**
   * For each table with selection terms, asks chooseIndexCursor for a cursor on the table's own
   * cursor, passing true as its firstTime flag; the choice lands in indices and indexRowEstimates.
   */
  final void planIndexSelections(EvalContext env) {
    Cursor cursor;
    if (indexSelections != null) {
      // The cache is made once and kept across calls until closeCursors drops it.
      if (selectCursors == null)
        selectCursors = new SqlNavCursor[indexSelections.length];
      for (int i = 0; i < indexSelections.length; ++i) {
        ExprList exprList = indexSelections[i];
        if (exprList != null) {
          cursor = queryPlan.getTableCursor(i);
          cursor = chooseIndexCursor(i, cursor, exprList, true);
        }
      }
    }
  }

  /**
   * Writes one key column's bounds into keyValues: lower bound at whichBound, upper at boundCount
   * + whichBound; with boundCount 2 and whichBound 1, slots 1 and 3 are set. A comparison sets one
   * or both bounds from its right operand according to its symbol, giving the other the null
   * variant. A range term evaluates its lower and upper expressions into the two slots. Any null
   * bound sets isEmptySet.
   */
  private void setKeyBounds(Ast expr, int whichBound, int boundCount,
                            boolean doDups) {
    BinaryNode exprn = expr.asComparison();
    RangeTerm exprrt = expr.asRangeTerm();
    if (exprn != null) {
      exprn.right.evaluate(env);
      if (env.topValue.isNull()) // then predicate always false for this join
        isEmptySet = true;
      switch (exprn.symbol) {
        case 25:
        case 26:
          setKeyValue(whichBound, Variant.nullVariant);
          setKeyValue(boundCount + whichBound, env.topValue);
          break;
        case 27:
          setKeyValue(whichBound, env.topValue);
          // With doDups the upper slot is not written and keeps whatever an earlier key left
          // there.
          if (!doDups)
            setKeyValue(boundCount + whichBound, env.topValue);
          break;
        case 28:
        case 29:
          setKeyValue(whichBound, env.topValue);
          setKeyValue(boundCount + whichBound, Variant.nullVariant);
          break;
        // Any other symbol is rejected through QueryError.
        default:
          QueryError.raise31();
      }
    }
    else { // range term
      exprrt.lower.evaluate(env);
      if (env.topValue.isNull()) // then predicate always false for this join
        isEmptySet = true;
      setKeyValue(whichBound, env.topValue);
      exprrt.upper.evaluate(env);
      if (env.topValue.isNull()) // then predicate always false for this join
        isEmptySet = true;
      setKeyValue(boundCount + whichBound, env.topValue);
    }
  }

  /**
   * Lower bounds occupy the first part of keyValues and upper bounds start at the bound count;
   * setKeyValue reuses the Variant objects.
   */
  private Variant keyValues[];
  /**
   * Term position that matched each key column of the index findBestIndex is trying.
   */
  private int keyTermIndexes[];
  /**
   * Term positions of the best key prefix found so far; chooseIndexCursor copies them into
   * exprIndexes.
   */
  private int keyColumnIndexes[];
  /**
   * Length of that best prefix; findBestIndex resets it to 0 before scanning and bindRowIdKey sets
   * it to 1.
   */
  private int keyPrefixLength;

  /**
   * Allocates a slot's Variant on first use and overwrites it through setVariant after that; the
   * slot must lie within keyValues.
   */
  private void setKeyValue(int index, Variant keyValue) {
    if (keyValues[index] == null)
      keyValues[index] = new Variant();
    keyValues[index].setVariant(keyValue);
  }

  /** Ensures the key arrays hold at least the given capacity (at least 5);
   * keyValues is reallocated with twice that capacity. Existing key values are
   * not preserved; keyColumnIndexes keeps its entries.
   */
  private void ensureKeyCapacity(int capacity) {
    // A request for 3 becomes 5, giving 10 key value slots and 5 entries in each index array.
    if (capacity < 5)
      capacity = 5;
    if (keyValues == null || capacity > keyValues.length) {
      // keyValues holds twice the capacity because each key column needs a lower and an upper
      // slot.
      keyValues = new Variant[capacity * 2];
      keyTermIndexes = new int[capacity];
      int[] oldColumnIndexes = keyColumnIndexes;
      keyColumnIndexes = new int[capacity];
      if (oldColumnIndexes != null)
        System.arraycopy(oldColumnIndexes, 0, keyColumnIndexes, 0, oldColumnIndexes.length);
    }
  }

  /**
   * Scans every index whose sort options include all bits of sortOptionsMask (any index when the
   * mask is 0), whose visible and invisible masks are 14 and 17, and which has no row filter
   * listener. For each, it matches the index keys in order against terms on a same-named column
   * and fills key bounds. A full match makes a unique cursor when the mask is non-zero, and a
   * compare cursor from the first key's term when it is 0. Returns the last cursor adopted, or
   * null.
   */
  private SqlIndexCursor findBestIndex(Cursor tableCursor,
                                       StorageDataSet ds,
                                       DirectIndex[] indices,
                                       ExprList exprList,
                                       boolean caseInsensitive,
                                       int sortOptionsMask,
                                       boolean sortPresent) {
    boolean gotIndex = true;
    String[] keys;
    int chosenIndex = 0;
    SqlIndexCursor bestCursor = null;
    CursorWrapper bestWrapper = null;
    Column column;
    SqlIndexCursor indexCursor = null;
    int keyCount = 0;
    // doDups goes to setKeyBounds, where for symbol 27 it leaves the upper slot unwritten.
    boolean doDups = (sortOptionsMask != 0);
    // Reset on every call; it is set again only when a cursor is adopted.
    keyPrefixLength = 0;
    for (int i = 0; i < indices.length; ++i) {
      DirectIndex curIndex = indices[i];
      SortDescriptor sort = curIndex.getSort();
      if (
        ( (sort.getOptions() & sortOptionsMask) == sortOptionsMask
          || sortOptionsMask == 0) &&
          curIndex.getVisibleMask() == 14 &&
          curIndex.getInvisibleMask() == 17 &&
          curIndex.getRowFilterListener() == null) {
        keys = sort.getKeys();
        // Room for twice the key count, giving keyValues four slots per key, more than the two per
        // key that setKeyBounds writes.
        ensureKeyCapacity(keys.length * 2);
        // assumes at most 1 order-by item per column for a given index
        for (keyCount = 0, gotIndex = true;
             gotIndex == true && keyCount < keys.length;
             ++keyCount) {
          gotIndex = false;
          for (int j = 0; j < exprList.size; ++j) {
            column = exprList.items[j].getColumnRefOperand().columnObj.column;
            Ast expr = exprList.items[j];
            boolean present = (expr.getValueExpr() != null);
            // ... stopping when we find one we can use
            if (column.getColumnName().equalsIgnoreCase(keys[keyCount]) &&
                (column.getDataType() != Variant.STRING
                 ||
                 caseInsensitive != sort.isCaseInsensitive()) &&
                (!sortPresent || present) &&
                (keyCount == 0 || present)) {
              // The first term passing the tests is taken for this key. A STRING column counts
              // only when caseInsensitive differs from the index's own setting. After the first
              // key, or whenever sortPresent is set, the term must have a value expression.
              gotIndex = true;
              keyTermIndexes[keyCount] = j;
              setKeyBounds(expr, keyCount, keys.length, doDups);
              break;
            }
          }
        }
        // The key loop ends one step past the last key it tried, so gotIndex is still true here
        // only if every key found a term. Keys {A, B} with a term on A alone end with gotIndex
        // false and keyCount 2, and the index is passed over.
        if (gotIndex && keyCount > 0) {
          if (doDups) {
            if (keyCount == keys.length) {
              indexCursor = env.sqlHelp.mkUniqueCursor(curIndex, keyValues, keyCount);
              indexCursor.isUnique = true;
            }
          }
          else {
            // chosenIndex counts compare cursors built and becomes the result's compareCount.
            ++chosenIndex;
            // The first key's term decides the open and closed ends handed to compareCursor.
            Ast expression = exprList.items[keyTermIndexes[0]];

            BinaryNode n = expression.asComparison();
            RangeTerm r = expression.asRangeTerm();
            if (r != null) {
              indexCursor = env.sqlHelp.compareCursor(tableCursor, curIndex, bestCursor,
                                                     keyValues, keys.length, keyCount,
                                                     r.isLowerOpen(), r.isUpperOpen()
                  );
            }
            else if (n != null) {
              // Symbols 26, 27 and 28 set lessFlag, both flags, or greatFlag; any other symbol
              // leaves both false. The flags reach compareCursor with greatFlag first.
              boolean lessFlag = false;
              boolean greatFlag = false;
              switch (n.symbol) {
                case 26:
                  lessFlag = true;
                  break;
                case 27:
                  lessFlag = true;
                  greatFlag = true;
                  break;
                case 28:
                  greatFlag = true;
                  break;
                default:
                  break;
              }
              indexCursor = env.sqlHelp.compareCursor(tableCursor,
                                                     curIndex,
                                                     bestCursor,
                                                     keyValues,
                                                     keys.length,
                                                     keyCount,
                                                     greatFlag, lessFlag);
            }
          }

          // compareCursor receives the current best, and its result is adopted only when it is a
          // different cursor or wraps a different indexCursor; the adopted key prefix is then
          // recorded.
          if (indexCursor != bestCursor ||
              (indexCursor != null && indexCursor.indexCursor != bestWrapper)) {
            bestCursor = indexCursor;
            bestWrapper = bestCursor.indexCursor;

            keyPrefixLength = keyCount;
            for (int j = 0; j < keyCount; ++j)
              keyColumnIndexes[j] = keyTermIndexes[j];
          }
        }
      }
    }
    // compareCount is the number of compare cursors built during the scan and matchCount the
    // adopted key prefix length.
    if (bestCursor != null) {
      bestCursor.compareCount = chosenIndex;
      bestCursor.matchCount = keyPrefixLength;
    }
    return bestCursor;
  }

  static void linkCursors(Cursor cursor1, Cursor cursor2) {
  }

  static void linkCursorArray(Cursor nestedCursor, Cursor[] cursorArray) {
  }

  static void sortCursorStub(Cursor inputCursor, Cursor outputCursor, SortDescriptor pass, Column[] tableColumns, int[] keyColumns) {
  }

  static void linkCursorsWithKeys(Cursor mergeCursor, Cursor[] cursorArray, int[] indexOrder, int[] sortOrder) {
  }

  static void joinCursorsStub(Cursor inputCursor1, Cursor inputCursor2, Cursor outputCursor, int someCount, boolean flag1, boolean flag2, int[] indexOrder, int[] sortOrder) {
  }

  static void joinCursorsByCount(Cursor inputCursor1, Cursor inputCursor2, Cursor outputCursor, int someCount) {
  }

  static void releaseCursor(Cursor cursor) {
  }

  static void checkCursorName(String str, Cursor cursor) {
  }

  static void linkPlanners(Ast[] args, JoinPlanner[] planners) {
  }

  private final void clearAsts(Ast[] asts) {
  }

  private final void clearTerms(ExprList exprList) {
  }

  private final void bindAstValues(Ast[] asts, Object[] keys) {
  }

  /**
   * ANDs two terms, returning the other one when either is null and null when both are.
   */
  private Ast combineTerms(Ast argLeft, Ast argRight) {
    if (argRight == null)
      return argLeft;
    if (argLeft == null)
      return argRight;
    return env.plan.newAnd(0, argLeft, argRight);
  }

  /**
   * Builds a left-deep AND: first F with terms a and b gives (F AND a) AND b; without F it gives a
   * AND b. A null or empty list returns first unchanged.
   */
  private Ast andTerms(ExprList terms, Ast first) {
    if (terms == null || terms.size == 0)
      return first;
    Ast result;
    if (first == null)
      result = terms.items[0];
    else
      result = env.plan.newAnd(0, first, terms.items[0]);
    for (int i = 1; i < terms.size; ++i) // add other terms
      result = env.plan.newAnd(0, result, terms.items[i]);
    return result;
  }

  /**
   * Drops the last removeTabCount slots by moving each live cursor there into the lowest null
   * slot, along with its estimate, mapping, size and tableGroups entries, then lowers tableCount.
   * Callers must have emptied that many slots first. With three slots and slot 1 absorbed by a
   * join, removeTables(1) moves slot 2 into slot 1 and leaves two slots; if slot 2 itself was
   * absorbed, nothing moves.
   */
  private final void removeTables(int removeTabCount) {
    int moveIndex = -1;
    for (int i = tableCount - removeTabCount; i < tableCount; ++i) {
      if (cursors[i] != null) {
        // moveIndex carries over between moves, so successive live cursors fill successive holes.
        while (cursors[++moveIndex] != null) {}
        cursors[moveIndex] = cursors[i];
        indexRowEstimates[moveIndex] = indexRowEstimates[i];
        mapping[moveIndex] = mapping[i];
        cursors[i] = null;
        mapping[i] = null;
        indexRowEstimates[i] = 0;
        if (tableSizes != null) {
          tableSizes[moveIndex] = tableSizes[i];
          tableSizes[i] = 0;
        }
        // Original tables that pointed at the moved slot follow it.
        if (tableGroups != null) {
          for (int j = 0; j < tableGroups.length; ++j)
            if (tableGroups[j] == i)
              tableGroups[j] = moveIndex;
        }
      }
    }
    tableCount -= removeTabCount;
  }

  /**
   * Copies the non-null columns in order into an array shorter by nullCount, which must equal the
   * number of nulls: [a, null, c] with 1 gives [a, c].
   */
  private final Column[] compactColumns(Column[] columns, int nullCount) {
    Column[] result = new Column[columns.length - nullCount];
    int compactIndex = -1;
    for (int i = 0; i < columns.length; ++i) {
      if (columns[i] != null)
        result[++compactIndex] = columns[i];
    }
    return result;
  }

  /**
   * Removes from equiJoins every term whose two columns' index fields both equal tableNumber and
   * returns them ANDed, or null when there are none. Such terms no longer link two slots, so
   * callers apply them as a filter. syncMappingIndexes runs before the index fields are compared.
   */
  private final Ast extractEquiJoins(EvalContext env, int tableNumber) {
    syncMappingIndexes();
    Ast joinTerms = null;
    for (int i = 0; i < equiJoins.size; ++i) {
      Ast expr = equiJoins.items[i];
      if (expr != null) {
        BinaryNode n = expr.asComparison();
        ColumnDescriptor leftRef = n.left.asColumnRef().columnObj;
        ColumnDescriptor rightRef = n.right.asColumnRef().columnObj;
        int leftRefMap = leftRef.index;
        int rightRefMap = rightRef.index;
        if (leftRefMap == tableNumber && rightRefMap == tableNumber) {
          equiJoins.items[i] = null;
          joinTerms = combineTerms(joinTerms, n);
        }
      }
    }
    return joinTerms;
  }

  /**
   * Matches each index key, in order, to the first term whose column on the chosen side (left
   * operands when leftCond is set) has the same name, ignoring case, and returns the matches
   * aligned with keys. Returns null if any key has no term, and also as soon as it examines a
   * STRING column while caseInsensitive is false.
   */
  private final Ast[] matchIndexKeys(StorageDataSet ds, String[] keys,
                                     Ast[] terms, boolean leftCond,
                                     boolean caseInsensitive) {
    Ast[] result = null;
    for (int i = 0; i < keys.length; ++i) {
      int j;
      for (j = 0; j < terms.length; ++j) {
        if (terms[j] != null) {
          BinaryNode eq = terms[j].asComparison();
          Column col = ds.getColumn((leftCond ? eq.left : eq.right).asColumnRef().columnObj.position);
          if (!caseInsensitive && col.getDataType() == Variant.STRING)
            return null;
          if (col.getColumnName().equalsIgnoreCase(keys[i])) {
            if (result == null)
              result = new Ast[keys.length];
            result[i] = terms[j];
            break;
          }
        }
      }
      if (j >= terms.length)
        return null;
    }
    return result;
  }

  /**
   * Makes a join cursor that looks rows of c up through an index. If any term's column on the
   * chosen side has a negative position, a cursor over that one term is returned at once.
   * Otherwise every eligible index with between 1 and args.length keys is matched through
   * matchIndexKeys, and the index matching the most keys wins, the earlier one on ties. Any
   * exception during the search yields null.
   */
  private SqlIndexCursor joinIndexCursor(Cursor c, Ast[] args,
                                         boolean left, boolean compatible,
                                         boolean inOrder, boolean caseInsensitive) {
    try {
      for (int i = 0; i < args.length; ++i) {
        if (args[i] == null)
          continue;
        BinaryNode eq = args[i].asComparison();
        int ord = (left ? eq.left : eq.right).asColumnRef().columnObj.position;
        if (ord < 0)
          return env.sqlHelp.mkJoinCursor(c, new Ast[] { args[i] });
      }
      StorageDataSet ds = SqlHelp.getDataSet(c);
      DirectIndex[] indices = MatrixData.getData(ds).getIndices();
      DirectIndex bestIndex = null;
      if (indices == null)
        return null;
      Ast[] best = null;
      Ast[] matches;
      String[] keys;
      for (int i = 0; i < indices.length; ++i) {
        DirectIndex index = indices[i];
        if (index.getVisibleMask() != 14
            ||
            index.getInvisibleMask() != 17 ||
            index.getRowFilterListener() != null) {
          continue;
        }
        SortDescriptor sort = index.getSort();
        keys = sort.getKeys();
        // True when the caller's flag differs from the index's own setting. joinIndexFromTable
        // passes true, so a case-insensitive index yields false, and matchIndexKeys then returns
        // null as soon as it meets a STRING column.
        boolean caseSensitive = caseInsensitive != sort.isCaseInsensitive();
        if (keys.length <= 0 || keys.length > args.length)
          continue;
        matches = matchIndexKeys(ds, keys, args, left, caseSensitive);
        if (matches != null && (best == null || matches.length > best.length)) {
          best = matches;
          bestIndex = index;
        }
      }
      if (bestIndex == null)
        return null;
      boolean inverted = bestIndex.isInverted();
      if (inverted) {
        boolean swap = compatible;
        compatible = inOrder;
        inOrder = swap;
      }
      // The index's inverted flag is passed on with the matched terms.
      return env.sqlHelp.mkJoinCursor(c, best, bestIndex, inverted);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Tries an index join into c, which must be a MappedCursor over a table. Terms whose column on
   * the chosen side is not in the mapped cursor are set to null in the caller's array, and at
   * least one must remain. The link cursor's estimate shifted right by 4 is compared with c's: a
   * link estimate of 1600 gives 100, so c must estimate at least 100 rows for the index to be
   * tried.
   */
  private final SqlIndexCursor joinIndexFromTable(EvalContext env, Cursor c,
                                                  Ast[] args,
                                                  boolean left, Cursor link) {
    if (! (c instanceof MappedCursor))
      return null;
    MappedCursor map = (MappedCursor) c;
    Cursor base = map.getSource();
    if (!base.isTable())
      return null;
    int matches = 0;
    for (int i = 0; i < args.length; ++i) {
      if (args[i] == null)
        continue;
      BinaryNode eq = args[i].asComparison();
      if (!map.hasColumn((left ? eq.left : eq.right).asColumnRef().columnObj.position))
        args[i] = null;
      else
        ++matches;
    }
    if (matches < 1)
      return null;
    // if the linked rows exceed 16x the estimated rows of this table, don't
    // use the join index
    int linkset = link.getEstimatedRowCount() >> 4;
    if (linkset > c.getEstimatedRowCount())
      return null;

    // The lookup runs on the base table, with the compatible, in-order and case flags all true.
    return joinIndexCursor(base, args, left, true, true, true);
  }

  /**
   * Joins slot pairs through an index wherever an equi-join allows it. For each live term it
   * gathers later terms between columns with the same columnIndex values and tries an index on
   * either side. The right side is used unless only the left works or the left table estimates
   * more rows. The probing cursor and the index form an index-join cursor, which is mapped,
   * filtered by terms now inside the merged slot, and materialized into the indexed side's slot;
   * the other slot is removed.
   */
  private final void joinByIndex() {
    syncMappingIndexes();

    int tableNo1;
    int tableNo2;

    Cursor tabCursor1;
    Cursor tabCursor2;

    if (tableGroups == null)
      initTableMap();
    for (int i = 0; i < equiJoins.size; ++i) {
      Ast middle = equiJoins.items[i];
      if (middle == null)
        continue;
      BinaryNode eq1 = middle.asComparison();
      ColumnDescriptor col1Ref = eq1.left.asColumnRef().columnObj;
      ColumnDescriptor col2Ref = eq1.right.asColumnRef().columnObj;

      // columnIndex picks the original table through tableGroups, so tables merged by earlier
      // joins resolve to their shared slot.
      tableNo1 = tableGroups[col1Ref.columnIndex];
      tableNo2 = tableGroups[col2Ref.columnIndex];

      tabCursor1 = cursors[tableNo1];
      tabCursor2 = cursors[tableNo2];

      // A term whose slots were already emptied is skipped.
      if (tabCursor1 == null || tabCursor2 == null)
        continue;
      Ast[] joins = new Ast[equiJoins.size];
      joins[i] = eq1;
      for (int j = i + 1; j < equiJoins.size; ++j) {
        Ast term = equiJoins.items[j];
        if (term == null)
          continue;
        EquiTerm eq = term.asComparison();
        ColumnDescriptor left = eq.left.asColumnRef().columnObj;
        ColumnDescriptor right = eq.right.asColumnRef().columnObj;
        // A term written the other way round is turned in place so its left operand matches
        // col1Ref's side.
        if (left.columnIndex == col2Ref.columnIndex) { // might be in reverse
          eq.swapOperands();
          left = eq.left.asColumnRef().columnObj;
          right = eq.right.asColumnRef().columnObj;
        }
        if (col1Ref.columnIndex == left.columnIndex && col2Ref.columnIndex == right.columnIndex) {
          joins[j] = eq;
        }
      }
      equiJoins.items[i].asComparison();
      SqlIndexCursor base1 = joinIndexFromTable(env, tabCursor1, joins, true, tabCursor2);
      SqlIndexCursor base2 = joinIndexFromTable(env, tabCursor2, joins, false, tabCursor1);
      boolean eqLeft = true;
      // When the left table's index is used, the two sides are swapped so tabCursor2 is always the
      // indexed side, and eqLeft records the swap.
      if (base1 != null && (base2 == null ||
                            tabCursor1.getEstimatedRowCount() > tabCursor2.getEstimatedRowCount())) {
        Cursor tempCursor = tabCursor1;
        tabCursor1 = tabCursor2;
        tabCursor2 = tempCursor;
        base2 = base1;
        ColumnDescriptor tempCol = col1Ref;
        col1Ref = col2Ref;
        col2Ref = tempCol;
        eqLeft = false;
      }

      if (base2 != null) {
        MappedCursor tabMapped2 = (MappedCursor) tabCursor2;

        tableNo1 = tableGroups[col1Ref.columnIndex];
        tableNo2 = tableGroups[col2Ref.columnIndex];

        // keyMap takes the hash of each term's operand on the probing side: left operands
        // normally, right operands after the swap.
        int keyMap[] = new int[base2.equis.length];
        if (eqLeft == false)
          for (int j = 0; j < keyMap.length; ++j) {
            ColumnDescriptor rightRef = base2.equis[j].asComparison().right.asColumnRef().columnObj;
            keyMap[j] = rightRef.hash;
          }
        else
          for (int j = 0; j < keyMap.length; ++j) {
            ColumnDescriptor leftRef = base2.equis[j].asComparison().left.asColumnRef().columnObj;
            keyMap[j] = leftRef.hash;
          }

        Cursor indexJoinCursor = env.sqlHelp.createIndexJoinCursor(tabCursor1,
            base2, keyMap);

        if (env.execLog != null)
          env.execLog.indexJoin(cursors[tableNo1], cursors[tableNo2], tabMapped2.getSource().getColumnCount(), mapping[tableNo1].items, mapping[tableNo1].size, tabMapped2.getFilter());

        // now create mapped cursor for further use
        MappedCursor mapcur = new MappedCursor(indexJoinCursor, env, mapping[tableNo2],
                                               tabMapped2.getSource().getColumnCount(),
                                               mapping[tableNo1].size, tabMapped2.getFilter(), false);
        // now, update planner info
        remapTable(tableNo2, tableNo1);
        // The probing slot is folded into the indexed slot: its tables are remapped, its columns
        // appended and its entries cleared, leaving a hole for removeTables.
        mapping[tableNo2].addAll(mapping[tableNo1]);
        mapping[tableNo1] = null;
        cursors[tableNo1] = null;

        // Terms the index join now enforces are taken out of equiJoins by identity.
        Ast[] newJoins = base2.equis;
        for (int j = 0; j < equiJoins.size; ++j)
          for (int k = 0; k < newJoins.length; ++k)
            if (newJoins[k] == equiJoins.items[j])
              equiJoins.items[j] = null;

        equiJoins.items[i] = null;

        // fold remaining equi-joins within the joined table into its filter
        Ast joinFilter = extractEquiJoins(env, tableNo2);
        if (joinFilter != null) {
          mapcur.setFilter(combineTerms(mapcur.getFilter(), joinFilter));
        }
        // The mapped join is materialized into the surviving slot before the hole is removed.
        cursors[tableNo2] = env.sqlHelp.makeTempTable(mapcur, true, true, false);
        removeTables(1);
        equiJoins.compact();
        // After compact, the loop visits the same position again.
        --i;
      }

    }
  }

  /**
   * Points every original table that used removeTabIndex at addTabIndex, so tables joined earlier
   * follow their slot into the merge.
   */
  private final void remapTable(int addTabIndex, int removeTabIndex) {
    for (int i = 0; i < tableGroups.length; ++i) {
      if (tableGroups[i] == removeTabIndex) {
        tableGroups[i] = addTabIndex;
      }
    }
  }

  /**
   * Finds an index join for the terms between two slots. An index on rightTable is tried first
   * and, with allDirections, one on leftTable, which is preferred when the right failed or
   * leftCursor estimates more rows. Choosing the left index swaps every chosen term, so on return
   * each term's left operand lies on the probing side, which indexJoinFromPlan relies on. Null
   * when no term links the pair or no index fits.
   */
  private final SqlIndexCursor joinIndexForPair(int leftTable, int rightTable,
                                                ExprList terms, boolean allDirections) {
    if (terms == null)
      return null;
    Ast[] args = ExprList.arrayOf(collectPairTerms(leftTable, rightTable, terms));
    if (args == null)
      return null;

    Cursor leftCursor = cursors[leftTable];
    Cursor rightCursor = cursors[rightTable];
    SqlIndexCursor result = joinIndexFromTable(env, rightCursor, args, false, leftCursor);
    if (allDirections == true) {
      SqlIndexCursor left = joinIndexFromTable(env, leftCursor, args, true, rightCursor);
      if (left != null && (result == null ||
                           leftCursor.getEstimatedRowCount() >
                           rightCursor.getEstimatedRowCount())) {
        result = left;
        for (int i = 0; i < result.equis.length; ++i) {
          Ast expr = result.equis[i];
          if (expr != null) {
            EquiTerm eq = expr.asComparison();
            eq.swapOperands();
          }
        }
      }
    }
    return result;
  }

  /**
   * Collects the terms whose column index fields name exactly these two slots, turning reversed
   * ones round in place so each left operand belongs to leftTable. Returns null when no term links
   * the pair.
   */
  private final ExprList collectPairTerms(int leftTable, int rightTable,
                                          ExprList terms) {
    ExprList result = null;
    for (int i = 0; i < terms.size; ++i) {
      Ast body = terms.items[i];
      if (body == null)
        continue;
      EquiTerm eq = body.asComparison();
      ColumnDescriptor leftRef = eq.left.asColumnRef().columnObj;
      ColumnDescriptor rightRef = eq.right.asColumnRef().columnObj;
      int leftRefMap = leftRef.index;
      int rightRefMap = rightRef.index;
      if (leftRefMap == leftTable && rightRefMap == rightTable) {
        result = appendTerm(result, eq);
      }
      else {
        if (leftRefMap == rightTable && rightRefMap == leftTable) {
          eq.swapOperands();
          result = appendTerm(result, eq);
        }
      }
    }
    return result;
  }

  /**
   * Returns the operand of a term that lies in rightTable when the term joins exactly leftTable
   * and rightTable, in either order; null for a cleared term or any other pair. joinInMemory
   * passes the master slot as rightTable, so it gets the master's column.
   */
  private final ColumnDescriptor matchTermColumn(int termIndex, int leftTable,
                                                 int rightTable) {
    Ast term = equiJoins.items[termIndex];
    BinaryNode eq = term == null ? null : term.asComparison();
    if (eq == null)
      return null;
    ColumnDescriptor left = eq.left.asColumnRef().columnObj;
    ColumnDescriptor right = eq.right.asColumnRef().columnObj;
    if (rightTable == right.index && leftTable == left.index)
      return right;
    if (rightTable == left.index && leftTable == right.index)
      return left;
    return null;
  }

  /**
   * Returns the operand that is not match, compared by identity.
   */
  private final ColumnDescriptor otherColumnOf(int termIndex,
      ColumnDescriptor match) {
    BinaryNode eq = equiJoins.items[termIndex].asComparison();
    ColumnDescriptor right = eq.right.asColumnRef().columnObj;
    if (right == match)
      return eq.left.asColumnRef().columnObj;
    return right;
  }

  /**
   * Multiplies the estimated row counts of the first tableCount cursors, giving -1 once any count
   * or the running product exceeds 10000. Estimates 50 and 100 give 5000; adding a third of 3
   * gives 15000 and so -1. A zero count stops the loop and returns 0.
   */
  private final int estimateProduct(Cursor[] cursors) {
    int result = 1;
    int max = 10000;
    for (int i = 0; result > 0 && i < tableCount; ++i) {
      int rows = cursors[i].getEstimatedRowCount();
      if (rows > max)
        result = -1;
      else {
        if (result == 1)
          result = rows;
        else
          result *= rows;
      }
      if (result > max)
        result = -1;
    }
    return result;
  }

  /**
   * Filled by buildPlanCursor before the equi-join phases; removeTables moves entries with their
   * cursors.
   */
  private int[] tableSizes; // estimated bytes in tables

  /**
   * Multiplies in long so large tables cannot overflow int; negative or over-range products are
   * capped, so 100000 rows of 50000 bytes, 5000000000, is stored as 2147483647.
   */
  private final int[] estimateSizes() {
    int[] result = new int[tableCount];
    for (int i = 0; i < tableCount; ++i) {
      long size = (long) cursors[i].getEstimatedRowCount() *
                  (long) cursors[i].getEstimatedRowSize();
      if (size < 0 || size > java.lang.Integer.MAX_VALUE)
        size = (long) java.lang.Integer.MAX_VALUE;
      result[i] = (int)size;
    }
    return result;
  }

  /**
   * Sets a term's ordinal to a table index; a null term is ignored.
   */
  private final void bindAstTable(Ast ast, int tableIndex) {
    if (ast == null)
      return;
    ast.setOrdinal(tableIndex);
  }

  /**
   * Every item must be non-null, as each gets the ordinal.
   */
  private final void bindTermsTable(ExprList terms, int tableIndex) {
    if (terms == null)
      return;
    for (int i = 0; i < terms.size; ++i)
      terms.items[i].setOrdinal(tableIndex);
  }

  /**
   * Builds a join of two slots on the given equi-join terms. For an inner join, each right key
   * column still present is dropped from the right side's columns and mapping, and the left column
   * is linked to its descriptor. The right side is sorted on its keys. If that sort is not a merge
   * cursor and neither side is outer, a master cursor joins the left cursor to it; otherwise the
   * left side is sorted too and a MergeJoinCursor applies the outer flags and localExpr.
   */
  private final Cursor buildMergeCursor(int leftTable, int rightTable,
                                        boolean outerLeft, boolean outerRight,
                                        ExprList termsArg, Ast localExpr) {
    Cursor result;

    Column[] columns1 = null;
    Column[] columns2 = null;
    boolean canDirectlyMerge = !outerLeft && !outerRight;
    boolean cursor2MergeCapable = !outerLeft && !outerRight;
    boolean segmentCursors = outerLeft || outerRight;
    boolean bothOuter = outerLeft && outerRight;
    int[] keys1 = new int[termsArg.size];
    int[] keys2 = new int[termsArg.size];
    Cursor cursor1 = cursors[leftTable];
    Cursor cursor2 = cursors[rightTable];

    int dupCount = 0;
    ColumnDescriptor column1;
    ColumnDescriptor column2;
    for (int i = 0; i < termsArg.size; ++i) {
      BinaryNode term = termsArg.items[i].asComparison();
      column1 = term.left.asColumnRef().columnObj;
      column2 = term.right.asColumnRef().columnObj;

      if (columns1 == null) {
        columns1 = cursor1.getColumns();
        columns2 = cursor2.getColumns();
      }

      keys1[i] = column1.hash;
      keys2[i] = column2.hash;
      // The null check counts a right column once even if two terms use it: two terms on the same
      // right column give dupCount 1, as compactColumns expects.
      if (canDirectlyMerge && columns2[column2.position] != null) {
        ++dupCount;
        ColumnDescriptor makeNullRef = mapping[rightTable].items[column2.position];
        columns2[column2.position] = null;
        mapping[rightTable].items[column2.position] = null;
        column1.link(makeNullRef);
      }
    }
    columns2 = compactColumns(columns2, dupCount);

    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, false, null);
    Cursor sortCursor1;
    Cursor sortCursor2;
    sortCursor2 = env.sqlHelp.createSortCursor(cursor2, cursor2.getColumns(),
                                              columns2,
                                              sortDescriptor, keys2,
                                              null,
                                              true, true, true);
    sortCursor2.compact(true);
    int[] projections1, projections2;
    projections2 = env.sqlHelp.getSortProjections(sortCursor2);
    if (sortCursor2.isMergeCursor() == false && !segmentCursors) {
      Cursor[] cursors2 = new Cursor[] {
          cursor1, sortCursor2};
      int[] splits2 = new int[2];
      // The second cursor's split entry holds the key count; the first stays 0.
      splits2[1] = keys1.length;
      result = env.sqlHelp.createMasterCursor(cursors2, keys1, splits2);
    }
    else {
      SortDescriptor sortDescriptor1 = new SortDescriptor(null, null, null, false, false, null);
      sortCursor1 = env.sqlHelp.createSortCursor(cursor1,
                                                cursor1.getColumns(),
                                                columns1,
                                                sortDescriptor1,
                                                keys1,
                                                null,
                                                true, true, true);
      sortCursor1.compact(false);
      projections1 = env.sqlHelp.getSortProjections(sortCursor1);
      // When the right sort is a merge cursor and the left has duplicate keys, the sides are
      // exchanged if the left is not a merge cursor and the join is inner; otherwise the right
      // sort is materialized.
      if (sortCursor2.isMergeCursor() && sortCursor1.hasDuplicates()) {
        if (!sortCursor1.isMergeCursor() && cursor2MergeCapable) { // switch them in order
          Cursor cursorTemp;
          cursorTemp = sortCursor2;
          sortCursor2 = sortCursor1;
          sortCursor1 = cursorTemp;
          int[] tempProjections;
          tempProjections = projections2;
          projections2 = projections1;
          projections1 = tempProjections;

          int cursorTemp1 = rightTable;
          rightTable = leftTable;
          leftTable = cursorTemp1;
        }
        else {
          sortCursor2 = env.sqlHelp.makeTempTable(sortCursor2,
                                                 true, true, true);
        }
      }
      // With both sides outer, a left merge cursor is materialized too.
      if (sortCursor1.isMergeCursor() && bothOuter) {
        sortCursor1 = env.sqlHelp.makeTempTable(sortCursor1, true, true, true);
      }
      boolean swappedCursorsDataSetKeysAreUnique
                         = !sortCursor1.hasDuplicates();
      boolean mk2DataSetKeysAreUnique
                         = !sortCursor2.hasDuplicates();
      result = new MergeJoinCursor(env, sortCursor1, sortCursor2,
                                   keys2.length,
                                   outerLeft, outerRight,
                                   swappedCursorsDataSetKeysAreUnique,
                                   mk2DataSetKeysAreUnique,
                                   projections1, projections2, localExpr);

    }
    return result;
  }

  /**
   * Tries a merge join for one pair of slots using plan's terms. The pair's own terms become the
   * join keys and are removed from plan.equiJoins. Any other equi-joins and plan.otherTerms are
   * ANDed into localExpr for the join cursor to evaluate. Null when plan has no equi-joins.
   */
  private final Cursor mergeJoinFromPlan(
      int leftTable, int rightTable, boolean outerLeft,
      boolean outerRight, QueryNode plan) {

    if (plan.equiJoins == null || plan.equiJoins.size == 0)
      return null;

    // a pair with no terms of its own has no merge join
    ExprList termsArg = collectPairTerms(leftTable, rightTable, plan.equiJoins);
    if (termsArg == null)
      return null;
    for (int i = 0; i < termsArg.size; ++i)
      plan.equiJoins.remove(termsArg.items[i]);
    Ast localExpr = null;
    if (plan.equiJoins != null)
      localExpr = andTerms(plan.equiJoins, localExpr);
    if (plan.otherTerms != null)
      localExpr = andTerms(plan.otherTerms, localExpr);

    return buildMergeCursor(leftTable, rightTable, outerLeft, outerRight,
                            termsArg, localExpr);
  }

  /**
   * Builds an index join between two slots using joinIndexForPair in both directions. Each term's
   * left operand, on the probing side, gives a key hash, and the term leaves plan.equiJoins; the
   * remaining terms become localExpr. The probing slot is the one the last non-null term's left
   * column lies in, and the other slot's mapping and filter describe the result.
   */
  private final Cursor indexJoinFromPlan(int leftTable,
                                         int rightTable,
                                         QueryNode plan) {
    SqlIndexCursor base = joinIndexForPair(leftTable, rightTable, plan.equiJoins, true);
    if (base == null)
      return null;
    int[] keyMap = new int[base.equis.length];
    ColumnDescriptor rightRef = null;
    int linkTable;
    int forwardTable;
    for (int i = 0; i < keyMap.length; ++i) {
      if (base.equis[i] == null)
        continue;
      rightRef = base.equis[i].asComparison().left.asColumnRef().columnObj;
      keyMap[i] = rightRef.hash;
      plan.equiJoins.remove(base.equis[i]);
    }
    linkTable = rightRef.index;
    forwardTable = (linkTable == leftTable ? rightTable : leftTable);
    Ast localExpr = null;
    if (plan.equiJoins != null)
      localExpr = andTerms(plan.equiJoins, localExpr);
    if (plan.otherTerms != null)
      localExpr = andTerms(plan.otherTerms, localExpr);

    MappedCursor dstCursor = (MappedCursor) cursors[forwardTable];
    IndexJoinCursor indexJoinCursor =
        new IndexJoinCursor(env, cursors[linkTable], false, base, keyMap, localExpr);
    return new MappedCursor(indexJoinCursor, env, mapping[forwardTable],
                            dstCursor.getSource().getColumnCount(),
                            mapping[linkTable].size,
                            dstCursor.getFilter(), false, true);
  }

  /**
   * Like indexJoinFromPlan, but only an index on rightTable is tried, so leftTable always probes,
   * and the IndexJoinCursor gets true for its flag instead of false.
   */
  private final Cursor reverseIndexJoin(int leftTable, int rightTable, QueryNode plan) {
    SqlIndexCursor base = joinIndexForPair(leftTable, rightTable, plan.equiJoins, false);
    if (base == null)
      return null;
    int[] keyMap = new int[base.equis.length];
    ColumnDescriptor leftRef = null;
    for (int i = 0; i < keyMap.length; ++i) {
      leftRef = base.equis[i].asComparison().left.asColumnRef().columnObj;
      keyMap[i] = leftRef.hash;
      plan.equiJoins.remove(base.equis[i]);
    }
    Ast localExpr = null;
    if (plan.equiJoins != null)
      localExpr = andTerms(plan.equiJoins, localExpr);
    if (plan.otherTerms != null)
      localExpr = andTerms(plan.otherTerms, localExpr);
    MappedCursor dstCursor = (MappedCursor) cursors[rightTable];
    IndexJoinCursor indexJoinCursor =
        new IndexJoinCursor(env, cursors[leftTable], true,
                            base, keyMap, localExpr);
    return new MappedCursor(indexJoinCursor, env, mapping[rightTable],
                            dstCursor.getSource().getColumnCount(),
                            mapping[leftTable].size,
                            dstCursor.getFilter(), false, true);
  }

  /**
   * Joins two tables named by original number with the strategy joinType selects. Terms of
   * complexExpr are collected into a fresh QueryNode, and equiJoins is switched to its list for
   * the duration so the helpers see only this join's terms. Each type tries its strategies in
   * order until one returns a cursor, and any other type raises an error. The right slot is then
   * folded into the left, the result materialized, the emptied slot removed and the saved list put
   * back.
   */
  final void joinTablePair(int leftMap, int rightMap, int joinType,
                           Ast complexExpr) {
    Cursor joinCursor = null;

    if (tableGroups == null)
      initTableMap();
    // Descriptors are refreshed before the strategies compare their index fields with slot
    // numbers.
    syncMappingIndexes();

    QueryNode retry = new QueryNode(queryPlan);
    if (complexExpr != null) {
      complexExpr.removeVisitor(retry);
    }
    ExprList saveEquis;
    ExprList saveOtherTerms;
    saveEquis = equiJoins;
    saveOtherTerms = retry.otherTerms;
    equiJoins = retry.equiJoins;

    int leftTable = tableGroups[leftMap];
    int rightTable = tableGroups[rightMap];

    int cursorCount = tableCount;

    switch (joinType) {
      // Index join on the right table first, then a merge join with outerRight set, then a
      // JoinCursorBase.
      case 137:
        joinCursor = reverseIndexJoin(leftTable, rightTable, retry);
        if (joinCursor == null)
          joinCursor = mergeJoinFromPlan(leftTable, rightTable, false, true, retry);
        if (joinCursor == null)
          joinCursor = new JoinCursorBase(env, cursors[leftTable], cursors[rightTable], complexExpr);
        break;

      case 138:
        // same as 137 with the two tables exchanged
        leftTable = tableGroups[rightMap];
        // The swapped slots also decide which slot survives the merge below.
        rightTable = tableGroups[leftMap];
        joinCursor = reverseIndexJoin(leftTable, rightTable, retry);
        if (joinCursor == null)
          joinCursor = mergeJoinFromPlan(leftTable, rightTable, false, true, retry);
        if (joinCursor == null)
          joinCursor = new JoinCursorBase(env, cursors[leftTable], cursors[rightTable], complexExpr);
        break;

      case 139:
        // Merge join with both outer flags set, else LeftOuterJoinCursor.
        joinCursor = mergeJoinFromPlan(leftTable, rightTable, true, true, retry);
        if (joinCursor == null)
          joinCursor = new LeftOuterJoinCursor(env, cursors[leftTable], cursors[rightTable], complexExpr);
        break;

      case 140:
        // Index join in either direction, else SortMergeCursor.
        joinCursor = indexJoinFromPlan(leftTable, rightTable, retry);
        if (joinCursor == null)
          joinCursor = new SortMergeCursor(env, cursors[leftTable], cursors[rightTable], complexExpr);
        break;

      case 142:
        // A cross join needs no terms.
        joinCursor = new CrossJoinCursor(cursors[leftTable], cursors[rightTable]);
        break;

      default:
        QueryError.raise31();
    }

    // Original tables of the right slot now point at the left slot.
    remapTable(leftTable, rightTable);

    mapping[leftTable].addAll(mapping[rightTable]);
    mapping[rightTable] = null;
    cursors[rightTable] = null;
    syncMappingIndexes();

    cursors[leftTable] = env.sqlHelp.makeTempTable(
        joinCursor, true, true, false
        );

    removeTables(1);
    // Restores the outer equi-join list replaced above.
    equiJoins = saveEquis;
  }

  /**
   * Joins the two slots named by the first equi-join with a sort-merge plan, taking every other
   * term between the same two slots as further key pairs. keys1 and keys2 stay aligned, so terms
   * A.x = B.y and B.z = A.w give {x, w} and {y, z}. The result is materialized into the first
   * slot, the second slot is removed and the used terms are cleared.
   */
  private final void mergeSortJoin() {
    syncMappingIndexes();

    Cursor joinCursor;

    int tableNo1, tableNo2;

    BinaryNode binNode = equiJoins.items[0].asComparison();
    ColumnDescriptor key1Ref = binNode.left.asColumnRef().columnObj;
    ColumnDescriptor key2Ref = binNode.right.asColumnRef().columnObj;

    tableNo1 = key1Ref.index;
    tableNo2 = key2Ref.index;

    Column[] columns1 = cursors[tableNo1].getColumns();
    Column[] columns2 = cursors[tableNo2].getColumns();
    IntList keys1 = new IntList();
    IntList keys2 = new IntList();
    Column[] columns1Copy;
    Column[] columns2Copy;

    keys1.add(key1Ref.hash);
    keys2.add(key2Ref.hash);

    columns1Copy = new Column[columns1.length];
    System.arraycopy(columns1, 0, columns1Copy, 0, columns1.length);
    columns2Copy = new Column[columns2.length];
    System.arraycopy(columns2, 0, columns2Copy, 0, columns2.length);

    int columnCount = 0;

    // for an equality the second table's key column is redundant: drop it
    // and redirect its references to the first table's column
    if (binNode.symbol == 27) {
      // columnCount counts the columns dropped from the copy, for compactColumns.
      ++columnCount;
      columns2Copy[key2Ref.hash] = null;
      mapping[tableNo2].items[key2Ref.hash].link(key1Ref);
      mapping[tableNo2].items[key2Ref.hash] = null;
    }

    equiJoins.items[0] = null;

    // collect the other terms joining the same two tables
    for (int i = 1; i < equiJoins.size; ++i) {
      binNode = equiJoins.items[i].asComparison();
      ColumnDescriptor leftRef = binNode.left.asColumnRef().columnObj;
      ColumnDescriptor rightRef = binNode.right.asColumnRef().columnObj;

      int thisTableNo1 = leftRef.index;
      int thisTableNo2 = rightRef.index;

      // A term written the other way round has only its local references swapped; the term itself
      // stays as written.
      if (thisTableNo1 == tableNo2 && thisTableNo2 == tableNo1) {
        ColumnDescriptor tempRef = leftRef;
        leftRef = rightRef;
        rightRef = tempRef;
      }
      else if (thisTableNo1 != tableNo1 || thisTableNo2 != tableNo2)
        continue;

      keys1.add(leftRef.hash);
      keys2.add(rightRef.hash);
      // The null check keeps a column shared by two terms from being dropped and counted twice.
      if (binNode.symbol == 27 && columns2Copy[rightRef.hash] != null) {
        ++columnCount;
        columns2Copy[rightRef.hash] = null;
        mapping[tableNo2].items[rightRef.hash].link(leftRef);
        mapping[tableNo2].items[rightRef.hash] = null;
      }
      equiJoins.items[i] = null;
    }

    int[] keyArg1 = new int[keys1.size()];
    int[] keyArg2 = new int[keys2.size()];

    keys1.copyTo(keyArg1);
    keys2.copyTo(keyArg2);

    // columnCount matches the nulls just made, as compactColumns requires.
    columns2Copy = compactColumns(columns2Copy, columnCount);
    mapping[tableNo2].compact();

    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, false, null);
    Cursor sortedCursor2 =
        env.sqlHelp.createSortCursor(
            cursors[tableNo2], columns2, columns2Copy, sortDescriptor, keyArg2,
            null,
            true,
            true, true);
    sortedCursor2.compact(true);
    int[] projections1, projections2;
    projections2 = env.sqlHelp.getSortProjections(sortedCursor2);
    // A sorted second side that is not a merge cursor joins through a master cursor keyed on the
    // first side's columns.
    if (sortedCursor2.isMergeCursor() == false) {
      Cursor[] masterInputs = new Cursor[2];
      masterInputs[0] = cursors[tableNo1];
      masterInputs[1] = sortedCursor2;
      int[] splits = new int[2];
      splits[1] = keyArg1.length;
      joinCursor = env.sqlHelp.createMasterCursor(masterInputs, keyArg1, splits);
      mapping[tableNo1].addAll(mapping[tableNo2]);
      mapping[tableNo2] = null;
    }
    else {
      SortDescriptor sortDescriptor1 = new SortDescriptor(null, null, null, false, false, null);
      Cursor sortCursor =
          env.sqlHelp.createSortCursor(cursors[tableNo1], columns1, columns1Copy,
                                      sortDescriptor1,
                                      keyArg1,
                                      null, true, true, true);
      sortCursor.compact(false);
      projections1 = env.sqlHelp.getSortProjections(sortCursor);
      // Same rule as buildMergeCursor: exchange the sides when the first is not a merge cursor,
      // otherwise materialize the second.
      if (sortedCursor2.isMergeCursor() && sortCursor.hasDuplicates()) {
        if (!sortCursor.isMergeCursor()) { // switch them in order
          Cursor cursorTemp = sortedCursor2;
          sortedCursor2 = sortCursor;
          sortCursor = cursorTemp;
          int[] tempProjections = projections2;
          projections2 = projections1;
          projections1 = tempProjections;
          int tableTemp = tableNo2;
          tableNo2 = tableNo1;
          tableNo1 = tableTemp;
        }
        else {
          sortedCursor2 = env.sqlHelp.makeTempTable(sortedCursor2, true, true, true);
        }
      }
      boolean swappedCursorsDataSetKeysAreUnique
                                   = !sortCursor.hasDuplicates();
      boolean mk2DataSetKeysAreUnique
                                  = !sortedCursor2.hasDuplicates();
      // Merged after any exchange, so the mapping ends up in the slot that receives the result.
      mapping[tableNo1].addAll(mapping[tableNo2]);
      mapping[tableNo2] = null;
      joinCursor = env.sqlHelp.createMergeJoinCursor(
                      sortCursor, sortedCursor2,
                      keyArg2.length,
                      swappedCursorsDataSetKeysAreUnique,
                      mk2DataSetKeysAreUnique,
                      projections1, projections2);
    }
    CursorWrapper tempCursor = env.sqlHelp.makeTempTable(
        joinCursor, true, true, false
        );

    cursors[tableNo1] = tempCursor;
    cursors[tableNo2] = null;

    removeTables(1);
    equiJoins.compact();
  }

  /**
   * Joins one master slot with every small slot it shares equi-joins with, in one master cursor. A
   * slot counts as small when its estimated size is under 131072 bytes, and terms flagged
   * noMemoryJoin are ignored. Each partner is sorted on its join keys, and its terms, columns and
   * mapping are folded into the master. A partner whose sort runs out of memory is left out and
   * its terms flagged. Returns false when no master is found or no partner survives.
   */
  private final boolean joinInMemory() {
    int[] tabTerms = new int[tableCount];
    int[] tableCounts = new int[tableCount];
    int[] allTabTerms = new int[tableCount];
    int tableNo1, tableNo2;
    int maxCand;
    syncMappingIndexes();
    // for each table, collect the small tables it joins to
    for (int i = 0; i < equiJoins.size; ++i) {
      // tabTerms holds a bitmask of distinct small partners per slot, tableCounts their number,
      // and allTabTerms the number of terms with them; a slot joined twice to one partner counts
      // once in tableCounts and twice in allTabTerms.
      EquiTerm eq = equiJoins.items[i].asComparison();
      if (eq.isNoMemoryJoin())
        continue;
      ColumnDescriptor left = eq.left.asColumnRef().columnObj;
      ColumnDescriptor right = eq.right.asColumnRef().columnObj;
      tableNo1 = left.index;
      tableNo2 = right.index;
      int tableFlag1 = 1 << tableNo1;
      int tableFlag2 = 1 << tableNo2;
      if (tableFlag1 != 0 && tableSizes[tableNo1] < 131072) {
        ++allTabTerms[tableNo2];
        if ( (tableFlag1 & tabTerms[tableNo2]) == 0) {
          tabTerms[tableNo2] |= tableFlag1;
          ++tableCounts[tableNo2];
        }
      }
      if (tableFlag2 != 0 && tableSizes[tableNo2] < 131072) {
        ++allTabTerms[tableNo1];
        if ( (tableFlag2 & tabTerms[tableNo1]) == 0) {
          tabTerms[tableNo1] |= tableFlag2;
          ++tableCounts[tableNo1];
        }
      }
    }
    maxCand = -1;
    // pick the table with the most joined tables, and on equal counts the larger table
    int candJoinTerms = 0;
    // Most distinct small partners wins, ties going to the larger estimated size: counts {1, 2, 2}
    // with sizes 500 and 900 for slots 1 and 2 pick slot 2. A slot with no partner never wins, so
    // maxCand stays -1 when nothing qualifies.
    for (int i = 0; i < tableCount; ++i) {
      int diff = (tableCounts[i] - candJoinTerms);
      if ( (diff) > 0 ||
          (diff == 0 && candJoinTerms > 0 && tableSizes[i] > tableSizes[maxCand])) {
        maxCand = i;
        candJoinTerms = tableCounts[i];
      }
    }
    if (maxCand < 0)
      return false;
    int masterMask = tabTerms[maxCand];
    int joinTermCt = allTabTerms[maxCand];
    int outCount = tableCounts[maxCand];

    int[] keys = new int[joinTermCt];
    int[] splits = null;
    // Splits are needed only when some partner joins on more than one term: partners with 1 and 2
    // terms among three slots give 3 keys and splits {0, 1, 2}.
    if (joinTermCt > outCount)
      splits = new int[tableCount];

    // Entry 0 is kept for the master, filled after the loop.
    Cursor[] cursors2 = new Cursor[1 + outCount];
    int keyCount = -1;
    int cursorCount = 0;
    for (int i = 0; i < tableCount; ++i) {
      if ( (1 << i & masterMask) == 0)
        continue;
      Cursor tabCursor = cursors[i];
      Column[] columns1 = tabCursor.getColumns();
      Column[] columns2 = new Column[columns1.length];
      System.arraycopy(columns1, 0, columns2, 0, columns1.length);
      int[] keyArg2 = null;
      int keyArg2Ct = -1;

      Column[] dupColumns = new Column[columns2.length];
      int dupLess = 0;
      int termCount = 0;
      // Each term between this partner and the master adds a master key to keys and a partner key
      // to keyArg2, in the same order.
      for (int j = 0; j < equiJoins.size; ++j) {
        ColumnDescriptor masterCol = matchTermColumn(j, i, maxCand);
        if (masterCol != null) {
          BinaryNode eq = equiJoins.items[j].asComparison();
          ColumnDescriptor otherCol = otherColumnOf(j, masterCol);
          if (keyArg2 == null)
            keyArg2 = new int[1];
          else {
            int[] keyArg2new = new int[keyArg2.length + 1];
            System.arraycopy(keyArg2, 0, keyArg2new, 0, keyArg2.length);
            keyArg2 = keyArg2new;
          }
          keyArg2[++keyArg2Ct] = otherCol.hash;
          ++termCount;
          keys[++keyCount] = masterCol.hash;
          // For symbol 27 the partner's key column is set aside in dupColumns so it can be linked
          // to the master column once the sort succeeds.
          if (eq.symbol == 27 && columns2[otherCol.hash] != null) {
            ++dupLess;
            dupColumns[otherCol.hash] = columns2[otherCol.hash];
            columns2[otherCol.hash] = null;
          }
        }
      }
      if (env.execLog != null)
        env.execLog.memoryJoin(tabCursor, columns1);
      Column[] columns3 = compactColumns(columns2, dupLess);
      SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, false, null);
      try {
        Cursor sortedCursor = env.sqlHelp.createSortCursor(
                                  tabCursor, columns1, columns3, sortDescriptor,
                                  keyArg2,
                                  null,
                                  true,
                                  true, false);
        sortedCursor.compact(true);

        // Only after the sort succeeds are the partner's terms cleared and its set-aside columns
        // linked, so a failed sort leaves them in place.
        for (int j = 0; j < equiJoins.size; ++j) {
          ColumnDescriptor masterCol = matchTermColumn(j, i, maxCand);
          if (masterCol != null) {
            ColumnDescriptor otherCol = otherColumnOf(j, masterCol);
            BinaryNode eq = equiJoins.items[j].asComparison();
            equiJoins.items[j] = null;
            if (eq.symbol == 27 && dupColumns[otherCol.hash] != null) {
              dupColumns[otherCol.hash] = null;
              mapping[i].items[otherCol.hash].link(masterCol);
              mapping[i].items[otherCol.hash] = null;
            }
          }
        }
        mapping[i].compact();
        mapping[maxCand].addAll(mapping[i]);
        mapping[i] = null;

        // The partner's own cursor is closed and its slot emptied for removeTables.
        tabCursor.close();
        cursors[i] = null;
        cursors2[++cursorCount] = sortedCursor;
        if (splits != null)
          splits[cursorCount] = keyArg2.length;
      }
      catch (OutOfMemoryError e) {
        // leave this table out of the memory join and keep its terms for later
        int[] keysNew = new int[keys.length - termCount];
        // This partner's keys were appended last, so cutting termCount entries from the end
        // removes exactly them; the last cursors2 entry was never filled.
        System.arraycopy(keys, 0, keysNew, 0, keysNew.length);
        keys = keysNew;
        keyCount -= termCount;
        Cursor[] cursorsNew = new Cursor[cursors2.length - 1];
        System.arraycopy(cursors2, 0, cursorsNew, 0, cursorsNew.length);
        cursors2 = cursorsNew;
        // Flagged terms are skipped by the counting loop above, so later rounds leave them for
        // mergeSortJoin.
        for (int j = 0; j < equiJoins.size; ++j) {
          if (matchTermColumn(j, i, maxCand) != null)
            equiJoins.items[j].asComparison().setNoMemoryJoin(true);
        }
        // splits is dropped when no remaining partner has more than one key.
        if (splits != null) {
          boolean moreThanOne = false;
          for (int ii = 0; ii < splits.length; ++ii)
            if (splits[ii] > 1)
              moreThanOne = true;
          if (moreThanOne == false)
            splits = null;
        }
        if (--outCount < 1) {
          return false;
        }
      }
    }
    cursors2[0] = cursors[maxCand];
    Cursor masterCursor;
    masterCursor =
        env.sqlHelp.createMasterCursor(
            cursors2, keys, splits
            );

    // Terms between tables now inside the master slot are moved into otherTerms.
    Ast joinTerm = extractEquiJoins(env, maxCand);

    // no term may be left over, and otherTerms is made on first use
    if (joinTerm != null)
      addOtherTerm(joinTerm);

    if (tableCount > cursors2.length) // then we need a temp table
      masterCursor = env.sqlHelp.makeTempTable(masterCursor, true, true, false);
    cursors[maxCand] = masterCursor;

    // Each partner that joined has a null slot, and outCount counts only those.
    removeTables(outCount);
    equiJoins.compact();
    return true;
  }

  private final boolean isJoinable() {
    return true;
  }

  /**
   * Builds the final cursor for a select. Each table starts from the cursor planIndexSelections
   * chose, or else its own table cursor. A single table gets its selection and other terms as one
   * filter. With several tables, each is wrapped in a MappedCursor with its mapping and selection
   * filter, joined by index, in memory and by sort-merge while equi-joins remain, and any still
   * apart are crossed. Remaining terms and the negated exprList condition form the filter of the
   * returned MappedCursor, kept in planCursor.
   */
  final Cursor buildPlanCursor(SelectSpec select, ExprList exprList) {
    Cursor orig;
    ColumnList group;
    Ast filter = null;
    Ast localExpr = null;

    Ast[] columns = select.selectItems;
    Ast[] fromList = select.from;

    // exprList is folded into a negated truth test before completeTerm is appended to it at the
    // end, so completeTerm is not part of this condition.
    if (exprList != null && exprList.size > 0) {
      localExpr = env.plan.newNot(
          0, env.plan.newIsTruthValue(0, exprList.foldOr(env.plan), 53));
    }

    cursors = new Cursor[tableCount];

    for (int i = 0; i < tableCount; ++i) {
      if (indices[i] != null)
        cursors[i] = indices[i];
      else {
        cursors[i] = queryPlan.getTableCursor(i);
      }
    }

    if (tableCount == 1) {
      // Terms chooseIndexCursor turned into keys were removed from indexSelections, so the filter
      // checks only the rest.
      filter = combineTerms(tableFilter(0),
                            combinedOtherTerms());
      // A null mapping makes the final MappedCursor receive false for its mapping flag.
      mapping = null;
    }
    else {
      queryPlan.resetTableRows();
      // Terms and select items get ordinal 0, the slot every table occupies once the joins and
      // cross product finish.
      bindTermsTable(otherTerms, 0);
      bindTermsTable(equiJoins, 0);
      applyAll(columns, 0);
      bindAstTable(localExpr, 0);
      bindTermsTable(otherJoins, 0);
      for (int i = 0; i < tableCount; ++i) {
        group = mapping[i];
        queryPlan.visitRowsAt(i, group); // translate context ords to table ords
        orig = cursors[i];
        // The row count is taken from the unwrapped cursor and given to the wrapper as its
        // estimate.
        int ctxEstRows = orig.getRowCount();
        Ast ast = tableFilter(i);
        Cursor cursor = new MappedCursor(
            orig, env, group, ast, false);
        cursor.setEstimatedRowCount(ctxEstRows);
        cursors[i] = cursor;
        mapping[i] = group;
      }
      syncMappingIndexes();

      // In a mixed join query each from item first builds its part of the plan into this planner.
      if (select.isMixedJoinQuery) {
        for (int i = 0; i < select.from.length; ++i) {
          select.from[i].asPlanNode().buildPlan(this);
        }
      }

      if (equiJoins != null) {

        // Sizes are estimated once, before any join; joinInMemory uses them to find small tables.
        tableSizes = estimateSizes();

        joinByIndex();
        // joinInMemory repeats while it makes progress; mergeSortJoin then takes one equi-join per
        // call until none is left or one slot remains.
        while (tableCount > 1 && equiJoins.size > 0 && joinInMemory())
          ;

        while (tableCount > 1 && equiJoins.size > 0)
          mergeSortJoin();
      }

      // Slots still apart are crossed: all but the first are materialized, their mappings merged
      // into slot 0, and the product estimate set, -1 once it passes 10000.
      if (tableCount > 1) {
        Cursor[] crossInputs = new Cursor[tableCount];
        for (int i = 1; i < tableCount; ++i) {
          orig = cursors[i];
          crossInputs[i] = env.sqlHelp.makeTempTable(orig, true, true, false);
          mapping[0].addAll(mapping[i]);
          mapping[i] = null;
        }
        crossInputs[0] = cursors[0];
        Cursor Crosses = env.sqlHelp.createCrossProductCursor(crossInputs);
        Crosses.setEstimatedRowCount(estimateProduct(crossInputs));
        cursors[0] = Crosses;
        for (int i = 1; i < tableCount; ++i)
          cursors[i] = null;
        tableCount = 1;
      }
      syncMappingIndexes();
      Ast termFilter = combinedOtherTerms();
      Ast allEquiJoins =
          andTerms(equiJoins, termFilter);
      if (allEquiJoins != null)
        filter = combineTerms(allEquiJoins, filter);
    }

    if (localExpr != null)
      filter = combineTerms(filter, localExpr);
    // completeTerm is appended to the caller's list only after the filter is built.
    if (exprList != null)
      exprList.add(completeTerm);
    orig = cursors[0];

    this.planCursor = new MappedCursor(
        orig, env,
        columns, filter,
        mapping != null,
        false
        );

    orig = planCursor;
    orig.setEstimatedRowCount(orig.getEstimatedRowCount());
    return orig;

  }

  /**
   * Refreshes each live slot's column list with its slot number; the join steps call it before
   * comparing descriptors' index fields with slot numbers.
   */
  final void syncMappingIndexes() {
    for (int i = 0; i < tableCount; ++i)
      if (mapping[i] != null)
        mapping[i].assignPositions(i);
  }

  /**
   * ANDs a table's other selections, then its index selections; null when it has neither.
   */
  final Ast tableFilter(int tableIndex) {
    Ast filter = null;
    if (otherSelections != null)
      filter = andTerms(otherSelections[tableIndex], filter);
    if (indexSelections != null)
      filter = andTerms(indexSelections[tableIndex], filter);
    return filter;
  }

  final Ast combinedOtherTerms() {
    return otherTerms == null ? null : otherTerms.foldAnd(env.plan);
  }

  final void addWhereTerm(Ast joinExpr) {
    if (otherJoins == null)
      otherJoins = ExprList.obtain();
    otherJoins.add(joinExpr);
  }

  /**
   * The first list becomes the otherTerms object itself; later lists are appended and then
   * cleared.
   */
  final void addOtherTerms(ExprList list) {
    if (otherTerms == null)
      otherTerms = list;
    else {
      otherTerms.addAllList(list);
      list.clear();
    }
  }

  /**
   * Moves one table's selection terms into otherTerms and clears its entries, so they are applied
   * as general terms rather than per-table filters or index keys.
   */
  final void onTable(int table) {
    if (indexSelections != null) {
      ExprList terms = indexSelections[table];
      if (terms != null) {
        addOtherTerms(terms);
        indexSelections[table] = null;
      }
    }
    if (otherSelections != null) {
      ExprList terms = otherSelections[table];
      if (terms != null) {
        addOtherTerms(terms);
        otherSelections[table] = null;
      }
    }
  }

  /**
   * TypeInfo.extractBaseType yields the table index from getOrdinal, so the term is grouped under
   * the single table it references.
   */
  final void addHavingTerm(Ast v) {
    int table = v.getOrdinal();
    table = TypeInfo.extractBaseType(table);
    // Made on first use with one entry per table.
    if (otherSelections == null)
      otherSelections = new ExprList[tableCount];
    if (otherSelections[table] == null)
      otherSelections[table] = ExprList.obtain();
    otherSelections[table].add(v);
  }

  /**
   * Files a selection term under its table, keeping at most one term per column position: a term
   * on a position already present is folded into that term with replaceChild. A null fold sets
   * isEmptySet and leaves the earlier term in place; the new term is not added either way.
   */
  final void addSelectTerm(Ast v) {
    int table = v.getOrdinal();
    table = TypeInfo.extractBaseType(table);
    if (indexSelections == null)
      indexSelections = new ExprList[tableCount];
    if (indexSelections[table] == null)
      indexSelections[table] = ExprList.obtain();
    ExprList exprList = indexSelections[table];
    int ord = 0;
    while (ord < exprList.size) { // search this exprList for an entry on the same column
      if (exprList.items[ord].getColumnRefOperand().columnObj.position !=
          v.getColumnRefOperand().columnObj.position) {
        ++ord;
      }
      else { // if so, fold the terms
        Ast newTerm = exprList.items[ord].replaceChild(env, v);
        if (newTerm == null)
          isEmptySet = true;
        else
          exprList.items[ord] = newTerm;
        v = null;
        break;
      }
    }
    if (v != null)
      indexSelections[table].add(v);
  }

  void bindColumn(int tableMap, ColumnDescriptor col) {
    mapping[tableMap].add(col);
  }

  boolean hasMixedJoin() {
    return true;
  }

  JoinPlanner asJoinPlanner() {
    return this;
  }

  /**
   * Identity map from original table to slot, made once; later calls keep the existing map.
   */
  final void initTableMap() {
    if (tableGroups == null) {
      tableGroups = new int[tableCount];
      for (int i = 0; i < tableCount; ++i)
        tableGroups[i] = i;
    }
  }

}
