/*
 * Recursive-descent parser that turns the token stream of a KeywordTable scanner into AST nodes
 * built through an AstFactory. parseStatement initializes the scanner, clears the shared lists,
 * and parses a statement that must start with token 55, then requires end-of-input token 126.
 * Expressions descend through parseOrExpression, parseAndExpression, parseNotPrefix,
 * parsePredicate, parseExpression, parseMultiplicative, parseUnary and parsePrimary, each level
 * binding tighter than the one above it. Every parse method starts at scan.token and leaves the
 * scanner on the first token after what it consumed. The params list gathers parameter nodes for
 * the whole statement, while the aggs list is saved and restored around each nested select so each
 * select keeps its own aggregates.
 */
package com.borland.datastore.query;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Recursive descent parser for the SQL query language.
 *
 * <p>The parser tracks parameter placeholders and aggregate references.
 * It delegates AST node creation out to an AstFactory provided at
 * construction time.</p>
 */
class TableOwner {
  /**
   * Receives every node this parser builds; it is set once by the constructor.
   */
  protected AstFactory factory;
  /**
   * Aggregate nodes of the select being parsed. It is null until registerAggregate creates it, and
   * parseSelect swaps it out and back in around each select.
   */
  protected ExprList aggs;
  /**
   * Parameter nodes of the whole statement, created lazily by registerParameter. The list is
   * handed to the statement-level factory calls and cleared by resetState.
   */
  protected ExprList params;
  /**
   * Token source: the current token code, its position, and any literal value the scanner decoded
   * for it.
   */
  protected KeywordTable scan;

  /**
   * Turns both token codes into names so the error can show what was expected next to what was
   * found.
   */
  private final void reportMismatch(int pos, int expected, int actual) {
    QueryError.raise20(pos, KeywordTable.tokenName(expected), KeywordTable.tokenName(actual));
  }

  /**
   * Accepts tokens 3, 4 or 5 and narrows scan.longValue with an int cast, which keeps only the low
   * 32 bits (4294967297 becomes 1). Any other token is reported as a mismatch against token 5, and
   * 0 is returned only if that report returns.
   */
  final int takeInt() {
    int val = 0;

    switch (scan.token) {
      case 3:
      case 4:
      case 5:
        val = (int) scan.longValue;
        scan.next();
        break;

      default:
        expectToken(5);
    }
    return val;
  }

  /**
   * Consumes the token when it matches. Otherwise it reports a mismatch and leaves the scanner
   * where it is.
   */
  final void expectToken(int expected) {
    if (scan.token == expected) {
      scan.next();
    } else {
      int pos;
      //  Report at the previous position when the current token starts further on
      if (scan.tokenPos >>> 10 > scan.prevPos >>> 10) {
        pos = scan.prevPos;
      } else {
        pos = scan.tokenPos;
      }
      reportMismatch(pos, expected, scan.token);
    }
  }

  /**
   * Token 1 yields the identifier text, and the listed keyword tokens yield fixed uppercase words.
   * Every other token yields null, which parseOuterJoinClause's "OJ".equals check treats as a
   * non-match. The scanner is not advanced.
   */
  final String keywordName() {
    String name = null;
    switch (scan.token) {
      case 1:
        name = scan.ident.toString();
        break;

      case 60:
        name = "SUBSTRING";
        break;

      case 114:
        name = "YEAR";
        break;

      case 115:
        name = "MONTH";
        break;

      case 116:
        name = "DAY";
        break;

      case 117:
        name = "HOUR";
        break;

      case 118:
        name = "MINUTE";
        break;

      case 119:
        name = "SECOND";
        break;
    }
    return name;
  }

  /**
   * Optional-token form of expectToken: it consumes and returns true on a match, and otherwise
   * returns false without reporting.
   */
  final boolean acceptToken(int expected) {
    if (scan.token == expected) {
      scan.next();
      return true;
    }
    return false;
  }

  /**
   * Parses name, token 27, value. The position is taken at token 27 so the node points at the
   * operator and not at the name. The value may be null (see parseOptionalValue).
   */
  private final Ast parseAssignment() {
    Ast lval = parseNameExpression();
    int pos = scan.tokenPos;

    expectToken(27);
    Ast rval = parseOptionalValue();
    return factory.newAssignment(pos, lval, rval);
  }

  /**
   * Has three outcomes: token 108 yields null, token 52 wraps a null node, and anything else wraps
   * a full expression. The position is read before any token is consumed, so it marks the start of
   * the value.
   */
  private final Ast parseOptionalValue() {
    Ast root;
    int pos = scan.tokenPos;

    if (scan.token == 108) {
      scan.next();
      return null;
    }

    if (scan.token == 52) {
      scan.next();
      return factory.newTypedExpr(pos, factory.newNull(pos));
    }

    root = parseExpression();
    return factory.newTypedExpr(pos, root);
  }

  /**
   * Token 55 starts a nested select with both flags false, so it takes a lock clause but no ORDER
   * BY. Otherwise it reads 109, 13, one or more comma-separated optional values, then 14. Any
   * entry may be null when written as 108.
   */
  private final Ast parseRowValues() {
    Ast root;
    ExprList vals;

    if (scan.token == 55) {
      root = parseSelect(false, false);
      return root;
    }

    int pos = scan.tokenPos;
    expectToken(109);
    expectToken(13);

    vals = ExprList.obtain();
    vals.add(parseOptionalValue());
    while (scan.token == 11) {
      scan.next();
      vals.add(parseOptionalValue());
    }

    expectToken(14);
    return factory.newValues(pos, vals);
  }

