/*
 * Takes the square root of a numeric operand. resolve requires a match to kind -4 and types the
 * result as kind 7. evaluate reads the value as a double, raises raise37 when it is negative, e.g.
 * for -4, and otherwise gives, say, 3.0 for 9; null passes through.
 */
package com.borland.datastore.query;

/**
 * an SQRT operator
 */
class SqrtFunction extends UnaryFunc {

    SqrtFunction(int pos, Ast expr) {
        super(pos, 152, expr);
    }

    void evaluate(EvalContext ctx) {
        param.evaluate(ctx);
        if (!ctx.topValue.isNull()) {
            double x = ctx.topValue.getAsDouble();
            if (x < 0) QueryError.raise37(pos);
            ctx.topValue.setDouble(Math.sqrt(x));
        }
    }

    Ast resolve(Attribute u, int flags) {
        param = param.resolve(u, -4);
        if (!u.matchSlot(-4))
            QueryError.raise51(pos, symbol, u.slotAt(0));
        u.topSlot.setKind(7);
        return this;
    }
}
