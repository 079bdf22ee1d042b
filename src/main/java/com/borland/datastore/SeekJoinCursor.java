/*
 * Joins each outer row with the index rows whose key equals the outer row's key columns. seekRange
 * fills both halves of rangeValues with the same key values before setRange, and a null key column
 * skips that outer row. next keeps reading the index range and moves the outer cursor only when
 * the range is used up.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class SeekJoinCursor extends SqlCrossProductCursor {
  private Cursor outerCursor;
  private SqlIndexCursor indexCursor;
  private int[] keyColumns;
  private Variant[] rangeValues;
  private int keyLength;

  private final boolean seekRange() {
    for (int i = 0; i < keyLength; i++) {
      Variant keyValue = outerCursor.getValue(keyColumns[i]);
      if (keyValue.isNull()) {
        return false;
      }
      rangeValues[i] = keyValue;
      rangeValues[keyLength + i] = keyValue;
    }

    indexCursor.setRange(rangeValues, keyLength, keyLength);
    return indexCursor.first();
  }

  private final boolean seekMatch() {
    while (true) {
      if (seekRange()) {
        return true;
      }
      if (!outerCursor.next()) {
        return false;
      }
    }
  }

  public boolean next() {
    if (indexCursor.next()) {
      return true;
    }
    if (!outerCursor.next()) {
      return false;
    }
    return seekMatch();
  }

  public boolean first() {
    if (!outerCursor.first()) {
      return false;
    }
    return seekMatch();
  }

  SeekJoinCursor(Cursor cursor1, SqlIndexCursor sqlindexcursor, int[] ai) {
    super(new Cursor[] {sqlindexcursor, cursor1});
    outerCursor = cursor1;
    indexCursor = sqlindexcursor;
    keyColumns = ai;
    keyLength = ai.length;
    rangeValues = new Variant[2 * keyLength];
  }
}