  /**
   * Name targets such as assignment and column-list entries go through parseQualifiedName. A
   * following 13 can therefore make them function calls.
   */
  private final Ast parseNameExpression() {
    Ast root;

    root = parseQualifiedName();
    return root;
  }

  /**
   * Passes false, so a table source here never takes an alias.
   */
  private final Ast parseTableSource() {
    Ast root;

    root = parseOuterJoinClause(false);
    return root;
  }

  /**
   * Reads keyword, 56, table source, and an optional 57 condition. The leading token's code, not
   * its position, goes to the factory as the first argument, together with the statement's params
   * list.
   */
  final Ast parseFromEntry() {
    Ast source, pred;

    int kwd = scan.token;
    scan.next();

    expectToken(56);
    source = parseTableSource();
    pred = null;
    if (scan.token == 57) {
      scan.next();
      pred = parseOrExpression();
    }
    return factory.newDelete(kwd, source, pred, params);
  }

  /**
   * Reads keyword, table source, 106, then at least one assignment separated by 11, and an
   * optional 57 condition. The keyword's token code is the factory's first argument.
   */
  final Ast parseInClause() {
    Ast source, pred, entry;
    ExprList ents;

    int kwd = scan.token;
    scan.next();

    source = parseTableSource();

    expectToken(106);

    ents = ExprList.obtain();
    ents.add(parseAssignment());
    while (scan.token == 11) {
      scan.next();
      entry = parseAssignment();
      ents.add(entry);
    }

    pred = null;
    if (scan.token == 57) {
      scan.next();
      pred = parseOrExpression();
    }
    return factory.newUpdate(kwd, source, ents, pred, params);
  }

  /**
   * Reads leading token, 104, table source, an optional parenthesized name list, then the values.
   * As in parseFromEntry, pos holds the leading token's code.
   */
  final Ast parseInsert() {
    Ast table, vals;
    ExprList cols;

    int pos = scan.token;
    scan.next();
    expectToken(104);
    table = parseTableSource();

    //	Optionally accept column names in parentheses
    cols = null;
    if (scan.token == 13) {
      scan.next();
      cols = ExprList.obtain();
      cols.add(parseNameExpression());
      while (scan.token == 11) {
        scan.next();
        cols.add(parseNameExpression());
      }
      expectToken(14);
    }

    //	Accept a row of values or a query statement
    vals = null;
    // A source other than 108 is parsed as a row or nested select. 108 must be followed by 109,
    // and the values stay null.
    if (scan.token != 108) {
      vals = parseRowValues();
    } else {
      scan.next();
      expectToken(109);
    }
    return factory.newInsert(pos, table, cols, vals, params);
  }

  /**
   * Reads an optional join kind and returns its token code, or 125 when none is present. Tokens
   * 137 to 139 may be followed by a skipped 141. A bare 136 is not consumed and counts as 140, so
   * parseJoinChain can still expect 136. After a 143 prefix (anyValue true), 135, 142 or another
   * 143 fails against 136. For example, 143 136 returns -140 and 143 137 returns -137.
   */
  private final int parseComparisonOp(boolean anyValue) {
    int op;

    op = 125;	//	absent
    switch (scan.token) {
      case 135:
      case 142:
        if (anyValue) {
          expectToken(136);
        }
        op = scan.token;
        scan.next();
        break;

      case 137:
      case 138:
      case 139:
        op = scan.token;
        scan.next();
        if (scan.token == 141) {
          scan.next();
        }
        break;

      case 140:
        op = scan.token;
        scan.next();
        break;

      case 136:
        //	Plain join keyword is left for the caller
        op = 140;
        break;

      case 143:
        if (anyValue) {
          expectToken(136);
        }
        scan.next();
        //	Parse the following operator and mark it with a negative sign
        op = -parseComparisonOp(true);
    }
    return op;
  }

  /**
   * A leading 13 opens a nested join expression that must close with 14. Otherwise a single table
   * reference is read, taking an alias only when the flag is true.
   */
  private final Ast parseParenthesized(boolean outerJoinOptional) {
    Ast root;

    if (scan.token != 13) {
      return parseTableRef(outerJoinOptional);
    }
    scan.next();
    root = parseOuterJoinClause(outerJoinOptional);
    expectToken(14);
    return root;
  }

  /**
   * Builds joins left to right, so "A j B j C" nests as ((A j B) j C). A negative kind (cross),
   * 142 or 135 must have neither an 87 condition nor a 144 column list. Every other kind needs
   * exactly one of them, or error 40 is raised at the join's position. For example, A 136 B 87 x
   * yields newJoin(cross false, kind 140, condition x), while A 143 136 B yields cross true with
   * no condition.
   */
  private final Ast parseJoinChain(boolean outerJoinOptional) {
    Ast root, right, pred;
    ExprList rcols;
    int op, pos;
    boolean cross;

    root = parseParenthesized(outerJoinOptional);
    op = parseComparisonOp(false);
    while (op != 125) {
      pred = null;
      rcols = null;

      pos = scan.tokenPos;    //  JOIN keyword should be next
      expectToken(136);

      right = parseParenthesized(outerJoinOptional);

      // parseComparisonOp carries the cross flag as the sign of the code. abs restores the plain
      // code for the checks below.
      cross = op < 0;
      op = Math.abs(op);
      if (scan.token == 87) {
        if (cross || op == 142 || op == 135) {
          QueryError.raise35(scan.tokenPos);
        }
        scan.next();
        pred = parseOrExpression();
      }

      //    Optional column list qualifier
      if (scan.token == 144) {
        //	Not allowed for these join kinds or after a join condition
        if (cross || op == 142 || op == 135 || pred != null) {
          QueryError.raise35(scan.tokenPos);
        }
        scan.next();
        expectToken(13);
        rcols = parseExpressionList();
        expectToken(14);

        //  A join condition may not follow the column list
        if (scan.token == 87) {
          QueryError.raise35(scan.tokenPos);
        }
      }

      if (!cross && op != 142 && op != 135 && pred == null && rcols == null) {
        QueryError.raise40(pos);
      }

      // 135 is stored as 140 only after the checks, which still treat 135 as a kind that takes no
      // condition.
      if (op == 135) {
        op = 140;
      }

      root = factory.newJoin(pos, cross, op, root, right, rcols, pred);
      op = parseComparisonOp(false);
    }
    return root;
  }

