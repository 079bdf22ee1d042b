/*
 * A short constant that writes its decimal digits back as SQL, reports slot kind 3 on resolve and
 * evaluates by setting a short on the context's top value.
 */
package com.borland.datastore.query;

class ShortLiteral extends Node {
    private short value;
    ShortLiteral(int pos, short x) {
        super(pos);
        value = x;
    }
    void emitTo(SqlWriter out, int parent) {
        out.appendRaw(String.valueOf(value));
    }

    String describe() { return String.valueOf(value); }

    void evaluate(EvalContext ctx) {
        ctx.topValue.setShort(value);
    }
    Ast resolve(Attribute u, int flags) {
        u.topSlot.setWith(3,0);
        return this;
    }
}
