/*
 * Declares the operations that every syntax tree node supplies. These include narrowing accessors
 * that view a node as one specific kind (placeholder, term, cast, statement, column reference and
 * so on), and property tests such as aggregate, constant, nullable and resolved. They also cover
 * the stages a node passes through: resolution and attribute binding against an Attribute,
 * coercion between TypeInfo values, parameter binding, plan building, execution, evaluation and
 * SQL emission. Children are swapped through replaceChild, and nodes register and drop QueryNode
 * visitors. withAttribute is the only member with a body here.
 */
package com.borland.datastore.query;

import java.util.Collection;

// Base class for abstract syntax tree nodes.
public abstract class Ast
{
   abstract Placeholder       asPlaceholder();
   abstract RangeTerm         asRangeTerm();
   abstract EquiTerm          asComparison();
   abstract EquiTerm          asEquiTerm();
   abstract JoinPlanner       asJoinPlanner();
   abstract AggregateExpression asAggregate();
   abstract CastExpression    asCast();
   abstract OrderByItem       asOrderByItem();
   abstract TypedExpr         asTyped();
   abstract ExprType          asExprType();
   abstract WrappedExpression getResultColumn();
   abstract ValuesSpec        asValuesSpec();
   abstract SelectSpec        getSelectSpec();
   abstract Statement        asStatement();
   abstract ColumnType        asColumnType();
   abstract JoinRef           asJoinRef();
   abstract TableSource       asTableSource();
   abstract PlanNode          asPlanNode();
   abstract ColumnDef         asColumnDef();
   abstract ColumnRef         asColumnRef();
   abstract UpdateAssignment  asAssignment();
   abstract BooleanLiteral    asBooleanLiteral();

   /**
    * The default returns this same node and ignores pi, so a subclass that does not override it is
    * left unchanged when an Attribute is applied.
    */
   Ast withAttribute (Attribute pi) { return this; }

   abstract boolean isAggregate();
   abstract boolean isConstant();
   abstract boolean isNullable();
   abstract boolean isResolved();

   abstract ColumnRef getColumnRefOperand();

   abstract Ast replaceChild (EvalContext pq, Ast v);
   abstract Ast coerce(Attribute pi, TypeInfo ti, TypeInfo ri);
   abstract void setFlags(int bits);
   abstract int getOrdinal();
   abstract int getArity();
   abstract void setOrdinal(int ordinal);
   abstract void addVisitor (QueryNode q);
   abstract void removeVisitor (QueryNode q);
   abstract void bindParameter (QueryPlan bm);
   abstract void collectInto (Collection v);
   abstract String describe();
   abstract Ast bindAttribute(Attribute pi);
   abstract QueryPlan execute (EvalContext pq);
   abstract void evaluate (EvalContext pq);
   abstract void emitTo (SqlWriter pq, int comma);
   abstract Ast resolve(Attribute pi, int n);
   abstract void buildPlan (JoinPlanner p);
   abstract Ast getValueExpr();
}
