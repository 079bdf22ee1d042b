/*
 * Merge-joins a left and a right cursor in key order and also emits rows kept by an outer join,
 * with the other side reported as nulls. next() drives a state machine. Each step method moves one
 * or both cursors and sets the next state. It returns MODE_INNER to keep looping, MODE_MATCH to
 * emit the current row, or MODE_OUTER to stop. Null sides are switched through
 * SqlHelp.setNullValues and tracked in leftNulled and rightNulled, which getValue also consults.
 * savedLeft and savedRight mark the start of the current equal-key run so duplicates can be
 * rewound. limitLeft and limitRight bound findNextOuterMatch's rescan. first() must run before
 * next().
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

// responsible for matching outer joins
public class
SqlMergeOuterJoinCursor extends Cursor {

  private boolean preserveRight;
  private boolean preserveLeft;
  private Cursor rightCursor;
  private Cursor leftCursor;
  private boolean uniqueRight;
  private boolean uniqueLeft;
  private int keyLength;
  /**
   * Number of output slots taken from the left cursor; slots below it are left values, the rest
   * are right values.
   */
  private int leftKeyCount;
  private int savedLeft;
  private int savedRight;
  private Column[] columns;
  /**
   * Key byte length of the current left row, set whenever the left side moves.
   */
  private int compareLength;
  private int rightPos;
  private int leftPos;
  private int leftOffset;
  private int rightOffset;
  private int limitLeft;
  private int limitRight;

  /**
   * Current step of next()'s state machine, one of the STATE_ constants.
   */
  private int state;



  private boolean keyNull;
  private boolean rightNulled;
  private boolean leftNulled;
  /**
   * Set when a pair with equal keys fails the filter, while matchedLast records that one passed.
   * stepCompareLoop clears both at the start of each run.
   */
  private boolean matchedAny;
  private boolean matchedLast;
  private boolean inWhereCheck;

  private static final int STATE_START = 0;
  private static final int STATE_LEFT_ADVANCED = STATE_START+1;
  private static final int STATE_LEFT_ONLY = STATE_START+2;
  private static final int STATE_RIGHT_ONLY = STATE_START+3;
  private static final int STATE_COMPARE_LOOP = STATE_START+4;
  private static final int STATE_RIGHT_EXHAUSTED = STATE_START+5;
  private static final int STATE_LEFT_EXHAUSTED = STATE_START+6;
  private static final int STATE_RIGHT_NULL_LEFT = STATE_START+7;
  private static final int STATE_LEFT_NULL_RIGHT = STATE_START+8;
  private static final int STATE_DONE = STATE_START+9;

  /**
   * Step results: MODE_INNER (0) keeps next() looping, MODE_MATCH emits a row, MODE_OUTER ends the
   * join.
   */
  private static final int MODE_MATCH = 2;
  private static final int MODE_OUTER = 1;
  private static final int MODE_INNER = 0;




  /**
   * Always true here, so every pair with equal non-flagged keys passes unless a subclass overrides
   * this.
   */
  protected boolean calcWhereClause() {return true;}

  private boolean evaluateWhere() {
    // A flagged left key fails the filter without touching matchedAny or matchedLast.
    if (keyNull) // prevents match with null keys
      return false;
    // Raises inWhereCheck so getValue returns real values, even on a side currently reported as
    // null.
    inWhereCheck = true;
    boolean f = calcWhereClause();
    inWhereCheck = false;
    if (f)
      matchedLast = true;
    else
      matchedAny = true;
    return f;
  }

  public Variant getValue(int i) {
    if (inWhereCheck)
      return super.getValue(i); // avoid our own null checks
    // When a side is nulled, its slots read as null; for example, with leftKeyCount 3, slots 0 to
    // 2 are null while leftNulled is set.
    if ((leftNulled && i<leftKeyCount) || (rightNulled && i>=leftKeyCount))
      return Variant.nullVariant;
    return super.getValue(i);
  }

  public void close() {
    leftCursor.close();
    rightCursor.close();
  }

  /**
   * Left slots were copied first, so the first leftKeyCount key fields go to the left cursor and
   * the remainder to the right.
   */
  protected void getRowOffsets(int n_fields_key) {
    if (n_fields_key<=leftKeyCount) {
      leftCursor.getRowOffsets(n_fields_key);
    }
    else {
      leftCursor.getRowOffsets(leftKeyCount);
      rightCursor.getRowOffsets(n_fields_key-leftKeyCount);
    }
  }

  public void provideFieldBytes(int n_fields_row, int n_fields_key) {
    leftCursor.provideFieldBytes(n_fields_row, n_fields_key);
    rightCursor.provideFieldBytes(n_fields_row, n_fields_key);
  }

  public Column[] getColumns() {
    return columns;
  }

  private final void seekRight(      int d_ordinal) {
    rightCursor.findPosition(d_ordinal);
    rightPos = d_ordinal;
    rightCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    rightOffset = rightCursor.buffer.getEnd;
    if (rightCursor.dataOrdinal>0) rightOffset += rightCursor.getElementOffset(rightCursor.dataOrdinal);
  }

  private final void seekLeft(      int d_ordinal) {
    leftCursor.findPosition(d_ordinal);
    leftPos = d_ordinal;
    leftCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    leftOffset = leftCursor.buffer.getEnd;
    if (leftCursor.dataOrdinal>0) leftOffset += leftCursor.getElementOffset(leftCursor.dataOrdinal);
    // Seeking the left also remeasures its key, which resets keyNull.
    compareLength = measureKey(leftCursor.keyElements,leftCursor.buffer.data,leftOffset,leftCursor.dataOrdinal,keyLength);
  }

  private final boolean advanceRight() {
    if ((rightPos<0 ? !rightCursor.first() : !rightCursor.next()))
      return false;
    rightPos++;
    rightCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    rightOffset = rightCursor.buffer.getEnd;
    if (rightCursor.dataOrdinal>0) rightOffset += rightCursor.getElementOffset(rightCursor.dataOrdinal);
    return true;
  }

  private final boolean advanceLeft() {
    if ((leftPos<0 ? !leftCursor.first() : !leftCursor.next()))
      return false;
    leftPos++;
    leftCursor.provideFieldBytes(0,0); // get offset for dataOrdinal==0
    leftOffset = leftCursor.buffer.getEnd;
    if (leftCursor.dataOrdinal>0) leftOffset += leftCursor.getElementOffset(leftCursor.dataOrdinal);
    compareLength = measureKey(leftCursor.keyElements,leftCursor.buffer.data,leftOffset,leftCursor.dataOrdinal,keyLength);
    return true;
  }

  /**
   * Sums encoded key lengths from the left cursor's dataOrdinal. A high-bit first byte sets
   * keyNull and returns 1, so compareKeys reports -1 and never equality.
   */
  private final int measureKey(BlobCodec[] ke, byte[] rdata, int offset, int from, int to) {
    keyNull = false;
    int startOffset = offset;
    int i_start = from + to;
    for (int i=leftCursor.dataOrdinal; i<i_start; i++) {
      if ((rdata[offset] & 0x80)!=0) {
        keyNull = true;
        return 1;   // so compare will not return equality
      }
      offset += ke[i].getEncodedLength(rdata,offset);
    }
    return offset-startOffset;
  }

  /**
   * Despite the local names, rdata is the left row and ldata the right row, so a positive result
   * means the left key bytes are larger.
   */
  private final int compareKeys() {
    if (keyNull)
      return -1;
    int size = compareLength;
    byte[] rdata = leftCursor.buffer.data;
    byte[] ldata = rightCursor.buffer.data;
    int i = leftOffset;
    int j = rightOffset;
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
   * Switches off left nulling and switches on right nulling, calling SqlHelp only when a flag
   * changes, and passes retVal through for use in a return.
   */
  private final int setRightNullMode(int retVal) {
    if (leftNulled) {
      SqlHelp.setNullValues(leftCursor,false);
      leftNulled = false;
      }
    if (!rightNulled) {
      SqlHelp.setNullValues(rightCursor,true);
      rightNulled = true;
      }
    return retVal;
  }

  private final int setLeftNullMode(int retVal) {
    if (!leftNulled) {
      SqlHelp.setNullValues(leftCursor,true);
      leftNulled = true;
      }
    if (rightNulled) {
      SqlHelp.setNullValues(rightCursor,false);
      rightNulled = false;
      }
    return retVal;
  }

  /**
   * Restores both sides to real values before a matched pair is emitted.
   */
  private final int clearNullModes(int retVal) {
    if (leftNulled) {
      SqlHelp.setNullValues(leftCursor,false);
      leftNulled = false;
    }
    if (rightNulled) {
      SqlHelp.setNullValues(rightCursor,false);
      rightNulled = false;
    }
    return retVal;
  }

  /**
   * For each right row up to limitRight, rescans left rows from savedLeft toward limitLeft through
   * the filter. It returns true, with the right cursor left on that row, at the first right row
   * whose scan reaches limitLeft without a passing pair. It returns false once rightPos passes
   * limitRight. The scan also updates matchedAny and matchedLast.
   */
  private boolean findNextOuterMatch() {
    while (rightPos<=limitRight) {
      seekLeft(savedLeft);
      while (leftPos<limitLeft && !evaluateWhere()) {
        leftCursor.next();
        leftPos++;
      }
      if (leftPos>=limitLeft && !evaluateWhere()) {
        return true;
      }
      rightCursor.next();
      rightPos++;
    }
    return false;
  }

  private final int stepLeftUnmatched() {
    if (preserveRight) {
      state = STATE_RIGHT_NULL_LEFT;
      return setLeftNullMode(MODE_MATCH);
    }
    state = STATE_DONE;
    return MODE_OUTER;
  }

  private final int stepRightAdvanced() {
    if (advanceRight())
      return stepLeftUnmatched();
    state = STATE_DONE;
    return MODE_OUTER;
  }

  private final int stepLeftPreserve() {
    if (preserveLeft) {
      state = STATE_LEFT_NULL_RIGHT;
      return setRightNullMode(MODE_MATCH);
    }
    state = STATE_DONE;
    return MODE_OUTER;
  }

  private final int stepLeftAdvanced() {
    if (advanceLeft())
      return stepLeftPreserve();
    state = STATE_DONE;
    return MODE_OUTER;
  }

  /**
   * Runs after the right side ran out. It advances left, and at end of left may emit right rows of
   * the last run that matched nothing. A left row with the same key rewinds the right side to
   * savedRight to rejoin the run.
   */
  private final int stepInitialOuter() {
    matchedLast = false;
    if (!advanceLeft()) {
      if (!uniqueRight && preserveRight && matchedAny) {
        limitLeft = leftPos;
        limitRight = rightPos;
        seekRight(savedRight);
        if (findNextOuterMatch()) {
          state = STATE_LEFT_EXHAUSTED;
          return setLeftNullMode(MODE_MATCH);
        }
      }
      state = STATE_DONE;
      return clearNullModes(MODE_OUTER);
    }
    if (!uniqueRight && compareKeys()==0) {
      seekRight(savedRight);
      state = STATE_START; // same key, rewind, set outer status
      if (evaluateWhere())
        return clearNullModes(MODE_MATCH);
      if (uniqueRight && preserveRight)
        return setLeftNullMode(MODE_MATCH);
      return MODE_INNER;
    }
    else if (!uniqueRight && preserveRight && matchedAny) {
      // The new left row is past the run, so the rescan stops one left row earlier.
      limitLeft = leftPos - 1;
      limitRight = rightPos;
      seekRight(savedRight);
      if (findNextOuterMatch()) {
        state = STATE_LEFT_EXHAUSTED;
        return setLeftNullMode(MODE_MATCH);
      }
    }
    return stepLeftPreserve();
  }

  /**
   * Moves to the next right row and emits it with a null left when it also matched nothing;
   * otherwise it resumes comparing.
   */
  private final int stepRightOnly() {
    if (!advanceRight())
      return stepLeftPreserve();

    if (findNextOuterMatch())
      return setLeftNullMode(MODE_MATCH);

    state = STATE_COMPARE_LOOP;
    return MODE_INNER;
  }

  private final int stepLeftMissing() {
    matchedLast = false;
    if (!advanceLeft()) {
      if (!uniqueRight && preserveRight && matchedAny) {
        limitLeft = leftPos;
        limitRight = rightPos - 1;
        seekRight(savedRight);
        if (findNextOuterMatch()) {
          state = STATE_LEFT_EXHAUSTED;
          return setLeftNullMode(MODE_MATCH);
        }
      }
      return stepLeftUnmatched();
    }
    // A right key larger than the new left key means the right side may have overshot. The code
    // steps back one right row, and if that row equals the left key, rejoins the run from
    // savedRight.
    if (!uniqueRight && compareKeys()<0) {
      seekRight(--rightPos); // else right advanced too far
      if (compareKeys()==0) {
        seekRight(savedRight);
        state = STATE_START; // same key, rewind, set outer status
        if (evaluateWhere())
          return clearNullModes(MODE_MATCH);
        if (uniqueRight && preserveRight)
          return setLeftNullMode(MODE_MATCH);
        return MODE_INNER;
      }
      // Undoes the step back so the right side returns to the row it had reached.
      advanceRight(); // else right did not advance
    }

    if (!uniqueRight && preserveRight && matchedAny) {
      limitLeft = leftPos - 1;
      limitRight = rightPos - 1;
      seekRight(savedRight);
      if (findNextOuterMatch()) {
        state = STATE_LEFT_EXHAUSTED;
        return setLeftNullMode(MODE_MATCH);
      }
    }

    state = STATE_COMPARE_LOOP;
    return MODE_INNER;
  }

  /**
   * After a pair in a run, this advances right. An equal new right row stays in the run when the
   * left side may have duplicates. Otherwise, when preserveLeft is set and no pair in the run
   * passed, the current left row is first emitted with a null right.
   */
  private final int stepStart() {
    if (!advanceRight()) {
      state = STATE_RIGHT_EXHAUSTED;
      if (preserveLeft && !matchedLast)
        return setRightNullMode(MODE_MATCH);
      return MODE_INNER;
    }
    if (!uniqueLeft && compareKeys()==0) {
      if (evaluateWhere()) // compare all rows with same key
        return clearNullModes(MODE_MATCH);
      if (uniqueRight && preserveRight)
        return setLeftNullMode(MODE_MATCH);
      return MODE_INNER;
    }
    state = STATE_LEFT_ADVANCED;
    if (preserveLeft && !matchedLast)
      return setRightNullMode(MODE_MATCH);
    return MODE_INNER;
  }

  private final int stepRightExhausted() {
    if (!advanceRight())
      return stepLeftPreserve();
    state = STATE_COMPARE_LOOP;
    return MODE_INNER;
  }

  private final int stepLeftExhausted() {
    if (!advanceLeft())
      return stepLeftUnmatched();
    state = STATE_COMPARE_LOOP;
    return MODE_INNER;
  }

  private final int stepCompareLoop() {
    int i = compareKeys();

    while (i!=0) {
      // Positive means the right key is smaller: the right row is emitted alone when preserveRight
      // is set, otherwise right advances. A negative value does the same for the left side.
      if (i>0) {
        if (preserveRight) {
          state = STATE_LEFT_ONLY;
          return setLeftNullMode(MODE_MATCH);
        }
        if (!advanceRight()) {
          return stepLeftPreserve();
        }
      }
      else {
        if (preserveLeft) {
          state = STATE_RIGHT_ONLY;
          return setRightNullMode(MODE_MATCH);
        }
        if (!advanceLeft()) {
          return stepLeftUnmatched();
        }
      }
      i = compareKeys();
    }
    // Equal keys start a new run: the flags reset and both positions are saved so duplicates can
    // rewind to them.
    matchedAny = matchedLast = false;
    savedLeft = leftPos;
    savedRight = rightPos;
    state = STATE_START;
    if (evaluateWhere())
      return clearNullModes(MODE_MATCH);
    if (uniqueRight && preserveRight)
      return setLeftNullMode(MODE_MATCH);
    return MODE_INNER;
  }


  public boolean next() {
    int retVal = 0;
    // A continue jumps to the while test, so the loop repeats only while a step returns
    // MODE_INNER. STATE_DONE yields MODE_OUTER, so calls after the end keep returning false.
    do {
      switch (state) {

        case STATE_START:
          retVal = stepStart();
          continue;

        case STATE_RIGHT_EXHAUSTED:
          retVal = stepInitialOuter();
          continue;

        case STATE_LEFT_EXHAUSTED:
          retVal = stepRightOnly();
          continue;

        case STATE_COMPARE_LOOP:
          retVal = stepCompareLoop();
          continue;

        case STATE_LEFT_NULL_RIGHT:
          retVal = stepLeftAdvanced();
          continue;

        case STATE_RIGHT_NULL_LEFT:
          retVal = stepRightAdvanced();
          continue;

        case STATE_LEFT_ADVANCED:
          retVal = stepLeftMissing();
          continue;

        case STATE_LEFT_ONLY:
          retVal = stepRightExhausted();
          continue;

        case STATE_RIGHT_ONLY:
          retVal = stepLeftExhausted();
          continue;

        case STATE_DONE:
          retVal = MODE_OUTER;
          continue;
      }
    } while (retVal == 0);

    return retVal == MODE_MATCH;
  }

  public boolean first() {
    inWhereCheck = false;
    rightNulled = leftNulled = false;
    // Positions of -1 make the first advance on each side call first().
    leftPos = rightPos = savedLeft = savedRight = -1;

    boolean advanceLeft = advanceLeft();
    boolean advanceRight = advanceRight();

    if (advanceLeft && advanceRight) {
      state = STATE_COMPARE_LOOP;
      return next(); // compare the values on the current rows
    }

    if (!advanceLeft && !advanceRight) {
      return false;
    }
    // Only one side has rows. An empty left emits the right row with a null left if preserveRight,
    // and an empty right emits the left row with a null right if preserveLeft.
    return !advanceLeft ? stepLeftUnmatched() == MODE_MATCH : stepLeftPreserve() == MODE_MATCH;
  }

  /**
  * copies the columns, key elements and row variants of the given slots
  * from the subordinate cursor, returns the next free slot
  */
  private final int copyColumnSlots(int slot, Cursor cursor, int[] slots)
  {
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
      // Same slot mapping as the inner join: key elements at k+dataOrdinal, variants at k, columns
      // at k or j depending on dataOrdinal.
      columns[slot] = cur_columnset1[needToNullColumns ? k : j];
      j++;
      slot++;
    }

    return slot;
  }

  protected SqlMergeOuterJoinCursor(Cursor left, Cursor right, int keyLength, boolean preserveRight, boolean preserveLeft,
                                    boolean uniqueRight, boolean uniqueLeft, int[] leftOrds, int[] rightOrds) {
    int size = leftOrds.length + rightOrds.length;
    keyElements = new BlobCodec[size];
    rowVariants = new RowVariant[size];
    columns = new Column[size];

    // Left slots are filled first and right slots after them, which leftKeyCount relies on.
    copyColumnSlots(copyColumnSlots(0, left, leftOrds), right, rightOrds);
    init(keyElements, rowVariants);
    leftCursor = left;
    rightCursor = right;
    this.keyLength = keyLength;
    this.uniqueRight = uniqueRight;
    this.uniqueLeft = uniqueLeft;
    this.preserveRight = preserveRight;
    this.preserveLeft = preserveLeft;
    leftKeyCount = leftOrds.length; // for where clause checking
  }
}
