package com.borland.datastore;

import java.util.ArrayList;

/**
 * The page buffer of a RowSetImpl: the B-tree or data page currently selected, its header
 * fields and the operations that search, insert and delete entries on it.
 * Page header (see BlockLog.dumpBlockHeader): flags at 9, node end at 17, left and right sibling
 * at 19 and 23.
 * A leaf (flag 64) holds rows in key order from its header end to the node end, each a 2-byte
 * size, with packRow (flag 2) the count of bytes shared with the row before, then the rest of the
 * row (RowSource). An inner page holds its left link at 27 and that link's row count at 31, then
 * fixed slots: the linked page, its row count, and the first key bytes of that page's first row.
 * Leaves are chained both ways through their siblings; inner pages have none.
 */
class BlockBuffer {
  final StreamProperties metaData;
  final RowSetImpl cursor;
  private final RowSource rows;
  private final RecordEncoder encoder;
  final int bufferSize;

  LockRequest page;
  LockRequest block;
  byte[] data;
  int pageNo = -1;
  int pageIndex = -1;
  int rowId;
  int pageFlags;
  boolean compressed;
  boolean changed;
  int size;
  int capacity;
  int firstOffset;
  int headerEnd;
  int dataEnd;
  int skipCount;

  BlockBuffer(StreamProperties metaData, RowSetImpl cursor, RowSource rows, RecordEncoder encoder,
              int bufferSize) {
    this.metaData = metaData;
    this.cursor = cursor;
    this.rows = rows;
    this.encoder = encoder;
    this.bufferSize = bufferSize;
  }

  /**
   * The root carries the stream header up to 49. Other leaves hold rows from 27, other inner
   * pages their left link and its count first.
   */
  static int computeHeaderSize(boolean leaf, boolean root) {
    if (root) {
      return 49;
    }
    return leaf ? 27 : 35;
  }

  final int getPageNo() {
    return pageNo;
  }

  final boolean isPage(int pageNo) {
    return page != null && this.pageNo == pageNo;
  }

  final int getPrevPage() {
    return Packer.unpackInt(data, 19);
  }

  final int getNextPage() {
    return Packer.unpackInt(data, 23);
  }

  final void setPrevPage(int pageNo) {
    Packer.packInt(data, 19, pageNo);
  }

  /**
   * Selects page pageNo and names prev its left sibling, logged under context.
   */
  private void linkPrevPage(int pageNo, int prev, ContextHolder context) {
    selectPage(pageNo);
    if (context != null) {
      context.table.logUpdateIntValue(page, 19, prev);
    }
    setPrevPage(prev);
    page.markModified();
  }

  final void setNextPage(int pageNo) {
    Packer.packInt(data, 23, pageNo);
  }

  final void setDataEnd(int end) {
    dataEnd = end;
    Packer.packShort(data, 17, end);
  }

  /**
   * The left link of an inner page.
   */
  final int getLeftPage() {
    return Packer.unpackInt(data, 27);
  }

  /**
   * The link of the slot the rows are on.
   */
  final int getRightPage() {
    return rows.readCurrentLink();
  }

  /**
   * Rows under the left link of an inner page; a leaf carries no links and gives 0.
   */
  final int getLength() {
    return rows.readRootLink();
  }

  /**
   * The page's block is fetched again only when another page is asked for or the cache has given
   * the block to another page; rowId then changes. The header is read and the rows start over
   * either way.
   */
  void selectPage(int pageNo) {
    // The block is fetched again when the cache has given it to another page, even if pageNo is
    // unchanged.
    if (page == null || this.pageNo != pageNo || page.blockNumber != pageNo) {
      page = block = cursor.manager.lockFor(pageNo, cursor);
      this.pageNo = pageNo;
      ++rowId;
    }
    readHeader();
  }

