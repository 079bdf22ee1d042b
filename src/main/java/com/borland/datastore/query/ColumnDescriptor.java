/*
 * Describes one column used during query resolution. It wraps either a dataset Column, a computed
 * expression, or an internal row reference, and carries type, position and matching bookkeeping.
 * Descriptors are chained through next, and link and setIndexAndHash keep that chain consistent.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnDescriptor extends HashEntry {
    int columnIndex;
    ColumnDescriptor next;
    int position;
    TypeInfo type;
    Ast expr;
    Column column;
    int hash;
    int count;
    int index;
    boolean flag;
    int baseRowId;
    int generation;
    Object value;
    boolean permitted;

    public String toString() {
        return column.getColumnName();
    }

    final ColumnDescriptor getColumn() {
        return this;
    }

    /**
     * Recurses down the next chain so that every chained descriptor gets the same index and hash.
     */
    final void setIndexAndHash(int i, int hash) {
        this.index = i;
        this.hash = hash;
        if (next != null) {
            next.setIndexAndHash(i, hash);
        }
    }

    /**
     * Splices n's chain onto the tail of this chain, then points n at this. With this->A and n->X
     * the result is n->this->A->X. If this has no chain, the result is n->this->X.
     */
    final void link(ColumnDescriptor n) {
        if (n.next != null) {
            if (next == null) {
                next = n.next;
            }
            else {
                ColumnDescriptor prev = next;
                ColumnDescriptor head = next.next;
                while (head != null) {
                    prev = head;
                    head = head.next;
                }
                prev.next = n.next;
            }
        }
        n.next = this;
    }

    final boolean hasDefault() {
        return column.getDefault() != null;
    }

    ColumnDescriptor(ColumnDescriptor col) {
        this(col.qualifier, col.column, col.position, col.columnIndex);
    }

    static ColumnDescriptor create(int columnIndex, Ast expr, SqlKeyword table, TypeInfo type) {
        ColumnDescriptor col = new ColumnDescriptor();
        // Computed columns get position -999, which keeps them distinct from the -1 given to
        // internal row descriptors and from real column positions.
        col.position = -999;
        col.columnIndex = columnIndex;
        col.key = table;
        col.type = type;
        col.expr = expr;
        col.count = 1;
        return col;
    }

    ColumnDescriptor(SqlKeyword table, int columnIndex) {
        key = SqlKeyword.INTERNAL_ROW;
        this.qualifier = table;
        column = null;
        position = -1;
        this.columnIndex = columnIndex;
        type = new TypeInfo(columnIndex, 5, 0);
    }

    ColumnDescriptor(SqlKeyword table, Column column, int position, int columnIndex) {
        key = SqlKeyword.fromString(column.getColumnName());
        this.qualifier = table;
        this.column = column;
        this.position = position;
        this.columnIndex = columnIndex;
        // The type is built from the wrapped column's data type and scale, tagged with the
        // columnIndex passed in.
        this.type = new TypeInfo(columnIndex, column.getDataType(), column.getScale());
    }

    private ColumnDescriptor() {
    }
}
