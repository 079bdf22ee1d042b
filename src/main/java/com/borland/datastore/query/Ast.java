package com.borland.datastore.query;

import java.util.Collection;

// Base class for abstract syntax tree nodes.
public abstract class Ast
{
   /**
    * Typed accessors for the node kinds. Each subclass decides what it returns when it is not of
    * the requested kind.
    */
   abstract Placeholder       asPlaceholder();
   abstract RangeTerm         getRangeTerm();
   abstract EquiTerm          getEquiTermOperand();
   abstract EquiTerm          getEquiTerm();
   abstract JoinPlanner       getJoinPlanner();
   abstract RowSetImpl        getRowSet();
   abstract CastExpression    getCastExpression();
   abstract OrderByItem       getOrderByItem();
   abstract StreamSettings    getStreamSettings();
   abstract TypedExpr         getTypedExpr();
   abstract ExprType          getExprType();
   abstract ResultColumn      getResultColumn();
   abstract ValuesSpec        getValuesSpec();
   abstract SelectSpec        getSelectSpec();
   abstract Statement2        getStatement();
   abstract NodeTag           getTag();
   abstract ColumnType        getColumnType();
   abstract JoinRef           getJoinRef();
   abstract TableSource       getTableSource();
   abstract PlanNode          getPlanNode();
   abstract ColumnDef         getColumnDef();
   abstract ColumnRef         getColumnRef();

   /**
    * By default the attribute is ignored and the same node is returned. Callers must use the
    * result rather than expect a new node.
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
   abstract QueryPlan findChild (EvalContext pq);
   abstract void setChild (EvalContext pq);
   abstract void emitTo (SqlWriter pq, int comma);
   abstract Ast withAttributeAt(Attribute pi, int n);
}