  /**
   * Accepts either a plain join chain or 146, the word OJ, a join chain and 147. Any other word
   * after 146 raises error 9.
   */
  private final Ast parseOuterJoinClause(boolean outerJoinOptional) {
    Ast root;

    //	Accept the { OJ ... } escape syntax
    if (scan.token != 146) {
      return parseJoinChain(outerJoinOptional);
    }
    scan.next();

    if (!"OJ".equals(keywordName())) {
      QueryError.raise9(scan.tokenPos);
    }
    // keywordName does not advance, so this consumes the OJ word itself.
    scan.next();

    root = parseJoinChain(outerJoinOptional);
    expectToken(147);
    return root;
  }

  /**
   * Skips the leading token without checking it. It then reads one or more comma-separated table
   * sources, none taking an alias, into a single factory node.
   */
  final Ast parseVectorList() {
    ExprList cols;
    int pos;

    pos = scan.tokenPos;
    scan.next();

    cols = ExprList.obtain();
    cols.add(parseOuterJoinClause(false));
    while (scan.token == 11) {
      scan.next();
      cols.add(parseOuterJoinClause(false));
    }
    return factory.newLock(pos, cols);
  }

  /**
   * Dotted parts shift leftward: a.b.c becomes catalog a, schema b and table c, and a fourth part
   * raises error 11. pos moves to the last part. An alias follows only when withAlias is set and
   * the next token is 1 or 59; 59 is consumed and must be followed by an identifier.
   */
  private final Ast parseTableRef(boolean withAlias) {
    SqlKeyword table, schema, catalog, alias;
    int pos = scan.tokenPos;

    table = parseIdentifier();
    schema = catalog = null;
    while (scan.token == 10) {
      if (catalog != null) {
        QueryError.raise11(scan.tokenPos);
      }
      scan.next();
      catalog = schema;
      schema = table;
      pos = scan.tokenPos;
      table = parseIdentifier();
    }
    alias = null;
    if (withAlias && (scan.token == 1 || scan.token == 59)) {
      if (scan.token == 59) {
        scan.next();
      }
      alias = parseIdentifier();
    }
    return factory.newTableRef(pos, table, schema, catalog, alias);
  }

  /**
   * Entered at token 13, which it consumes. It reads comma-separated argument expressions up to 14
   * and forwards all four name parts to the factory.
   */
  private final Ast parseJoinTail(int pos, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog, SqlKeyword alias) {
    ExprList view;
    scan.next();

    view = ExprList.obtain();
    if (scan.token != 14) {
      view.add(parseExpression());
      while (scan.token == 11) {
        scan.next();
        view.add(parseExpression());
      }
      expectToken(14);
    }

    return factory.newFunctionCall(pos, table, schema, catalog, alias, view);
  }

  /**
   * Dotted parts shift through table, schema, catalog and alias, so up to four are allowed and a
   * fifth raises error 53. Token 32 after a dot ends the name, with identifierFor(32) as the table
   * part: t followed by 32 gives schema t. A following 13 makes a function call only when
   * scan.functions is non-null.
   */
  private final Ast parseQualifiedName() {
    SqlKeyword table, schema, catalog, alias;
    int pos;

    pos = scan.tokenPos;
    schema = catalog = alias = null;

    table = parseIdentifier();
    while (scan.token == 10) {
      scan.next();
      if (alias != null) {
        QueryError.raise53(scan.tokenPos);
      }
      alias = catalog;
      catalog = schema;
      schema = table;
      pos = scan.tokenPos;

      if (scan.token == 32) {
        table = KeywordTable.identifierFor(32);
        scan.next();
        break;
      }

      table = parseIdentifier();
    }

    //  A following parenthesis makes the name a function call
    if (scan.token == 13 && scan.functions != null) {
      return parseJoinTail(pos, table, schema, catalog, alias);
    }

    return factory.newColumnRef(pos, table, schema, catalog, alias);
  }

  /**
   * Returns the scanner's identifier object for token 1 and advances past it.
   */
  final SqlKeyword parseIdentifier() {
    SqlKeyword alias;

    if (scan.token == 1) {
      alias = scan.ident;
      scan.next();
      return alias;
    }

    expectToken(1); // Raises exception with location
    //  Dead return avoids compiler error for missing return
    return null;
  }

  /**
   * Creates the list on first use, so aggs stays null for a select without aggregates.
   */
  private final void registerAggregate(Ast ast) {
    if (aggs == null) {
      aggs = ExprList.obtain();
    }
    aggs.add(ast);
  }

