/*
 * Parses one statement string into a node tree using recursive-descent methods that share the
 * scanner `scan`. The methods read its current token, position, identifier and numeric values, and
 * advance it with next, expectToken and acceptToken. parseStatement initializes the scanner and
 * dispatches on the first token to a per-statement method. That method expects the scanner to sit
 * on the leading keyword, consumes it, and builds nodes through the factory. Afterwards
 * parseStatement skips trailing separators and requires end-of-input.
 */
package com.borland.datastore.query;

import java.util.Vector;

class QueryParser extends TableOwner {
  private final Ast parseBooleanLiteral() {
    // The leading keyword's position is captured before advancing, so the node reports where the
    // statement starts.
    int startPos = scan.tokenPos;
    scan.next();
    expectToken(159);
    boolean val = false;
    // Token 87 selects true and token 161 false. Any other token goes to expectToken(87).
    if (scan.token == 87) {
      val = true;
    }
    else if (scan.token == 161) {
      val = false;
    }
    else {
      expectToken(87);
    }
    scan.next();
    return factory.newSetAutoCommit(startPos, val);
  }

  private final Ast parseCurrentDate() {
    int startPos = scan.tokenPos;
    scan.next();
    // One optional trailing token 160 is consumed before the factory builds the node.
    if (scan.token == 160) {
      scan.next();
    }
    return factory.newRollback(startPos);
  }

  private final Ast parseCurrentTimestamp() {
    int startPos = scan.tokenPos;
    scan.next();
    // Same optional token 160 as in parseCurrentDate.
    if (scan.token == 160) {
      scan.next();
    }
    return factory.newCommit(startPos);
  }

  Ast parseCast() {
    int startPos = scan.tokenPos;
    // Expected layout: keyword, token 13, expression, token 59, column type, token 14.
    scan.next();
    expectToken(13);
    Ast val = parseExpression();
    expectToken(59);
    ColumnType ct = parseColumnType();
    expectToken(14);
    return factory.newCast(startPos, val, ct);
  }

  private final ColumnType parseColumnType() {
    int startPos = scan.tokenPos;
    int type = scan.token;

    // data type for the type keyword
    int td = TypeInfo.typeOf(scan.token, scan.ident);

    // A non-positive code means the current token names no known type, so raise44 reports it with
    // the identifier.
    if (td <= 0) {
      QueryError.raise44(scan.tokenPos, scan.ident);
    }
    scan.next();

    // optional second keyword of a two-word type name
    if ( (type==38 || type==37 || type==110) &&
        scan.token == 50) {
      scan.next();
    }
    if (type==39 && scan.token == 51) {
      scan.next();
    }

    // s takes the first number, or the number after a string; size1 takes the second number. -1
    // marks an absent argument.
    int size1=-1;
    int s=-1;
    String tableName = null;
    if (scan.token == 13) {
      scan.next();

      // a string argument, optionally followed by a number
      if (scan.token == 2) {
        tableName = scan.text;
        scan.next();
        if (scan.token == 11) {
          scan.next();
          s = takeInt();
        }
      // one or two numbers
      }else {
        s = takeInt();
        if (scan.token == 11) {
          scan.next();
          size1 = takeInt();
        }
      }
      expectToken(14);
    }

    String typeName = null;
    int size=-1, precision=-1, scale=-1;

    // Only codes 10, 12, 16 and 17 keep the arguments. For example, code 10 with 10 and 2 gives
    // precision 10 and scale 2. Code 16 maps them to precision and size, and code 17 to type name
    // and size. Other codes leave size, precision and scale at -1 and typeName null.
    switch(td) {
      case 10 :
      case 12 :
        precision = s;
        scale = size1;
        break;
      case 16 :
        precision = s;
        size = size1;
        break;
      case 17 :
        typeName = tableName;
        size = s;
        break;
      default:
        break;
    }

    return new ColumnType(startPos, td, typeName, size, precision, scale);
  }

  private final void parseItem(ArrayBuilder name, ArrayBuilder mods) {
    name.add(parseIdentifier().toString());
    // Token 90 sets the flag true, while token 89 or no modifier gives false; either modifier is
    // consumed. One flag per name keeps name and mods aligned by index.
    boolean ascending = (scan.token == 90);
    if (scan.token == 90 || scan.token == 89) {
      scan.next();
    }
    mods.add(ascending);
  }

