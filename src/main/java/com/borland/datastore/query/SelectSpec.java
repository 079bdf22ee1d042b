package com.borland.datastore.query;

/**
 * The abstract syntax tree root-node for all select query specifications
 * that evaluate to a set of results.
 */
class SelectSpec extends Statement {
  /** Expression items that follow the SELECT prefix. These
   * may be aggregate expressions or expressions containing aggregate
   * expressions. */
  protected Ast[] selectItems;

  /** List of tables that are the source for the result set of rows */
  protected Ast[] from;

  /** Optional where criteria applied to the result set of rows */
  protected Ast where;

  /** Optional group by applied to the set of examined rows */
  protected Ast[] groupBy;

  /** Optional criteria applied to the set of grouped rows */
  protected Ast having;

  /** Optional order by clause used to order the output rows. */
  protected Ast[] orderBy;

  /** List of expressions that produce the parameter values installed
   * in this query's parameter vector */
  protected Ast[] params;

  /** List of expressions that generate the set of aggregate values
   * accumulated for each result row */
  protected Ast[] aggs;

  /** True if this query is a subselect */
  protected boolean subSelect;

  /** True if the result-set is to have unique rows. */
  protected boolean distinct;

  /** Set to true once the output columns for this query have been
   * checked for unique names. */
  protected boolean uniqueOutputColumns;

  /** Set to true if this query is definitely part of a
   * [NOT] EXISTS predicate.
   */
  protected boolean isInExistsPredicate;

  /**
   * The number of orderBy items appended to the end of selectItems to
   * support the ordering facility. It is incremented whenever an orderBy
   * item that is neither a plain column reference nor an ordinal is added.
   */
  protected int orderItemsAddedToSelectItems;
  /** Set to true if plans may be shared */
  protected boolean share;

  /**
   * Set during resolve if resolving the from clause marked this as a
   * "mixed join query."
   */
  protected boolean isMixedJoinQuery;

  //
  //
  //
  SelectSpec getSelectSpec() {
    return this;
  }

  //
  //
  //
  Ast[] getParams() {
    return params;
  }

  void emitTo(SqlWriter w, int outerPrec) {
    w.appendCode(55); // SELECT

    if (distinct) {
      w.appendCode(80); // DISTINCT
    }

    for (int i = 0; i < selectItems.length; ++i) {
      if (i > 0)
        w.appendCode(11); // comma
      selectItems[i].emitTo(w, 0);
    }

    w.appendCode(56); // FROM
    for (int i = 0; i < from.length; ++i) {
      if (i > 0)
        w.appendCode(11);
      from[i].emitTo(w, 0);
    }

    if (where != null) {
      w.appendCode(57); // WHERE
      where.emitTo(w, 0);
    }

    if (groupBy != null) {
      w.appendCode(92); // GROUP
      w.appendCode(93); // BY
      for (int i = 0; i < groupBy.length; ++i) {
        if (i > 0)
          w.appendCode(11);
        groupBy[i].emitTo(w, 0);
      }
    }

    if (having != null) {
      w.appendCode(94); // HAVING
      having.emitTo(w, 0);
    }

    if (orderBy != null) {
      w.appendCode(102); // ORDER
      w.appendCode(93);
      for (int i = 0; i < orderBy.length; ++i) {
        if (i > 0)
          w.appendCode(11);
        orderBy[i].emitTo(w, 0);
      }
    }
  }

  /**
   * Create and return the execution-plan represented by this query. This
   * method assumes that the query has already been optimized.
   */
  QueryPlan execute(EvalContext ctx) {
    // The plan cached on ctx.state is reused, and it is created only on the first call.
    QueryPlan cp = ctx.state.queryPlan;
    if (cp == null)
      cp = ctx.state.queryPlan = new QueryPlan(ctx);
    cp.execute(this, true);
    return cp;
  }

  /**
   * Resolve this query so that it can be run immediately. The resolution process
   * resolves each clause, expands '*' items, normalizes grouping and binds the
   * order by items to the output columns.
   */
  Ast resolve(Attribute attrs, int outerPrec) {
    //
    // Initialize this flag. After resolving 'from' it may be set to true.
    //
    attrs.mixedJoin = false;

    //
    // 'FROM' clause must always come first. It sets up so that other
    // clauses may refer to columns correctly.
    //
    attribute(from, attrs, -6);

    // Read right after the from clause, because only resolving it sets mixedJoin.
    isMixedJoinQuery = attrs.mixedJoin;

    where = attributeWhereClause(where, attrs);

    // Must run before the select items are expanded, so that columns are already marked inGroupBy
    // and attrs.grouped is set when '*' is checked.
    resolveGroupBy(attrs);

    attribute(selectItems, attrs, -6);

    //
    // Resolve the having clause.
    //
    having = resolveClause(having, attrs, 11, 94, 11);

    //
    // Expand all instances of asterisk in select items
    //
    expandSelectItems(attrs);

    //
    // Resolve group by issues
    //
    normalizeGroupBy(attrs);

    //
    // resolve any ORDER-BYs if present.
    //
    resolveOrderBy(attrs);

    //
    // Make sure that all output items have unique names.
    //
    ensureUniqueOutputColumns(attrs);

    //
    // done.
    //
    return this;
  }

