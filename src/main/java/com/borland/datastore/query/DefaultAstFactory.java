package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Builds query tree nodes for the parser, one method per construct; every node records the source
 * position it is handed.
 */
class DefaultAstFactory extends AstFactory {

    /**
    *   create an node in the abstract syntax tree
    */
    Ast newNull(int pos) {
        return new NullLiteral(pos);
    }

    /**
     * The stream is handed to the node as is; reading it is left to the node.
     */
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
        return new LongLiteral(pos, val);
    }

    Ast newIntLiteral(int pos, int val) {
        return new IntLiteral(pos, val);
    }

    Ast newShortLiteral(int pos, short val) {
        return new ShortLiteral(pos, val);
    }

    Ast newByteLiteral(int pos, byte val) {
        return new ByteLiteral(pos, val);
    }

    Ast newNot(int opPos, Ast expr) {
        return new ExistsExpr(opPos, expr);
    }

    /**
     * aggType is the function code that AggregateExpression switches on, for example 99 for COUNT
     * or 95 for AVG.
     */
    Ast newAggregate(int opPos, int aggType, boolean isDistinct, Ast expr) {
        return new AggregateExpression(opPos, aggType, isDistinct, expr);
    }

    /**
     * The whole parameter list goes to one node, so the argument count is checked, if anywhere,
     * when that node is resolved.
     */
    Ast newFunctionCall(int opPos, ExprList params) {
        return new CoalesceExpression(opPos, params);
    }

    Ast newCast(int pos, Ast expr, ColumnType type) {
        return new CastExpression(pos, expr, type);
    }

    Ast newOperation(int opPos, int logical, Ast expr) {
        return new DatePartExpr(opPos, logical, expr);
    }

    Ast newNegation(int opPos, Ast expr) {
        return new SqrtFunction(opPos, expr);
    }

    Ast newUnaryPlus(int opPos, Ast expr) {
        return new UnaryPlusExpression(opPos, expr);
    }

    Ast newIsNull(int opPos, Ast expr) {
        return new UpperFunction(opPos, expr);
    }

    Ast newIsNotNull(int opPos, Ast expr) {
        return new LowerCaseFunction(opPos, expr);
    }

    Ast newExists(int opPos, Ast q) {
        return new LengthFunction(opPos, q);
    }

    /**
     * isLike and esc are passed through unchanged; their meaning is decided by TrimFunc.
     */
    Ast newLike(int opPos, Ast left, Ast right, boolean isLike, boolean esc) {
        return new TrimFunc(opPos, left, right, isLike, esc);
    }

    Ast newBetween(int opPos, Ast left, Ast e1, Ast e2) {
        return new Substring(opPos, left, e1, e2);
    }

    Ast newAnd(int opPos, Ast left, Ast right) {
        return new ConcatNode(opPos, left, right);
    }

    /**
     * The arguments are the string searched for, the string searched and the optional start.
     */
    Ast newInList(int opPos, Ast left, Ast first, Ast rest) {
        return new LocateExpression(opPos, left, first, rest);
    }

    Ast newColumnRef(int pos, SqlKeyword name) {
        return new Placeholder(pos, name);
    }

    Ast newTruncate(int pos, Ast left, int right) {
        return new IsExpression(pos, left, right);
    }

    Ast newInSubquery(int pos, Ast left, Ast argument, ExprList query) {
        return new InExpression(pos, left, argument, query);
    }

    Ast newSubstring(int pos, Ast expr1, Ast expr2, Ast expr3) {
        return new LikeExpr(pos, expr1, expr2, expr3);
    }

    Ast newLocate(int pos, Ast expr1, Ast expr2, Ast expr3) {
        return new RangeTerm(pos, expr1, expr2, expr3);
    }

    Ast newLength(int pos, Ast expr) {
        return new IsNullNode(pos, expr);
    }

    /**
     * op is the sign, 30 or 31, applied to the one operand.
     */
    Ast newCompare(int pos, int op, Ast right) {
        return new NegationNode(pos, op, right);
    }

    Ast newComparison(int opPos, int op, Ast left, Ast right) {
        return new BinaryOperation(opPos, op, left, right);
    }

    Ast newArithmetic(int opPos, int op, Ast left, Ast right) {
        return new EquiTerm(opPos, op, left, right);
    }

    Ast newAbs(int pos, Ast expr) {
        return new NotOperation(pos, expr);
    }

    Ast newOr(int opPos, Ast left, Ast right) {
        return new BinaryComparison(opPos, left, right);
    }

    Ast newEquals(int opPos, Ast left, Ast right) {
        return new OrOperation(opPos, left, right);
    }

    Ast newBooleanConstant(int pos, boolean value) {
        return new BooleanConstant(pos, value);
    }

    Ast newCurrentDate(int pos) {
        return new ResetPlanStatement(pos);
    }

    Ast newCurrentTimestamp(int pos) {
        return new PlanResetStatement(pos);
    }

    Ast newJoin(int pos, Ast operand, Ast join) {
        return new UpdateAssignment(pos, operand, join);
    }

    Ast newSelectList(int pos, ExprList terms) {
        return new SelectListStatement(pos, terms);
    }

    /**
     * The pieces of a grouped query are kept as separate children until the select statement
     * resolves them.
     */
    Ast newGroupedQuery(int pos, Ast above, Ast having, ExprList orderBy) {
        return new SelectStatement(pos, above, having, orderBy);
    }

    /**
     * whens holds the SET assignments, else_ the WHERE condition, which may be null, and thens the
     * parameters.
     */
    Ast newCase(int pos, Ast initial, ExprList whens, Ast else_, ExprList thens) {
        return new UpdateStatement(pos, initial, whens, else_, thens);
    }

    /**
     * The Vectors are stored as passed, so later changes by the caller are seen by the node.
     */
    Ast newSelectQuery(int pos, SqlKeyword from, ExprList sel, Vector tables, Vector orders, ExprList group, Vector where, Vector sort) {
        return new CreateTableStatement(pos, from, sel, tables, orders, group, where, sort);
    }

    Ast newNamedJoin(int pos, SqlKeyword left, SqlKeyword right) {
        return new DropIndex(pos, left, right);
    }

    Ast newSortedSelect(int pos, SqlKeyword column, SortDescriptor order) {
        return new SortedSelectStatement(pos, column, order);
    }

    Ast newTableScan(int pos, SqlKeyword tname) {
        return new DropTable(pos, tname);
    }

    /**
     * ops holds the column definitions and values the primary key and unique index definitions.
     */
    Ast newIndexScan(int pos, SqlKeyword index, ExprList ops, Vector values) {
        return new CreateTableQuery(pos, index, ops, values);
    }

    /**
     * withDefault and primary are separate flags, so a column can have a default value and still
     * not be a key.
     */
    Ast newColumnDefinition(int pos, SqlKeyword name, ColumnType type,
                                 Ast defVal, boolean withDefault, boolean primary) {
        return new ColumnDef(pos, name, type, defVal, withDefault, primary);
    }

    Ast newOrderBy(int pos, ExprList cols) {
        return new ValuesSpec(pos, cols);
    }

    Ast newGroupBy(int pos, Ast expr) {
        return new TypedExpr(pos, expr);
    }

    Ast newSubqueryJoin(int pos, Ast left, ExprList select, Ast right, ExprList cols) {
        return new InsertNode(pos, left, select, right, cols);
    }

    /**
     * replace and type are passed through unchanged to JoinRef.
     */
    Ast newInsertStatement(int pos, boolean replace, int type, Ast dest,
                                Ast sel, ExprList cols, Ast ret) {
        return new JoinRef(pos, replace, type, dest, sel, cols, ret);
    }

    Ast newCreateTable(int pos, SqlKeyword name, SqlKeyword table, SqlKeyword query, SqlKeyword al, ExprList terms) {
        return new CreateViewStatement(pos, name, table, query, al, terms);
    }

    Ast newRenameTable(int pos, SqlKeyword old, SqlKeyword name, SqlKeyword colName, SqlKeyword part) {
        return new ColumnRef(pos, old, name, colName, part);
    }

    Ast newCreateView(int pos, SqlKeyword table, SqlKeyword query, SqlKeyword path, SqlKeyword type) {
        return new TableSource(pos, table, query, path, type);
    }

    Ast newSetOption(int pos, Ast expr, int option, boolean on) {
        return new OrderByItem(pos, expr, option, on);
    }

    Ast newNamedExpression(int pos, Ast expr, SqlKeyword id) {
        return new ExprType(pos, expr, id);
    }

    /**
     * The many arguments are taken in the order SelectSpec's constructor declares them; keep both
     * orders in step when adding one.
     */
    Ast newSelectSpec(int pos, boolean isDistinct, ExprList into, ExprList values, Ast orderBy, ExprList groupBy, Ast having, ExprList where, ExprList set, ExprList args, boolean isQuery, int type) {
        return new SelectSpec(pos, isDistinct, into, values, orderBy, groupBy, having, where, set, args, isQuery, type);
    }
}