  /**
   * Selects pageNo and writes a fresh header: the flags (the store's blob, directory and file bits
   * of its options, packRow for indexed stores), no siblings, no left link, nothing stored. The
   * root also gets the page range at 11 and 15; its counts, next row and depth are left alone.
   */
  void initPage(int pageNo, boolean leaf, boolean root) {
    selectPage(pageNo);
    // The 0x38 mask keeps only the blob, directory and file bits of the options.
    int flags = (metaData.options & 0x38) | (cursor.indexed ? 2 : 0);
    if (leaf) {
      flags |= 64;
    }
    if (root) {
      flags |= 4;
      Packer.packInt(data, 11, metaData.rangeStart);
      Packer.packShort(data, 15, metaData.rangeLength);
    }
    data[9] = (byte) flags;
    setPrevPage(0);
    setNextPage(0);
    // Only pages that end their header at 35 or 49 have the left link and its count at 27 to 34.
    if (root || !leaf) {
      Packer.packInt(data, 27, 0);
      Packer.packInt(data, 31, 0);
    }
    setDataEnd(computeHeaderSize(leaf, root));
    // The new header is in the log, so that redo rebuilds the page from the empty one.
    if (cursor.owner != null) {
      // The whole header from the flags byte on is logged, because the node end is part of it.
      cursor.owner.table.logSetBytes(page, 9, dataEnd - 9);
    }
    readHeader();
  }

  /**
   * The range is kept with the stream's properties; initPage writes it into the root header.
   */
  void setRange(int start, int length) {
    metaData.rangeStart = start;
    metaData.rangeLength = length;
  }

  /**
   * Everything from offset on becomes free space: zeroed, with the node end at offset.
   */
  void writeFreeSpace(int offset) {
    java.util.Arrays.fill(data, offset, capacity, (byte) 0);
    setDataEnd(offset);
    readHeader();
  }

  /**
   * The root has split: its rows or slots move to a new page, which becomes its left link with
   * total rows, and view's entry (the page split off) becomes its one slot. The root header from
   * 11 to 48 stays.
   */
  void writeHeader(CursorWrapper view, int total) {
    ContextHolder context = cursor.owner;
    int root = pageNo;
    // The root's leaf flag tells whether rows or slots move into the new child.
    boolean leaf = compressed;
    int left = Packer.unpackInt(data, 27);
    int leftCount = Packer.unpackInt(data, 31);
    // The moved bytes are copied before initPage, which reselects the buffer onto the child.
    byte[] moved = new byte[dataEnd - headerEnd];
    System.arraycopy(data, headerEnd, moved, 0, moved.length);
    int child = cursor.manager.allocatePage(cursor, context, leaf);
    initPage(child, leaf, false);
    if (leaf) {
      // The split-off page is the child's right sibling.
      setNextPage(view.getCounter());
    }
    else {
      // An inner root gives its left link and that link's count to the child, together with its
      // slots.
      Packer.packInt(data, 27, left);
      Packer.packInt(data, 31, leftCount);
    }
    replaceData(moved, moved.length);
    if (leaf) {
      // the page split off still names the root as its left sibling
      linkPrevPage(view.getCounter(), child, context);
    }
    selectPage(root);
    if (context != null) {
      // The root's old header and data are logged as cleared, so the rewrite below can be logged
      // as one set.
      context.table.logClearBytes(page, 9, dataEnd - 9);
    }
    // Clearing the leaf bit makes the root an inner page, which now heads its left link and one
    // slot.
    data[9] = (byte) (pageFlags & ~64);
    setPrevPage(0);
    setNextPage(0);
    Packer.packInt(data, 27, child);
    Packer.packInt(data, 31, total);
    // A node end of 49 leaves the root with no slots until the new slot is appended.
    setDataEnd(49);
    readHeader();
    byte[] slot = newSlot(view);
    System.arraycopy(slot, 0, data, headerEnd, slot.length);
    setDataEnd(headerEnd + slot.length);
    if (context != null) {
      context.table.logSetBytes(page, 9, dataEnd - 9);
    }
    cursor.markModified();
    view.clearData();
    readHeader();
  }

