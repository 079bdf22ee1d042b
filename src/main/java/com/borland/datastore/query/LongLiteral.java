/*
 * A long constant that writes its decimal digits back as SQL, reports slot kind 5 on resolve and
 * evaluates by setting a long on the context's top value.
 */
package com.borland.datastore.query;

class LongLiteral extends Node {
    private long value;
    LongLiteral(int pos, long x) {
        super(pos);
        value = x;
    }

    void emitTo(SqlWriter out, int parent) {
        out.appendRaw(String.valueOf(value));
    }

    String describe() { return String.valueOf(value); }

    void evaluate(EvalContext ctx) {
        ctx.topValue.setLong(value);
    }
    Ast resolve(Attribute u, int flags) {
        u.topSlot.setWith(5,0);
        return this;
    }
}
