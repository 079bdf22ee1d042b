/*
 * Upper-cases the string that evaluating the argument leaves on ctx.topValue, using the context
 * locale; resolve raises an error when the argument's slot fails matchSlot.
 */
package com.borland.datastore.query;

/**
 * The upper function.
 *
 * <pre>
 * UPPER(e)
 * </pre>
 */
class UpperFunction extends UnaryFunc {
  void evaluate(EvalContext ctx) {
    param.evaluate(ctx);
    // Null input stays null.
    if (!ctx.topValue.isNull()) {
      ctx.topValue.setString(ctx.topValue.getString().toUpperCase(ctx.locale));
    }
  }

  Ast resolve(Attribute attrs, int outerPrec) {
    param = param.resolve(attrs, 16);
    if (!attrs.matchSlot(16))
      QueryError.raise51(pos, symbol, attrs.slotAt(0));
    attrs.topSlot.setKind(16);
    return this;
  }

  UpperFunction( int pos, Ast q1) {
    super(pos, 68, q1);
  }
}