  /**
   * The selected page, the only link of an emptied root, is copied into the root page rootPage
   * under the root's own header. The buffer stays on the page copied, which the caller frees.
   */
  void compactPage(int rootPage) {
    ContextHolder context = cursor.owner;
    LockRequest root = cursor.manager.lockFor(rootPage, cursor);
    byte[] target = root.data;
    int length = dataEnd - headerEnd;
    if (context != null) {
      // The root's old range is read from its own node end, not from the selected page.
      context.table.logClearBytes(root, 9, (Packer.unpackShort(target, 17) & 0xffff) - 9);
    }
    // The copied flags keep the leaf bit, and bit 4 makes the target a root.
    target[9] = (byte) (pageFlags | 4);
    Packer.packInt(target, 19, 0);
    Packer.packInt(target, 23, 0);
    // A leaf has no left link, so the root gets 0 and a count of 0.
    Packer.packInt(target, 27, compressed ? 0 : Packer.unpackInt(data, 27));
    Packer.packInt(target, 31, compressed ? 0 : Packer.unpackInt(data, 31));
    System.arraycopy(data, headerEnd, target, 49, length);
    // For example, 100 copied bytes give a node end of 149.
    Packer.packShort(target, 17, 49 + length);
    if (context != null) {
      context.table.logSetBytes(root, 9, 49 + length - 9);
    }
    root.markModified();
  }

  /**
   * Puts the rows on the last slot (the last row of a leaf): appends follow it. 260 (the left
   * link) when there is none.
   */
  int firstEntry() {
    rows.attach(this, headerEnd);
    boolean found = false;
    while (rows.advance()) {
      found = true;
    }
    return found ? 2 : 260;
  }

  /**
   * Steps to the next row, on through the following leaves; false after the last row.
   */
  boolean advanceCursor() {
    while (!rows.advance()) {
      if (!moveToNextPage()) {
        return false;
      }
    }
    return true;
  }

  boolean moveToPrevPage() {
    int prev = getPrevPage();
    if (prev == 0) {
      return false;
    }
    selectPage(prev);
    return true;
  }

  /**
   * A next page of 0 ends the chain.
   */
  boolean moveToNextPage() {
    int next = getNextPage();
    if (next == 0) {
      return false;
    }
    selectPage(next);
    return true;
  }

  /**
   * Finds the link of an inner page under which row skipCount lies, and leaves skipCount
   * relative to that page: 260 for the left link, otherwise 513 with the rows on its slot. Rows
   * past the end go to the last link.
   */
  int searchPosition(CursorWrapper view) {
    rows.attach(this, headerEnd);
    int count = Packer.unpackInt(data, 31);
    // Row skipCount lies under the left link when it is below that link's count, or when the page
    // has no slots.
    if (skipCount < count || dataEnd <= headerEnd) {
      return 260;
    }
    skipCount -= count;
    while (rows.advance()) {
      count = rows.readCurrentValue();
      // The last slot takes any rows past the end.
      if (skipCount < count || rows.nextPos >= dataEnd) {
        return 513;
      }
      skipCount -= count;
    }
    return 2;
  }

  /**
   * On a leaf, RowSource.scanRecords: the rows stop on the first row not below view's key. On an
   * inner page the slots are compared the same way; the rows stop on the first slot that is not
   * below the key, and a result other than 513 there means the link before it (0x100), which is
   * the left link (0x104) for the first slot. 2 when every slot is below the key (the last link),
   * 260 when there is no slot. A slot without key bytes (a table's) compares as the first row under
   * its link.
   */
  int searchKey(CursorWrapper view) {
    rows.attach(this, headerEnd);
    if (compressed) {
      return rows.scanRecords(view);
    }
    // A slot holds 8 bytes of link and count, so the rest of its width is key bytes; a width of 8
    // leaves none.
    int keyLength = rows.headerLength - 8;
    boolean first = true;
    while (rows.advance()) {
      int result = keyLength > 0 ? view.compareRowPrefix(0, data, rows.dataStart, keyLength)
          : compareFirstRow(view, rows.position);
      if (result != 2) {
        // On the first slot, a result that is not a match gains bit 0x4, which names the left link
        // (0x104) instead of an earlier slot.
        return first && result != 513 ? result | 4 : result;
      }
      first = false;
    }
    return first ? 260 : 2;
  }

  /**
   * view's key against the first row under the link of slot; the rows are left on slot again.
   */
  private int compareFirstRow(CursorWrapper view, int slot) {
    int self = pageNo;
    // Looking up the first row moves the buffer off this page, so the page is selected again and
    // the rows are put back on slot.
    selectFirstRow(rows.readCurrentLink());
    int result = view.compareRowPrefix(0, data, rows.dataStart, rows.size);
    selectPage(self);
    rows.seekTo(slot);
    return result;
  }