  /**
   * The flag makes this run once. Later calls do nothing.
   */
  private final void ensureUniqueOutputColumns(Attribute attrs) {
    if (uniqueOutputColumns)
      return;

    uniqueOutputColumns = true;

    //
    // Last chunk of select items are artificial "order by" columns
    // added to make sure that the sort always works -- no point
    // checking their names.
    //
    int n = selectItems.length - orderItemsAddedToSelectItems;
    // Only the first n items are checked. Extra ordering columns appended by resolveOrderBy are
    // excluded.
    UniqueNameTable set = new UniqueNameTable(n);
    for (int i = 0; i < n; ++i) {
      set.register(selectItems[i].asExprType());
    }
  }

  private final void resolveOrderBy(Attribute attrs) {
    if (orderBy == null)
      return;
    int pos;

    // Items wraps the current select list. Extra order columns are appended to it, and selectItems
    // is rebuilt from it at the end.
    ExprList items = ExprList.wrap(selectItems);
    ExprList orderItems = ExprList.obtain();
    for (int i = 0; i < orderBy.length; ++i) {
      OrderByItem orderItem = orderBy[i].asOrderByItem();

      //
      // If we don't have an ordinal attached to this item then we'll
      // need to bind it to the output of the query.
      //
      if (orderItem.expr != null && orderItem.ordinal == 0) {
        orderItem = orderItem.resolve(attrs, -6).asOrderByItem();

        ColumnRef fref = orderItem.expr.asColumnRef();
        // An expression, or a reference bound to a table column, is ordered through an extra
        // output column. A bare name that is not bound to a table column must match an output
        // column name.
        if (fref == null || fref.columnObj != null) {
          // With a fixed top slot the item is dropped from the ordering entirely.
          if (attrs.topSlot.isUntypedValue()) {
            //
            // this item is left out of the ordering
            //
            continue;
          }
          else {
            //
            // Add the item as an extra output column and order by its
            // position.
            //
            items.add(orderItem);
            // One-based position of the appended item. With 3 select items the first extra column
            // gets ordinal 4.
            orderItem.ordinal = items.size;
            orderItemsAddedToSelectItems++;
          }
        }
        else {
          //
          // The order by item names an output column. Look it up by
          // name among the output items.
          //
          pos = indexOfColumn(fref.column);

          //
          // If we have found a match then pos will be in the range
          // 1 .. selectItems.length. Otherwise it will be -1.
          //
          if (pos < 0) {
            QueryError.raise21(orderItem.pos, fref.column);
          }

          orderItem.expr = null;
          orderItem.ordinal = pos;
        }
      }
      else {
        //
        // The 'ordinal' is one-based
        //
        if (orderItem.ordinal < 1 || orderItem.ordinal > selectItems.length)
          QueryError.raise30(orderItem.pos, orderItem.ordinal);
      }

      orderItems.add(orderItem);
    }

    selectItems = ExprList.arrayOf(items);
    // Null when every item was dropped.
    orderBy = orderItems.size > 0 ? ExprList.arrayOf(orderItems) : null;
  }