  private final Ast parseSigned() {
    // A leading token 31 negates the value the scanner already holds for the following numeric
    // token, before parseLiteral reads it. Tokens 3 to 6 hold it in longValue, 7 and 8 in
    // doubleValue, and 9 in decimalValue. For example, token 31 followed by a token-3 value of 5
    // leaves longValue at -5. Any other token raises raise49 naming token 31.
    if (scan.token == 31) {
      int startPos = scan.tokenPos;
      scan.next();
      switch (scan.token) {
        case 3: // fall through
        case 4:
        case 5:
        case 6:
          scan.longValue = -scan.longValue;
          break;
        case 7: // fall through
        case 8:
          scan.doubleValue = -scan.doubleValue;
          break;
        case 9:
          scan.decimalValue = scan.decimalValue.negate();
          break;
        default:
          QueryError.raise49(startPos, KeywordTable.tokenName(31));
      }
    }
    return parseLiteral();
  }

  private final void addToList(Vector list, Object added) {
    if (list == null) {
      list = new Vector();
    }
    list.addElement(added);
  }

  private final void addItem(Vector list, SqlKeyword name, boolean all) {
    ArrayBuilder na = new ArrayBuilder();
    na.add(name.toString());
    // The single name becomes a sort descriptor whose second and third arguments are all and !all.
    list.addElement(DataStoreModel.buildSortDescriptor(null, all, !all, false, na, null));
  }

  private final Ast parseSelectItem(Vector list) {
    int startPos = scan.tokenPos;
    SqlKeyword name = parseIdentifier();
    ColumnType type = parseColumnType();
    boolean map = false;
    boolean key = false;
    Ast defaultVal = null;

    // Clauses after the type may come in any order and repeat. The first unrecognized token ends
    // the loop, and a repeated default clause keeps only its last value.
    while (true) {
      if (scan.token == 108) {
        scan.next();
        defaultVal = parseSigned();
        continue;
      }
      else if (scan.token == 134) {
        scan.next();
        if (scan.token == 127) {
          scan.next();
        }
        // Constraint clauses are not part of the returned node; they append a descriptor to the
        // caller's list.
        addItem(list, name, true);
        continue;
      }
      else if (scan.token == 85) {
        scan.next();
        addItem(list, name, false);
        continue;
      }
      else if (scan.token == 58) {
        scan.next();
        expectToken(52);
        map = true;
        continue;
      }
      else if (scan.token == 148) {
        scan.next();
        key = true;
        continue;
      }
      break;
    }
    return factory.newColumnDefinition(startPos, name, type, defaultVal, map, key);
  }

  private final Ast parseScan() {
    int startPos = scan.tokenPos;
    scan.next();
    // Token 84 after the leading keyword selects the table form; otherwise the index form follows.
    if (scan.token == 84) {
      scan.next();
      SqlKeyword indexName = parseIdentifier();
      expectToken(13);
      ExprList list = ExprList.obtain();
      Vector spec = new Vector();
      Ast ai = parseSelectItem(spec);
      list.add(ai);
      // After each token 11, an optional token 129 plus a name precedes the entry. Token 134 or 85
      // then adds a constraint through addSpec, and anything else is another column definition.
      while (scan.token == 11) {
        scan.next();
        SqlKeyword name = null;
        if (scan.token == 129) {
          scan.next();
          name = parseIdentifier();
        }
        if (scan.token == 134) {
          addSpec(name, spec, true);
        }
        else if (scan.token == 85) {
          addSpec(name, spec, false);
        }
        else {
          ai = parseSelectItem(spec);
          list.add(ai);
        }
      }
      expectToken(14);
      return factory.newCreateTable(startPos, indexName, list, spec);
    }

    // pri is never set here. order comes from token 85, and insen from an identifier whose offset
    // equals that of SqlKeyword.CASE_INSENSITIVE.
    boolean order = false;
    boolean pri = false;
    boolean insen = false;
    if (scan.token == 85) {
      order = true;
      scan.next();
    }

    if ( (scan.token == 1) && (scan.ident.offset == SqlKeyword.CASE_INSENSITIVE.offset) ) {
      insen = true;
      scan.next();
    }

    expectToken(86);
    SqlKeyword alias = parseIdentifier();
    expectToken(87);
    SqlKeyword tabName = parseIdentifier();
    expectToken(13);
    ArrayBuilder names = new ArrayBuilder();
    ArrayBuilder mods = new ArrayBuilder(); // one sort direction flag per column
    parseItem(names, mods);
    // Columns are separated by token 11, and names and mods grow in step.
    while (scan.token == 11) {
      scan.next();
      parseItem(names, mods);
    }
    expectToken(14);
    return factory.newCreateIndex(startPos, tabName,
                     DataStoreModel.buildSortDescriptor(alias, pri, order, insen, names, mods));
  }

