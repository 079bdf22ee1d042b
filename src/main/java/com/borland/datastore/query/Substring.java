/*
 * Evaluates SQL SUBSTRING with 1-based positions and an optional length, on a string source.
 * Binding types the source, start and length in stacked attribute slots and gives the node a
 * string result.
 */
package com.borland.datastore.query;

/**
 * Performs standard substring operation.
 */

class Substring extends Node {
  private Ast source;
  private Ast start;
  private Ast length;

  /**
   * Evaluates the substring; a null operand leaves a null result.
   */
  void evaluate(EvalContext eval) {
    source.evaluate(eval);
    // Returning here leaves the null on top as the result; the start and length checks below do
    // the same.
    if (eval.topValue.isNull())
      return;
    String val = eval.topValue.getString();

    int begin, count;

    // SQL positions are 1-based
    start.evaluate(eval);
    if (eval.topValue.isNull())
      return;
    // Out-of-range starts are clamped rather than rejected. For "abc", start 0 or -3 gives begin
    // 0, and start 9 gives begin 3, so the result is empty.
    begin = eval.topValue.getAsInt() - 1;
    if (begin < 0)
      begin = 0;
    else if (begin > val.length())
      begin = val.length();

    if (length == null)
      val = val.substring(begin);
    else {
      length.evaluate(eval);
      if (eval.topValue.isNull())
        return;
      count = eval.topValue.getAsInt();
      // A negative length raises an error, but a too-long one is clipped. For "abc" with start 2
      // and length 5, begin is 1 and count becomes 2, giving "bc".
      if (count < 0)
        QueryError.raise33(pos);
      if (begin + count > val.length())
        count = val.length() - begin;
      val = val.substring(begin, begin + count);
    }
    eval.topValue.setString(val);
  }

  /**
   * Writes
   * <pre>SUBSTRING( (string),(position) [, (len) ])</pre>
   */
  void emitTo(SqlWriter writer, int depth) {

    writer.appendCode(60);
    writer.appendCode(13);
    source.emitTo(writer, 0);
    writer.appendCode(11);
    start.emitTo(writer, 0);
    if (length != null) {
      writer.appendCode(11);
      length.emitTo(writer, 0);
    }
    writer.appendCode(14);
  }

  Ast withAttribute(Attribute attr) {
    source = source.withAttribute(attr);
    start = start.withAttribute(attr);
    if (length != null)
      length = length.withAttribute(attr);
    return this;
  }

  /**
   * Binds the operands, checks their types and sets the result type.
   *
   * @param attr A mutable buffer used during evaluation
   * @return this node
   */
  Ast resolve(Attribute attr, int merge) {
    source = source.resolve(attr, 16);
    // Start is bound into a freshly pushed slot, so its type does not overwrite the source's slot.
    start = start.resolve(attr.pushSlot(), -2);
    TypeInfo inKid1Info = attr.slotAt(1);
    TypeInfo sourceTypeInfo = attr.slotAt(0);
    TypeInfo inKid2Info = null;
    if (length == null) {
      if (attr.matchTwoSlots(16, -2) == false)
        QueryError.raise25(pos, 60, inKid1Info, sourceTypeInfo);
    } else {
      length = length.resolve(attr.pushSlot(), -2);
      inKid2Info = attr.slotAt(0);
      if (attr.matchThreeSlots(16, -2, -2) == false)
        QueryError.raise23(pos, 60, inKid1Info, sourceTypeInfo, inKid2Info);
      attr.popSlots(1);
    }
    // Each pushSlot is matched by a popSlots(1), so the slot left on top takes the merged flags
    // and the string result kind.
    attr.popSlots(1);

    attr.topSlot.mergeFlags(sourceTypeInfo);
    if (inKid2Info != null)
      attr.topSlot.mergeFlags(inKid2Info);
    attr.topSlot.setKind(16);
    return this;
  }

  void setOrdinal(int it) {
    source.setOrdinal(it);
    start.setOrdinal(it);
    if (length != null)
      length.setOrdinal(it);
  }

  Substring(int pos, Ast in, Ast offset, Ast len) {
    super(pos);

    this.source = in;
    this.start = offset;
    this.length = len;
  }
}
