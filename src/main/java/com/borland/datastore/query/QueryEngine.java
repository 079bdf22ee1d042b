/*
 * Runs SQL statements for one DataStoreModel: parse resolves a statement's tree and execute runs
 * it. Each is serialized under the monitor from getRoMonitor when there is one, and then under the
 * open monitor and the connection. Text, tree, bound parameter values and results travel in a
 * State, and a stale State is re-parsed with its values copied over. Execution retries after
 * waiting on lock conflicts, and transaction calls go to the shared EvalContext.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.TxException;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

public class QueryEngine
{
  public void rollback()
  {
    this.txContext.rollbackNonAuto();
  }
  
  public void commit()
  {
    this.txContext.commitNonAuto();
  }
  
  public void autoRollback()
  {
    this.txContext.rollbackAuto();
  }
  
  public void autoCommit()
  {
    this.txContext.commitAuto();
  }
  
  public boolean isAutoCommit()
  {
    return this.txContext.isAutoCommit();
  }
  
  public void setAutoCommit(boolean paramBoolean)
  {
    this.txContext.setAutoCommit(paramBoolean);
  }
  
  private EvalContext txContext;
  private Cursor cursor;
  private int fetchMode;
  private int fetchSize;
  private Attribute attributes;
  private Object openMonitor;
  private DataStoreConnection connection;
  private QueryParser parser;
  private AstFactory environment;
  
  /**
   * Matches with % for any run of characters and _ for one. validate returns -1 for a good pattern
   * or an offset, which is added to paramInt so error 13 points into the statement; offset 3 in a
   * pattern at 100 reports 103.
   */
  public static final PatternMatch createPatternMatch(int paramInt, String paramString, char paramChar)
    throws QueryError
  {
    PatternMatch localPatternMatch = new PatternMatch();
    localPatternMatch.setPattern(paramString);
    localPatternMatch.setEscapeChar(paramChar);
    localPatternMatch.setMultiChar('%');
    localPatternMatch.setSingleChar('_');
    int i = localPatternMatch.validate();
    if (i > -1) {
      QueryError.raise13(paramInt + i);
    }
    return localPatternMatch;
  }
  
  /**
   * A stale State prunes the model's cache and is re-parsed. Each placeholder value is then copied
   * by index, so the old tree needs a placeholder at every index the new one has.
   */
  private final Ast reparseIfNeeded(State paramState)
  {
    Ast localExprNode1 = paramState.ast;
    if (!paramState.stale) {
      return localExprNode1;
    }
    paramState.model.evictUnused();
    Ast[] arrayOfAst1 = localExprNode1.asStatement().getParams();
    Ast localExprNode2 = parse(paramState);
    paramState.ast = localExprNode2;
    Ast[] arrayOfAst2 = localExprNode2.asStatement().getParams();
    if (arrayOfAst2 == null) {
      return localExprNode2;
    }
    // carry the bound parameter values over to the new tree
    for (int i = 0; i < arrayOfAst2.length; i++) {
      arrayOfAst2[i].asPlaceholder().value.setVariant(arrayOfAst1[i].asPlaceholder().value);
    }
    return localExprNode2;
  }
  
  /**
   * Uses the select item's flags when the index is in range; otherwise falls back on variant type
   * paramInt2. Every fallback contains 9: type 16 adds 32 (41), the listed types add 16 (25).
   */
  public static final int getColumnFlags(Ast paramExprNode, int paramInt1, int paramInt2)
  {
    SelectSpec localSelectSpec = paramExprNode == null ? null : paramExprNode.getSelectSpec();
    if ((localSelectSpec != null) && (localSelectSpec.selectItems != null) && (paramInt1 >= 0) && (paramInt1 < localSelectSpec.selectItems.length)) {
      return localSelectSpec.selectItems[paramInt1].asExprType().flags;
    }
    switch (paramInt2)
    {
    case 16: 
      return 41;
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 10: 
      return 25;
    }
    return 9;
  }
  
  /**
   * Raises error 15 at the first unbound placeholder. The tree is resolved again only when
   * parameters exist and all are bound.
   */
  private void checkParameters(Ast paramExprNode)
  {
    Ast[] arrayOfAst = paramExprNode.asStatement().getParams();
    if ((arrayOfAst == null) || (arrayOfAst.length <= 0)) {
      return;
    }
    for (int i = 0; i < arrayOfAst.length; i++)
    {
      Placeholder localPlaceholder = arrayOfAst[i].asPlaceholder();
      if (localPlaceholder.value.isUnassignedNull()) {
        QueryError.raise15(localPlaceholder.pos);
      }
    }
    paramExprNode.resolve(this.attributes, -6);
  }
  
  /**
   * Loops until a run ends without a lock conflict. Each attempt takes the open monitor, then the
   * connection, in the same order as parseLocked. Error 6026, and error 6024 with no message, are
   * waited on through lockRow or lock after both monitors are released, and the statement is then
   * run again. Error 6028, from the run or the wait, clears locked tables and rolls back before
   * rethrowing. Returns the tree actually run.
   */
  private final Ast runWithRetry(State paramState)
  {
    String str = paramState.sql;
    Ast localExprNode = paramState.ast;
    this.attributes.model = paramState.model;
    if (BConnection.isLogging(8))
    {
      Ast[] arrayOfAst = localExprNode.asStatement().getParams();
      if (arrayOfAst != null) {
        for (int i = 0; i < arrayOfAst.length; i++) {
          SqlLog.logSetParameter(paramState, i, arrayOfAst[i].asPlaceholder().value);
        }
      }
      SqlLog.logExecute(paramState);
    }
    for (;;)
    {
      TxException localTxException2;
      TxException localTxException1;
      synchronized (this.openMonitor)
      {
      synchronized (this.connection)
      {
        localTxException2 = null;
        localTxException1 = null;
        if (str != null) {
          localExprNode = reparseIfNeeded(paramState);
        }
        checkParameters(localExprNode);
        try
        {
          this.txContext.state = paramState;
          QueryPlan localQueryPlan1 = localExprNode.execute(this.txContext);
          if (localQueryPlan1 != null) {
            paramState.setResult(localQueryPlan1.updateCount, localQueryPlan1.resultCursor);
          } else {
            paramState.setResult(0, null);
          }
          if (BConnection.isLogging(16)) {
            SqlLog.logExecuteUpdateCount(paramState);
          }
        }
        catch (TxException localTxException3)
        {
          if (localTxException3.getErrorCode() == 6026)
          {
            localTxException2 = localTxException3;
          }
          else if ((localTxException3.getErrorCode() == 6024) && (localTxException3.getMessage() == null))
          {
            localTxException1 = localTxException3;
          }
          else
          {
            if (localTxException3.getErrorCode() == 6028)
            {
              if (paramState.queryPlan != null) {
                paramState.queryPlan.clearLockedTables();
              }
              this.connection.rollback();
            }
            throw localTxException3;
          }
        }
        finally
        {
          // Reset whether the attempt succeeded or threw.
          if (paramState.queryPlan != null) {
            paramState.queryPlan.setLocked(false);
          }
        }
      }
      }
      if ((localTxException2 == null) && (localTxException1 == null)) {
        return localExprNode;
      }
      // wait for the conflicting lock, then run the statement again
      try
      {
        if (localTxException2 != null)
        {
          this.txContext.sqlHelp.lockRow(localTxException2);
          continue;
        }
        if (localTxException1 != null) {
          this.txContext.sqlHelp.lock(localTxException1);
        }
      }
      catch (TxException localTxException4)
      {
        if (localTxException4.getErrorCode() == 6028)
        {
          if (paramState.queryPlan != null) {
            paramState.queryPlan.clearLockedTables();
          }
          this.connection.rollback();
        }
        throw localTxException4;
      }
    }
  }
  
  /**
   * If the monitor from getRoMonitor differs from the one the State last saw, the State's
   * resources are released first; when the monitor is present, the whole run, retries included,
   * holds it.
   */
  public final Ast execute(State paramState)
  {
    Object localObject = this.txContext.sqlHelp.getRoMonitor();
    if (paramState.cachedPlanInfo != localObject)
    {
      paramState.releaseResources();
      paramState.cachedPlanInfo = localObject;
    }
    if (localObject != null) {
      synchronized (localObject)
      {
        localObject = runWithRetry(paramState);
        return (Ast)localObject;
      }
    }
    return runWithRetry(paramState);
  }
  
  public final Variant getParameterValue(Ast paramExprNode, int paramInt)
  {
    if (this.attributes == null) {
      return null;
    }
    return getParameterAt(paramExprNode, paramInt);
  }
  
  /**
   * Returns null instead of raising for an out-of-range index or no parameters.
   */
  static final Variant getParameterAt(Ast paramExprNode, int paramInt)
  {
    Ast[] arrayOfAst = paramExprNode.asStatement().getParams();
    if ((arrayOfAst == null) || (arrayOfAst.length <= paramInt) || (paramInt < 0)) {
      return null;
    }
    return arrayOfAst[paramInt].asPlaceholder().value;
  }
  
  /**
   * An out-of-range index raises error 54 even when clearing. A null value unbinds every
   * placeholder, not just paramInt, so checkParameters rejects the next run until all are bound.
   */
  public static final void setParameter(State paramState, int paramInt, Variant paramVariant)
  {
    Ast[] arrayOfAst = paramState.ast.asStatement().getParams();
    if ((arrayOfAst == null) || (arrayOfAst.length <= paramInt) || (paramInt < 0)) {
      QueryError.raise54();
    }
    if (paramVariant == null) {
      for (int i = 0; i < arrayOfAst.length; i++) {
        arrayOfAst[i].asPlaceholder().value.setUnassignedNull();
      }
    } else {
      arrayOfAst[paramInt].asPlaceholder().assignValue(paramVariant);
    }
  }
  
  /**
   * Text is parsed before any monitor is taken, and only resolution holds the locks; error 6028
   * rolls back before rethrowing.
   */
  final Ast parseLocked(State paramState)
  {
    paramState.resetState();
    Ast localExprNode1 = this.parser.parseStatement(paramState.sql, null);
    this.attributes.model = paramState.model;
    Ast localExprNode2;
    synchronized (this.openMonitor)
    {
      synchronized (this.connection)
      {
        this.attributes.reset();
        this.attributes.model = paramState.model;
        this.attributes.state = paramState;
        try
        {
          localExprNode2 = localExprNode1.resolve(this.attributes, -6);
        }
        catch (TxException localTxException)
        {
          if (localTxException.getErrorCode() == 6028) {
            this.connection.rollback();
          }
          throw localTxException;
        }
      }
    }
    return localExprNode2;
  }
  
  public final Ast parse(State paramState)
  {
    Object localObject = this.txContext.sqlHelp.getRoMonitor();
    if (paramState.cachedPlanInfo != localObject)
    {
      paramState.releaseResources();
      paramState.cachedPlanInfo = localObject;
    }
    if (localObject != null) {
      synchronized (localObject)
      {
        localObject = parseLocked(paramState);
        return (Ast)localObject;
      }
    }
    return parseLocked(paramState);
  }
  
  /**
   * The parser and the Attribute share one AstFactory, and the Attribute and EvalContext hold
   * references to each other.
   */
  public QueryEngine(DataStoreModel paramDataStoreModel)
  {
    this.connection = paramDataStoreModel.con;
    this.openMonitor = this.connection.getStoreInternals().getOpenMonitor(null);
    this.environment = new DefaultAstFactory();
    this.parser = new QueryParser(this.environment);
    this.attributes = new Attribute(this.environment, 16);
    this.txContext = new EvalContext(paramDataStoreModel, this.environment, 16);
    this.txContext.attributes = this.attributes;
    this.attributes.evalContext = this.txContext;
  }
}
