package com.borland.datastore.query;

class ResetPlanStatement extends Statement {
    void emitTo(SqlWriter out, int options) {
        out.appendCode(158);
    }

    QueryPlan execute(EvalContext ec) {
        // Drops the cached plan, then rolls back non-auto work; there is nothing to return, so
        // execution yields no plan.
        ec.state.queryPlan = null;
        ec.rollbackNonAuto();
        return null;
    }

    Ast resolve(Attribute attr, int context) {
        return this;
    }

    ResetPlanStatement(int p) {
        super(p);
    }
}