  /**
   * Creates the list on first use, so params stays null for a statement without parameters.
   */
  private final void registerParameter(Ast param) {
    if (params == null) {
      params = ExprList.obtain();
    }
    params.add(param);
  }

  /**
   * Reports error 49 naming token 122 at the current position. The method is not final, unlike
   * most of its neighbours.
   */
  Ast parseCast() {
    QueryError.raise49(scan.tokenPos, KeywordTable.tokenName(122));
    return null;
  }

  /**
   * aggr is the function's token code, which is consumed along with 13. For token 99 followed by
   * 32 the argument stays null. Otherwise an optional 79 is skipped, or 80 sets distinct, before
   * one expression is read.
   */
  private final Ast parseFunctionArgs(int aggr) {
    Ast root = null;
    boolean distinct = false;
    int pos;

    pos = scan.tokenPos;
    scan.next();
    expectToken(13);

    //	Accept an asterisk for aggregate 99, else optional ALL or DISTINCT keyword
    if (aggr == 99 && scan.token == 32) {
      scan.next();
    } else {
      if (scan.token == 79) {
        scan.next();
      } else if (scan.token == 80) {
        scan.next();
        distinct = true;
      }
      root = parseExpression();
    }

    expectToken(14);
    root = factory.newAggregate(pos, aggr, distinct, root);
    return root;
  }

  /**
   * Joins adjacent string tokens into one literal: 'ab' 'cd' yields "abcd". Callers enter only on
   * token 2, so at least one piece is read.
   */
  private final Ast parseStringLiteral() {
    Ast root;
    int pos;
    String str;

    pos = scan.tokenPos;
    str = null;
    while (scan.token == 2) {
      if (str == null) {
        str = scan.text;
      } else {
        str = str + scan.text;
      }
      scan.next();
    }

    root = factory.newStringLiteral(pos, str);
    return root;
  }

  /**
   * Parse a literal expression value.
   *
   * @return the literal expression node at the current position.
   */
  final Ast parseLiteral() {
    Ast root;
    int pos = scan.tokenPos;

    switch (scan.token) {
      default:
        QueryError.raise49(pos, KeywordTable.tokenName(scan.token));
        root = null;
        break;

      case 2:
        root = parseStringLiteral();
        break;

      case 3:
      case 4:
      case 5:
        // Tokens 3 to 5 are narrowed to int here, with the same truncation as takeInt.
        root = factory.newIntLiteral(pos, (int) scan.longValue);
        scan.next();
        break;

      case 6:
        root = factory.newLongLiteral(pos, scan.longValue);
        scan.next();
        break;

      case 7:
        root = factory.newFloatLiteral(pos, (float) scan.doubleValue);
        scan.next();
        break;

      case 8:
        root = factory.newDoubleLiteral(pos, scan.doubleValue);
        scan.next();
        break;

      case 9:
        root = factory.newDecimalLiteral(pos, scan.decimalValue);
        scan.next();
        break;

      case 53:
      case 54:
        // Only 53 yields true; 54 yields false.
        root = factory.newBooleanLiteral(pos, scan.token == 53);
        scan.next();
        break;

      case 47: {
        scan.next();
        expectToken(2);
        // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws IllegalArgumentException on
        // anything else.
        root = factory.newDateLiteral(pos, Date.valueOf(scan.text));
        break;
      }

      case 49: {
        scan.next();
        expectToken(2);
        // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
        // IllegalArgumentException otherwise.
        root = factory.newTimestampLiteral(pos, Timestamp.valueOf(scan.text));
        break;
      }

      case 48: {
        scan.next();
        expectToken(2);
        // Time.valueOf needs hh:mm:ss and throws IllegalArgumentException otherwise.
        root = factory.newTimeLiteral(pos, Time.valueOf(scan.text));
        break;
      }

      case 71:
        // Tokens 71 to 73 carry no text and build literals whose value is null.
        root = factory.newDateLiteral(pos, (Date) null);
        scan.next();
        break;

      case 73:
        root = factory.newTimestampLiteral(pos, (Timestamp) null);
        scan.next();
        break;

      case 72:
        root = factory.newTimeLiteral(pos, (Time) null);
        scan.next();
        break;

      case 123:
      case 124:
        // Tokens 123 and 124 both wrap the scanner's byte array in a stream for the factory.
        root = factory.newBinaryLiteral(pos, new ByteArrayInputStream(scan.bytes));
        scan.next();
        break;
    }
    return root;
  }

