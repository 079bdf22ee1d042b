/*
 * Represents one aggregate call in a query. resolve checks the argument's type, fixes the result
 * type and scale, and rejects nesting and any use outside a grouped query. emitTo writes the call
 * back as SQL, and evaluate copies the value the context holds for ordinal. AggregateCursor later
 * reads function, distinct, type and scale to compute and type its AGG columns.
 */
package com.borland.datastore.query;

class AggregateExpression extends Node {
    protected int ordinal;
    protected int function;
    protected boolean distinct;
    protected Ast expr;
    AggregateExpression(int pos, int function, boolean distinct, Ast expr) {
        super(pos);
        this.function = function;
        this.distinct = distinct;
        this.expr = expr;
    }

    AggregateExpression asAggregate() { return this; }

    void emitTo(SqlWriter out, int parent) {
        out.appendCode(function);
        out.appendCode(13);
        if (distinct) out.appendCode(80);
        // A missing argument is written as code 32 between the parentheses.
        if (expr==null) out.appendCode(32);
        else expr.emitTo(out, 0);
        out.appendCode(14);
    }

    void evaluate(EvalContext ctx) {
        ctx.topValue.setVariant(ctx.getAggregate(ordinal));
    }

    protected int exprType,exprScale;
    protected int type,scale;

    Ast resolve(Attribute u, int flags) {
        boolean err = true;

        u.topSlot.set(1,0,0);
        if (expr!=null) {
            // aggregates may not be nested
            if (u.inAggregate) QueryError.raise27(pos, function);
            // The flag stays set while the argument resolves, so a nested aggregate hits raise27
            // above; it is cleared afterwards.
            u.inAggregate = true;
            // COUNT resolves its argument with flags -6 in place of the caller's.
            if (function==99) flags = -6;
            expr = expr.resolve(u, flags);
            exprType = u.topSlot.kind;
            exprScale = u.topSlot.length;
            u.inAggregate = false;
        }
        switch (function) {
        case 99: // COUNT
            u.topSlot.kind = 4;
            u.topSlot.length = 0;
            break;
        case 95: // AVG
            // err holds the success of the type check: false makes raise51 fire below.
            err = u.topSlot.isNumberType();
            if (err) {
                u.topSlot.kind = 7;
                u.topSlot.length = 0;
            }
            break;
        case 96: // SUM
            err = u.topSlot.isNumberType();
            break;
        case 97: // MIN
        case 98: // MAX
            err = u.topSlot.isComparable();
            // DISTINCT is dropped for MIN and MAX, since repeated values cannot change their
            // result.
            distinct = false;
            break;
        default:
            break;
        }
        // Only a grouped query (SelectSpec.resolveGroupBy: it has aggregates or GROUP BY) takes
        // them, in its select items and HAVING; its WHERE is resolved before that.
        if (!u.grouped) QueryError.raise38(pos);
        if (!err) QueryError.raise51(pos, function, u.slotAt(0));

        u.topSlot.flags |= 0x20000000;
        type = u.topSlot.kind;
        scale = u.topSlot.length;
        return this;
    }

    void setOrdinal(int parent) {
        if (expr!=null) expr.setOrdinal(parent);
    }
}
