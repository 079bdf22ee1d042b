package com.borland.datastore.query;

class ResetPlanStatement extends Statement2 {
    void emitTo(SqlWriter out, int options) {
        out.appendCode(158);
    }

    QueryPlan execute(EvalContext ec) {
        // Dropping the cached plan and resetting the context leaves nothing to return, so
        // execution yields no plan.
        ec.state.queryPlan = null;
        ec.reset();
        return null;
    }

    Ast resolve(Attribute attr, int context) {
        return this;
    }

    ResetPlanStatement(int p) {
        super(p);
    }
}
