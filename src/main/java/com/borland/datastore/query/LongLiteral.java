package com.borland.datastore.query;

/**
 * A long constant; it resolves to type 5 and is written as plain digits.
 */
class LongLiteral extends Node {
    private long value;
    LongLiteral(int pos, long x) {
        super(pos);
        value = x;
    }

    void writeTo(SqlWriter out, int parent) {
        out.appendRaw(String.valueOf(value));
    }

    String asString() { return String.valueOf(value); }

    void evaluate(EvalContext ctx) {
        ctx.value.setLong(value);
    }
    Ast resolve(Attribute u, int flags) {
        u.type.setWith(5,0);
        return this;
    }
}