  /**
   * Names are matched by identifier offset, not text. The first match wins, and the result is
   * one-based, or -1 when no name matches.
   */
  private final int indexOfColumn(SqlKeyword name) {
    for (int i = 0; i < selectItems.length; ++i) {
      ExprType oi = selectItems[i].asExprType();
      if (name.offset == oi.columnName.offset) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Without aggregates, 'group by' becomes the ordering (unless one is
   * given) and 'having' is merged into 'where'.
   */
  private final void normalizeGroupBy(Attribute attrs) {
    // Only queries without aggregates are rewritten.
    if (aggs != null) {
      // Nothing to do
      return;
    }
    if (groupBy != null) {
      if (orderBy == null) {
        // The groupBy array is reused for orderBy. Its entries are replaced by order items, and
        // groupBy is then cleared.
        orderBy = groupBy;
        for (int i = 0; i < groupBy.length; ++i) {
          orderBy[i] = attrs.owner.newOrderByItem(0, groupBy[i], 0, false);
        }
      }
      groupBy = null;
    }
    if (having != null) {
      if (where == null) {
        where = having;
      }
      else {
        // The combined condition carries the merged type of both predicates.
        int type = TypeInfo.mergeTypes(where.getOrdinal(),
                                               having.getOrdinal());
        where = attrs.owner.newAnd(0, where, having);
        where.setFlags(type);
      }
      having = null;
    }
  }

  private int expandColumns(Attribute attrs, SqlKeyword tableNameAlias, TableInfo tr,
                            ExprList items, int pos, boolean forCursor) {
    //
    // One column fewer is expanded for a table reference
    //
    final int n = tr.columns.length;
    // For example, a table reference to 3 visible columns gets a gap of 2. The reference's own
    // slot is overwritten, plus 2 new slots.
    int cnt = n - (forCursor ? 1 : 0);
    for (int k = 0; k < n; ++k) {
      ColumnDescriptor column = tr.columns[k];
      if (column.column != null && column.column.isHidden()) {
        --cnt;
      }
    }
    items.makeGap(pos, cnt);

    for (int k = 0; k < n; ++k) {
      ColumnDescriptor column = tr.columns[k];
      // This check comes before the hidden-column skip, so hidden ungrouped columns are rejected
      // too.
      if (attrs.grouped && column.flag == false) {
        QueryError.raise39(0, "*");
      }
      if (column.column != null && column.column.isHidden()) {
        continue;
      }
      SqlKeyword tbl;
      if (tableNameAlias != null) {
        tbl = tableNameAlias;
      }
      else {
        tbl = ((HashEntry) column).qualifier;
      }
      SqlKeyword col = ((HashEntry) column).key;
      Ast tg = attrs.owner.newColumnRef(0, col, tbl, null, null);
      Ast cr = attrs.owner.newNamedExpression(0, tg, col);
      // Set before resolve so the reference is already bound to this descriptor.
      tg.asColumnRef().columnObj = column;
      cr = cr.resolve(attrs, -6);
      items.items[pos++] = cr;
    }
    return cnt;
  }

  private final void expandSelectItems(Attribute attrs) {
    // Once output columns are settled, '*' is not expanded again, so columns are never duplicated.
    if (uniqueOutputColumns)
      return;
    // An EXISTS subquery only tests for rows, so its select list is discarded.
    if (isInExistsPredicate) {
      if (selectItems.length != 0) {
        selectItems = new Ast[] { };
      }
    }
    else {
      ExprList items = ExprList.obtain();
      if (selectItems.length == 0) {
        //
        // The list is empty, so this must be the case of 'select *'. We
        // expand the columns of every table in the from clause.
        //
        int pos = 0;
        for (int i = 0; i < from.length; ++i) {
          PlanNode niter = from[i].asPlanNode();
          TableInfo desc = niter.getDescriptor();
          pos += expandColumns(attrs, niter.getPlan(), desc, items, pos, false);
        }
      }
      else {
        items.addAllArray(selectItems);
        for (int pos = 0; pos < items.size; ++pos) {
          ExprType oi = items.items[pos].asExprType();
          ColumnRef fref = oi.expr.asColumnRef();
          // A column reference whose name matches keyword table entry 32 is replaced in place by
          // its table's columns.
          if (fref != null && fref.column.offset == KeywordTable.identifierFor(32).offset) {
            HashEntry ce = attrs.cursorStack.find(fref.table);
            TableObj pdesc = ce.getTable();
            // Pos moves past the inserted columns, and the loop's increment then steps past the
            // one that replaced the reference.
            pos += expandColumns(attrs, fref.table, pdesc, items, pos, true);
          }
        }
      }
      selectItems = ExprList.arrayOf(items);
    }
  }

  private final void resolveGroupBy(Attribute attrs) {
    //
    // If 'groupBy' is present identify all referenced columns and
    // mark them as grouped.
    //
    if (groupBy != null) {
      attribute(groupBy, attrs, -6);
      for (int i = 0; i < groupBy.length; ++i) {
        // Each group by item must resolve to a column reference bound to a column.
        groupBy[i].asColumnRef().columnObj.flag = true;
      }
    }

    if (aggs != null || groupBy != null) {
      //
      // Mark the query as grouped; expanding '*' then rejects columns
      // that are not grouped.
      //
      attrs.grouped = true;
    }

    // Grouping or having without aggregates reduces to distinct rows.
    if (aggs == null && (groupBy != null || having != null)) {
      //
      // Grouping without aggregates reduces to distinct rows.
      //
      distinct = true;
      attrs.implicitDistinct = true;
    }
  }

  /**
   * Resolve a boolean production such as the having clause.
   */
  private Ast resolveClause(Ast pb, Attribute attrs, int outerPrec, int toknum,
                            int mask) {
    Ast rval;
    if (pb != null) {
      rval = pb.resolve(attrs, outerPrec);
      // The resolved clause must leave a slot matching mask. Toknum only names the clause in the
      // error.
      if (!attrs.matchSlot(mask))
        QueryError.raise51(pos, toknum, attrs.slotAt(0));
      return rval;
    }
    return null;
  }

  //
  //
  //
  SelectSpec(int pos, boolean distinct, ExprList selectItems, ExprList from,
             Ast where, ExprList groupBy, Ast having, ExprList orderBy,
             ExprList params, ExprList aggs, boolean subSelect, int share) {
    super(pos);
    this.distinct = distinct;
    this.selectItems = ExprList.arrayOf(selectItems);
    this.from = ExprList.arrayOf(from);
    this.where = where;
    this.groupBy = ExprList.arrayOf(groupBy);
    this.having = having;
    this.orderBy = ExprList.arrayOf(orderBy);
    this.params = ExprList.arrayOf(params);
    this.aggs = ExprList.arrayOf(aggs);
    this.subSelect = subSelect;
    // A share value of 0 means plans may be shared.
    this.share = (share == 0); // 0=share
  }
}
