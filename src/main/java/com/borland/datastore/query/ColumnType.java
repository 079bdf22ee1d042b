/*
 * Describes a column type in a statement. emitTo writes the type name plus any length arguments
 * back as SQL, and resolve reports the variant type and decimal count to the top slot. It cannot
 * be evaluated as a value and raises raise31 if asked.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class ColumnType extends Node {
    protected int decimals;
    protected int variantType;
    protected int precision;
    protected int inline;
    protected String javaType;

    void emitTo(SqlWriter out, int parent) {
        out.appendRaw(Variant.typeName(variantType));
        switch (variantType) {
        case 12:
        case 16:
            // A negative precision means no length was given, so only the name is written; e.g.
            // precision 20 with inline 10 writes the name, code 13, 20, code 11, 10, code 14.
            if (precision < 0) break;
            out.appendCode(13);
            out.appendRaw(String.valueOf(precision));
            if (inline >= 0) {
                out.appendCode(11);
                out.appendRaw(String.valueOf(inline));
            }
            out.appendCode(14);
            break;
        case 17:
            if (precision < 0) break;
            out.appendCode(13);
            // Type 17 writes javaType where the others write the precision, though it still needs
            // a non-negative precision.
            out.appendRaw(javaType);
            if (inline >= 0) {
                out.appendCode(11);
                out.appendRaw(String.valueOf(inline));
            }
            out.appendCode(14);
            break;
        case 10:
            if (precision < 0) break;
            out.appendCode(13);
            out.appendRaw(String.valueOf(precision));
            out.appendCode(11);
            // Type 10 writes both precision and decimals whenever a precision is present.
            out.appendRaw(String.valueOf(decimals));
            out.appendCode(14);
            break;
        default:
            break;
        }
    }

    void evaluate(EvalContext ctx) {
        QueryError.raise31();
    }

    Ast resolve(Attribute u, int flags) {
        // Negative decimals are clamped to 0 before being reported.
        if (decimals < 0) decimals = 0;
        u.topSlot.set(variantType, 0, decimals);
        return this;
    }

    ColumnType(int pos, int type, String javaType, int length, int prec, int decimals) {
        super(pos);
        this.variantType = type;
        this.javaType = javaType;
        this.precision = prec;
        this.decimals = decimals;
        // The length argument is stored as inline, and prec as precision.
        this.inline = length;
    }
}
