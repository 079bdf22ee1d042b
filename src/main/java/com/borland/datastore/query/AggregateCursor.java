/*
 * Computes aggregate rows over an input cursor by building on SqlGroupCursor. The constructor lays
 * out the output columns, with any group columns copied from the input first and then one AGG
 * column per aggregate, and passes them to the superclass. resetAccumulators clears the
 * per-aggregate values and counts, accumulate folds the current input row into them, and calc(int,
 * Variant) turns them into one output value. values and counts are indexed by aggregate, while
 * calc and accumulate index columns with the group columns first. first() always reports a row, so
 * an empty input still yields one row of empty aggregates.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class AggregateCursor extends com.borland.datastore.SqlGroupCursor  {
    private AggregateExpression[] aggregates;
    private int groupColumnCount;
    /**
     * Only aggregates below this index are folded from input columns; the slots past it just count
     * rows.
     */
    private int aggregateCount;
    private com.borland.dx.dataset.Column[] columns;
    /**
     * Running MIN, MAX or SUM value, or the AVG sum, per aggregate; it stays null until a non-null
     * input arrives.
     */
    private Variant[] values;
    private int[] counts;
    /**
     * Set by first() when the input was empty, so the following next() ends the cursor.
     */
    private boolean emptyPending;
    private boolean skipFirst;

    public void dump() {}

    protected void calc(int aggIndex, Variant result) {
        // Subtracting the group columns gives the aggregate slot, e.g. with 2 group columns,
        // column 3 is aggregate 1; group columns give a negative slot and are left untouched.
        int aggId = aggIndex - groupColumnCount;
        if (aggId < 0) return;
        switch (aggregates[aggId].function) {
        case 99: // COUNT
            result.setInt(counts[aggId]);
            break;
        case 95: // AVG
            // With zero non-null inputs the result is null instead of a division; otherwise the
            // sum is divided by the count, e.g. sum 10 over 4 values gives 2.5.
            if (counts[aggId] == 0)
                result.setAssignedNull();
            else {
                double d = values[aggId].getAsDouble();
                result.setDouble(d/counts[aggId]);
            }
            break;
        case 97: // MIN
        case 98: // MAX
        case 96: // SUM
            // These results live in values directly, so they are null when no non-null input was
            // seen.
            result.setVariant(values[aggId]);
            break;
        default:
            break;
        }
    }

    protected void accumulate() {
        // When skipFirst is set and the superclass reports sameColumnData, aggregate 0, the
        // DISTINCT one in that case, is not folded for this row.
        int first = skipFirst && sameColumnData ? 1 : 0;
        for (int ii = first; ii < aggregateCount; ++ii) {
            AggregateExpression agg = aggregates[ii];
            // The input column for aggregate ii sits right after the group columns.
            int col = ii+groupColumnCount;
            Variant result = values[ii];
            Variant next = cursor.getValue(col);
            switch (agg.function) {
            case 99:
                if (!next.isNull()) ++counts[ii];
                break;
            case 95:
            case 96:
                if (!next.isNull()) {
                    ++counts[ii];
                    // The first non-null value seeds the sum and later ones are added in place,
                    // e.g. 3, null, 4 leaves sum 7 and count 2.
                    if (result.isNull())
                        result.setVariant(next);
                    else result.add(next, result);
                }
                break;
            case 97:
            case 98:
                // A null result takes next even when next is null, so the first non-null value
                // still gets in; x > 0 means the kept value is larger, which MIN (97) replaces,
                // e.g. kept 5, next 3 gives 3.
                if (result.isNull()) result.setVariant(next);
                else if (!next.isNull()) {
                    int x = result.compareTo(next);
                    if ((x > 0 && agg.function == 97)
                    || (x < 0 && agg.function == 98))
                        result.setVariant(next);
                }
                break;
            default:
                break;
            }
        }
        for (int i = aggregateCount; i < aggregates.length; ++i)
            ++counts[i];

    }

    protected void resetAccumulators() {
        // Covers every slot, including those past aggregateCount, so each group starts from null
        // values and zero counts.
        for (int ii = 0; ii < aggregates.length; ++ii) {
            values[ii].setAssignedNull();
            counts[ii] = 0;
        }
    }

    public com.borland.dx.dataset.Column[] getColumns() { return columns; }

    public boolean next() {
        if (emptyPending) {
            emptyPending = false;
            return false;
        } else
            return super.next();
    }

    public boolean first() {
        if (super.first()) {
            emptyPending = false;
        } else {
            // no input rows: still deliver one row of empty aggregates
            emptyPending = true;
            resetAccumulators();
            calc();
        }
        // Both branches return true; in the empty case COUNT reads 0 and the other aggregates
        // null.
        return true;
    }

    AggregateCursor(com.borland.datastore.Cursor input, EvalContext ctx, int aggregateCount,
                    int groupColumnCount, Ast[] calcs, boolean groupRequested, boolean noColumns) {
        super();
        // With noColumns the group columns are not exposed, e.g. 2 group columns and 3 aggregates
        // give 5 output columns, or 3 with noColumns.
        int gid = noColumns ? 0 : groupColumnCount;
        int count = gid + calcs.length;

        aggregates = new AggregateExpression[calcs.length];
        // This copy stays 0 unless columns are kept, so calc and accumulate then treat column 0 as
        // aggregate 0.
        this.groupColumnCount = 0;
        values = new Variant[calcs.length];
        counts = new int[calcs.length];
        columns = new com.borland.dx.dataset.Column[count];
        this.aggregateCount = aggregateCount;
        int[] initial = new int[count];
        if (!noColumns) {
            this.groupColumnCount = groupColumnCount;
            com.borland.dx.dataset.Column[] inCols = input.getColumns();
            for (int ii = 0; ii < gid; ++ii) {
                initial[ii] = -1;
                columns[ii] = inCols[ii];
            }
        }
        for (int ii = 0; ii < calcs.length; ++ii) {
            aggregates[ii] = calcs[ii].asAggregate();
            int x = ii+this.groupColumnCount;
            initial[x] = -1;
            // Columns are named AGG0, AGG1 and so on, typed from the resolved aggregate's type and
            // scale.
            columns[x] = new com.borland.dx.dataset.Column("AGG".concat(String.valueOf(String.valueOf(ii))), null, aggregates[ii].type);
            columns[x].setScale(aggregates[ii].scale);
            values[ii] = new Variant();
        }
        // This reads aggregates[0], so calcs must not be empty.
        skipFirst = !groupRequested && aggregates[0].distinct;
        // The superclass receives the caller's groupColumnCount even when noColumns left this
        // class's copy at 0.
        super.init(ctx.connection, input, groupColumnCount, initial, calcs.length,
                   columns, skipFirst, noColumns);
        ctx.sqlHelp.setBlobUser(this);
    }
}
