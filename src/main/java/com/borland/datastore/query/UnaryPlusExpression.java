/*
 * Takes the absolute value of a numeric operand through VariantArithmetic.absValue; resolve checks
 * for kind -4 and leaves the operand's resolved type as the result type.
 */
package com.borland.datastore.query;

/**
 * Applies the function's operator to a numeric operand.
 */
class UnaryPlusExpression extends UnaryFunc {

    UnaryPlusExpression(int pos, Ast expr) {
        super(pos, 151, expr);
    }

    void evaluate(EvalContext ctx) {
        param.evaluate(ctx);
        VariantArithmetic.absValue(ctx.topValue);
    }

    Ast resolve(Attribute u, int flags) {
        param = param.resolve(u, -4);
        if (!u.matchSlot(-4))
            QueryError.raise51(pos, symbol, u.slotAt(0));
        return this;
    }
}