  /**
   * Selects the leaf that holds the first row under link, the rows on that row.
   */
  private void selectFirstRow(int link) {
    selectPage(link);
    // The search follows left links down until it reaches a leaf.
    while (!compressed) {
      selectPage(getLeftPage());
    }
    rows.advance();
  }

  /**
   * The row number view's key has (or would have) in the store, found from the root.
   */
  int positionOf(CursorWrapper view) {
    int position = 0;
    selectPage(cursor.ownId);
    while (true) {
      int result = searchKey(view);
      if (compressed) {
        // A result of 2 means view's key lies after every row, so all rows on the leaf come before
        // it.
        return position + (result == 2 ? rows.count : rows.count - 1);
      }
      position += countBefore(result, view);
      selectPage(RowSetImpl.selectKeyKind(result, this, view.locked));
    }
  }

  /**
   * After searchKey: on a leaf the rows before the one the search stopped on; on an inner page
   * the rows under the links before the one the result selects (as RowSetImpl.selectKeyKind does
   * with view's lock).
   */
  int countBefore(int position, CursorWrapper view) {
    if (compressed) {
      return rows.count - 1;
    }
    // Nothing lies before the left link.
    if ((position & 0x104) == 260) {
      return 0;
    }
    int end = rows.position;
    // Bit 0x100 ends the count one slot earlier, except for a locked view whose result also has
    // 0x200 set.
    if ((position & 256) == 256 && (!view.locked || (position & 768) != 768)) {
      end = rows.getPreviousPosition();
    }
    // The count starts with the left link's rows; each slot keeps its own count at offset 4.
    int total = Packer.unpackInt(data, 31);
    for (int slot = headerEnd; slot < end; slot += rows.headerLength) {
      total += Packer.unpackInt(data, slot + 4);
    }
    return total;
  }

  /**
   * On a leaf, removes the row that matches view's key (0x200 bit of the search), or, when view's
   * row slot holds an update, replaces it with the rebuilt row if that fits the page; a replaced
   * row is not a change (the slot is marked modified), a removed one is. On an inner page the link
   * view's key selects is removed; for the left link the first slot takes its place. view is
   * cleared, so the pages above have nothing more to do.
   */
  void writeRecord(CursorWrapper view, CursorWrapper main, int flags) {
    int result = searchKey(view);
    if (!compressed) {
      cursor.markModified();
      int slot = rows.position;
      // When the left link is removed, the first slot's link and count (8 bytes) move to 27, and
      // then that slot is deleted.
      if ((result & 0x104) == 260) {
        slot = headerEnd;
        if (dataEnd > headerEnd) {
          if (cursor.owner != null) {
            // Bytes 27 to 34 are logged as cleared and then as set, so the log holds both their
            // old and their new values.
            cursor.owner.table.logClearBytes(page, 27, 8);
          }
          System.arraycopy(data, headerEnd, data, 27, 8);
          if (cursor.owner != null) {
            cursor.owner.table.logSetBytes(page, 27, 8);
          }
        }
      }
      else if ((result & 256) == 256) {
        slot = rows.getPreviousPosition();
      }
      // An inner page with no slots has nothing to delete here.
      if (slot < dataEnd) {
        if (cursor.owner != null) {
          cursor.owner.table.logDeleteBytes(page, slot, rows.headerLength);
        }
        System.arraycopy(data, slot + rows.headerLength, data, slot,
                         dataEnd - slot - rows.headerLength);
        setDataEnd(dataEnd - rows.headerLength);
      }
      changed = true;
      view.clearData();
      readHeader();
      return;
    }
    // With no matching row the leaf is left as it is, and view is not cleared.
    if ((result & 0x200) == 0) {
      return;
    }
    // The search stops on the matching row, so that row is at index count - 1.
    int index = rows.count - 1;
    RowSlot update = view.buffer2;
    if (update != null && !update.inserted) {
      // the table takes the row's old keys out of its sorts and keeps its status
      update.refactorLog.prepareRowUpdate();
      view.rebuildRowKey();
      ArrayList list = readRows();
      // update.status gives the length of the rebuilt row.
      byte[] row = new byte[update.status];
      System.arraycopy(update.rowData, 0, row, 0, row.length);
      ArrayList updated = new ArrayList(list);
      updated.set(index, row);
      byte[] out = new byte[packedSize(updated)];
      // The fit is tested with the leaf fully repacked and the new row in place of the old one.
      boolean fits = headerEnd + packRows(updated, 0, updated.size(), out, null) <= capacity;
      // the old row is deleted and the new one inserted, each undone by its key
      deleteRow(list, index);
      if (fits) {
        insertRow(list, index, row);
        update.modified = true;
        view.clearData();
        return;
      }
    }
    else {
      if (view.rowCache != null) {
        view.updateBlobLengths();
      }
      deleteRow(readRows(), index);
    }
    changed = true;
    view.clearData();
  }

