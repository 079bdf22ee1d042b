package com.borland.datastore.query;

import java.util.Collection;
import java.util.HashSet;

/**
 * A JOIN of two table references, with an optional NATURAL, ON or USING part.
 */

class JoinRef extends PlanNode {
  protected int joinType;
  /**
   * True for a NATURAL JOIN.  The USING list is then built from the
   * column names that both tables share.
   */
  protected boolean natural;
  /**
   * The ON condition.  When the join is bound, the equality terms of the
   * USING columns are added to it.
   */
  protected Ast on;
  /**
   * The USING column list, or the shared columns of a NATURAL JOIN.
   */
  protected Ast[] using;

  protected Ast table1;
  protected Ast table2;

  JoinRef asJoinRef() {
    return this;
  }

  SqlKeyword getPlan() {
    return null;
  }

  TableInfo getDescriptor() {
    return tableRefObj;
  }

  void evaluate(EvalContext eval) {
    QueryError.raise31();
  }

  void emitTo(SqlWriter writer, int depth) {

    addLParen(writer, depth, 0);
    table1.emitTo(writer, 1);
    if (natural)
      writer.appendCode(143);
    // Join type 140 writes no keyword of its own.
    if (joinType != 140)
      writer.appendCode(joinType);
    writer.appendCode(136);
    table2.emitTo(writer, 1);
    // After binding, the USING terms are part of on, so only the ON form is written once on is
    // set.
    if (on != null) {
      writer.appendCode(87);
      on.emitTo(writer, 0);
    }
    else if (using != null) {
      writer.appendCode(144);
      writer.appendCode(13);
      for (int i = 0; i < using.length; i++) {
        if (i > 0)
          writer.appendCode(11);
        using[i].emitTo(writer, 0);
      }
      writer.appendCode(14);
    }
    addRParen(writer, depth, 0);
  }

  void collectInto(Collection c) {
    table1.collectInto(c);
    table2.collectInto(c);
  }

  /**
   * Plans both sides, then hands the join of their first entries to the planner.
   */
  void buildPlan(JoinPlanner planner) {
    PlanNode pdLeft = table1.asPlanNode();
    PlanNode pdRight = table2.asPlanNode();

    pdLeft.buildPlan(planner);
    pdRight.buildPlan(planner);

    TableInfo info1 = pdLeft.getDescriptor();
    TableInfo info2 = pdRight.getDescriptor();

    // Only the first entry of each side is passed to the planner.
    planner.joinTablePair(info1.columns[0].columnIndex, info2.columns[0].columnIndex, joinType, on);
  }

  /**
   * Binds both tables, the NATURAL/USING columns and the ON condition,
   * and builds the table information of the join.
   */
  Ast resolve(Attribute attr, int merge) {

    // Binding runs once; a later call keeps the existing table information and returns at once.
    if (tableRefObj == null) {
      if (joinType != 140)
        attr.mixedJoin = true;

      HashIndex oldCursorStack = null;
      HashIndex oldTableStack = null;
      // With an ON condition, names bound inside the join go onto fresh stacks that share the
      // outer parents. They are merged back only after the join is bound.
      boolean popNames = on != null;
      if (popNames) {
        oldCursorStack = attr.cursorStack;
        oldTableStack = attr.tableStack;
        attr.cursorStack = new HashIndex(4, 3, oldCursorStack.parent);
        attr.tableStack = new HashIndex(32, 31, oldTableStack.parent);
      }

      // Cleared so that addUsingConditions allocates both sets again on this binding.
      usingNames = null;
      joinKeys = null;

      // Both tables must be bound before their descriptors are read and the USING columns are
      // looked up in them.
      table1 = table1.resolve(attr, -6);
      table2 = table2.resolve(attr, -6);
      TableInfo info1 = table1.asPlanNode().getDescriptor();
      TableInfo info2 = table2.asPlanNode().getDescriptor();

      // NATURAL fills using, so it must run before the USING step turns those columns into
      // equality terms.
      if (natural)
        addNaturalConditions(attr, info1, info2);
      if (using != null)
        addUsingConditions(attr, info1, info2);

      // The ON condition is bound after the USING terms are added to it, so the generated
      // equalities are typed as well. The whole condition must match kind 11.
      if (on != null) {
        on = on.resolve(attr, 11);
        if (!attr.matchSlot(11))
          QueryError.raise51(pos, 87, attr.slotAt(0));
      }

      // joinKeys and usingNames are still null here when no USING column was resolved.
      tableRefObj = new TableInfo(info1, info2, joinKeys, usingNames);

      if (popNames) {
        // merge the names bound inside the join back into the outer stacks
        oldCursorStack.addAll(attr.cursorStack, false);
        oldTableStack.addAll(attr.tableStack, true);
        attr.cursorStack = oldCursorStack;
        attr.tableStack = oldTableStack;
      }
    }

    return this;
  }

