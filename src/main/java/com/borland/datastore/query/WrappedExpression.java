package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * An expression node that delegates to an inner expression.
 */
abstract class WrappedExpression extends Node {


    WrappedExpression self() { return this; }

    void setOrdinal(int opPos) { getInner().setOrdinal(opPos); }

    abstract Column getColumn();
    abstract TypeInfo getTypeInfo();
    abstract String getText(int type);
    abstract Ast getInner();

    WrappedExpression(int pos) { super(pos); }
}
