/*
 * Finds where one string occurs in another, as a 1-based position with 0 for not found, optionally
 * starting the search at a given 1-based position. Evaluation runs the haystack, then the needle,
 * then the start through the shared top value, leaving null there when either string is null.
 * Resolve pushes a slot for each extra argument, checks the kinds together, then pops back to one
 * slot typed as the result.
 */
package com.borland.datastore.query;

/**
 * A LOCATE (find) expression. A locate expression is used to get a position of a
 * certain substring in given string.
 */
class LocateExpression extends Node {
  // The string searched in, the string searched for, and the optional
  // start position.
  private Ast haystackArg, needleArg, startArg;

  /*package*/ void emitTo(SqlWriter out, int curPrec) {
    out.appendCode(35);
    out.appendCode(13);
    // The optional start argument is written out after the needle.
    haystackArg.emitTo(out, 0);
    out.appendCode(11);
    needleArg.emitTo(out, 0);
    if (startArg != null) {
      out.appendCode(11);
      startArg.emitTo(out, 0);
    }
    out.appendCode(14);
  }

  /*package*/ void evaluate(EvalContext ec) {
    haystackArg.evaluate(ec);
    if (ec.topValue.isNull())
      return;
    String haystack = ec.topValue.getString();

    needleArg.evaluate(ec);
    if (ec.topValue.isNull())
      return;
    String needle = ec.topValue.getString();

    int haystackStart = 0;

    if (startArg != null) {
      startArg.evaluate(ec);
      // The start is 1-based and clamped to the haystack: with a 5-character haystack, start 0
      // gives index 0 and start 9 gives index 5, where only an empty needle can be found.
      haystackStart = ec.topValue.getAsInt() - 1;
      if (haystackStart < 0) {
        haystackStart = 0;
      } else if (haystackStart > haystack.length()) {
        haystackStart = haystack.length();
      }
    }
    int offset = haystack.indexOf(needle, haystackStart);
    // indexOf returns -1 when the needle is absent, giving 0; finding "lo" in "hello" gives 3 + 1
    // = 4.
    ec.topValue.setInt(1 + offset);
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    haystackArg = haystackArg.resolve(attr, 16);
    // The needle gets its own pushed slot, so slotAt(1) is the haystack and slotAt(0) the needle.
    needleArg = needleArg.resolve(attr.pushSlot(), 16);
    TypeInfo type0 = attr.slotAt(1);
    TypeInfo type1 = attr.slotAt(0);
    TypeInfo type2 = null;
    if (startArg != null) {
      startArg = startArg.resolve(attr.pushSlot(), -2);
      type2 = attr.topSlot;
      if (!attr.matchThreeSlots(16,
          16, -2)) {
        QueryError.raise23(pos, 35,
            type0, type1, type2);
      }
      // Popping both extra slots, or the single one without a start, leaves only the haystack's
      // slot, which becomes the result slot.
      attr.popSlots(2);
    } else {
      if (!attr.matchTwoSlots(16,
          16)) {
        QueryError.raise25(pos, 35,
            type0, type1);
      }
      attr.popSlots(1);
    }
    // The result slot keeps the flags of the needle and start slots merged into its own.
    attr.topSlot.mergeFlags(type1);
    if (type2 != null) {
      attr.topSlot.mergeFlags(type2);
    }
    attr.topSlot.setKind(4);
    return this;
  }

  /*package*/ void setOrdinal(int binding) {
    haystackArg.setOrdinal(binding);
    needleArg.setOrdinal(binding);
    if (startArg != null)
      startArg.setOrdinal(binding);
  }

  /*package*/ LocateExpression(int pos, Ast needleArg, Ast haystack,
                               Ast startArg) {
    super(pos);
    this.haystackArg = haystack;
    this.needleArg = needleArg;
    this.startArg = startArg;
  }
}
