/*
 * A date constant that evaluates to its stored date and writes itself back as code 47 with the
 * quoted date. When built without a date, resolve takes the statement start time and the node
 * writes code 71 and describes itself as today.
 */
package com.borland.datastore.query;

import java.sql.Date;

class DateLiteral extends Node {
    private Date date;
    private boolean useNow;
    DateLiteral(int pos, Date s) {
        super(pos);
        date = s;
    }

    void emitTo(SqlWriter out, int parent) {
        if (useNow) out.appendCode(71);
        else {
            out.appendCode(47);
            out.appendQuoted(date.toString());
        }
    }

    String describe() { return useNow ? "today" : date.toString(); }

    void evaluate(EvalContext ctx) {
        ctx.topValue.setDate(date);
    }
    Ast resolve(Attribute u, int flags) {
        u.topSlot.setWith(13,0);
        // no date given: use the current date
        if (date==null) {
            date = new Date(u.getStartTime());
            useNow = true;
        }
        return this;
    }
}