  private final Ast parsePrimary() {
    Ast root, first, second, last, pattern;
    int pos;

    pos = scan.tokenPos;

    switch (scan.token) {
      default:
        // Every token not listed below is tried as a literal, so an unexpected token raises error
        // 49 there.
        root = parseLiteral();
        break;

      case 13:	//	'('
        scan.next();
        // A parenthesized term reopens the full boolean grammar, so AND and OR can nest inside
        // arithmetic.
        root = parseOrExpression();
        expectToken(14);
        break;

      case 1:
        root = parseQualifiedName();
        break;

      case 18: //	unnamed parameter
        scan.next();
        root = factory.newParameter(pos, null);
        // Parameters are recorded in encounter order in the statement-wide list.
        registerParameter(root);
        break;

      case 21: //	named parameter
        scan.next();
        root = factory.newParameter(pos, parseIdentifier());
        registerParameter(root);
        break;

      case 95:
      case 96:
      case 97:
      case 98:
      case 99:	//	aggregate function
        root = parseFunctionArgs(scan.token);
        // The aggregate is recorded in the aggs list of the select being parsed.
        registerAggregate(root);
        break;

      case 113: {	//	EXTRACT ( field FROM expr )
        scan.next();
        expectToken(13);
        switch (scan.token) {
          default:
            QueryError.raise29(scan.tokenPos);

          case 114:
          case 115:
          case 116:
          case 117:
          case 118:
          case 119:
          case 120:
          case 121:
            break;
        }
        // Only field tokens 114 to 121 are accepted; the field code is passed through to
        // newExtract unchanged.
        int field = scan.token;
        scan.next();
        expectToken(56);
        root = factory.newExtract(pos, field, parseExpression());
        expectToken(14);
        break;
      }

      case 122:
        root = parseCast();
        break;

      case 146:
        //	Escape sequence in braces
        scan.next();
        root = parseTypedLiteral(pos);
        expectToken(147);
        break;

      case 35:
        //	( expr IN expr )
        scan.next();
        expectToken(13);
        first = parseExpression();
        expectToken(62);
        last = parseExpression();
        expectToken(14);

        // Two operands separated by token 62 build a locate node with no third operand.
        root = factory.newLocate(pos, first, last, null);
        break;

      case 60:
        //	SUBSTRING ( str FROM start [FOR length] )
        scan.next();
        expectToken(13);
        first = parseExpression();
        expectToken(56);
        second = parseExpression();

        last = null;
        if (scan.token == 61) {
          scan.next();
          last = parseExpression();
        }

        expectToken(14);
        root = factory.newSubstring(pos, first, second, last);
        break;

      case 63:
      {
        //	( [side] [chars FROM] source ), trimming both sides by default
        boolean leading = true;
        boolean trailing = true;

        scan.next();
        expectToken(13);

        //	Optional side modifier
        if (64 <= scan.token && scan.token <= 66) {
          if (scan.token == 64) trailing = false;
          else
          if (scan.token == 65) leading = false;
          scan.next();
        }

        pattern = parseExpression();
        // When 56 follows, the first expression is the pattern and the second the source.
        // Otherwise the single expression is the source and the pattern is null.
        if (scan.token == 56) {
          expectToken(56);
          last = parseExpression();
        } else {
          last = pattern;
          pattern = null;
        }

        expectToken(14);

        root = factory.newTrim(pos, last, pattern, leading, trailing);
        break;
      }
      case 69:
      // Tokens 69 and 70 both build the same length node.
      case 70:
        scan.next();
        expectToken(13);
        root = factory.newCharLength(pos, parseExpression());
        expectToken(14);
        break;

      case 67:
        scan.next();
        expectToken(13);
        root = factory.newLower(pos, parseExpression());
        expectToken(14);
        break;

      case 68:
        scan.next();
        expectToken(13);
        root = factory.newUpper(pos, parseExpression());
        expectToken(14);
        break;

      case 152: {
        scan.next();
        expectToken(13);
        root = factory.newSqrt(pos, parseExpression());
        expectToken(14);
        break;
      }

      case 151: {
        scan.next();
        expectToken(13);
        root = factory.newAbs(pos, parseExpression());
        expectToken(14);
        break;
      }
    }

    return root;
  }

  /**
   * Entered after 146. Keywords are matched by their offset field. FN leads to a function body,
   * and DATE, TIME or TIMESTAMP must be followed by a string token. Any other word, or a
   * non-identifier, raises error 9.
   */
  private final Ast parseTypedLiteral(int pos) {
    SqlKeyword keyword;

    //  Function specifier is simple identifier
    if (scan.token != 1) {
      QueryError.raise9(scan.tokenPos);
    }

    keyword = scan.ident;
    if (keyword.offset == SqlKeyword.FN.offset) {
      scan.next();
      return parseFunctionCallBody(pos);
    }

    if (keyword.offset == SqlKeyword.DATE.offset) {
      scan.next();
      expectToken(2);
      return factory.newDateLiteral(pos, Date.valueOf(scan.text));
    }
    if (keyword.offset == SqlKeyword.TIME.offset) {
      scan.next();
      expectToken(2);
      return factory.newTimeLiteral(pos, Time.valueOf(scan.text));
    }
    if (keyword.offset == SqlKeyword.TIMESTAMP.offset) {
      scan.next();
      expectToken(2);
      return factory.newTimestampLiteral(pos, Timestamp.valueOf(scan.text));
    }

    QueryError.raise9(scan.tokenPos);
    return null;
  }

