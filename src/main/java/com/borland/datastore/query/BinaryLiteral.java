/*
 * A binary literal node that holds an input stream. Evaluation puts the stream itself into the top
 * value. Emitting rewinds the stream and writes every byte as hex digits inside X'...'.
 */
package com.borland.datastore.query;

import java.io.IOException;
import java.io.InputStream;

class BinaryLiteral extends Node {
    private InputStream stream;

    void emitTo(SqlWriter out, int options) {
        // writes the stream contents as a hexadecimal literal X'..'
        StringBuffer buffer = new StringBuffer();
        buffer.append('X');
        buffer.append('\'');
        try {
            // Rewinding first makes each emit start at the beginning of the stream. An IOException
            // ends the literal with a marker instead of propagating.
            stream.reset();
            int c = stream.read();
            while (c >= 0) {
                // Each byte is split into two nibbles, so byte 171 (0xAB) gives 10 and 11, written
                // as 'A' then 'B'.
                int a = c >> 4;
                int b = c &0xF;
                buffer.append(a > 9 ? (char)('A' + a - 10) : (char)('0' + a));
                buffer.append(b > 9 ? (char)('A' + b - 10) : (char)('0' + b));
                c = stream.read();
            }
        }
        catch (IOException e) {
            buffer.append("<IOException>");
        }
        buffer.append('\'');
        out.appendRaw(buffer.toString());
    }

    String describe() {
        QueryError.raise31();
        return null;
    }

    void evaluate(EvalContext ec) {
        ec.topValue.setInputStream(stream);
    }

    Ast resolve(Attribute attr, int context) {
        attr.topSlot.setWith(12, 0);
        return this;
    }

    BinaryLiteral(int p, InputStream stream) {
        super(p);
        this.stream = stream;
    }
}
