package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * An expression node that delegates to an inner expression.
 */
abstract class WrappedExpression extends Node {


    WrappedExpression getResultColumn() { return this; }

    void setOrdinal(int opPos) { getExpr().setOrdinal(opPos); }

    abstract Column getColumn();
    abstract TypeInfo getType();
    abstract String name(int type);
    abstract Ast getExpr();

    WrappedExpression(int pos) { super(pos); }
}