  private final Ast parseFunctionCallBody(int pos) {
    Ast root, first, second, third;
    int id, loc;
    SqlKeyword name;

    // The token and its position are saved before advancing, so an unknown function is reported at
    // its name. Only token 1 carries a name.
    id = scan.token;
    loc = scan.tokenPos;
    name = id == 1 ? scan.ident : null;

    scan.next();
    expectToken(13);

    switch (id) {
      default:
        QueryError.raise9(loc);
        root = null;
        break;

      // This form takes exactly three comma-separated arguments, unlike the FROM/FOR form in
      // parsePrimary.
      case 60:
        //	SUBSTRING ( str, pos, len )
        first = parseExpression();
        expectToken(11);
        second = parseExpression();
        expectToken(11);
        third = parseExpression();
        root = factory.newSubstring(pos, first, second, third);
        break;

      case 152:
        root = factory.newSqrt(pos, parseExpression());
        break;

      case 114:
        root = factory.newExtract(pos, 114, parseExpression());
        break;

      case 115:
        root = factory.newExtract(pos, 115, parseExpression());
        break;

      case 117:
        root = factory.newExtract(pos, 117, parseExpression());
        break;

      case 118:
        root = factory.newExtract(pos, 118, parseExpression());
        break;

      case 119:
        root = factory.newExtract(pos, 119, parseExpression());
        break;

      case 1:
        //	Named scalar functions
        if (name.offset == SqlKeyword.ABS.offset) {
          root = factory.newAbs(pos, parseExpression());
        } else
        if (name.offset == SqlKeyword.LCASE.offset) {
          root = factory.newLower(pos, parseExpression());
        } else
        if (name.offset == SqlKeyword.UCASE.offset) {
          root = factory.newUpper(pos, parseExpression());
        } else
        if (name.offset == SqlKeyword.LENGTH.offset) {
          root = factory.newCharLength(pos, parseExpression());
        } else
        if (name.offset == SqlKeyword.LTRIM.offset) {
          // The L and R variants map to one trim node with only one side set and no pattern.
          root = factory.newTrim(pos, parseExpression(), null, true, false);
        } else
        if (name.offset == SqlKeyword.RTRIM.offset) {
          root = factory.newTrim(pos, parseExpression(), null, false, true);
        } else
        if (name.offset == SqlKeyword.LOCATE.offset) {
          first = parseExpression();
          expectToken(11);
          second = parseExpression();
          third = null;
          // The third argument of the locate form is optional.
          if (scan.token == 11) {
            scan.next();
            third = parseExpression();
          }
          root = factory.newLocate(pos, first, second, third);
        } else
        if (name.offset == SqlKeyword.CONCAT.offset) {
          first = parseExpression();
          expectToken(11);
          second = parseExpression();
          root = factory.newConcat(pos, first, second);
        } else
        if (name.offset == SqlKeyword.CURDATE.offset) {
          // These three names take no argument; the closing 14 must follow directly.
          root = factory.newDateLiteral(pos, (Date) null);
        } else
        if (name.offset == SqlKeyword.CURTIME.offset) {
          root = factory.newTimeLiteral(pos, (Time) null);
        } else
        if (name.offset == SqlKeyword.NOW.offset) {
          root = factory.newTimestampLiteral(pos, (Timestamp) null);
        } else
        if (name.offset == SqlKeyword.DAY_OF_MONTH.offset) {
          // Field code 116 is reached only through this name, since the switch above has no case
          // for token 116.
          root = factory.newExtract(pos, 116, parseExpression());
        } else {
          QueryError.raise9(loc);
          root = null;
        }
    }
    // A single closing check serves every branch, including the error branches.
    expectToken(14);
    return root;
  }

  /**
   * Parse a primary term possibly preceded by a sign.
   */
  private final Ast parseUnary() {
    // At most one sign is taken, and it applies to a primary only: -a*b parses as (-a)*b. A second
    // sign reaches parseLiteral's default and raises error 49.
    Ast root;

    if (scan.token != 30 && scan.token != 31) {
      root = parsePrimary();
      return root;
    }

    int id = scan.token;
    int pos = scan.tokenPos;

    scan.next();
    root = factory.newUnarySign(pos, id, parsePrimary());
    return root;
  }

  /**
   * Parse a multiplicative expression.
   */
  private final Ast parseMultiplicative() {
    Ast root;
    int id;
    int pos;

    root = parseUnary();
    // Loops left to right, so "a/b/c" groups as ((a/b)/c). Token 34 goes to newConcat and the rest
    // to newArithmetic.
    while (scan.token == 34 || scan.token == 32 || scan.token == 33) {
      id = scan.token;
      pos = scan.tokenPos;
      scan.next();
      if (id == 34) {
        root = factory.newConcat(pos, root, parseUnary());
      } else {
        root = factory.newArithmetic(pos, id, root, parseUnary());
      }
    }
    return root;
  }

  /**
   * Parse an arithmetic expression.
   */
  final Ast parseExpression() {
    // Tokens 30 and 31 bind looser than the multiplicative level, so a+b*c becomes a+(b*c) and
    // a-b-c becomes (a-b)-c.
    Ast root;
    int id;
    int pos;

    root = parseMultiplicative();
    while (scan.token == 30 || scan.token == 31) {
      id = scan.token;
      pos = scan.tokenPos;
      scan.next();
      root = factory.newArithmetic(pos, id, root, parseMultiplicative());
    }
    return root;
  }

  /**
   * Parse an IN list, BETWEEN or LIKE predicate after its left operand.
   */
  private final Ast parseOrderSuffix(int pos, Ast left) {
    ExprList list;
    Ast pattern, sublist;

    // Any token other than 100, 62 or 91 is reported as a mismatch against 91.
    switch (scan.token) {
      default:
        expectToken(91);
        return null;

      case 100: {
        scan.next();

        pattern = parseExpression();

        //  Optional escape clause, possibly in braces
        sublist = null;
        boolean hasParentheses = false;

        // The escape clause may be wrapped in 146 and 147. Inside that wrapper token 101 is
        // mandatory, while without it 101 is optional.
        if (scan.token == 146) {
          scan.next();
          hasParentheses = true;
        }

        if (scan.token == 101) {
          scan.next();
          sublist = parseExpression();
        } else if (hasParentheses) {
          expectToken(101);
        }

        if (hasParentheses) {
          expectToken(147);
        }

        return factory.newLike(pos, left, pattern, sublist);
      }

      case 62: {
        scan.next();

        expectToken(13);
        list = ExprList.obtain();

        list.add(parseOrExpression());
        // At least one item is required. Further items must each be preceded by 11 until 14 closes
        // the list.
        while (scan.token != 14) {
          expectToken(11);
          list.add(parseOrExpression());
        }

        left = factory.newIn(pos, left, null, list);
        expectToken(14);
        break;
      }

      case 91: {
        scan.next();

        Ast lowVal = parseExpression();

        // The 23 between the bounds is consumed here, so parseAndExpression never sees it as a
        // logical operator.
        expectToken(23); // AND

        Ast highVal = parseExpression();

        left = factory.newBetween(pos, left, lowVal, highVal);
        break;
      }
    }

    return left;
  }

