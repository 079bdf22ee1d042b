/*
 * Locks a list of tables. resolve sorts the items by table name once, and execute clears the
 * state's query plan, locks each table in that sorted order and returns no plan. The statement
 * cannot be written back as SQL.
 */
package com.borland.datastore.query;

/**
 * A statement over a list of items, kept sorted by table name.
 */
class SelectListStatement extends Statement {
    private Ast[] items;
    private boolean sorted;

    SelectListStatement(int pos, ExprList list) {
        super(pos);
        items = ExprList.arrayOf(list);
    }

    void emitTo(SqlWriter out, int parent) {
        QueryError.raise31();
    }

    QueryPlan execute(EvalContext ctx) {
        ctx.state.queryPlan = null;
        for (int ii = 0; ii < items.length; ++ii) {
            TableSource l = items[ii].asTableSource();
            ctx.model.lockTable(l.table);
        }
        return null;
    }

    Ast resolve(Attribute u, int flags) {
        sortTables();
        return this;
    }


    private final void sortTables() {
        // The flag keeps a repeated resolve from sorting again.
        if (sorted) return;
        sorted = true;
        // Insertion sort on table-name strings using String.compareTo, so case matters; e.g. C, A,
        // B becomes A, B, C, and equal names keep their order.
        for (int ii = 1; ii < items.length; ++ii) {
            int x = ii;
            while (x > 0) {
                String s = items[x].asTableSource().table.toString();
                String t = items[x-1].asTableSource().table.toString();
                if (s.compareTo(t) < 0) {
                    Ast z = items[x];
                    items[x] = items[x-1];
                    items[x-1] = z;
                } else break;
                --x;
            }
        }
    }
}