  private final void addUsingConditions(Attribute attr, TableInfo info1, TableInfo info2) {
     // generate a tree of conditions
    for (int i = 0; i < using.length; i++) {
      ColumnRef columnRef = using[i].asColumnRef();

      ColumnDescriptor d1 = info1.findColumn(columnRef.column);
      ColumnDescriptor d2 = info2.findColumn(columnRef.column);
      // A column missing from the left table and one missing from the right table raise different
      // errors.
      if (d1 == null)
        QueryError.raise24(columnRef.pos, columnRef.column);
      if (d2 == null)
        QueryError.raise57(columnRef.pos, columnRef.column);

      // a second reference to the same column name, bound to the right table
      Ast rt = attr.owner.newColumnRef(pos, columnRef.column, null, null, null);
      ColumnRef rename = rt.asColumnRef();

      columnRef.columnObj = d1;
      rename.columnObj = d2;
      // Each USING column adds one equality. For USING (a, b) with no ON, on becomes a = a AND b =
      // b, with the left side bound to the left table and the right side to the right table.
      Ast eq = attr.owner.newComparison(pos, 27, columnRef, rename);

      on = (on == null)
          ? eq
          : attr.owner.newAnd(pos, on, eq);

      if (usingNames == null) {
        // {usingNames, joinKeys} only allocated if at least one "USING" used
        usingNames = attr.getVisitedSet();
        joinKeys = new ColumnList(6);
      }

      usingNames.add(d1.column.getColumnName());

      // The join key comes from the left table for 137 and 140. For 138 it comes from the right
      // table, with the left column aliased to it. For 139 it is a new COALESCE of both columns.
      switch (joinType) {
        case 137:
        case 140:
          joinKeys.add(d1);
          break;
        case 138:
          attr.tableStack.replace(d1, d2);
          joinKeys.add(d2);
          break;
        case 139:
          ColumnDescriptor d3 = ColumnDescriptor.create(pos, attr.owner.newCoalesce(pos, ExprList.wrap(new Ast[] {columnRef, rename})),
              ((HashEntry) d1).key, d1.type);
          attr.tableStack.add(d3, true);
          attr.tableStack.replace(d1, d3);
          joinKeys.add(d3);
          break;
        default:
          QueryError.raise31();
          break;
      }
    }
  }

  /**
   * Shared names are taken in the order of the left table; a name found in only one table is
   * skipped.
   */
  private final void addNaturalConditions(Attribute attr, TableInfo info1, TableInfo info2) {
    ExprList temp = ExprList.obtain();
    for (int i = 0; i < info1.columns.length; i++) {
      SqlKeyword col = ((HashEntry) info1.columns[i]).key;
      if (info2.findColumn(col) != null)
        temp.add(attr.owner.newColumnRef(pos, col, null, null, null));
    }
    using = ExprList.arrayOf(temp);
  }

  void removeVisitor(QueryNode visitor) {
    // Before both tables are removed, 137 also visits the right table, 138 the left one, and 139
    // both.
    switch (joinType) {
      case 137:
        table2.addVisitor(visitor);
        break;
      case 138:
        table1.addVisitor(visitor);
        break;
      case 139:
        addVisitor(visitor);
        break;
      default:
        break;
    }
    table1.removeVisitor(visitor);
    table2.removeVisitor(visitor);

    if (on != null) {
      // In a mixed join query the whole ON condition becomes one WHERE term instead of being split
      // into its parts.
      if (visitor.isMixedJoinQuery)
        visitor.addWhereTerm(on);
      else
        on.removeVisitor(visitor);
    }
  }

  void addVisitor(QueryNode visitor) {
    table1.addVisitor(visitor);
    table2.addVisitor(visitor);
  }

  ////////////////////////////////////////////////////////////////////
  ////////////////// Working fields                //////////////////
  ////////////////////////////////////////////////////////////////////

  // join columns of the result, set when USING columns are resolved
  private ColumnList joinKeys;
  // table information of the join, set when the join is bound
  protected TableInfo tableRefObj;
  // names of the USING columns
  private HashSet usingNames;

  JoinRef(int pos, boolean natural, int joinType, Ast table1, Ast table2, ExprList using, Ast on) {
    super(pos);

    this.natural = natural;
    this.joinType = joinType;
    this.table1 = table1;
    this.table2 = table2;
    this.using = ExprList.arrayOf(using);
    this.on = on;
  }
}