  /**
   * Consumes 81, then an optional 58. Token 52 builds an is-null node, and 53, 54 or 82 build a
   * truth-value test carrying that token code. For example, x 81 58 52 yields Not(IsNull(x)).
   */
  private final Ast parseIsNullSuffix(final int pos, Ast root) {
    boolean abs;
    int what;

    scan.next();

    abs = false;
    // Records where the optional 58 sits, so the wrapping newNot points at it rather than at the
    // start of the predicate.
    what = scan.tokenPos;

    if (scan.token == 58) {
      abs = true;
      scan.next();
    }

    //	NULL or a truth value
    switch (scan.token) {
      default:
        expectToken(52);
        break;

      case 52:
        root = factory.newIsNull(pos, root);
        break;

      case 53:
      case 54:
      case 82:
        root = factory.newIsTruthValue(pos, root, scan.token);
        break;
    }
    // Consumes the 52, 53, 54 or 82 that the switch only inspected.
    scan.next();

    //	Apply the negation when it was given
    if (abs) root = factory.newNot(what, root);
    return root;
  }

  /**
   * Consumes 156 and a parenthesized select parsed as a subquery, so it takes neither ORDER BY nor
   * a lock clause.
   */
  private final Ast parseNotExpression() {
    Ast root;
    int pos;

    pos = scan.tokenPos;
    scan.next();

    expectToken(13);
    root = parseSelect(false, true);
    expectToken(14);
    return factory.newExists(pos, root);
  }

  private final Ast parsePredicate() {
    Ast first, last;
    int id;
    int pos;

    if (scan.token == 156) return parseNotExpression();

    first = parseExpression();
    pos = scan.tokenPos;

    // Only one comparison is taken per predicate. In a<b<c the second operator is left for the
    // caller, which cannot continue with it.
    switch (scan.token) {
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        id = scan.token;
        scan.next();
        last = parseExpression();
        return factory.newComparison(pos, id, first, last);

      case 91:
      case 100:
      case 62:
        return parseOrderSuffix(pos, first);

      case 81: {
        return parseIsNullSuffix(pos, first);
      }

      // A 58 after the operand negates the following 91, 100 or 62 suffix. Any other token fails
      // against 91.
      case 58: {
        scan.next();
        int notPos = scan.tokenPos;
        return factory.newNot(notPos, parseOrderSuffix(pos, first));
      }
    }
    return first;
  }

  /**
   * Only one leading 58 is handled; its position marks the negation node.
   */
  private final Ast parseNotPrefix() {
    Ast root;

    if (scan.token != 58) {
      root = parsePredicate();
      return root;
    }

    int pos = scan.tokenPos;
    scan.next();
    root = factory.newNot(pos, parsePredicate());
    return root;
  }

  private final Ast parseAndExpression() {
    Ast root;
    int pos;

    root = parseNotPrefix();
    // Left-associative: a AND b AND c nests as ((a AND b) AND c).
    while (scan.token == 23) {
      //	23 = AND
      pos = scan.tokenPos;
      scan.next();
      root = factory.newAnd(pos, root, parseNotPrefix());
    }
    return root;
  }

  private final Ast parseOrExpression() {
    Ast root;
    int pos;

    root = parseAndExpression();
    // OR binds looser than AND, so a OR b AND c becomes a OR (b AND c).
    while (scan.token == 22) {
      //	22 = OR
      pos = scan.tokenPos;
      scan.next();
      root = factory.newOr(pos, root, parseAndExpression());
    }
    return root;
  }

  private final Ast parseOrderItem() {
    Ast root, item;
    int pos, pnum;
    boolean desc;

    pos = scan.tokenPos;
    root = parseOrExpression();

    //  A plain number selects the column by position
    pnum = 0;
    item = root;
    // A bare integer selects by position: an item of 2 gives pnum 2 and a null expression. A
    // signed number such as -2 builds a sign node, so it stays an expression with pnum 0.
    if (item instanceof IntLiteral) {
      IntLiteral iptr;
      iptr = (IntLiteral) item;
      pnum = iptr.intValue();
      root = null;
    }

    desc = false;
    if (scan.token == 89 || scan.token == 90) {
      //  89 = ASC
      //  90 = DESC
      desc = scan.token == 90;
      scan.next();
    }

    root = factory.newOrderByItem(pos, root, pnum, desc);
    return root;
  }

  private final Ast parseSelectItem() {
    Ast column;
    SqlKeyword prefix;
    int pos;

    pos = scan.tokenPos;
    column = parseOrExpression();

    prefix = null;
    // An alias may follow directly as an identifier or after 59.
    if (scan.token == 1) {
      prefix = parseIdentifier();
    } else if (scan.token == 59) {
      //  Keyword before the alias
      scan.next();
      prefix = parseIdentifier();
    }

    column = factory.newNamedExpression(pos, column, prefix);
    return column;
  }

