package com.borland.datastore.query;

abstract class Statement extends Node {

  Statement asStatement() {
    return this;
  }

  protected final Ast attributeWhereClause(Ast where, Attribute at) {
    // resolve the where clause
    if (where != null) {
      where = where.resolve(at, 11);
      // The resolved clause must pass matchSlot with the same 11 given to resolve; otherwise error
      // 57 is raised at this statement's position.
      if (!at.matchSlot(11)) {
        QueryError.raise51(pos, 57, at.slotAt(0));
      }
      // Flags of 0 mean a constant condition, which is folded now; a constant TRUE is dropped.
      if (at.topSlot.flags == 0) {
        // is the where clause just resolved a constant?
        where = where.bindAttribute(at);
        // A constant FALSE is kept and returned as the bound literal.
        if (where.asBooleanLiteral().value) {  // where clause is constant TRUE
          where = null;         // treat as unspecified
        }
      }
    }
    // if the where clause is always true, it's the same as none at all!
    return where;
  }

  Ast[] getParams() {
    // The base statement reports null, not an empty array.
    return null;
  }

  /**
   * Statements can't be evaluated as expressions, only run by execute().
   */
  void evaluate(EvalContext pc) {
    QueryError.raise31();
  }

  protected Statement(int pos) {
    super(pos);
  }
}