  /**
   * Removes from the leaves under this inner page every row matching view's key (every row when
   * force is set), and takes them off the link counts here. Pages stay in place, emptied or not.
   * Returns the number of rows removed.
   */
  int deleteFrom(CursorWrapper view, CursorWrapper main, int flags, boolean force) {
    int self = pageNo;
    int slots = (dataEnd - headerEnd) / rows.headerLength;
    int removed = 0;
    // i = -1 handles the left link before the slots.
    for (int i = -1; i < slots; i++) {
      // slot 0x1f is the left link, whose page is at 27
      int slot = i < 0 ? 0x1f : headerEnd + i * rows.headerLength;
      selectPage(Packer.unpackInt(data, slot == 0x1f ? 27 : slot));
      ArrayList list = readRows();
      int count = list.size();
      // Going backwards means a removal never shifts a row that has not been checked yet.
      for (int k = count; --k >= 0; ) {
        byte[] row = (byte[]) list.get(k);
        if (force || (view.compareRowPrefix(0, row, 0, row.length) & 0x200) != 0) {
          list.remove(k);
        }
      }
      count -= list.size();
      if (count > 0) {
        byte[] out = new byte[packedSize(list)];
        replaceData(out, packRows(list, 0, list.size(), out, null));
        // The link counts are on this inner page, so it is selected again before they are changed.
        selectPage(self);
        cursor.markModified();
        rows.addToLink(slot, -count);
        removed += count;
      }
      else {
        selectPage(self);
      }
    }
    return removed;
  }

  /**
   * Appends length bytes of block after the page's data.
   */
  void writeBlock(byte[] block, int length) {
    int at = dataEnd;
    System.arraycopy(block, 0, data, at, length);
    setDataEnd(at + length);
    if (cursor.owner != null) {
      cursor.owner.table.logInsertBytes(page, at, length);
    }
    cursor.markModified();
    readHeader();
  }