  final ExprList parseExpressionList() {
    ExprList root;

    //    Parse comma-delimited list of column references
    root = ExprList.obtain();
    // Each entry is a dotted name, or a function call when 13 follows and the scanner has
    // functions.
    root.add(parseQualifiedName());
    while (scan.token == 11) {
      scan.next();
      root.add(parseQualifiedName());
    }
    return root;
  }

  /**
   * Clauses are read in a fixed order: columns, 56 with sources, then optional 57, 92 93, 94, 102
   * 93 (only when isTableRef) and 61 105 (only when not a subquery). lockMode is 0 or 105.
   */
  final Ast parseSelect(boolean isTableRef, boolean subquery) {
    Ast root;
    boolean distinct = false;
    int pos = scan.tokenPos;
    // Saves the enclosing select's aggregates so the nested select starts with none.
    ExprList outerAggs = aggs;
    aggs = null;

    //  Skip SELECT and read an optional ALL or DISTINCT modifier
    scan.next();
    if (scan.token == 79) {
      scan.next();
    } else if (scan.token == 80) {
      distinct = true;
      scan.next();
    }

    //	Comma-delimited column expressions list
    ExprList cols = ExprList.obtain();
    if (scan.token == 32) {
      //  A bare asterisk leaves the column list empty
      scan.next();
    } else {
      cols.add(parseSelectItem());
      while (scan.token == 11) {
        scan.next();
        cols.add(parseSelectItem());
      }
    }

    expectToken(56);

    //	Comma-delimited list of table sources
    ExprList from;
    from = ExprList.obtain();
    // Passes true, so table references in this list may take aliases.
    from.add(parseOuterJoinClause(true));
    while (scan.token == 11) {
      scan.next();
      from.add(parseOuterJoinClause(true));
    }

    //	Optional row filter
    Ast where;
    where = null;
    if (scan.token == 57) {
      scan.next();
      where = parseOrExpression();
    }

    //	Optional grouping columns
    ExprList groupBy;
    groupBy = null;
    if (scan.token == 92) {
      scan.next();
      expectToken(93);
      groupBy = parseExpressionList();
    }

    //	Optional group filter
    Ast having;
    having = null;
    if (scan.token == 94) {
      scan.next();
      having = parseOrExpression();
    }

    //	Optional ORDER BY column list
    ExprList orderBy;
    orderBy = null;
    if (isTableRef && scan.token == 102) {
      scan.next();
      expectToken(93);

      orderBy = ExprList.obtain();
      orderBy.add(parseOrderItem());
      while (scan.token == 11) {
        scan.next();
        orderBy.add(parseOrderItem());
      }
    }

    //	Optional lock clause, not taken in subqueries
    int lockMode;

    lockMode = 0;
    if (!subquery && scan.token == 61) {
      scan.next();
      expectToken(105);
      lockMode = 105;
    }

    //	Only the top-level statement takes the parameter list
    ExprList parms;
    // Each select gathers its own aggregates; the enclosing select's list is restored afterwards.
    parms = isTableRef ? params : null;
    ExprList selectAggs = aggs;
    // Restores the enclosing select's list, so aggregates after a subquery are still recorded on
    // the outer select.
    aggs = outerAggs;

    root = factory.newSelectSpec(pos, distinct, cols, from, where,
        groupBy, having, orderBy, parms, selectAggs, subquery, lockMode);
    return root;
  }

  final Ast parseQueryStatement() {
    Ast root;

    // isTableRef true lets the top-level select take ORDER BY and the parameter list.
    root = parseSelect(true, false);
    return root;
  }

  /**
   * Parse a single SQL statement expression.
   *
   * <p>Statements must contain exactly one SQL language statement.
   * Everything following the query expression must be a semi-colon
   * or end-of-input symbol.</p>
   *
   * @param buf the expression to parse.
   * @param dialect the SQL dialect of the expression.
   * @return the root node of the query statement.
   */
  Ast parseStatement(String buf, SqlDialect dialect) {
    //	Start scanning the statement text
    scan.init(buf, dialect);

    // Clears lists left from an earlier statement before any node is registered.
    resetState();

    Ast root;
    switch (scan.token) {
      case 55:		//	SELECT
        root = parseQueryStatement();
        break;

      default:
        expectToken(55);
        root = null;
        break;
    }

    //	Optional terminal ; must appear as last token before end
    while (scan.token == 12) {
      scan.next();
    }

    // Anything after the statement other than 126 raises error 14 at that token.
    if (scan.token != 126) {
      QueryError.raise14(scan.tokenPos);
    }

    // The lists have already been passed to the factory. Clearing the fields stops the parser
    // holding them between statements.
    resetState();
    return root;
  }

  final boolean matchesWord(String word) {
    return scan.matchesWord(word);
  }

  /**
   * Forwards dialect and locale settings to the scanner.
   */
  final void configure(SqlDialect dialect, Locale locale) {
    scan.configure(dialect, locale);
  }

  final void resetState() {
    params = null;
    aggs = null;
  }

  /**
   * Each parser owns its own scanner and mutable lists, so it parses one statement at a time.
   */
  TableOwner(AstFactory factory) {
    this.factory = factory;
    scan = new KeywordTable();
  }
}
