package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * An outer join cursor over two cursors. It first returns the rows of the
 * inner join, then every right-hand row that has no matching left-hand row,
 * with the left-hand columns returned as NULL.
 */
class LeftOuterJoinCursor extends JoinCursorBase {
  private boolean leftPadded = false;

  // True while rows come from the inner join.
  private boolean pendingFirst;

  public Variant getValue(int colNum) {
    // Rows come straight from the join while computing or while still in the inner join;
    // right-hand columns always do.
    if (isComputing || pendingFirst || colNum >= leftColumnCount) {
      return super.getValue(colNum);
    }
    // The left-hand columns are NULL for the unmatched right-hand rows.
    return Variant.nullVariant;
  }

  private boolean findMatch() {
    if (leftCursor.first()) {
      do {
        if (compute())
          return true;
      } while (leftCursor.next());
    }
    return false;
  }

  public boolean next() {
    if (pendingFirst) {
      if (super.next()) {
        // Another row of the inner join.
        return true;
      }
      // With no join condition there are no unmatched rows to add.
      if (this.where == null) {
        return false;
      }
      // The inner join is done; go on with the right-hand rows that have
      // no match.
      if (!rightCursor.first()) {
        return false;
      }
      pendingFirst = false;
      // Puts the left cursor into its null-value mode for the unmatched pass; it is switched back
      // at the end of the right cursor.
      SqlHelp.setNullValues(leftCursor, true);
      hadMatchingRightValues = true;
      // findMatch walks every left row; a right row is returned only when none matches.
      if (!findMatch()) {
        // The first right-hand row has no match.
        return true;
      }
    }
    do {
      if (!rightCursor.next()) {
        // End of the right-hand cursor.
        SqlHelp.setNullValues(leftCursor, false);
        return false;
      }
    } while (findMatch());
    return true;
  }

  public boolean first() {
    // Each restart begins again with the inner join rows.
    if (!pendingFirst) {
      SqlHelp.setNullValues(leftCursor, false);
    }
    pendingFirst = true;
    if (super.first()) {
      return true;
    }
    // The inner join is empty; go on with the right-hand rows that have
    // no match.
    if (this.where == null || !rightCursor.first()) {
      return false;
    }
    pendingFirst = false;
    SqlHelp.setNullValues(leftCursor, true);
    hadMatchingRightValues = true;
    while (findMatch()) {
      if (!rightCursor.next()) {
        SqlHelp.setNullValues(leftCursor, false);
        return false;
      }
    }
    return true;
  }

  /*package*/ LeftOuterJoinCursor(EvalContext evalCtx, Cursor leftCursor,
                                  Cursor rightCursor, Ast where) {
    super(evalCtx, leftCursor, rightCursor, where);
  }
}
