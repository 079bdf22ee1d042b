/*
 * Base for query nodes that gather a plan's terms: equi-join terms go to equiJoins and all others
 * to otherTerms, with where, having and select terms routed to otherTerms unless overridden.
 * emitTo, evaluate and resolve all call QueryError.raise31, and the constructor copies the context
 * and table count from the plan.
 */
package com.borland.datastore.query;

class QueryNode extends Node {

  protected ExprList otherTerms;
  protected ExprList equiJoins;
  protected boolean isMixedJoinQuery;
  protected int tableCount;
  protected EvalContext env;
  protected QueryPlan queryPlan;

  /**
   * The list is created on the first term, so callers must keep the returned list; a list field
   * stays null until its first term arrives.
   */
  final ExprList appendTerm(
    ExprList list, Ast term) {
    if (list == null) {
      list = ExprList.obtain();
    }
    list.add(term);
    return list;
  }

  void emitTo(SqlWriter sw, int prec) {
    QueryError.raise31();
  }

  void evaluate(EvalContext pc) {
    QueryError.raise31();
  }

  Ast resolve(Attribute at, int expect) {
    QueryError.raise31();
    return this;
  }

  void bindColumn(int which, ColumnDescriptor col) {
  }

  boolean hasMixedJoin() {
    return false;
  }

  void onTable(int index) {
  }

  void addWhereTerm(Ast node) {
    addOtherTerm(node);
  }

  final void addOtherTerm(Ast node) {
    otherTerms = appendTerm(otherTerms, node);
  }

  void addHavingTerm(Ast node) {
    addOtherTerm(node);
  }

  void addSelectTerm(Ast node) {
    addOtherTerm(node);
  }

  final void addEquiJoin(Ast node) {
    equiJoins = appendTerm(equiJoins, node);
  }

  QueryNode(QueryPlan queryPlan) {
    super(0);
    this.queryPlan = queryPlan;
    this.env = queryPlan.getContext();
    this.tableCount = queryPlan.getTableCount();
  }
}
