package com.borland.datastore.query;

import java.sql.Time;

// / Represents a string literal which has already been interpreted as a time,
// / or the current time if none was given.
class TimeLiteral extends Node {
  private java.sql.Time time;

  private boolean useNow;

  void emitTo(SqlWriter out, int curPrec) {
    if (useNow) {
      out.appendCode(72);
    } else {
      out.appendCode(48);
      out.appendQuoted(time.toString());
    }
  }
  
  String describe(){
    return useNow?"now":time.toString();
 }

  void evaluate(EvalContext evalCtx) {
    evalCtx.topValue.setTime(time);
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    attr.topSlot.setWith(14, 0);
    if (time == null) {
      useNow = true;
      // A missing time means CURRENT_TIME, taken from the query's clock once, when the node is
      // resolved.
      time = new Time(attr.getStartTime());
    }
    return this;
  }

  /*package*/ TimeLiteral(int pos, Time time) {
    super(pos);
    this.time = time;
  }
}