  /**
   * On a leaf, view's row goes in key order (a row whose key is stored already changes nothing);
   * on an inner page view's entry (its counter the page, batchSize its rows) goes in a slot after
   * the links below its key. A page that overflows splits: the upper part moves to a new page
   * after it and main gets that page's entry for the page above. A split leaf keeps rows to
   * balance the two pages, or, with split (appending), as many as fit.
   */
  void insertData(CursorWrapper view, CursorWrapper main, boolean split, boolean append) {
    int result = searchKey(view);
    if (compressed) {
      if (result == 513) {
        return;
      }
      // With result 2 the row goes after all the others; otherwise it goes before the row the
      // search stopped on.
      int index = result == 2 ? rows.count : rows.count - 1;
      byte[] row = new byte[view.getLength()];
      System.arraycopy(view.getRowBytes(), 0, row, 0, row.length);
      storeRows(readRows(), index, row, main, split);
      changed = true;
      return;
    }
    int at = rows.position;
    if (result == 2) {
      at = dataEnd;
    }
    else if (result == 513) {
      // With a match (513) the new slot goes after the slot that matched.
      at += rows.headerLength;
    }
    byte[] slot = newSlot(view);
    main.clearData();
    changed = true;
    cursor.markModified();
    if (dataEnd + slot.length <= capacity) {
      System.arraycopy(data, at, data, at + slot.length, dataEnd - at);
      System.arraycopy(slot, 0, data, at, slot.length);
      setDataEnd(dataEnd + slot.length);
      if (cursor.owner != null) {
        cursor.owner.table.logInsertBytes(page, at, slot.length);
      }
      readHeader();
      return;
    }
    // all slots with the new one; slot k goes up, its link becomes the new page's left link
    byte[] all = new byte[dataEnd - headerEnd + slot.length];
    System.arraycopy(data, headerEnd, all, 0, at - headerEnd);
    System.arraycopy(slot, 0, all, at - headerEnd, slot.length);
    System.arraycopy(data, at, all, at - headerEnd + slot.length, dataEnd - at);
    int width = slot.length;
    int n = all.length / width;
    // For example, with 7 slots k is 3: slots 0 to 2 stay, slot 3's link becomes the new page's
    // left link, slots 4 to 6 move, and moved counts the rows of slots 3 to 6.
    int k = n / 2;
    int moved = 0;
    for (int i = k; i < n; i++) {
      moved += Packer.unpackInt(all, i * width + 4);
    }
    int self = pageNo;
    int newPage = cursor.manager.allocatePage(cursor, cursor.owner, false);
    initPage(newPage, false, false);
    // After initPage the buffer is on the new page, so these writes go to its left link and its
    // count.
    Packer.packInt(data, 27, Packer.unpackInt(all, k * width));
    Packer.packInt(data, 31, Packer.unpackInt(all, k * width + 4));
    byte[] upper = new byte[(n - k - 1) * width];
    System.arraycopy(all, (k + 1) * width, upper, 0, upper.length);
    replaceData(upper, upper.length);
    selectPage(self);
    replaceData(all, k * width);
    byte[] key = new byte[width - 8];
    System.arraycopy(all, k * width + 8, key, 0, key.length);
    main.loadRowBytes(true, key, 0, key.length);
    // Slots without key bytes leave key empty, so the entry above needs a real row.
    if (key.length == 0) {
      // slots without key bytes: the entry above takes the first row under the new page
      selectFirstRow(newPage);
      main.loadRowBytes(true, data, rows.dataStart, rows.size);
      selectPage(self);
    }
    main.setCounter(newPage);
    main.batchSize = moved;
  }

  private void readHeader() {
    data = page.data;
    pageFlags = data[9] & 255;
    compressed = (pageFlags & 64) != 0;
    firstOffset = headerEnd = computeHeaderSize(compressed, (pageFlags & 4) != 0);
    // The node end is an unsigned 16-bit value.
    size = dataEnd = Packer.unpackShort(data, 17) & 0xffff;
    capacity = bufferSize;
    rows.attach(this, headerEnd);
  }

  /**
   * A slot for view's entry: its counter (the page), its batchSize (the rows there), then its
   * first key bytes, zero filled.
   */
  private byte[] newSlot(CursorWrapper view) {
    byte[] slot = new byte[rows.headerLength];
    Packer.packInt(slot, 0, view.getCounter());
    Packer.packInt(slot, 4, view.batchSize);
    // Keys longer than the slot are cut to fit; shorter keys leave zeros after them.
    System.arraycopy(view.getRowBytes(), 0, slot, 8, Math.min(view.getLength(), slot.length - 8));
    return slot;
  }

  /**
   * The rows of the leaf, each with its shared bytes restored.
   */
  private ArrayList readRows() {
    ArrayList list = new ArrayList();
    rows.attach(this, headerEnd);
    while (rows.advance()) {
      byte[] row = new byte[rows.getLength()];
      System.arraycopy(rows.copyToBuffer(), 0, row, 0, row.length);
      list.add(row);
    }
    return list;
  }

  private static int packedSize(ArrayList list) {
    int size = 0;
    for (int i = 0; i < list.size(); i++) {
      // Each row is counted with 3 bytes more (a 2-byte size and a shared count), so the sum is
      // enough for either leaf layout.
      size += ((byte[]) list.get(i)).length + 3;
    }
    return size;
  }

