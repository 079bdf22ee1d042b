/*
 * A string-trim node that strips one repeated character from the leading end, the trailing end or
 * both. resolve checks the operand slots. evaluate trims using the runtime values. emitTo writes
 * the node back as SQL codes.
 */
package com.borland.datastore.query;

class TrimFunc extends Node {
    private Ast source;
    private Ast trimChars;
    private boolean leading;
    private boolean trailing;

    void emitTo(SqlWriter out, int options) {
        out.appendCode(63);
        out.appendCode(13);

        // trimming both ends is the default, so only a single side is spelled out
        if (!leading || !trailing) {
            if (leading)
                out.appendCode(64);
            else if (trailing)
                out.appendCode(65);
        }

        if (trimChars != null)
            trimChars.emitTo(out, 0);

        // The separator is written only when a side keyword or a trim character comes before the
        // source.
        if ((!leading || !trailing) || (trimChars != null))
            out.appendCode(56);
        source.emitTo(out, 0);
        out.appendCode(14);
    }

    void evaluate(EvalContext ec) {
        char ch = ' ';
        // The trim character is read before the source is evaluated, because the source overwrites
        // the top value. A null trim character leaves null as the result, and any length other
        // than one raises an error.
        if (trimChars != null) {
            trimChars.evaluate(ec);
            if (ec.topValue.isNull()) {
                return;
            }
            String s = ec.topValue.getString();
            if (s.length() != 1) {
                QueryError.raise48(pos);
            }
            ch = s.charAt(0);
        }
        source.evaluate(ec);
        if (ec.topValue.isNull()) {
            return;
        }
        String s = ec.topValue.getString();
        int start = 0;
        int end = s.length();
        // end moves to the last index, walks back over matches, then returns to an exclusive
        // bound. For "xxabxx" with 'x' it ends at 4, and an all-'x' string ends at 0.
        if (trailing) {
            end--;
            while (start <= end && s.charAt(end) == ch) {
                end--;
            }
            end++;
        }
        if (leading) {
            // Bounded by the already-trimmed end, so "xxabxx" gives start 2 and the result "ab".
            while (start < end && s.charAt(start) == ch) {
                start++;
            }
        }
        ec.topValue.setString(s.substring(start, end));
    }

    Ast resolve(Attribute str, int context) {
        source = source.resolve(str, 16);
        TypeInfo t;
        if (trimChars == null) {
            if (!str.matchSlot(16)) {
                QueryError.raise51(pos, 63,
                                        str.slotAt(0));
            }
        }
        else {
            trimChars = trimChars.resolve(str.pushSlot(), 16);
            if (!str.matchTwoSlots(16, 16)) {
                QueryError.raise25(pos, 63, str.slotAt(0),
                                        str.slotAt(1));
            }
            // Slot 0's flags are merged into the top slot left after the pop.
            t = str.slotAt(0);
            str.popSlots(1);
            str.topSlot.mergeFlags(t);
        }
        str.topSlot.setKind(16);
        return this;
    }

    void setOrdinal(int level) {
        source.setOrdinal(level);
        if (trimChars != null) {
            trimChars.setOrdinal(level);
        }
    }

    TrimFunc(int p, Ast source, Ast trimChars, boolean leading, boolean trailing) {
        super(p);
        this.source = source;
        this.trimChars = trimChars;
        this.leading = leading;
        this.trailing = trailing;
    }
}
