package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Defines the methods that create the nodes of the abstract syntax tree:
 * all methods begin with "new".
 */
abstract class AstFactory {
  // All methods return a reference to the nodes they create.

  abstract Ast newNull(int pos);

  /**
   * Each factory method receives the source position used in error reports for the node.
   */
  abstract Ast newBinaryLiteral(int pos, InputStream value);

  abstract Ast newTimestampLiteral(int pos, java.sql.Timestamp timestamp);

  abstract Ast newTimeLiteral(int pos, java.sql.Time time);

  abstract Ast newDateLiteral(int pos, java.sql.Date date);

  abstract Ast newStringLiteral(int pos, String str);

  abstract Ast newBooleanLiteral(int pos, boolean value);

  abstract Ast newLongLiteral(int pos, long i);

  abstract Ast newIntLiteral(int pos, int i);

  abstract Ast newDecimalLiteral(int pos, BigDecimal bdec);

  abstract Ast newDoubleLiteral(int pos, double dbl);

  abstract Ast newFloatLiteral(int pos, float flt);

  abstract Ast newShortLiteral(int pos, short s);

  abstract Ast newByteLiteral(int pos, byte b);

  abstract Ast newNot(int pos, Ast node);

  /**
   * The code selects which aggregate is built; distinctFlag applies it to distinct values only.
   */
  abstract Ast newAggregate(int pos, int code, boolean distinctFlag,
                            Ast expr);

  abstract Ast newCast(int pos, Ast expr, ColumnType toDataType);

  abstract Ast newFunctionCall(int pos, ExprList args);

  abstract Ast newUnaryPlus(int pos, Ast args);

  abstract Ast newOperation(int pos, int tokenCode, Ast operand);

  abstract Ast newNegation(int pos, Ast operand);

  abstract Ast newIsNull(int pos, Ast operand);

  abstract Ast newIsNotNull(int pos, Ast operand);

  abstract Ast newExists(int pos, Ast exprNode);

  abstract Ast newLike(int pos, Ast operand, Ast matchString,
                       boolean isNot, boolean isCaseSensitive);

  abstract Ast newBetween(int pos, Ast operand, Ast start, Ast end);

  abstract Ast newAnd(int pos, Ast left, Ast right);

  /**
   * The negation node is passed as an Ast, not as a boolean flag.
   */
  abstract Ast newInList(int pos, Ast operand, Ast negationFlag,
                         Ast list);

  abstract Ast newColumnRef(int pos, SqlKeyword name);

  /**
   * decimals gives the number of digits kept after the decimal point.
   */
  abstract Ast newTruncate(int pos, Ast operand, int decimals);

  abstract Ast newInSubquery(int pos, Ast tables, Ast where,
                             ExprList list);

  abstract Ast newSubstring(int pos, Ast expr, Ast startExpr,
                            Ast lengthExpr);

  /**
   * The needle comes before the haystack here, the reverse of the written LOCATE order.
   */
  abstract Ast newLocate(int pos, Ast needle, Ast haystack,
                         Ast startArgs);

  abstract Ast newLength(int pos, Ast expr);

  abstract Ast newCompare(int pos, int first, Ast operand);

  /**
   * cmpToken is the token code of the comparison operator.
   */
  abstract Ast newComparison(int pos, int cmpToken, Ast left, Ast right);

  /**
   * operator is a token code; InExpression passes 27 to build each equality test of a value list.
   */
  abstract Ast newArithmetic(int pos, int operator, Ast left, Ast right);

  abstract Ast newAbs(int pos, Ast operand);

  abstract Ast newOr(int pos, Ast left, Ast right);

  abstract Ast newEquals(int pos, Ast left, Ast right);

  abstract Ast newBooleanConstant(int pos, boolean val);

  abstract Ast newCurrentDate(int pos);

  abstract Ast newCurrentTimestamp(int pos);

  abstract Ast newJoin(int pos, Ast leftArg, Ast rightArg);

  abstract Ast newSelectList(int pos, ExprList list);

  abstract Ast newGroupedQuery(int pos, Ast tableExpr, Ast having,
                               ExprList list);

  abstract Ast newCase(int pos, Ast what, ExprList when, Ast elseExpr,
                       ExprList then);

  /**
   * The Vectors run parallel to the field and alias lists.
   */
  abstract Ast newSelectQuery(int pos, SqlKeyword table, ExprList fields,
                              Vector values, Vector sorts, ExprList aliases,
                              Vector ascending, Vector types);

  abstract Ast newNamedJoin(int pos, SqlKeyword table1, SqlKeyword table2);

  abstract Ast newSortedSelect(int pos, SqlKeyword table, SortDescriptor desc);

  abstract Ast newTableScan(int pos, SqlKeyword table);

  abstract Ast newIndexScan(int pos, SqlKeyword table, ExprList fields,
                            Vector ascending);

  /**
   * dftValue may be null when the column has no default.
   */
  abstract Ast newColumnDefinition(int pos, SqlKeyword name, ColumnType dataType,
                                   Ast dftValue, boolean notNull, boolean autoIncrement);

  abstract Ast newOrderBy(int pos, ExprList exprs);

  abstract Ast newGroupBy(int pos, Ast expr);

  abstract Ast newSubqueryJoin(int pos, Ast left, ExprList types,
                               Ast joinExpr,
                               ExprList usingCols);

  /**
   * destCols may list the target columns explicitly; sourceExpr supplies the rows.
   */
  abstract Ast newInsertStatement(int pos, boolean value, int vkind,
                                  Ast aliasExpr, Ast lockingExpr,
                                  ExprList destCols, Ast sourceExpr);

  abstract Ast newSetOption(int pos, Ast table, int value, boolean isSet);

  abstract Ast newRenameTable(int pos, SqlKeyword sigil, SqlKeyword table1,
                              SqlKeyword alias, SqlKeyword table2);

  abstract Ast newCreateTable(int pos, SqlKeyword sigil, SqlKeyword schema,
                              SqlKeyword name, SqlKeyword ddl,
                              ExprList columns);

  /**
   * The ExprLists hold the select items, FROM entries, GROUP BY and ORDER BY items, parameters and
   * aggregates, in the order SelectSpec's constructor takes them.
   */
  abstract Ast newSelectSpec(int pos, boolean show, ExprList nodes,
                                  ExprList cols, Ast where,
                                  ExprList assignments, Ast orderBy,
                                  ExprList params, ExprList usingNodes,
                                  ExprList getaliasColumnNodes, boolean update,
                                  int searchScope);

  abstract Ast newCreateView(int pos, SqlKeyword synonym, SqlKeyword sigil,
                             SqlKeyword name, SqlKeyword ddl);

  /**
   * Binds an alias name to an expression, as in a select list.
   */
  abstract Ast newNamedExpression(int pos, Ast expr,
                                  SqlKeyword alias);
}