  /**
   * Packs rows [from, to) as a leaf stores them from its header end (the first with nothing
   * shared) and returns the length; ends, when given, gets the end of each row.
   */
  private int packRows(ArrayList list, int from, int to, byte[] out, int[] ends) {
    int pos = 0;
    byte[] previous = null;
    for (int i = from; i < to; i++) {
      byte[] row = (byte[]) list.get(i);
      if (rows.flag) {
        int shared = 0;
        // Only the shared bytes with the previous row count, so the first row packed always shares
        // 0.
        if (previous != null) {
          int max = Math.min(previous.length, row.length);
          while (shared < max && previous[shared] == row[shared]) {
            ++shared;
          }
        }
        // packChunk caps the count (255, and clear of an index row's trailer)
        encoder.setBuffer(out, pos);
        pos = encoder.packChunk(row, 0, row.length, shared);
      }
      else {
        Packer.packShort(out, pos, row.length);
        System.arraycopy(row, 0, out, pos + 2, row.length);
        pos += 2 + row.length;
      }
      if (ends != null) {
        ends[i] = pos;
      }
      previous = row;
    }
    return pos;
  }

  /**
   * Replaces the page's data with length bytes of out, logged as the old bytes between the parts
   * that stay deleted and the new ones there inserted.
   */
  private void replaceData(byte[] out, int length) {
    ContextHolder context = cursor.owner;
    int old = dataEnd - headerEnd;
    int same = 0;
    // Only the differing middle is logged. For example, old ABCD and new ABXD give same 2 and tail
    // 1, so one byte is deleted and one inserted at headerEnd + 2.
    while (same < old && same < length && data[headerEnd + same] == out[same]) {
      ++same;
    }
    int tail = 0;
    // The tail is capped so that it never overlaps the shared head.
    while (tail < old - same && tail < length - same
           && data[dataEnd - 1 - tail] == out[length - 1 - tail]) {
      ++tail;
    }
    int at = headerEnd + same;
    if (context != null && old - same - tail > 0) {
      context.table.logDeleteBytes(page, at, old - same - tail);
    }
    System.arraycopy(out, same, data, at, length - same);
    setDataEnd(headerEnd + length);
    if (context != null && length - same - tail > 0) {
      context.table.logInsertBytes(page, at, length - same - tail);
    }
    cursor.markModified();
    readHeader();
  }

  /**
   * The log of a row's insert or delete on a leaf: one INSERT or DELETE of the row's bytes (with
   * its 2-byte size, and its shared count on a packRow leaf) followed by the logical record that
   * a rollback undoes by the row's key (LogCursor.processRecord); none for a temporary store or
   * for the directory, whose changes the log undoes by their own key records.
   */
  private LogCursor rowLog() {
    return cursor.owner == null || cursor.temporary || cursor == cursor.manager.directory ? null
        : cursor.owner.table;
  }

  /**
   * Adds row to list, the leaf's rows, at index: the other rows are stored as they will be
   * around it, then its bytes are inserted, logged as a row insert.
   */
  private void insertRow(ArrayList list, int index, byte[] row) {
    list.add(index, row);
    byte[] out = new byte[packedSize(list)];
    int[] ends = new int[list.size()];
    int length = packRows(list, 0, list.size(), out, ends);
    // The other rows are stored first, packed as they will sit around the new row, so the new
    // row's bytes can be inserted and logged by themselves.
    int at = index == 0 ? 0 : ends[index - 1];
    int size = ends[index] - at;
    byte[] rest = new byte[length - size];
    System.arraycopy(out, 0, rest, 0, at);
    System.arraycopy(out, at + size, rest, at, rest.length - at);
    replaceData(rest, rest.length);
    at += headerEnd;
    System.arraycopy(data, at, data, at + size, dataEnd - at);
    System.arraycopy(out, at - headerEnd, data, at, size);
    setDataEnd(dataEnd + size);
    if (cursor.owner != null) {
      cursor.owner.table.logInsertBytes(page, at, size);
    }
    LogCursor log = rowLog();
    if (log != null) {
      if (rows.flag) {
        // The byte after the 2-byte size is the row's shared count.
        log.logPrefixInsert(cursor.ownId, row, data[at + 2] & 255);
      }
      else {
        log.logInsertStream(cursor.ownId);
      }
    }
    cursor.markModified();
    readHeader();
  }

