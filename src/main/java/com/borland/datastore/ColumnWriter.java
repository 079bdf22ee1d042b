/*
 * Keeps a stream's properties, owner and lock context, and opens a RowSetImpl over them lazily.
 * ensureOpen or reset creates the row set, then initBlocks binds the owner and takes the cursor
 * and main views. close detaches the row set and keeps its position in savedPosition, so the next
 * ensureOpen restores it. Position reads and writes go to the row set while one is attached and to
 * savedPosition otherwise.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

abstract class ColumnWriter {
  StreamProperties properties;
  int rowCount;
  int position;
  String tableName;
  RowVariant rowVariants[];
  CursorWrapper lastBlock;
  boolean active;
  CursorWrapper firstBlock;
  TableOwner owner;
  boolean loaded;
  RowSetImpl rowSet;
  ContextHolder lockSet;
  private int savedFlags;
  private int savedPosition;
  BlockInfo currentPage;

  int getRowCount() {
    if (rowSet == null) {
      return 0;
    }
    return rowSet.getRowCount();
  }

  void onLock(DataStoreConnection dataStoreConnection, int i) {}

  final void setSavedPosition(int i) {
    if (rowSet == null) {
      savedPosition = i;
    }
    else {
      ( (CountingBase) rowSet).position = i;
    }
  }

  final int getSavedPosition() {
    if (rowSet == null) {
      return savedPosition;
    }
    else {
      return ( (CountingBase) rowSet).position;
    }
  }

  /**
   * With flag true, an active row set is also released to the owner, and owner and properties are
   * dropped, so a later ensureOpen throws stream closed.
   */
  void close(boolean flag) {
    if (rowSet != null) {
      savedPosition = ( (CountingBase) rowSet).position;
      if (flag && active) {
        owner.releaseSet(rowSet, lockSet);
      }
      rowSet.detach();
      if (flag) {
        owner = null;
        properties = null;
      }
      rowSet = null;
      lastBlock = null;
      firstBlock = null;
      rowVariants = null;
      currentPage = null;
      loaded = false;
    }
  }

  final int getPosition() {
    if (!loaded) {
      ensureOpen();
    }
    return position;
  }

  abstract boolean matches(Event streamsettings);

  abstract void bindOwner(TableOwner tableowner);

  private final void initBlocks() {
    bindOwner(owner);
    lastBlock = rowSet.getCursorView();
    firstBlock = rowSet.getMainView();
    loaded = true;
    // The last key element is picked by rowVariants.length - 1, so rowVariants must be set by this
    // point.
    currentPage = (BlockInfo) lastBlock.getKeyElements()[rowVariants.length - 1];
  }

  final void ensureOpen() {
    if (!loaded) {
      if (owner == null) {
        DataStoreException.throwStreamClosed();
      }
      rowSet = new RowSetImpl();
      rowSet.reopen(properties, lockSet);
      ( (CountingBase) rowSet).position = savedPosition;
      initBlocks();
    }
  }

  /**
   * Hands a row lock release on to the attached row set.
   */
  final void flush(boolean force) {
    if (rowSet != null) {
      rowSet.releaseRowLock(force);
    }
  }

  final void refresh() {
    if (owner != null) {
      ensureOpen();
      rowSet.clearRows();
    }
  }

  /**
   * Without an owner this is never at end. A row set that is not loaded counts as at end, and a
   * loaded one is at end once its refCount is zero.
   */
  final boolean isAtEnd() {
    if (owner == null) {
      return false;
    }
    if (loaded) {
      return rowSet.refCount == 0;
    }
    else {
      return true;
    }
  }

  final RowSetImpl getRowSet() {
    ensureOpen();
    return rowSet;
  }

  final void reset() {
    rowSet = new RowSetImpl();
    rowSet.open(properties, lockSet);
    initBlocks();
  }

  ColumnWriter(StreamProperties streamproperties, ContextHolder pagebuffer) {
    owner = streamproperties.lock;
    properties = streamproperties;
    tableName = streamproperties.streamName;
    savedPosition = streamproperties.nodeCount;
    lockSet = pagebuffer;
    position = streamproperties.dataLength;
  }
}
