package com.borland.datastore.query;

import java.sql.Timestamp;

// / Represents a string literal which has already been interpreted as a timestamp,
// / or the current time if none was given.
class TimestampLiteral extends Node {
  private Timestamp timestamp;

  private boolean useNow;

  void emitTo(SqlWriter out, int curPrec) {
    if (useNow) {
      out.appendCode(73);
    } else {
      out.appendCode(49);
      out.appendQuoted(timestamp.toString());
    }
  }
  
  String describe(){
     return useNow?"now":timestamp.toString();
  }

  void evaluate(EvalContext evalCtx) {
    evalCtx.topValue.setTimestamp(timestamp);
  }

  /*package*/ Ast resolve(Attribute attr, int wantedType) {
    attr.topSlot.setWith(15, 0);
    if (timestamp == null) {
      useNow = true;
      // A missing timestamp means CURRENT_TIMESTAMP, fixed once at resolve time, so every
      // evaluation gives the same value.
      timestamp = new Timestamp(attr.getStartTime());
    }
    return this;
  }

  /*package*/ TimestampLiteral(int pos, Timestamp ts) {
    super(pos);
    this.timestamp = ts;
  }
  
}