  /**
   * Takes the row at index out of list, the leaf's rows: the leaf is stored as list packs it, the
   * row's bytes are deleted, logged as a row delete, and the rows after it stored again.
   */
  private void deleteRow(ArrayList list, int index) {
    byte[] out = new byte[packedSize(list)];
    int[] ends = new int[list.size()];
    // The leaf is first repacked with the row still in it, so ends gives its exact bytes.
    replaceData(out, packRows(list, 0, list.size(), out, ends));
    int at = headerEnd + (index == 0 ? 0 : ends[index - 1]);
    int size = headerEnd + ends[index] - at;
    byte[] row = (byte[]) list.remove(index);
    LogCursor log = rowLog();
    if (log != null && rows.flag) {
      log.logPrefix(row, data[at + 2] & 255);
    }
    if (cursor.owner != null) {
      cursor.owner.table.logDeleteBytes(page, at, size);
    }
    System.arraycopy(data, at + size, data, at, dataEnd - at - size);
    setDataEnd(dataEnd - size);
    if (log != null) {
      log.logDeleteStream(rows.flag, cursor.ownId);
    }
    // The row after the deleted one shared bytes with it, so the remaining rows are packed again.
    replaceData(out, packRows(list, 0, list.size(), out, null));
  }

  /**
   * Stores the rows of list, the leaf's rows, with row added at index. When they do not fit, rows
   * from some k on move to a new page linked after this one and main gets its entry; k is the one
   * that fits both pages and balances them best, or with append the last one that fits. The row
   * itself goes in as a logged row insert (insertRow).
   */
  private void storeRows(ArrayList list, int index, byte[] row, CursorWrapper main,
                         boolean append) {
    ArrayList rowsHere = new ArrayList(list);
    list.add(index, row);
    int n = list.size();
    byte[] out = new byte[packedSize(list)];
    int[] ends = new int[n];
    int length = packRows(list, 0, n, out, ends);
    int room = capacity - headerEnd;
    if (length <= room) {
      insertRow(rowsHere, index, row);
      return;
    }
    // A new leaf holds rows from 27, so it has more room than a root leaf.
    int newRoom = capacity - computeHeaderSize(true, false);
    int best = -1;
    int balance = 0;
    for (int k = 1; k < n; k++) {
      int lower = ends[k - 1];
      // The row at k loses its shared bytes when it starts the new page, so its full length and
      // header are counted.
      int upper = length - ends[k] + ((byte[]) list.get(k)).length + (rows.flag ? 3 : 2);
      if (lower <= room && upper <= newRoom
          && (best < 0 || append || Math.abs(lower - upper) < balance)) {
        best = k;
        balance = Math.abs(lower - upper);
      }
    }
    if (best < 0) {
      DataStoreException.throwRowTooWide();
    }
    ContextHolder context = cursor.owner;
    int self = pageNo;
    int next = getNextPage();
    int newPage = cursor.manager.allocatePage(cursor, context, true);
    byte[] first = (byte[]) list.get(best);
    // the rows split without the new one, which is then inserted on its page
    list.remove(index);
    // The rows are cut again in the list without the new row, one lower when the new row was below
    // best.
    int cut = index < best ? best - 1 : best;
    byte[] upper = new byte[packedSize(list)];
    int upperLength = packRows(list, cut, n - 1, upper, null);
    initPage(newPage, true, false);
    setPrevPage(self);
    setNextPage(next);
    replaceData(upper, upperLength);
    // The old next leaf is set to name the new page as its left sibling.
    if (next != 0) {
      linkPrevPage(next, newPage, context);
    }
    selectPage(self);
    if (context != null) {
      context.table.logUpdateIntValue(page, 23, newPage);
    }
    setNextPage(newPage);
    replaceData(out, packRows(list, 0, cut, out, null));
    if (index < best) {
      insertRow(new ArrayList(list.subList(0, cut)), index, row);
    }
    else {
      selectPage(newPage);
      insertRow(new ArrayList(list.subList(cut, n - 1)), index - best, row);
      selectPage(self);
    }
    main.loadRowBytes(true, first, 0, first.length);
    main.setCounter(newPage);
    // Either way, the new page holds n - best rows once the new row is in.
    main.batchSize = n - best;
  }
}
