/*
 * Lower-cases a string operand: resolve requires the operand to match kind 16 and gives the result
 * kind 16, and evaluate converts with the context's locale and leaves null as null.
 */
package com.borland.datastore.query;

/**
 * an LCASE operator
 */
class LowerCaseFunction extends UnaryFunc {

    LowerCaseFunction(int pos, Ast expr) {
        super(pos, 67, expr);
    }

    void evaluate(EvalContext ctx) {
        param.evaluate(ctx);
        if (!ctx.topValue.isNull()) {
            ctx.topValue.setString(ctx.topValue.getString().toLowerCase(ctx.locale));
        }
    }

    Ast resolve(Attribute u, int flags) {
        param = param.resolve(u, 16);
        if (!u.matchSlot(16))
            QueryError.raise51(pos, symbol, u.slotAt(0));
        u.topSlot.setKind(16);
        return this;
    }
}
