package com.borland.datastore;

/**
 * Read-only cursor over the blocks supplied by a Table.
 */
class BlockCursor extends BaseCursor
{  
  /**
   * Only the current block is exposed, so the cursor always reports a single record and cannot
   * move backwards.
   */
  private Table storage;
  private int end;
  private RunReader block;

  int getIndex() {
    return end;
  }

  int getCount() {
    return 1;
  }

///////////////// Cursor methods

  boolean previous() {
    return false;
  }

  final boolean next()
  {
    // Advancing loads a new block into the table and rebinds data and getEnd to it; the previous
    // block's buffer is no longer referenced here.
    storage.advance();
    block = storage.blocks;
    if (block != null) {
      data = block.buffer;
      getEnd = block.pos;
      end++;
      return true;
    }
    return false;
  }

  int getLength() {
    return block.recordLength;
  }

  int readValue(int i, boolean flag)
  {
    getEnd = block.pos + i;
    return scanTerminator(flag);
  }

  int readByte(int i) {
    return (int)data[block.pos + i] & 0xff;
  }

  void setPosition(int offset, int length) {
    getEnd = block.pos + offset;
  }

  int getEnd() {
    return block.pos + block.recordLength;
  }

  final boolean canRead() {
    return true;
  }

  BlockCursor(Table st)
  {
    storage = st;

    // Get the first data block
    block = st.blocks;
    // The table must already hold a current block when the cursor is built, otherwise this
    // dereference fails.
    data = block.buffer;
    getEnd = block.pos;
  }

  boolean seekIndex(int i)
  {
    // Seeking backwards is refused because blocks can only be read forward.
    if (i < end) {
      return false;
    }
    else
    {
      while (end < i)
      {
        if (!next()) {
          return false;
        }
      }
      return true;
    }
  }
}
