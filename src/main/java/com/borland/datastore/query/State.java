/*
 * Holds the execution state of one statement: the SQL text, parsed tree, plan, result cursor and
 * update count. Besides the result, it keeps one cached temporary cursor. setResult caches a temp
 * result, and a later materializeTemp can refill that cursor instead of creating a new temp table
 * when the column layout matches. resetState and closeState release the cursors held for an
 * execution, and closeState also drops the cached temp cursor and the generated-keys cursor. init
 * must run before getCon, because the connection is read from the model it stores.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;

import java.io.InputStream;
import java.sql.ResultSet;

public class State {
  /**
   * Set by TableObj when a table this state depends on is invalidated.
   */
  boolean stale;

  public int concurrency;

  Object cachedPlanInfo;
  public DataStoreModel model;
  public QueryPlan queryPlan;

  MappedCursor activeResource;

  public int updateCount;
  public Cursor resultCursor;
  public String sql;
  public Ast ast;
  public InputStream blob;

  private boolean tempInUse;
  private Cursor cachedTempCursor;

  public Cursor genKeyCursor;

  static int stateCounter;
  int stateId;

  /**
   * Only the first call stores and caches the cursor that SqlHelp returns; later calls pass the
   * stored cursor to SqlHelp and return that stored cursor.
   */
  public final Cursor getGeneratedKeysCursor(DataStoreConnection con) {
    boolean cacheGenKeys = false;
    if ((genKeyCursor == null) || (!genKeyCursor.isCached())) {
      cacheGenKeys = true;
    }

    Cursor keysCursor = SqlHelp.getGeneratedKeysCursor(con, genKeyCursor, queryPlan.marker);
    if (cacheGenKeys && genKeyCursor == null) {
      keysCursor.cache();
      genKeyCursor = keysCursor;
    }

    return genKeyCursor;
  }

  public DataStoreConnection getCon() {
    return model.con;
  }

  final Cursor materializeTemp(EvalContext ctx, Cursor cursor) {
    // A nested call made while the cached cursor is being refilled gets a fresh temp table, so the
    // cached cursor is never handed out twice at once.
    if (tempInUse) {
      return ctx.sqlHelp.makeTempTable(cursor, true, true, false);
    }

    try {
      tempInUse = true;
      if (cachedTempCursor == null || !cachedTempCursor.canReuse()) {
        return ctx.sqlHelp.makeTempTable(cursor, true, true, false);
      }
      else {
        // check to see if we need to throw away the cacched cursor
        Column[] cchdCols = cachedTempCursor.getColumns();
        Column[] curCols = cursor.getColumns();
        if (cchdCols.length != curCols.length) {
          return ctx.sqlHelp.makeTempTable(cursor, true, true, false);
        }
        else {
          for (int i = 0; i < curCols.length; i++) {
            Column curCol = curCols[i];
            Column cchdCol = cchdCols[i];
            // Names are compared with !=, that is by reference, alongside data type and scale; any
            // difference drops the cached cursor, so the null check below builds a fresh table.
            if (curCol.getColumnName() != cchdCol.getColumnName() ||
                curCol.getDataType() != cchdCol.getDataType() ||
                curCol.getScale() != cchdCol.getScale()) {
              uncacheTempCursor();
              break; // since this cursor can't be used
            }
          }
          if (cachedTempCursor == null) {
            return ctx.sqlHelp.makeTempTable(cursor, true, true, false);
          }
          else {
            boolean copySuccessful = false;
            int[] ordinals = cursor.getOrdinals(true, curCols.length);
            try {
              ctx.sqlHelp.copyTemp(cursor, cachedTempCursor, ordinals, true, true);
              copySuccessful = true;
            }
            finally {
              // On a failed copy the cached cursor is closed; the source cursor is closed either
              // way.
              if (!copySuccessful) {
                cachedTempCursor.close();
              }
              cursor.close();
            }

            Cursor result = cachedTempCursor;
            // The reused cursor is handed to the caller and is no longer held here; setResult can
            // cache it again.
            uncacheTempCursor();

            return result;
          }

        }
      }
    }
    finally {
      tempInUse = false;
    }
  }

  final void setResult(int updateCount, Cursor cursor) {
    resultCursor = cursor;
    this.updateCount = updateCount;
    // Passing the cached cursor again keeps it; any other result drops the old cache, and a temp
    // result becomes the new cached cursor.
    if (cursor != cachedTempCursor) {
      uncacheTempCursor();
      if (cursor != null && cursor.isTemp()) {
        cachedTempCursor = cursor;
        cachedTempCursor.cache();
      }
    }
  }

  final void releaseResources() {

    if (activeResource != null) {
      activeResource.close();
      activeResource = null;
    }

    if (queryPlan != null) {
      queryPlan.clearTableCursors();
    }
  }

  /**
   * Reset the ResultSet after its used
   */
  public final void resetState() {
    if (queryPlan != null && queryPlan.resultCursor != null) {
      // A cached cursor that is also the plan's result but can no longer be reused is forgotten
      // here without calling uncache on it.
      if (cachedTempCursor == queryPlan.resultCursor &&
          !cachedTempCursor.canReuse()) {
        cachedTempCursor = null;
      }
      queryPlan.resultCursor = null;
    }
    releaseResources();
    // The plan's planners hold the terms of the old tree; a new parse plans again.
    if (queryPlan != null) {
      queryPlan.reset();
    }
    ast = null;
  }

  public void closeState() {
    // if the underlying temp cursor wasn't used by the user, then close it.
    uncacheTempCursor();
    resetState();
    if (queryPlan != null) {
      queryPlan.reset();
    }
    if (genKeyCursor != null) {
      genKeyCursor.uncache();
      genKeyCursor = null;
    }
  }

  private void uncacheTempCursor() {
    if (cachedTempCursor != null) {
      cachedTempCursor.uncache();
      cachedTempCursor = null;
    }
  }

  public void init(DataStoreModel model) {
    this.model = model;
    concurrency = ResultSet.CONCUR_READ_ONLY;

    // Ids come from a static counter, so the first state initialised gets 1.
    stateId = ++stateCounter;
  }

}
