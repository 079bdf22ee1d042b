/*
 * Inner merge join of two cursors whose rows arrive in key order. Output slots come from cur1
 * (held as rightCursor) first and then from cur2 (leftCursor). The constructor copies them with
 * copyColumnSlots. first() positions both sides, and advanceToMatch moves the side with the
 * smaller key bytes until the bytes compare equal. next() steps the left side through rows with
 * the same key. When the right side may hold duplicates, next() seeks the left back to
 * savedLeftPos so the next equal right row joins the same left run. Keys are compared as raw
 * encoded bytes over the length measured on the right row.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class
SqlMergeJoinCursor extends Cursor {
  private Cursor rightCursor;
  private Cursor leftCursor;
  /**
   * Number of key elements measured per row by measureKey.
   */
  private int keyLength;
  private boolean uniqueRight;
  private boolean uniqueLeft;
  /**
   * Number of slots taken from rightCursor; getRowOffsets splits key fields at this count.
   */
  private int keyCount2;
  /**
   * Left position of the first row in the current matching run, restored when a duplicate right
   * key rejoins it.
   */
  private int savedLeftPos;
  /**
   * Encoded byte length of the right row's key, or -1 or 0 when measureKey met a flagged element.
   */
  private int compareResult;
  private int rightPos;
  private int leftPos;
  private int leftOffset;
  private int rightOffset;
  private int unusedKeyLength;
  private int unusedCompareLength;
  private Column[] columns;

  public void close() {
    rightCursor.close();
    leftCursor.close();
  }

  protected void getRowOffsets(int n_fields_key) {
    // The first keyCount2 key fields belong to rightCursor, whose slots were copied first; for
    // example, 5 fields with keyCount2 3 give the right cursor 3 and the left cursor 2.
    if (n_fields_key<=keyCount2) {
      rightCursor.getRowOffsets(n_fields_key);
    }
    else {
      rightCursor.getRowOffsets(keyCount2);
      leftCursor.getRowOffsets(n_fields_key-keyCount2);
    }
  }

  public void provideFieldBytes(int n_fields_row,int n_fields_key) {
    rightCursor.provideFieldBytes(n_fields_row, n_fields_key);
    leftCursor.provideFieldBytes(n_fields_row, n_fields_key);
  }

  public Column[] getColumns() {return columns;}

  /**
   * Repositions the left cursor and recomputes where its key bytes start: the end from
   * provideFieldBytes(0,0), plus the element offset when dataOrdinal is positive.
   */
  private final void seekLeft(      int d_ordinal) {
    leftCursor.findPosition(d_ordinal);
    leftPos = d_ordinal;
    leftCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    leftOffset = leftCursor.buffer.getEnd;
    if (leftCursor.dataOrdinal>0) leftOffset += leftCursor.getElementOffset(leftCursor.dataOrdinal);
  }

  private final boolean advanceLeft() {
    // A negative leftPos means the cursor is not yet positioned, so first() is used instead of
    // next().
    if ((leftPos<0 ? !leftCursor.first() : !leftCursor.next()))
      return false;
    leftPos++;
    leftCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    leftOffset = leftCursor.buffer.getEnd;
    if (leftCursor.dataOrdinal>0) leftOffset += leftCursor.getElementOffset(leftCursor.dataOrdinal);
    return true;
  }

  private final boolean advanceRight() {
    // Skips right rows whose key has a flagged element after the first one (measureKey returns 0).
    // It stops with false when the cursor ends, and also when the first element is flagged (-1),
    // since only a positive length lets the join continue.
    do {
      if ((rightPos<0 ? !rightCursor.first() : !rightCursor.next()))
        return false;
      rightPos++;
      rightCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
      rightOffset = rightCursor.buffer.getEnd;
      if (rightCursor.dataOrdinal>0) rightOffset += rightCursor.getElementOffset(rightCursor.dataOrdinal);
      compareResult = measureKey(rightCursor.keyElements,rightCursor.buffer.data,rightOffset,rightCursor.dataOrdinal,keyLength);
    } while (compareResult==0);
    return compareResult>0;
  }

  /**
   * Walks the key elements from the cursor's dataOrdinal up to from+to and sums their encoded
   * lengths. A first byte with the high bit set ends the walk: -1 if it is the first element, 0
   * otherwise.
   */
  private final int measureKey(BlobCodec[] ke, byte[] rdata, int offset, int from, int to) {
    int startOffset = offset;
    int i_start = from + to;
    for (int i=rightCursor.dataOrdinal; i<i_start; i++) {
      if ((rdata[offset] & 0x80)!=0)
        return i==from ? -1 : 0;
      offset += ke[i].getEncodedLength(rdata,offset);
    }
    return offset-startOffset;
  }

  /**
   * Compares size bytes unsigned, right against left, and returns the first difference (right
   * minus left). For example, 0x10 against 0x20 gives -16. A size of 0 returns 0 without reading
   * any bytes.
   */
  private final int compareKeys(int size) {
    byte[] rdata = rightCursor.buffer.data;
    byte[] ldata = leftCursor.buffer.data;
    int i = rightOffset;
    int j = leftOffset;

    i--;j--;
    size++;
    while (--size>0) {
      i++;j++;
      if ((rdata[i] & 0xff) != (ldata[j] & 0xff))
        return (rdata[i] & 0xff) - (ldata[j] & 0xff);
    }
    return 0;
  }

  /**
   * A positive i means the right key is larger, so left advances; a negative i advances right.
   * Either side running out ends the join.
   */
  private final boolean advanceToMatch(int i) {
    while (i != 0) {
      if (i>0) {
        if (advanceLeft() == false)
          return false;
      }
      else {
        if (advanceRight() == false)
          return false;
      }
      i = compareKeys(compareResult);
    }
    savedLeftPos = leftPos;
    return true;
  }

  public boolean next() {
    // Left is exhausted. Only a non-unique right side can still match, by a next right row whose
    // key equals the last left key; the left side then rewinds to the start of its run.
    if (!advanceLeft()) {
      if (uniqueRight) {
        return false;
      }
      if (!advanceRight()) {
        return false;
      }
      if (compareKeys(compareResult)!=0) {
        return false;
      }
      seekLeft(savedLeftPos);
      return true;
    }
    // Another left row with the same key joins the current right row.
    if (!uniqueLeft && compareKeys(compareResult)==0) {
      return true;
    }

// advance on the right and attempt to sync up data position

    if (!advanceRight())       return false;

    // The new right row is compared with the current left row, which already lies past the
    // previous run.
    int i = compareKeys(compareResult);
    if (i<0 && !uniqueRight) { // it is possible to rewind left
      seekLeft(--leftPos);     // position to duplicate left row
      if (compareKeys(compareResult)==0) {
        seekLeft(savedLeftPos);// restore left position
        return true;
      }
      advanceLeft();           // restore left position
      i = -1;                  // force it to advance again
    }
    return advanceToMatch(i);
  }

  public boolean first() {
    // Sets both positions to -1 so the first advance on each side calls first().
    leftPos = rightPos = -1;
    savedLeftPos = 0;
    boolean f = advanceRight() && advanceLeft();
    if (!f )
      return f;
    // Unequal keys start the catch-up loop; equal keys return true at once and record
    // savedLeftPos.
    return advanceToMatch(compareKeys(compareResult));
  }

  /**
  * copies the columns, key elements and row variants of the given slots
  * from the subordinate cursor, returns the next free slot
  */
  private final int copyColumnSlots(int slot, Cursor cursor, int[] slots)
  {
    // Key elements are read at k+dataOrdinal and row variants at k. Columns come from index k when
    // dataOrdinal is positive, else from j. Example: slots {2,0} with dataOrdinal 1 take key
    // elements 3 and 1 and columns 2 and 0; with dataOrdinal 0 the columns are 0 and 1.
    int dataOrdinal = cursor.dataOrdinal;
    Column[] cur_columnset1 = cursor.getColumns();
    BlobCodec[] cur_keyElements1 = cursor.keyElements;
    RowVariant[] cur_rowVariants1 = cursor.rowVariants;
    int j, k;
    boolean needToNullColumns = dataOrdinal>0;

    j = 0;

    while (j<slots.length) {
      k = slots[j];
      keyElements[slot] = cur_keyElements1[k+dataOrdinal];
      rowVariants[slot] = cur_rowVariants1[k];
      columns[slot] = cur_columnset1[needToNullColumns ? k : j];
      j++;
      slot++;
    }

    return slot;
  }

  SqlMergeJoinCursor(Cursor cur1, Cursor cur2, int kl, boolean u1, boolean u2,
                     int[] slots1, int[] slots2)
  {
    // The arrays must exist before copyColumnSlots fills them and before init receives them.
    int size = slots1.length+slots2.length;
    keyElements = new BlobCodec[size];
    rowVariants = new RowVariant[size];
    columns = new Column[size];

    copyColumnSlots(copyColumnSlots(0, cur1, slots1), cur2, slots2);

    init(keyElements, rowVariants);

    rightCursor = cur1;
    leftCursor = cur2;
    keyLength = kl;
    uniqueRight = u1;
    uniqueLeft = u2;
    keyCount2 = slots1.length;
  }
}
