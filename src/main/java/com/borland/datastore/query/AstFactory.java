/*
 * Declares abstract builders for every kind of syntax-tree node, from literals and scalar
 * expressions to DDL, DML, transaction and query statements. Each builder takes the node's source
 * position first and returns the new node as an Ast, so callers never depend on a concrete node
 * class. InExpression's resolve calls newComparison and newOr through attr.owner, so builders are
 * also used while resolving a tree, not only while parsing.
 */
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
   * The binary literal's content arrives as an InputStream rather than as a byte array.
   */
  abstract Ast newBinaryLiteral(int pos, InputStream value);

  /**
   * The TimestampLiteral node accepts a null timestamp; on resolve it then takes the attribute's
   * start time and writes the current-time keyword instead of a quoted value.
   */
  abstract Ast newTimestampLiteral(int pos, java.sql.Timestamp timestamp);

  /**
   * TimeLiteral treats a null time the same way, so one query sees a single "now" however many
   * such literals it holds.
   */
  abstract Ast newTimeLiteral(int pos, java.sql.Time time);

  abstract Ast newDateLiteral(int pos, java.sql.Date date);

  abstract Ast newStringLiteral(int pos, String str);

  abstract Ast newBooleanLiteral(int pos, boolean value);

  /**
   * One builder per Java numeric width lets a literal keep its exact type; ByteLiteral, for one,
   * resolves to a kind of its own.
   */
  abstract Ast newLongLiteral(int pos, long i);

  abstract Ast newIntLiteral(int pos, int i);

  abstract Ast newDecimalLiteral(int pos, BigDecimal bdec);

  abstract Ast newDoubleLiteral(int pos, double dbl);

  abstract Ast newFloatLiteral(int pos, float flt);

  abstract Ast newShortLiteral(int pos, short s);

  abstract Ast newByteLiteral(int pos, byte b);

  abstract Ast newExists(int pos, Ast node);

  abstract Ast newAggregate(int pos, int code, boolean distinctFlag,
                            Ast expr);

  /**
   * CastExpression takes its expression and target type in this order and rejects a cast on
   * resolve when the kinds are not assignable.
   */
  abstract Ast newCast(int pos, Ast expr, ColumnType toDataType);

  /**
   * A CoalesceExpression built from an empty list evaluates to an assigned null.
   */
  abstract Ast newCoalesce(int pos, ExprList args);

  abstract Ast newAbs(int pos, Ast args);

  abstract Ast newExtract(int pos, int tokenCode, Ast operand);

  abstract Ast newSqrt(int pos, Ast operand);

  abstract Ast newUpper(int pos, Ast operand);

  abstract Ast newLower(int pos, Ast operand);

  abstract Ast newCharLength(int pos, Ast exprNode);

  abstract Ast newTrim(int pos, Ast source, Ast trimChars,
                       boolean leading, boolean trailing);

  abstract Ast newSubstring(int pos, Ast operand, Ast start, Ast length);

  abstract Ast newConcat(int pos, Ast left, Ast right);

  /**
   * The needle comes before the haystack here and in LocateExpression's constructor, although that
   * node writes and evaluates the haystack first.
   */
  abstract Ast newLocate(int pos, Ast needle, Ast haystack,
                         Ast start);

  /**
   * Placeholder treats a null name as a question-mark parameter and a non-null one as a named
   * parameter.
   */
  abstract Ast newParameter(int pos, SqlKeyword name);

  abstract Ast newIsTruthValue(int pos, Ast operand, int truthValue);

  /**
   * Only one of subquery and list is expected to be used; InExpression writes the list when its
   * array is non-null and the subquery otherwise.
   */
  abstract Ast newIn(int pos, Ast operand, Ast subquery,
                             ExprList list);

  abstract Ast newLike(int pos, Ast expr, Ast pattern,
                            Ast escape);

  abstract Ast newBetween(int pos, Ast operand, Ast lower,
                         Ast upper);

  abstract Ast newIsNull(int pos, Ast expr);

  abstract Ast newUnarySign(int pos, int sign, Ast operand);

  /**
   * operator is the token code of the arithmetic operator.
   */
  abstract Ast newArithmetic(int pos, int operator, Ast left, Ast right);

  /**
   * InExpression passes the same operator code for every list element, comparing the tested
   * expression with each value in turn.
   */
  abstract Ast newComparison(int pos, int operator, Ast left, Ast right);

  abstract Ast newNot(int pos, Ast operand);

  /**
   * InExpression chains its comparisons left-deep, so three values give ((a OR b) OR c).
   */
  abstract Ast newOr(int pos, Ast left, Ast right);

  abstract Ast newAnd(int pos, Ast left, Ast right);

  abstract Ast newSetAutoCommit(int pos, boolean val);

  abstract Ast newRollback(int pos);

  abstract Ast newCommit(int pos);

  abstract Ast newAssignment(int pos, Ast column, Ast value);

  abstract Ast newLock(int pos, ExprList list);

  abstract Ast newDelete(int pos, Ast table, Ast where,
                               ExprList params);

  abstract Ast newUpdate(int pos, Ast table, ExprList assignments, Ast where,
                       ExprList params);

  abstract Ast newAlterTable(int pos, SqlKeyword table, ExprList addColumns,
                              Vector dropColumns, Vector dropDefaults, ExprList setDefaults,
                              Vector addKeys, Vector dropKeys);

  abstract Ast newDropIndex(int pos, SqlKeyword table, SqlKeyword index);

  abstract Ast newCreateIndex(int pos, SqlKeyword table, SortDescriptor desc);

  abstract Ast newDropTable(int pos, SqlKeyword table);

  abstract Ast newCreateTable(int pos, SqlKeyword table, ExprList columns,
                            Vector keys);

  /**
   * ColumnDef takes these arguments in the same order and checks the default's type against
   * dataType on resolve.
   */
  abstract Ast newColumnDefinition(int pos, SqlKeyword name, ColumnType dataType,
                                   Ast dftValue, boolean notNull, boolean autoIncrement);

  abstract Ast newValues(int pos, ExprList exprs);

  abstract Ast newTypedExpr(int pos, Ast expr);

  abstract Ast newInsert(int pos, Ast target, ExprList columns,
                               Ast source,
                               ExprList params);

  abstract Ast newJoin(int pos, boolean natural, int joinType,
                                  Ast left, Ast right,
                                  ExprList using, Ast on);

  abstract Ast newOrderByItem(int pos, Ast expr, int ordinal, boolean descending);

  abstract Ast newColumnRef(int pos, SqlKeyword column, SqlKeyword table,
                              SqlKeyword schema, SqlKeyword catalog);

  abstract Ast newFunctionCall(int pos, SqlKeyword name, SqlKeyword table,
                              SqlKeyword schema, SqlKeyword catalog,
                              ExprList args);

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

  abstract Ast newTableRef(int pos, SqlKeyword table, SqlKeyword schema,
                             SqlKeyword catalog, SqlKeyword range);

  abstract Ast newNamedExpression(int pos, Ast expr,
                                  SqlKeyword alias);
}