  private final Ast parseSelect() {
    int startPos = scan.tokenPos;
    // skip the statement keyword
    scan.next();
    // Token 84 and a table name must follow. Then clauses separated by token 11 are read, each
    // classified by its first token.
    expectToken(84);
    SqlKeyword from = parseIdentifier();

    Vector item = new Vector();
    Vector pseudo = new Vector();
    ExprList group = ExprList.obtain();
    Vector names = new Vector();
    Vector mods = new Vector();
    ExprList assign = ExprList.obtain();

    while (true) {
      switch (scan.token) {
        case 128: {
          int itemPos = scan.tokenPos;
          scan.next();
          acceptToken(131);
          SqlKeyword name = parseIdentifier();
          // With token 106 the name and a default value become a column-definition node in assign.
          // Otherwise tokens 88 and 108 must follow, and only the name goes to mods.
          if (scan.token == 106) {
            scan.next();
            expectToken(108);
            assign.add(factory.newColumnDefinition(itemPos, name, null, parseSigned(), false, false));
          }else {
            expectToken(88);
            expectToken(108);
            mods.addElement(name.toString());
          }
          break;
        }
        // Adds a constraint, optionally named after token 129, to item, or a new column definition
        // to group.
        case 130: {
          scan.next();
          SqlKeyword as = null;
          if (scan.token == 129) {
            scan.next();
            as = parseIdentifier();
          }
          if (scan.token == 134) {
            addSpec(as, item, true);
          }else if (scan.token == 85) {
            addSpec(as, item, false);
          }else {
            acceptToken(131);
            group.add(parseSelectItem(item));
          }
          break;
        }
        case 88: {
          scan.next();
          // With token 129 the name becomes a pseudo descriptor and token 132 must follow.
          // Otherwise the name is added to names.
          if (scan.token == 129) {
            scan.next();
            pseudo.addElement(DataStoreModel.buildSortDescriptor(parseIdentifier(), true, false, false, null, null));
            expectToken(132);
          }else {
            acceptToken(131);
            names.addElement(parseIdentifier().toString());
          }
          break;
        }
        // An unrecognized token adds nothing and, unless it is 11, ends the loop.
        default:
          break;
      }
      if (scan.token != 11) {
        break;
      }
      scan.next();
    }
    return factory.newAlterTable(startPos, from, group, names, mods, assign, item, pseudo);
  }

  private final void addSpec(SqlKeyword name, Vector list, boolean first) {
    // Consumes the clause token (134 or 85 in the callers). The first form also requires token 127
    // before the parenthesized name list.
    scan.next();
    if (first) {
      expectToken(127);
    }
    list.addElement(DataStoreModel.buildSortDescriptor(name, first, !first, false,
                                     parseNameList(), null));
  }

  private final ArrayBuilder parseNameList() {
    expectToken(13);
    ArrayBuilder names = new ArrayBuilder();
    // Token 11 between names is optional: the loop continues while the token is 1, so adjacent
    // names are accepted. The list always holds at least one name.
    do {
      names.add(parseIdentifier().toString());
      if (scan.token == 11) {
        scan.next();
      }
    }while (scan.token == 1);
    expectToken(14);
    return names;
  }

  private final Ast parseTableRef() {
    int startPos = scan.tokenPos;
    scan.next();

    SqlKeyword name;
    // Token 84 drops a table. Token 86 drops the index named before token 87 on the table named
    // after it. Any other token goes to expectToken(84), and null is returned if that call
    // returns.
    switch (scan.token) {
      case 84:
        scan.next();
        return factory.newDropTable(startPos, parseIdentifier());
      case 86:
        scan.next();
        name = parseIdentifier();
        expectToken(87);
        SqlKeyword table = parseIdentifier();
        return factory.newDropIndex(startPos, table, name);
      default:
        expectToken(84);
    }
    return null;
  }

  Ast parseStatement(String str, SqlDialect dialect) {
    scan.init(str, dialect);
    // resetState runs before parsing and again after a successful parse.
    resetState();

    Ast node = null;
    // The first token chooses the statement parser; an unknown token goes to expectToken(55).
    switch (scan.token) {
      case 83:
        node = parseScan();
        break;
      case 105:
        node = parseInClause();
        break;
      case 145:
        node = parseVectorList();
        break;
      case 55:
        node = parseQueryStatement();
        break;
      case 128:
        node = parseSelect();
        break;
      case 107:
        node = parseFromEntry();
        break;
      case 103:
        node = parseInsert();
        break;

      case 158:
        node = parseCurrentDate();
        break;

      case 157:
        node = parseCurrentTimestamp();
        break;

      case 106:
        node = parseBooleanLiteral();
        break;

      case 88:
        node = parseTableRef();
        break;

      default:
        expectToken(55);
    }
    // Any number of trailing token-12s is skipped. The statement must then end at token 126, or
    // raise14 reports the leftover token's position.
    while (scan.token == 12) {
      scan.next();
    }
    if (scan.token != 126) {
      QueryError.raise14(scan.tokenPos);
    }

    resetState();
    return node;
  }

  QueryParser(AstFactory factory) {
    // The parse methods build their statement nodes through this factory.
    super(factory);
  }
}
