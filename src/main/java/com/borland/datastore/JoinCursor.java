/*
 * Joins a driver cursor at index 0 with further StoreCursors by key lookup. For each driver row,
 * loadKeys copies the driver's join columns, chosen through columnMap, into keyBuffer in each
 * inner cursor's encoding, then seeks that key. next first steps inner cursors through duplicates,
 * from the last one back. When none can move, it advances the driver until loadKeys succeeds. The
 * constructor puts cursors with duplicates first.
 */
package com.borland.datastore;

class JoinCursor extends SqlCrossProductCursor {
  private StoreCursor[] sortedCursors;
  private Cursor[] cursors;
  private int[] columnMap;
  private int[] groupSizes;
  private int[] keyPositions;
  private int[] keyLengths;
  private byte[] keyBuffer;
  private Cursor driver;
  private int pending;
  private int cursorCount;
  private int keyCount4;

  private final int maxColumnCount() {
    int i = 0;
    for (int j = 0; j < columnMap.length; j++) {
      int k = columnMap[j];
      if (k > i) {
        i = k;
      }
    }

    return i;
  }

  /**
   * For each inner cursor, sums the fixed sizes of its first groupSizes[k] key elements, or one
   * element without groups. The largest sum sizes keyBuffer.
   */
  private final int maxKeyLength() {
    int i = 0;
    int j = -1;
    for (int k = 1; k < cursors.length; k++) {
      Cursor cursor = cursors[k];
      int l = 0;
      int i1 = groupSizes == null ? 1 : groupSizes[k];
      for (int j1 = 0; j1 < i1; j1++) {
        l += cursor.keyElements[j1].fixedSize();
      }

      if (l > i) {
        i = l;
      }
    }

    return i;
  }

  // moves cursors without duplicates behind those with duplicates
  private final int reorderCursors() {
    int i = cursors.length;
    int[] ai = null;
    for (int j = 1; j < i; j++) {
      if (sortedCursors[j].hasDuplicates()) {
        continue;
      }
      for (--i; i > j && !cursors[i].hasDuplicates(); ) {
        --i;
      }

      if (i <= j) {
        continue;
      }
      int k = columnOffset(i);
      int l = groupSizes == null ? 1 : groupSizes[i];
      int j1 = columnOffset(j);
      int k1 = groupSizes == null ? 1 : groupSizes[j];
      if (ai == null) {
        ai = new int[columnMap.length];
      }
      // Rebuilds columnMap so that the column groups of cursors i and j trade places and the
      // columns between them keep their order.
      System.arraycopy(columnMap, 0, ai, 0, j1);
      System.arraycopy(columnMap, k, ai, j1, l);
      System.arraycopy(columnMap, j1 + k1, ai, j1 + l, k - (j1 + k1));
      System.arraycopy(columnMap, j1, ai, k + l - k1, k1);
      System.arraycopy(columnMap, k + l, ai, k + l,
                       columnMap.length - (k + l));
      System.arraycopy(ai, 0, columnMap, 0, ai.length);
      StoreCursor keycursor = sortedCursors[i];
      sortedCursors[i] = sortedCursors[j];
      sortedCursors[j] = keycursor;
      Cursor cursor = cursors[i];
      cursors[i] = cursors[j];
      cursors[j] = cursor;
      if (groupSizes == null) {
        continue;
      }
      int i1 = groupSizes[i];
      groupSizes[i] = groupSizes[j];
      groupSizes[j] = i1;
    }

    return i;
  }

  /**
   * Gives the index in columnMap where cursor i's columns start: i - 1 without groups, else the
   * sum of groupSizes[0..i-1]. For example, groups {0,2,1} give 2 for i = 2.
   */
  private final int columnOffset(int i) {
    if (groupSizes == null) {
      return i - 1;
    }
    int j = 0;
    for (int k = 0; k < i; k++) {
      j += groupSizes[k];
    }

    return j;
  }

  /**
   * Returns false when any driver key column is null (top bit set) or any inner cursor lacks the
   * key, so that driver row yields nothing. On success, pending becomes cursorCount so that next
   * can step through duplicates.
   */
  private final boolean loadKeys() {
    driver.getRowOffsets(keyCount4);
    int i = -1;
    for (int j = 1; j < cursors.length; j++) {
      StoreCursor keycursor = sortedCursors[j];
      int k = groupSizes == null ? 1 : groupSizes[j];
      int l = 0;
      for (int i1 = 0; i1 < k; i1++) {
        int j1 = columnMap[++i];
        BlobCodec bloccodec = keycursor.keyElements[i1];
        BlobCodec bloccodec1 = driver.getKeyElement(j1);
        driver.provideFieldBytes(bloccodec1.columnIndex, keyBuffer.length);
        if ( (bloccodec1.rowBuffer.data[bloccodec1.rowBuffer.getEnd] & 128) != 0) {
          return false;
        }
        l += bloccodec.copyField(bloccodec1, bloccodec1.rowBuffer.data,
                                 bloccodec1.rowBuffer.getEnd, false, keyBuffer,
                                 l);
      }

      if (!keycursor.findKey(keyBuffer, 0, l)) {
        return false;
      }
      keyPositions[j] = keycursor.positions.getIndex();
      keyLengths[j] = l;
    }

    pending = cursorCount;
    return true;
  }

  public boolean next() {
    do {
      if (pending <= 1) {
        break;
      }
      // Tries the deepest remaining cursor on the same key. If it moves, every later cursor is put
      // back at the position where its key was found.
      if (sortedCursors[--pending].seekRow(keyLengths[pending])) {
        while (++pending < cursorCount) {
          cursors[pending].findPosition(keyPositions[pending]);
        }
        return true;
      }
    }
    while (true);

    do {
      if (!driver.next()) {
        return false;
      }
    }
    while (!loadKeys());
    return true;
  }

  public boolean first() {
    if (!driver.first()) {
      return false;
    }
    if (loadKeys()) {
      return true;
    }
    else {
      // Setting pending to 0 skips the duplicate loop, so next goes straight to the driver.
      pending = 0;
      return next();
    }
  }

  JoinCursor(Cursor[] acursor, int[] ai, int[] ai1) {
    super(acursor);
    driver = acursor[0];
    sortedCursors = new StoreCursor[acursor.length];
    for (int i = 0; i < sortedCursors.length; i++) {
      if (acursor[i] instanceof StoreCursor) {
        sortedCursors[i] = (StoreCursor) acursor[i];
      }
    }

    cursors = acursor;
    columnMap = ai;
    groupSizes = ai1;
    keyPositions = new int[acursor.length];
    keyLengths = new int[acursor.length];
    cursorCount = reorderCursors();
    keyBuffer = new byte[maxKeyLength()];
    keyCount4 = 1 + maxColumnCount();
  }
}
