/*
 * Builds and runs the cursors for a SQL select, update or delete over datastore tables. Each entry
 * point points the context's cursorBuilder at this plan, gathers the table sources into tables and
 * tableCursors, locks them through setLocked and lockTables, and asks planJoin for JoinPlanner
 * objects that choose index selections; when planJoin returns null the work falls back to a
 * filtered scan through MappedCursor. Select results go through aggregateCursor and then
 * sortCursor, while updates and deletes write through MatrixData and record updateCount. reset
 * closes the planner cursors and clears all state so the plan can be reused.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlNavCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

import java.util.ArrayList;

class QueryPlan
{
  long marker;
  /**
   * Rows changed by the last update or delete; -1 after a select or a reset.
   */
  int updateCount;
  Cursor resultCursor;
  QueryPlan parent;

  /**
   * The most recently added child; each child links to the one added before it, so the children
   * form a singly linked list starting here.
   */
  private QueryPlan next;
  /**
   * Non-null only between setLocked(true) and setLocked(false), and then the same array as tables.
   */
  private TableObj[] lockedTables;
  private TableObj[] tables;
  /**
   * Parallel to tables: entry j is tables[j].cursor, and collectTables sets that cursor's
   * baseTableIndex to j.
   */
  private Cursor[] tableCursors;
  private ExprList planners;
  private EvalContext context;

  final void clearLockedTables()
  {
    lockedTables=null;
  }

  final void addChild(QueryPlan child)
  {
    // Inserts the child at the front of the list, so the newest child comes first when the list is
    // walked from next.
    child.parent=this;
    child.next=next;
    next=child;
  }

  public final Cursor getResultCursor()
  {
    return resultCursor;
  }

  public final int getUpdateCount()
  {
    return updateCount;
  }

  final void clearTableCursors()
  {
    // collectTables only rebuilds when tables is null, so clearing it here makes the next
    // statement collect its tables afresh.
    tableCursors=null;
    tables=null;
  }

  final void addPlanner(JoinPlanner planner)
  { planners.add(planner);
  }

  final Cursor getTableCursor(int ord)
  { return tableCursors[ord];
  }

  final void reset()
  {
    // Planner cursors are closed before the list is cleared, because after clear() they are no
    // longer reachable from this plan.
    for (int i=0; i<planners.size; ++i) {
      planners.items[i].asJoinPlanner().closeCursors();
    }
    planners.clear();
    tableCursors=null;
    tables=null;
    lockedTables=null;
    next=null;
    parent=null;
    resultCursor=null;
    updateCount=-1;
    marker=-1;
  }

  final void visitRowsAt(int row, ColumnList w)
  { tables[row].visitRows(w);
  }

  final void resetTableRows()
  { for (int t=0; t<tables.length; ++t) {
      tables[t].resetRows(t);
    }
  }

  /**
   * Computes a flag word for each table from the select cursors the planners chose for it, then
   * locks the table with that word ORed with primarylock when it is the except dataset and with
   * otherlock otherwise.
   */
  private final void lockTables(TableObj[] tabs, StorageDataSet except, int primarylock, int otherlock, boolean iop)
  {
    SqlNavCursor theCursor;
    int state=0;

    // On a read-only helper no table is locked.
    if (context.sqlHelp.isReadOnly()) return;

    // the flag bits carry over from one table to the next
    for (int i=0; i<tabs.length; ++i) {
      // With planners, 0x20 starts set and stays only while every planner has a unique cursor for
      // this table; a planner with no cursor clears 0x20, 0x40 and 0x80, so one such planner wipes
      // the bits set by earlier planners.
      if (planners!=null && planners.size!=0) {
        state|=0x20;

        for (int n=0; n<planners.size; ++n) {
          JoinPlanner planner = planners.items[n].asJoinPlanner();
          if (planner.selectCursors!=null && planner.selectCursors[i]!=null)
            theCursor= planner.selectCursors[i];
          else
            theCursor=null;
          if (theCursor==null) {
            state&=~0xe0;
          } else {
            state|=0x80;
            if (!theCursor.isUnique)
              state&=~0x20;
            if (theCursor.isEmpty)
              state|=0x40;
            // For shared selects the chosen cursor is marked shared as well.
            if (iop) theCursor.share=true;
          }
        }
      } else
        state&=~0x20;
      StorageDataSet tab=tabs[i].getDataSet();
      context.sqlHelp.lock(tab, state|(tab==except?primarylock:otherlock));
    }
  }

  final void setLocked(boolean flag)
  {
    // Acts only on a change of state: locking when nothing is locked, or unlocking when something
    // is; repeated calls with the same flag do nothing.
    if (!context.connection.isReadOnly() && ((lockedTables==null && flag) || (!flag && lockedTables!=null))) {
      for (int i=0; i<tables.length; ++i) {
        StorageDataSet tab= tables[i].getDataSet();
        context.sqlHelp.cs(tab,flag);
      }
      if (flag)
        lockedTables=tables;
      else
        lockedTables=null;
      // only unlocking cascades to the next plan

      if (!flag && next!=null) {
        next.setLocked(false);
      }
    }
  }

  private final void collectTables(Ast[] from)
  {
    // Runs only when tables is null, so a plan that is reused without clearTableCursors keeps its
    // earlier table list.
    if (tables==null) {
      ArrayList temp=new ArrayList();
      for (int i=0; i<from.length; ++i) {
        Ast ex=from[i];
        // Each from item adds its own TableObj values to temp, so a join item can add several
        // tables.
        ex.collectInto(temp);
      }
      if (tables==null || tables.length!=temp.size()) {
        tables=new TableObj[temp.size()];
        tableCursors=new Cursor[temp.size()];
      }
      temp.toArray(tables);
      for (int j=0; j<tables.length; ++j) {
        tableCursors[j]= tables[j].cursor;
        tableCursors[j].baseTableIndex=j;
      }
    }
  }

  /**
   * Reuses the existing planners for another run instead of building new ones.
   */
  private final void resetPlanners()
  {
    for (int i=0; i<planners.size; ++i) {
      planners.items[i].asJoinPlanner().resetPlan();
    }
  }

  /**
   * Returns null to mean "scan with a filter, no plan", otherwise the planner list; a list of one
   * empty-set planner means no row can match.
   */
  private final ExprList planJoin(Ast where, Ast[] from, boolean isMixedJoinQuery)
  {
    // Planners are rebuilt when none exist or several tables are involved; only a single-table
    // plan with existing planners is just reset.
    if (planners.size==0 || tables.length>1) {
      planners.clear();
      // A from list shorter than the table list means some from item holds several tables, that is
      // an explicit join.
      if (where==null && (from==null || from.length==tables.length))
        return null; // no point if there is no where clause and no joins
      if (where!=null)
        where.bindParameter(QueryPlan.this);
      JoinPlanner planner;
      if (from!=null && from.length < tables.length) {

        // explicit joins: every planner visits the from items

        if (planners.size==0) {
          planner=new JoinPlanner(QueryPlan.this,null);
          planners.add(planner);
        }

        for (int i=0; i<planners.size; ++i) {
          QueryNode kc=planners.items[i].asJoinPlanner();
          kc.isMixedJoinQuery=isMixedJoinQuery;
          for (int j=0; j<from.length; ++j) {
            Ast ex=from[j];
            ex.removeVisitor(kc);
          }
        }
      }
      // now we have the possible terms, remove any empty set conditions

      int i=1;
      while (i<planners.size) {
        if (planners.items[i].asJoinPlanner().isEmptySet) {
          planners.removeAt(i);
          --i;
        }
        ++i;
      }

      // if there is only one and it is empty, then we are fine and we can skip the rest of this
      if (planners.size==1 && planners.items[0].asJoinPlanner().isEmptySet)
        return planners;

      // if the clause is very complex, give up:
      if (planners.size > 40) return planners;
    } else
      resetPlanners();

    for (int i=0; i<planners.size; ++i) {
      planners.items[i].asJoinPlanner().planIndexSelections(context);
    }
    // For one table, a null return makes the caller scan the table unless every planner found an
    // optimization.
    if (tables.length==1) {

      // single table query: only worth planning when every planner has optimizations

      for (int i=0; i<planners.size; ++i) {
        JoinPlanner planner=planners.items[i].asJoinPlanner();
        if (!planner.hasOptimizations)
          return null; // tell the caller not to build a table
      }
    }
    return planners;
  }

  /**
   * Each row of theCursor carries the target row id in value 0 and the new values in values 1 to
   * n, so with three upds, value 1 goes to cols[0] and value 2 to cols[1].
   */
  private final int updateRows(Cursor theCursor, StorageDataSet ss, Column[] cols, TableSource tab, Ast[] upds)
  {
    int count=0;
    // The result of first() is not checked, so the cursor must hold at least one row; appendRows
    // only builds one when a row exists.
    theCursor.first();
    DataRow update= tab.tableObj.getRowBuffer();
    for (;;) {
      for (int i=1; i<upds.length; ++i) {
        update.setVariant(cols[i-1].getOrdinal(),theCursor.getValue(i));
      }
      ++count;
      // The row id from value 0 selects which stored row MatrixData.updateRow rewrites.
      MatrixData.updateRow(ss,theCursor.getValue(0).getLong(),update,cols);
      if (!theCursor.next()) break;
    }
    theCursor.close();
    return count;
  }

  /**
   * ANDs the two conditions, or returns whichever is non-null when the other is null.
   */
  private Ast combineWhere(Ast node, Ast node1)
  {
    if (node1==null)
      return node;
    else if (node==null)
      return node1;
    else
      return context.plan.newAnd(0,node,node1);
  }

  /**
   * Appends to theCursor the mapped rows of src that pass outerjoin, creating a temp table on the
   * first rows; it returns null when theCursor was null and nothing matched.
   */
  private final Cursor appendRows(Cursor theCursor, StorageDataSet ss, Cursor src, Ast[] upds,
                              Ast ml, Ast outerjoin, ExprList temps)
  {
    Cursor upc;
    // temps holds the complete terms of plans already appended, so rows matched by an earlier plan
    // are filtered out and each row is collected once.
    if (temps!=null && temps.size > 0) {
      outerjoin=combineWhere(outerjoin, context.plan.newNot(0,context.plan.newIsTruthValue(0,temps.foldOr(context.plan),53)) );
    }
    upc=new MappedCursor(src, context, upds, outerjoin, false, false);
    // A temp table is only made or extended when at least one row passes the filter.
    if (upc.first()) {
      if (theCursor==null) {
        theCursor=context.sqlHelp.makeTempTable(upc, false, true, false);
      } else
        context.sqlHelp.append(theCursor,upc);
    }
    return theCursor;
  }

  private final int updateFromCursor(StorageDataSet ss, Column[] cols, Cursor ch, Ast[] upds,
                                    TableSource tab, Ast filter)
  {
    int count=0;
    MappedCursor mc;
    // The MappedCursor kept in context.state.activeResource is reused by attaching the new source
    // cursor; otherwise a new one is created and stored there for later calls.
    if (context.state.activeResource==null) {
      mc=new MappedCursor(ch, context, upds, filter, false, true);
      context.state.activeResource=mc;
    } else {
      mc=context.state.activeResource;
      mc.attachBlobUser(ch, context);
    }
    DataRow update=null;
    boolean more=mc.first();
    update= tab.tableObj.getRowBuffer();
    // Rows are written while the index cursor is still being read, which executeUpdate allows only
    // when no updated column is an index key.
    if (more) {
      do {
        for (int i=1; i<upds.length; ++i) {
          update.setVariant(cols[i-1].getOrdinal(),mc.getValue(i));
        }
        MatrixData.updateRow(ss,mc.getValue(0).getLong(),update,cols);
        ++count;
      } while ((more=mc.next()));
    }
    return count;
  }

  private final boolean hasIndexOn(Ast[] upds, Cursor theCursor)
  {
    // Returns true when any key column of theCursor's index is the target column of an assignment
    // in upds, and false when the cursor has no index keys.
    String[] keys= context.sqlHelp.getIndexKeys(theCursor);
    if (keys==null) return false;
    for (int ik=0; ik<keys.length; ++ik) {
      String key=keys[ik];
      for (int iu=0; iu < upds.length; ++iu) {
        Ast ac=upds[iu];
        if (key.equals(ac.asAssignment().columnObj.column.getColumnName()))
          return true;
      }
    }
    return false;
  }

  final void executeUpdate(UpdateStatement st)
  {
    context.cursorBuilder=QueryPlan.this;
    Ast where=st.where;
    Ast targetTable=st.table;
    TableSource targettable=targetTable.asTableSource();
    TableObj obj=targettable.tableObj;
    Ast[] upds=st.updates;
    StorageDataSet onlyDs=obj.getResultDataSet();

    Column cols[]=st.updateColumns;
    updateCount=0;

    collectTables(new Ast[]{targetTable});
    Cursor baseCursor= tableCursors[0];

    // The target dataset gets lock value 4 and any other table gets 1 in lockTables.
    setLocked(true);   // lock the source tables

    // Without a where clause planJoin is not called, so the whole table is scanned.
    ExprList lbs=(where==null ? null : planJoin(where,null,false));
    JoinPlanner planner=(lbs==null ? null : lbs.items[0].asJoinPlanner());
    lockTables(lockedTables, onlyDs, 4, 1, false);

    if (lbs==null) {
      // the unoptimized form.  Make a merged scan of the target table to
      // generate all the modified data.

      final Cursor m=appendRows(null, onlyDs, baseCursor, upds, targettable, where, null);
      // A null result means no row matched, so nothing was written.
      if (m==null) {
        updateCount=0;
      } else
        updateCount=updateRows(m,onlyDs,cols,targettable, upds);
    } else if (lbs.size == 1 && planner.isEmptySet) {
      updateCount=0;
    } else if (lbs.size==1 && !hasIndexOn(upds, planner.indices[0])) {

      // the simple form: a single plan whose index key is not updated,
      // so the rows are updated directly from the index

      updateCount=updateFromCursor(onlyDs,cols,planner.indices[0],upds,targettable, planner.tableFilter(0));
    } else {
      // several plans: collect the rows of each plan into one temp table

      ExprList temps=(lbs.size > 1 ? ExprList.obtain() : null);
      Cursor cursize=null;
      for (int eix=0; eix < lbs.size; ++eix) {
        planner=lbs.items[eix].asJoinPlanner();
        if (!planner.isEmptySet)
          cursize=appendRows(cursize,onlyDs,planner.indices[0],upds,targettable,planner.tableFilter(0), temps);
        // The plan's term is added after its rows are appended, so it only filters the plans that
        // follow.
        if (temps!=null) {
          Ast neo=planner.completeTerm;
          temps.add(neo);
        }
      }
      // Returns the list obtained above.
      if (temps!=null) temps.recycle();
      // cursize stays null when every plan was empty or matched nothing, leaving updateCount at 0.
      if (cursize!=null)
        updateCount=updateRows(cursize,onlyDs,cols,targettable, upds);
    }

    resultCursor=null;
    context.cursorBuilder=null;
  }

  /**
   * Gathers the row id of every row of theCursor that passes basefilter and then deletes them, so
   * no row is deleted while baseCursor is still reading; it returns the number of ids deleted.
   */
  private int deleteRows(Cursor theCursor, TableObj tab, Ast basefilter)
  {
    final int MAXROWS=5;
    // Up to five row ids are kept in this array; once more rows match, the rest of baseCursor is
    // copied into a temp table.
    long[] bookmarks=new long[MAXROWS];
    // The single mapped column reads the table's extra row, which supplies the row id that
    // MatrixData.deleteRow takes.
    ColumnRef columnref=context.plan.newColumnRef(0,null,null,null,null).asColumnRef();
    columnref.columnObj= tab.getExtraRow();
    Ast nex=context.plan.newNamedExpression(0,columnref,null);
    ExprType mex=nex.asExprType();
    mex.resolve(context.attributes,-6);
    Cursor baseCursor=new MappedCursor(theCursor, context, new ExprType[]{mex}, basefilter, false, false);
    int ix=0;
    Cursor tempTab=null;
    if (baseCursor.first()) {
      // the first rows are kept as bookmarks, the rest go to a temp table
      --ix;
      do {
        if (ix < MAXROWS-1) {
          bookmarks[++ix]=baseCursor.getValue(0).getLong();
        } else {
          tempTab=context.sqlHelp.makeTempTable(baseCursor, false, false, false);
          // After an overflow ix is 4 plus the temp table's row count, so the ++ix below gives 5
          // plus that count.
          ix+=tempTab.getRowCount();
          break;
        }
      } while (baseCursor.next());
      ++ix;
      StorageDataSet ds=tab.getResultDataSet();
      for (int i=0,m=Math.min(ix,MAXROWS); i<m; ++i) {
        MatrixData.deleteRow(ds, bookmarks[i]);
      }
      if (tempTab!=null) {
        tempTab.first();
        do {
          MatrixData.deleteRow(ds, tempTab.getValue(0).getLong());
        } while (tempTab.next());
        tempTab.close();
      }
    }
    return ix;
  }
  final void executeDelete(SelectStatement st)
  {
    context.cursorBuilder=QueryPlan.this;
    Ast targetTable=st.table;
    Ast basefilter=st.where;
    TableSource targettable=targetTable.asTableSource();
    TableObj obj=targettable.tableObj;
    // Without a where clause all rows go at once and the count is the row count taken before
    // deleting.
    if (basefilter==null) {
      DataSet ds=obj.getResultDataSet();
      int count=ds.getRowCount();
      ds.deleteAllRows();
      updateCount=count;
    } else {
      int count=0;
      StorageDataSet onlyDs=obj.getResultDataSet();

      collectTables(new Ast[]{targetTable});
      Cursor baseCursor= tableCursors[0];

      setLocked(true);   // lock the source tables

      ExprList lbs=planJoin(basefilter,null,false);
      // The target dataset is locked with 3 and any other table with 1.
      lockTables(lockedTables, onlyDs, 3, 1, false);

      if (lbs==null) {
        count=deleteRows(tableCursors[0],obj,basefilter);
      } else
        for (int eix=0; eix < lbs.size; ++eix) {
          JoinPlanner planner=lbs.items[eix].asJoinPlanner();
          if (!planner.isEmptySet)
            count+= deleteRows(planner.indices[0],obj,planner.tableFilter(0));
        }
      updateCount=count;
    }
    resultCursor=null;
    context.cursorBuilder=null;
  }

  /**
   * Wraps src in a sort cursor for ORDER BY and DISTINCT; colmap gives, for each sort key in
   * order, the source column, and desc its direction.
   */
  private Cursor sortCursor(Cursor src, SelectSpec qs)
  {
    Column[] columns= src.getColumns();
    int colcount=columns.length;
    int[] flags=new int[colcount];
    boolean[] desc=null;
    int[] colmap=null;
    Ast[] colstuff=qs.orderBy;
    Ast[] selex=qs.selectItems;
    boolean distinct=qs.distinct;
    Column[] usecols=null;
    int colmapix=0;

    desc =new boolean[colcount];
    colmap =new int[colcount];

    // Order items not in the select list were added as extra trailing columns; usecols leaves them
    // out of the result.
    if (qs.orderItemsAddedToSelectItems > 0) {
      // drop the order items that were added to the select items
      usecols=new Column[columns.length - qs.orderItemsAddedToSelectItems];
      System.arraycopy(columns,0,usecols,0,usecols.length);
    } else
      usecols=columns;

    // bit 1 marks the columns that stay in the result
    for (int ii=0; ii < usecols.length; ++ii)
      flags[ii]|=1;

    // Without ORDER BY, as for plain DISTINCT, every column becomes an ascending sort key in
    // column order.
    if (colstuff==null) {
      colmapix=colcount;
      for (int ix=0; ix < colcount; ++ix) {
        flags[ix]|=4;
        colmap[ix]=ix;
      }
    } else {
      colmapix=colstuff.length;
      for (int ix =0; ix < colstuff.length; ++ix) {
        OrderByItem item=colstuff[ix].asOrderByItem();
        // ordinal is a 1-based column number.
        int oix= item.ordinal - 1;
        if (item.expr!=null && item.expr.asColumnRef()!=null) {
          // an order item naming the column of a select item sorts by that select item
          ColumnRef rf=item.expr.asColumnRef();
          int match=0;
          for (match=0; match < selex.length; ++match) {
            ExprType bt=selex[match].asExprType();
            if (bt!=null) {
              ColumnRef sl=bt.expr.asColumnRef();
              if (sl!=null && rf.columnObj==sl.columnObj)
                break;
            }
          }
          if (match!=selex.length) {
            flags[oix]|=8;
            oix=match;
          }
        }

        desc[ix] = item.descending;
        colmap[ix]=oix;
        flags[oix]|=2;
      }

      // for distinct, the remaining result columns become sort keys too

      if (distinct) {
        for (int ii=0; ii < colcount; ++ii) {
          // Only result columns that are not yet keys qualify; added order columns have no bit 1
          // and are never chosen here.
          if (flags[ii]==1) {
            flags[ii]|=4;
            colmap[colmapix++]=ii;
          }
        }
      }
    }

    // trim the arrays to the number of sort keys
    if (desc.length > colmapix) {
      boolean[] newdesc=new boolean[colmapix];
      System.arraycopy(desc,0,newdesc,0,newdesc.length);
      desc=newdesc;

      int[] newcolmap=new int[colmapix];
      System.arraycopy(colmap,0,newcolmap,0,newcolmap.length);
      colmap=newcolmap;
    }

    SortDescriptor sd=new SortDescriptor(null,null,desc,false,distinct, null);
    Cursor dscs=context.sqlHelp.createSortCursor(src,columns,usecols,sd,colmap,flags, colstuff==null, false, true);
    // src is closed once the sort cursor has been built over it.
    src.close();
    return dscs;
  }

  /**
   * Computes grouped aggregates by selecting the group columns and aggregate arguments, sorting
   * them by group, and folding each group with AggregateCursor; HAVING and the select list are
   * applied last.
   */
  private Cursor aggregateCursor(SelectSpec qs)
  { Ast[] groups=qs.groupBy;
    Cursor aggcurs=null;
    ExprList many=ExprList.obtain();
    Ast[] aggbits=qs.aggs;
    int gbc=(groups!=null ? groups.length : 0);
    int cbc=gbc;
    int aggc=aggbits.length;
    int disti=0;
    int[] colmap=null;
    SortDescriptor sd=null;

    // loop to find the distinct fields

    for (int i=0; i<aggc; ++i) {
      AggregateExpression aggbit=aggbits[i].asAggregate();
      if (aggbit.expr==null) {  // no argument: move it to the end
        // The swapped-in aggregate is checked next because --i revisits the same slot.
        --aggc;
        if (aggc!=i) {
          aggbits[i]=aggbits[aggc];
          aggbits[aggc]=aggbit;
          --i;
        } else
          break;
      } else if (aggbit.distinct) {
        if (cbc==gbc) ++cbc;
        if (disti < i) {
          aggbits[i]=aggbits[disti];
          aggbits[disti]=aggbit;
        }
        ++disti;
      }
    }
    // With two or more distinct aggregates, all but the last one are computed in separate passes;
    // rdisti counts those.
    int rdisti=(disti > 1 ? disti - 1 : 0);

    if (cbc > 0) colmap=new int[cbc];
    // colmap is only allocated when cbc is above zero, so this loop and the colmap writes below
    // run only with groups or a distinct aggregate.
    for (int ck=0; ck < gbc; ++ck) {
      ExprType nxt=context.plan.newNamedExpression(0,groups[ck],null).asExprType();
      colmap[ck]=many.size;
      nxt.type.copyFrom(groups[ck].asColumnRef().columnObj.type);
      many.add(nxt);
    }
    for (int ck2=0; ck2 < aggc; ++ck2) {
      AggregateExpression aggbit=aggbits[ck2].asAggregate();
      ExprType nxt=context.plan.newNamedExpression(0,aggbit.expr,null).asExprType();
      // copy expression attributes:
      nxt.type.set(aggbit.exprType,0,aggbit.exprScale);
      many.add(nxt);
      // The separately computed distinct aggregates are numbered after all others; with one group,
      // aggregates [count(distinct x), sum(distinct y), avg(z), count(*)] and rdisti 1, the
      // ordinals are 4, 1, 2 and 3.
      if (ck2 < rdisti)
        aggbit.ordinal=gbc+aggbits.length-rdisti+ck2;
      else
        aggbit.ordinal=ck2-rdisti+gbc;
    }
    // the aggregates without an argument
    for (int ck2=aggc; ck2 < aggbits.length; ++ck2) {
      aggbits[ck2].asAggregate().ordinal=ck2-rdisti+gbc;
    }

    // select the group columns and the aggregate arguments
    SelectSpec gro=context.plan.newSelectSpec(0,false,many,null,qs.where,null,null,null,null,null,false,0).getSelectSpec();
    gro.from=qs.from;
    if (gro.selectItems==null)
      gro.selectItems=new Ast[0];
    // Builds the input rows with the same from list and where clause as the query.
    Cursor cursrc=buildCursor(gro);
    // mark the fields used for sorting
    for (int iix=0; iix < gbc; ++iix)
      groups[iix].asColumnRef().columnObj.hash=iix;
    Column[] cols=cursrc.getColumns();
    Column[] ubc=cols;
    int rlc=-1;
    if (disti <= 1) {
      // With neither groups nor a distinct aggregate there is nothing to sort.
      if (colmap==null)
        rlc= cursrc.getRowCount();
      else {
        // a single distinct aggregate sorts on its argument too
        if (disti > 0) {
          // The one distinct aggregate was moved to position 0, so its argument is column gbc.
          colmap[gbc]=gbc;
        }
        sd=new SortDescriptor(null,null,null,false,false,null);
        Cursor tlx=context.sqlHelp.createSortCursor(cursrc,cols,ubc, sd,colmap, null, false, false, true);
        rlc=tlx.getRowCount();
        cursrc.close();
        cursrc= tlx;
      }
      aggcurs=new AggregateCursor(cursrc, context, aggc, gbc, aggbits, false, false);
    } else {

      // repeat the aggregation for each of the distinct aggregates

      Cursor[] basecursors=new Cursor[disti];
      // The input rows are stored once so each pass below can sort them again.
      final Cursor ucursor=context.sqlHelp.makeTempTable(cursrc,true, true, false);
      Column[] xcol=new Column[1];
      Ast[] exprs=new Ast[1];

      for (int di=0; di < rdisti; ++di) {
        exprs[0]=aggbits[di];
        xcol[0]=ubc[di+gbc];
        colmap[gbc]=gbc+di;
        // The fifth SortDescriptor argument is the one sortCursor passes for DISTINCT, so
        // duplicate group and argument pairs are dropped before aggregating.
        sd=new SortDescriptor(null,null,null,false,true,null);
        Cursor cx=context.sqlHelp.createSortCursor(ucursor,ubc,xcol,sd,colmap,null, false, false, true);
        AggregateCursor dif=new AggregateCursor(cx, context, 1, gbc, exprs, true, true);
        // Slot 0 is left for the main aggregation built below.
        basecursors[di+1]= context.sqlHelp.makeTempTable(dif, true, true, false);
      }
      int newagg=aggbits.length-rdisti;
      int newkeycols=aggc-rdisti;
      Ast[] newagbs=new Ast[newagg];
      Column[] newUcol=new Column[gbc+newkeycols];
      System.arraycopy(aggbits, rdisti, newagbs, 0, newagg);
      System.arraycopy(ubc, 0, newUcol, 0, gbc);
      System.arraycopy(ubc, gbc + rdisti, newUcol, gbc, newkeycols);
      // The main pass sorts by the last distinct aggregate's argument, which stays at position
      // rdisti among the remaining aggregates.
      colmap[gbc]=gbc+rdisti;

      // Duplicates can only be dropped when that distinct aggregate is the only one left.
      boolean unique=(newagg==1);
      sd=new SortDescriptor(null,null,null,false,unique,null);
      Cursor mcursor=context.sqlHelp.createSortCursor(ucursor,ubc,newUcol,sd,colmap, null, false, false, true);
      rlc=mcursor.getRowCount();
      Cursor mdif=new AggregateCursor(mcursor, context, newkeycols, gbc, newagbs, unique, false);
      basecursors[0]=mdif;
      Cursor pxc=context.sqlHelp.createParallelCursor(basecursors);
      ucursor.close();
      aggcurs=pxc;
    }
    // Applies the select items and HAVING to the aggregated rows.
    aggcurs=new MappedCursor(aggcurs, context, qs.selectItems, qs.having, true, false);
    aggcurs.setEstimatedRowCount(rlc);
    return aggcurs;
  }

  /**
   * With plain set no table is read and the MappedCursor gets a null source, which buildCursor
   * uses when the where clause is false.
   */
  private Cursor selectCursor(SelectSpec query, boolean plain)
  {
    Cursor theCursor=null;
    Ast ml= query.where;
    Ast[] from=query.from;
    int estimatedrows=1;
    boolean xct=false;

    if (!plain) {
      if (tables.length==1) {

        theCursor=tableCursors[0];
        estimatedrows=theCursor.getRowCount();
      } else {
        xct=true;
        for (int i=0; i<tableCursors.length; ++i) {
          // Multiplies row counts, giving -1 when any count or product exceeds 10000: 100 and 50
          // rows give 5000, and a third table of 3 rows gives -1; once -1 or 0 it stays.
          if (estimatedrows > 0) {
            int n=tableCursors[i].getRowCount();
            if (n > 10000) estimatedrows=-1;
            else
              estimatedrows*=n;
            if (estimatedrows>10000) estimatedrows=-1;
          }
        }
        if (tableCursors.length > 1)
          theCursor=context.sqlHelp.createCrossProductCursor(tableCursors);
        else
          theCursor= tableCursors[0];
      }
    }
    theCursor=new MappedCursor(theCursor, context, query.selectItems, ml, xct, false);
    theCursor.setEstimatedRowCount(estimatedrows);
    return theCursor;
  }

  private Cursor buildCursor(SelectSpec query)
  {
    Ast where=query.where;
    // When TypeInfo reports the where clause untyped, it is evaluated once here without reading
    // any table.
    if (where!=null && TypeInfo.isUntyped(where.getOrdinal())) {
      // evaluate the where clause; when it is false no table is read
      where.evaluate(context);
      if (!context.topValue.getAsBoolean())
        return selectCursor(query,true);
    }

    ExprList llbs=null;
    Ast[] selex=query.selectItems;
    Ast[] from=query.from;
    collectTables(from);

    TableObj[] temp=tables;
    for (int i=0; i<temp.length; ++i) {
      TableObj j=temp[i];
      j.resetRows(j.tableno);
    }
    if (temp.length > 1) {
      // lock order: sorted by store name
      TableObj[] from2=new TableObj[temp.length];
      System.arraycopy(temp, 0, from2, 0, temp.length);
      TableObj swap;
      temp=from2;
      for (int i=1; i<temp.length; ++i) {
        for (int j=i; j>0; --j) {
          if (temp[j].getDataSet().getStoreName().compareTo(temp[j-1].getDataSet().getStoreName()) < 0) {
            swap=temp[j];
            temp[j]=temp[j-1];
            temp[j-1]=swap;
          } else break;
        }
      }
    }
    setLocked(true); // all the tables are locked for selects.

    llbs= planJoin(query.where,query.from,query.isMixedJoinQuery);
    // Shared selects lock with 1 and others with 4.
    int baseLock=(query.share ? 1 : 4);
    lockTables(temp, null, baseLock,baseLock, query.share);

    // number the rows of all tables
    int rowcount=-1;
    // Each call continues from the previous table's result, starting at -1.
    for (int i=0; i<this.tables.length; ++i) {
      rowcount=this.tables[i].assignRowIds(rowcount);
    }

    Cursor theCursor=null;

    // Planners are skipped when planJoin returned null, a single empty-set planner, or more than
    // 40 planners.
    if (llbs!=null && (llbs.size!=1 || !llbs.items[0].asJoinPlanner().isEmptySet) && llbs.size <= 40) {
      ExprList temps=(llbs.size > 1 ? ExprList.obtain() : null);

      theCursor= llbs.items[0].asJoinPlanner().buildPlanCursor(query, temps);

      // several plans: append the results of each into one temp table
      if (llbs.size > 1) {
        // The first plan's rows are stored in a temp table so later plans can append to it.
        theCursor=context.sqlHelp.makeTempTable(theCursor, true, true, false);

        for (int lbi=1; lbi<llbs.size; ++lbi) {
          Cursor plan2=llbs.items[lbi].asJoinPlanner().buildPlanCursor(query, temps);
          context.sqlHelp.append(theCursor,plan2);
        }
      }
    } else {
      theCursor=selectCursor(query, false);
    }
    return theCursor;
  }

  void execute(SelectSpec query, boolean managed)
  {
    Cursor theCursor=null;
    context.sqlHelp.mkBlob();
    // The previous cursorBuilder is restored at the end, so executing this plan inside another
    // leaves the outer builder in place.
    QueryPlan p=context.cursorBuilder;
    context.cursorBuilder=QueryPlan.this;

    if (query.aggs != null) {
      theCursor=aggregateCursor(query);
    } else
      theCursor=buildCursor(query);

    if (query.orderBy!=null || query.distinct) {
      theCursor=sortCursor(theCursor,query);
    }
    // A managed result must be a table, so other cursors are materialized into a temp.
    if (managed && !theCursor.isTable()) {
      theCursor=context.state.materializeTemp(context,theCursor);
    }
    context.sqlHelp.setBlobOwner(theCursor);
    context.cursorBuilder=p;
    resultCursor=theCursor;
    updateCount=-1;
  }

  /**
   * Valid only after collectTables has filled tables.
   */
  final int getTableCount()
  {
    return tables.length;
  }

  final EvalContext getContext() { return context; }

  QueryPlan(EvalContext s)
  {
    context=s;
    // planners is never null after construction, which reset and planJoin rely on.
    planners=ExprList.obtain();
  }

}
