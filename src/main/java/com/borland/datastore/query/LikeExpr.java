/*
 * Implements SQL LIKE with an optional ESCAPE. It writes itself back as SQL, checks and merges
 * operand types during resolve, and evaluates to a boolean using the library PatternMatch. When
 * resolve finds a column compared against untyped values, visitRange can turn the pattern's fixed
 * prefix range into a BETWEEN term on that column, and can drop the LIKE entirely when the pattern
 * is nothing but that range.
 */
package com.borland.datastore.query;

import com.borland.jb.util.PatternMatch;

class LikeExpr extends Node {
  protected Ast expr;
  protected Ast pattern;
  protected Ast escape;
  protected int kind;

  /**
   * Passes the ordinal to every operand; escape is optional and may be null.
   */
  void setOrdinal(int clientOrdinal) {
    expr.setOrdinal(clientOrdinal);
    pattern.setOrdinal(clientOrdinal);
    if (escape != null) {
      escape.setOrdinal(clientOrdinal);
    }
  }

  /**
   * Returns the type flags worked out in resolve, not a column ordinal.
   */
  int getOrdinal() {
    return kind;
  }

  /**
   * Operands are written at this node's precedence, so the paren helpers add parentheses only when
   * ctx calls for them.
   */
  void emitTo(SqlWriter out, int ctx) {
    int pr = 7;
    addLParen(out, ctx, pr);
    expr.emitTo(out, pr);
    out.appendCode(100);
    pattern.emitTo(out, pr);
    if (escape != null) {
      out.appendCode(101);
      escape.emitTo(out, pr);
    }
    addRParen(out, ctx, pr);
  }

  /**
   * Evaluates escape, then pattern, then expr on the shared topValue; a null in any of them
   * returns early and leaves that null as the result. An escape string must be exactly one
   * character, otherwise raise0 is called.
   */
  void evaluate(EvalContext env) {
    char escChar = 0;

    if (escape != null) {
      escape.evaluate(env);
      if (env.topValue.isNull()) {
        return;
      }
      String escapeString = env.topValue.getString();

      if (escapeString.length() != 1) {
        QueryError.raise0(pos);
      }
      escChar = escapeString.charAt(0);
    }

    pattern.evaluate(env);
    if (env.topValue.isNull()) {
      return;
    }
    String pat = env.topValue.getString();

    expr.evaluate(env);
    if (env.topValue.isNull()) {
      return;
    }

    PatternMatch match = QueryEngine.createPatternMatch(pos, pat, escChar);

    // The match result overwrites topValue, which still holds expr's string.
    env.topValue.setBoolean(match.match(env.topValue.getString()));
  }

  /**
   * A simple pattern yields start and end strings that become a BETWEEN select term on expr. When
   * getSimplePattern reports the pattern as bare, that range is the whole condition and the LIKE
   * is not added again; otherwise super still handles the full LIKE.
   */
  void visitRange(QueryNode node) {
    if (prepared) {
      pattern.evaluate(node.env);
      String pat = node.env.topValue.toString();
      String escapeString = null;
      char escChar = 0;
      if (escape != null) {
        escape.evaluate(node.env);
        escapeString = node.env.topValue.toString();
      }
      if (escapeString != null) {
        escChar = escapeString.charAt(0);
      }
  
      PatternMatch match = QueryEngine.createPatternMatch(pos, pat, escChar);
      String[] start_end = new String[2];
      boolean bare = match.getSimplePattern(start_end);
      if (start_end[0] != null) {
        Ast start = node.env.plan.newStringLiteral(0, start_end[0]);
        Ast end = node.env.plan.newStringLiteral(0, start_end[1]);
        node.addSelectTerm(node.env.plan.newBetween(0, expr, start, end));
        if (bare) {
          return;
        }
      }
    }
    super.visitRange(node);
  }

  private boolean prepared;

  Ast withAttribute(Attribute attribute) {
    expr = expr.withAttribute(attribute);
    pattern = pattern.withAttribute(attribute);
    if (escape != null) {
      escape = escape.withAttribute(attribute);
    }
    return this;
  }

  /**
   * Each of pattern and escape is resolved in a newly pushed slot, and the types are checked with
   * matchTwoSlots or matchThreeSlots at 16. The extra slots are then popped, and the merged flags
   * with setKind(11) are left on the top slot. The sl argument is not read.
   */
  Ast resolve(Attribute attribute, int sl) {
    expr = expr.resolve(attribute, 16);
    pattern = pattern.resolve(attribute.pushSlot(), 16);
    TypeInfo escapeInfo = null;
    TypeInfo patternInfo = attribute.slotAt(1);
    TypeInfo exprInfo = attribute.slotAt(0);

    if (escape == null) {
      if (!attribute.matchTwoSlots(16, 16)) {
        QueryError.raise25(pos, 100, patternInfo, exprInfo);
      }
    }
    else {
      escape = escape.resolve(attribute.pushSlot(), 16);
      escapeInfo = attribute.slotAt(0);
      if (!attribute.matchThreeSlots(16, 16, 16)) {
        QueryError.raise23(pos, 100, patternInfo, exprInfo, escapeInfo);
      }
      attribute.popSlots(1);
    }
    attribute.popSlots(1);
    // Range rewriting is allowed only for a column reference whose slot and escape slot, if
    // present, are untyped values.
    prepared = expr.asColumnRef() != null && exprInfo.isUntypedValue() && (escapeInfo == null || escapeInfo.isUntypedValue());
    attribute.topSlot.mergeFlags(exprInfo);
    if (escapeInfo != null) {
      attribute.topSlot.mergeFlags(escapeInfo);
    }
    attribute.topSlot.setKind(11);
    // Saved so getOrdinal can return these flags later.
    kind = attribute.topSlot.flags;

    return this;
  }

  LikeExpr(int pos, Ast expr, Ast pattern, Ast escape) {
    super(pos);
    this.expr = expr;
    this.pattern = pattern;
    this.escape = escape;
  }

}
