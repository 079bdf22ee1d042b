/*
 * Holds a byte literal: it writes its decimal text, puts the byte into the context's top value,
 * and on resolve sets the top slot to a fixed kind.
 */
package com.borland.datastore.query;

// / Represents an 8-bit integer literal.
// / 
class ByteLiteral extends Node {
  private byte value;

  void emitTo(SqlWriter out, int curPrec) {
    out.appendRaw(String.valueOf(value));
  }
  
  String describe(){
    return String.valueOf(value);
 }

  void evaluate(EvalContext evalCtx) {
    evalCtx.topValue.setByte(value);
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    attr.topSlot.setWith(2, 0);
    return this;
  }

  /*package*/ ByteLiteral(int pos, byte value) {
    super(pos);
    this.value = value;
  }
}
