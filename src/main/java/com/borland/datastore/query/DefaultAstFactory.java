/*
 * Creates syntax-tree nodes: every method wraps its arguments, unchanged and in the same order, in
 * one new node and returns it without resolving or checking anything. The position goes to the
 * node, which the shown nodes use when raising errors.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

class DefaultAstFactory extends AstFactory {

    /**
    *   create an node in the abstract syntax tree
    */
    Ast newNull(int pos) {
        return new NullLiteral(pos);
    }

    Ast newBinaryLiteral(int pos, InputStream is) {
        return new BinaryLiteral(pos, is);
    }

    Ast newTimestampLiteral(int pos, Timestamp val) {
        return new TimestampLiteral(pos, val);
    }

    Ast newTimeLiteral(int pos, Time val) {
        return new TimeLiteral(pos, val);
    }

    Ast newDateLiteral(int pos, Date val) {
        // val may be null: the literal's resolve then takes the statement start time and emits
        // code 71 in place of a quoted date.
        return new DateLiteral(pos, val);
    }

    Ast newStringLiteral(int pos, String val) {
        return new StringLiteral(pos, val);
    }

    Ast newBooleanLiteral(int pos, boolean val) {
        return new BooleanLiteral(pos, val);
    }

    Ast newDoubleLiteral(int pos, double val) {
        return new DoubleLiteral(pos, val);
    }

    Ast newFloatLiteral(int pos, float val) {
        return new FloatLiteral(pos, val);
    }

    Ast newDecimalLiteral(int pos, BigDecimal val) {
        return new DecimalLiteral(pos, val);
    }

    Ast newLongLiteral(int pos, long val) {
        // The literal reports slot kind 5 on resolve and evaluates as a long.
        return new LongLiteral(pos, val);
    }

    Ast newIntLiteral(int pos, int val) {
        return new IntLiteral(pos, val);
    }

    Ast newShortLiteral(int pos, short val) {
        // The literal reports slot kind 3 on resolve and evaluates as a short.
        return new ShortLiteral(pos, val);
    }

    Ast newByteLiteral(int pos, byte val) {
        return new ByteLiteral(pos, val);
    }

    Ast newExists(int opPos, Ast expr) {
        return new ExistsExpr(opPos, expr);
    }

    Ast newAggregate(int opPos, int aggType, boolean isDistinct, Ast expr) {
        // expr may be null, and is then written as code 32. The node's resolve rejects a nested
        // aggregate and any use outside a grouped query, and clears isDistinct for aggType 97 and
        // 98.
        return new AggregateExpression(opPos, aggType, isDistinct, expr);
    }

    Ast newCoalesce(int opPos, ExprList params) {
        return new CoalesceExpression(opPos, params);
    }

    Ast newCast(int pos, Ast expr, ColumnType type) {
        // type is a ColumnType, which supplies the target type when resolved but raises raise31 if
        // evaluated.
        return new CastExpression(pos, expr, type);
    }

    Ast newExtract(int opPos, int datePart, Ast expr) {
        return new DatePartExpr(opPos, datePart, expr);
    }

    Ast newSqrt(int opPos, Ast expr) {
        // The node needs an operand matching kind -4, yields kind 7, and raises raise37 at opPos
        // on a negative value.
        return new SqrtFunction(opPos, expr);
    }

    Ast newAbs(int opPos, Ast expr) {
        // The node applies VariantArithmetic.absValue when evaluated and keeps the operand's
        // resolved type as its own.
        return new UnaryPlusExpression(opPos, expr);
    }

    Ast newUpper(int opPos, Ast expr) {
        return new UpperFunction(opPos, expr);
    }

    Ast newLower(int opPos, Ast expr) {
        // The node lower-cases with the context's locale and lets null through.
        return new LowerCaseFunction(opPos, expr);
    }

    Ast newCharLength(int opPos, Ast expr) {
        return new LengthFunction(opPos, expr);
    }

    /**
     * leading and trailing are passed through unchanged; their meaning is decided by TrimFunc.
     */
    Ast newTrim(int opPos, Ast source, Ast trimChars, boolean leading, boolean trailing) {
        return new TrimFunc(opPos, source, trimChars, leading, trailing);
    }

    Ast newSubstring(int opPos, Ast source, Ast start, Ast length) {
        return new Substring(opPos, source, start, length);
    }

    Ast newConcat(int opPos, Ast left, Ast right) {
        return new ConcatNode(opPos, left, right);
    }

    /**
     * The arguments are the string searched for, the string searched and the optional start.
     */
    Ast newLocate(int opPos, Ast needle, Ast haystack, Ast start) {
        return new LocateExpression(opPos, needle, haystack, start);
    }

    Ast newParameter(int pos, SqlKeyword name) {
        return new Placeholder(pos, name);
    }

    Ast newIsTruthValue(int pos, Ast operand, int truthValue) {
        return new IsExpression(pos, operand, truthValue);
    }

    Ast newIn(int pos, Ast expr, Ast subquery, ExprList list) {
        return new InExpression(pos, expr, subquery, list);
    }

    Ast newLike(int pos, Ast expr, Ast pattern, Ast escape) {
        return new LikeExpr(pos, expr, pattern, escape);
    }

    Ast newBetween(int pos, Ast expr, Ast lower, Ast upper) {
        return new RangeTerm(pos, expr, lower, upper);
    }

    Ast newIsNull(int pos, Ast expr) {
        return new IsNullNode(pos, expr);
    }

    /**
     * op is the sign, 30 or 31, applied to the one operand.
     */
    Ast newUnarySign(int pos, int op, Ast right) {
        return new NegationNode(pos, op, right);
    }

    Ast newArithmetic(int opPos, int op, Ast left, Ast right) {
        return new BinaryOperation(opPos, op, left, right);
    }

    Ast newComparison(int opPos, int op, Ast left, Ast right) {
        return new EquiTerm(opPos, op, left, right);
    }

    Ast newNot(int pos, Ast expr) {
        return new NotOperation(pos, expr);
    }

    Ast newOr(int opPos, Ast left, Ast right) {
        return new BinaryComparison(opPos, left, right);
    }

    Ast newAnd(int opPos, Ast left, Ast right) {
        return new OrOperation(opPos, left, right);
    }

    Ast newSetAutoCommit(int pos, boolean value) {
        return new BooleanConstant(pos, value);
    }

    Ast newRollback(int pos) {
        return new ResetPlanStatement(pos);
    }

    Ast newCommit(int pos) {
        return new PlanResetStatement(pos);
    }

    Ast newAssignment(int pos, Ast column, Ast value) {
        return new UpdateAssignment(pos, column, value);
    }

    Ast newLock(int pos, ExprList terms) {
        // The statement sorts terms by table name when resolved and locks each table in that order
        // when executed; every term is read through asTableSource.
        return new SelectListStatement(pos, terms);
    }

    /**
     * The pieces of a DELETE are kept as separate children until the statement resolves them.
     */
    Ast newDelete(int pos, Ast table, Ast where, ExprList params) {
        return new SelectStatement(pos, table, where, params);
    }

    /**
     * assignments holds the SET assignments, where the WHERE condition, which may be null, and
     * params the parameters.
     */
    Ast newUpdate(int pos, Ast table, ExprList assignments, Ast where, ExprList params) {
        return new UpdateStatement(pos, table, assignments, where, params);
    }

    Ast newAlterTable(int pos, SqlKeyword table, ExprList addColumns, Vector dropColumns,
                      Vector dropDefaults, ExprList setDefaults, Vector addKeys, Vector dropKeys) {
        return new CreateTableStatement(pos, table, addColumns, dropColumns, dropDefaults,
                                        setDefaults, addKeys, dropKeys);
    }

    Ast newDropIndex(int pos, SqlKeyword table, SqlKeyword index) {
        return new DropIndex(pos, table, index);
    }

    Ast newCreateIndex(int pos, SqlKeyword table, SortDescriptor order) {
        return new SortedSelectStatement(pos, table, order);
    }

    Ast newDropTable(int pos, SqlKeyword tname) {
        return new DropTable(pos, tname);
    }

    /**
     * columns holds the column definitions and keys the primary key and unique index definitions.
     */
    Ast newCreateTable(int pos, SqlKeyword table, ExprList columns, Vector keys) {
        return new CreateTableQuery(pos, table, columns, keys);
    }

    Ast newColumnDefinition(int pos, SqlKeyword name, ColumnType type,
                                 Ast defVal, boolean withDefault, boolean primary) {
        // type's resolve clamps negative decimals to 0 before reporting them.
        return new ColumnDef(pos, name, type, defVal, withDefault, primary);
    }

    Ast newValues(int pos, ExprList values) {
        return new ValuesSpec(pos, values);
    }

    Ast newTypedExpr(int pos, Ast expr) {
        return new TypedExpr(pos, expr);
    }

    Ast newInsert(int pos, Ast target, ExprList columns, Ast source, ExprList params) {
        return new InsertNode(pos, target, columns, source, params);
    }

    /**
     * natural and joinType are passed through unchanged to JoinRef.
     */
    Ast newJoin(int pos, boolean natural, int joinType, Ast left,
                                Ast right, ExprList using, Ast on) {
        return new JoinRef(pos, natural, joinType, left, right, using, on);
    }

    Ast newFunctionCall(int pos, SqlKeyword name, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog, ExprList args) {
        return new CreateViewStatement(pos, name, table, schema, catalog, args);
    }

    Ast newColumnRef(int pos, SqlKeyword column, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog) {
        return new ColumnRef(pos, column, table, schema, catalog);
    }

    Ast newTableRef(int pos, SqlKeyword table, SqlKeyword schema, SqlKeyword catalog, SqlKeyword range) {
        return new TableSource(pos, table, schema, catalog, range);
    }

    Ast newOrderByItem(int pos, Ast expr, int ordinal, boolean descending) {
        return new OrderByItem(pos, expr, ordinal, descending);
    }

    Ast newNamedExpression(int pos, Ast expr, SqlKeyword id) {
        return new ExprType(pos, expr, id);
    }

    Ast newSelectSpec(int pos, boolean isDistinct, ExprList into, ExprList values, Ast orderBy, ExprList groupBy, Ast having, ExprList where, ExprList set, ExprList args, boolean isQuery, int type) {
        return new SelectSpec(pos, isDistinct, into, values, orderBy, groupBy, having, where, set, args, isQuery, type);
    }
}
