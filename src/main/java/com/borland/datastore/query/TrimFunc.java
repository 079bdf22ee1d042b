package com.borland.datastore.query;

class TrimFunc extends Node {
    private Ast source;
    private Ast trimChars;
    private boolean leading;
    private boolean trailing;

    void emit(SqlWriter out, int options) {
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
            trimChars.emit(out, 0);

        // The FROM keyword is needed whenever a side or a trim character was written before the
        // source.
        if ((!leading || !trailing) || (trimChars != null))
            out.appendCode(56);
        source.emit(out, 0);
        out.appendCode(14);
    }

    void evaluate(EvalContext ec) {
        char ch = ' ';
        if (trimChars != null) {
            trimChars.evaluate(ec);
            // A null trim character makes the result null without evaluating the source.
            if (ec.value.isNull()) {
                return;
            }
            String s = ec.value.getString();
            // The trim character must be exactly one character; the empty string is also rejected
            // here.
            if (s.length() != 1) {
                QueryError.invalidTrimCharacter(pos);
            }
            ch = s.charAt(0);
        }
        source.evaluate(ec);
        if (ec.value.isNull()) {
            return;
        }
        String s = ec.value.getString();
        int start = 0;
        int end = s.length();
        // Scanning back from the last character removes trailing pad characters; an all-pad string
        // ends with end at 0.
        if (trailing) {
            end--;
            while (start <= end && s.charAt(end) == ch) {
                end--;
            }
            end++;
        }
        if (leading) {
            // Bounded by end, so leading trimming never crosses characters already removed from
            // the right.
            while (start < end && s.charAt(start) == ch) {
                start++;
            }
        }
        ec.value.setString(s.substring(start, end));
    }

    Ast bind(Attribute str, int context) {
        source.bind(str, 16);
        TypeInfo t;
        if (trimChars == null) {
            if (!str.accepts(16)) {
                QueryError.invalidOperandTypes(pos, 63,
                                        str.operandType(0));
            }
        }
        else {
            trimChars.bind(str.nextOperand(), 16);
            if (!str.acceptsPair(16, 16)) {
                QueryError.invalidOperandTypes(pos, 63, str.operandType(0),
                                        str.operandType(1));
            }
            t = str.operandType(0);
            // The trim-character operand is dropped so the result takes its attributes from the
            // source alone.
            str.dropOperand(1);
            str.result.inherit(t);
        }
        str.result.setType(16);
        return this;
    }

    void markLevel(int level) {
        source.markLevel(level);
        if (trimChars != null) {
            trimChars.markLevel(level);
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
