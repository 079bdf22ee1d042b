/*
 * Keeps a store's directory of streams as a row set of ten-column entries (state, time, name,
 * type, id, text and three size columns). Every synchronized method shares one row buffer: setRow
 * fills it, findInView finds the entry, and readProperties reads the entry back. Deleting an entry
 * only rewrites it with state 4 and a negated stamp, and sets running. schedule then calls
 * deleteBatch, which either counts the request and starts a background thread on its own
 * connection or, when forced from run, frees up to 64 deleted streams. Copying walks the entries,
 * filters them by prefix and pattern, and copies each stream's rows, plus any row cache, into the
 * target store.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.io.PrintStream;
import java.util.Locale;

class FreeStreamDeleter extends RowSetImpl implements Runnable
{
  /**
   * Set by setStopping. While it holds, run leaves its loop and deleteBatch starts no new thread.
   */
  private boolean stopRequested;
  /**
   * Set when copyRows converts table rows column by column. While it holds, copyRows does not copy
   * the row cache streams of tables.
   */
  private boolean bulkMode;
  /**
   * Set when copyRows meets a falling key or a table that needs converting. copyStreamTo then
   * builds type -16377 entries from the destination's sort instead of copying their rows.
   */
  private boolean needsSort;
  /**
   * Background connection made by openConnection and used by run and deleteBatch. setStopping
   * waits on its monitor.
   */
  private DataStoreConnection connection;
  RowVariant[] rows;
  /**
   * Holds the new contents of an entry while flushVariants swaps the old row for it.
   * ensureVariants creates it on first use.
   */
  RowVariant[] scratch;
  /**
   * Copy of the entry being freed in deleteBatch, taken before the directory cursor moves on.
   */
  RowVariant[] cachedVariants;
  private RowSetImpl sourceView;
  /**
   * True only inside writeRow. schedule and deleteBatch back off while it holds.
   */
  private boolean writing;
  /**
   * Requests counted by unforced deleteBatch calls. run turns them into passes and clears them.
   */
  private int pendingCount;
  /**
   * True from the start of a background thread until run ends or fails, so a burst of requests
   * starts only one thread.
   */
  private boolean scheduled;
  private boolean paused;
  /**
   * Means deleted entries may be waiting. writeStreamRecord and bindCursorRows set it, deleteBatch
   * clears it when nothing more can be freed now, and schedule does nothing while it is false.
   */
  private boolean running;
  /**
   * Last stamp handed out by nextTimestamp.
   */
  private long lastTimestamp;
  private int counter;
  /**
   * The directory cursor's own row variants (see bindCursorRows), so setRow writes the search row
   * and readProperties reads the found entry from the same array.
   */
  private RowVariant[] rowBuffer;
  /**
   * Stamp of the store's latest handle, taken when run starts. A stream whose page stamp is not
   * below it is not freed; 0 turns the check off.
   */
  private long storeStamp;
  /**
   * Own id of the stream deleteBatch is freeing, or 0 between streams.
   */
  private int batchIndex;
  private static final int ROW_SIZE = 24;

  /**
   * Background body of the thread started by deleteBatch. On the own connection and under a
   * directory lock, it runs the counted requests as forced schedule calls, commits, and notifies
   * listeners only when the entry count changed. The loop body runs once; only error 6024 before
   * the commit sends it round again.
   */
  public void run()
  {
    // storeStamp stays 0 when there is no store or no handle, which turns off the page-stamp check
    // in deleteBatch.
    storeStamp = 0L;
    DataStore store = manager.store;
    if (store != null) {
      TableOwner latest = store.getHandle(Long.MAX_VALUE);
      if (latest != null) {
        storeStamp = latest.stamp;
      }
    }
    RowLock lock = new RowLock(manager.directory);
    boolean locked = false;
    boolean committed = false;
    while ((!stopRequested) && (this.scheduled)) {
      try {
        synchronized (connection) {
          if ((!stopRequested) && (connection.isOpen())) {
            // The directory lock is held for the whole pass, so entries do not change under the
            // freeing code.
            connection.store.lockManager.obtainLock(connection, lock, 572670016);
            lock.granted = true;
            locked = true;
            synchronized (manager) {
              synchronized (this) {
                int rowsBefore = getRowCount();
                this.running = true;
                // Pending requests become passes. Counts from 1 to 12 are raised to 4 because 64 /
                // passes is still above 4 (1 gives 64, 12 gives 5), while 13 gives exactly 4 and
                // stays 13. Each pass is a schedule call that can free up to 64 streams.
                int passes = this.pendingCount;
                if ((passes > 0) && (64 / passes > 4)) {
                  passes = 4;
                }
                // Cleared before the work starts, so requests that arrive during the pass are
                // counted afresh.
                this.pendingCount = 0;
                // deleteBatch clears running when no deleted entry is left or a stream is busy,
                // which ends the passes early.
                while ((passes > 0) && (this.running)) {
                  schedule(connection.txState, true);
                  passes--;
                }
                connection.commit();
                committed = true;
                // Listeners are told only when the pass removed entries.
                if (rowsBefore != getRowCount()) {
                  flushStore();
                }
                this.scheduled = false;
              }
            }
          }
          else {
            this.scheduled = false;
          }
        }
      }
      catch (Throwable e) {
        // Once the lock was taken, whatever was done is committed before the thread gives up.
        if (locked) {
          // error 6024 before the commit retries the pass
          if ((!committed) && (e instanceof TxException) && (((TxException)e).getErrorCode() == 6024)) {
            continue;
          }
          connection.commit();
        }
        this.scheduled = false;
      }
      // Without the retry above, the loop body runs a single time.
      break;
    }
  }

  /**
   * Turning stopping on clears scheduled and then enters the connection's monitor, so by the time
   * it returns no pass is still running and run will not start another. Passing false only clears
   * the flag.
   */
  final void setStopping(boolean stopping)
  {
    if ((!stopRequested) && (stopping)) {
      stopRequested = stopping;
      this.scheduled = false;
      DataStoreConnection current = connection;
      if (current != null) {
        // waits until a running pass has released the connection
        synchronized (current) {
        }
      }
    }
    stopRequested = stopping;
  }

  private final boolean isWritable(ContextHolder context) {
    return true;
  }

  boolean isEnabled() {
    return true;
  }

  /**
   * Only states 3 and 4 reach handleEvent; any other state is ignored.
   */
  synchronized void applyState(int state)
  {
    switch (state) {
    case 3:
    case 4:
      handleEvent(state);
      break;
    default:
      break;
    }
  }

  /**
   * Copies every row of sourceView into targetView and lets go of both views (detach; release
   * would give their pages back) on every path. For table streams that have a row cache, it then
   * calls itself to copy the cache streams as well.
   */
  private final void copyRows(StreamProperties sourceProps, RowSetImpl sourceView, StreamProperties strInfo, RowSetImpl targetView, DataStoreConnection conn)
  {
    // storeType chooses the copy path: 8192, -32768 and -16383 each get their own handling below.
    int tableIdentifier = sourceProps.storeType;
    boolean convert = false;
    int s = sourceView.getRowCount();
    // A new view is before its first row (RowSetImpl.moveTo only tells if the store is writable).
    sourceView.navView.first();
    CursorWrapper source = sourceView.navView;
    // rowCount can report 0 while rows exist, so the cursor is probed with next. A truly empty
    // source sets s to -1 and lets go of both views without copying.
    if (s < 1) {
      if (sourceView.navView.next()) {
        sourceView.moveTo(0);
      }
      else {
        s = -1;
        targetView.detach();
        sourceView.detach();
      }
    }
    if (s >= 0) {
      // When the source buffer's flag is set, rows go one at a time through the target cursor and
      // beginInsert, with no key check, no conversion and no cache copy.
      if (((Cursor)source).buffer.flag)
      {
        CursorWrapper ui = targetView.navView;
        try {
          do {
            ui.loadFrom(source, true);
            targetView.beginInsert(ui, false);
          }
          while (source.next());
        } finally {
          targetView.detach();
          sourceView.detach();
        }
      }
      else
      {
        // l holds the previous key and val the current one; -1 means no key has been seen yet.
        long l = -1L;
        long val = -1L;
        AsciiLongCodec rc = null;
        RowCursor r = null;
        boolean completed = false;
        try {
          r = new RowCursor(targetView.navView);
          if (tableIdentifier == 8192) {
            // count sums the blob size of column 1 over all rows, giving the stream's byte total.
            int count = 0;
            do {
              r.appendFrom(source);
              count += source.getBlobSize(1);
            }
            while (source.next());
            // The length is blockSize when the total is at least blockSize and exceeds it by no
            // more than dataLength, else the total. Example: blockSize 5000, dataLength 4096 and
            // count 8192 give an excess of 3192, which is within 4096, so the length is 5000. A
            // count of 12000 gives 7000 and keeps 12000.
            if ((sourceProps.blockSize <= count) && (count - sourceProps.blockSize <= sourceProps.dataLength))
            {
              targetView.byteLength = sourceProps.blockSize;
            }
            else
              targetView.byteLength = count;
            // The size goes to the entry, as a file stream's close does (TableOwner.detach).
            targetView.manager.directory.persistStream(conn.txState, targetView);
          }
          else
          {
            if ((tableIdentifier == -32768) || (tableIdentifier == -16383))
            {
              if (tableIdentifier == -32768)
              {
                // A table copy starts with both flags off, so a flag from an earlier stream does
                // not carry over.
                this.needsSort = false;
                this.bulkMode = false;
              }
              // For these two types the row's key must rise from row to row: a blob store's is its
              // first key column, a table's leads its row (getThisInternalRow).
              rc = tableIdentifier == -32768 ? null : (AsciiLongCodec)sourceView.navView.keyElements[0];
            }
            Column[] cols = null;
            RowVariant[] buf = null;
            // Conversion happens only for table types, only when the destination connection's
            // version is at least 327680 while the source store's is below it, and only when some
            // column has data type 13, 14 or 15. The first such column ends the scan.
            if ((DataStore.isTableType(tableIdentifier)) && (conn.getVersion() >= 327680) && (manager.store.version < 327680))
            {
              cols = source.getColumns();
              for (int i = 0; (!convert) && (i < cols.length); i++) {
                switch (cols[i].getDataType()) {
                case 13:
                case 14:
                case 15:
                  convert = true;
                  this.needsSort = true;
                  this.bulkMode = true;
                  buf = CursorEvent.createRowVariants(cols);
                  // The RowCursor is closed and nulled here so finally does not close it twice;
                  // converted rows go through the target's own cursor instead.
                  r.close();
                  r = null;
                  break;
                default:
                  break;
                }
              }
            }
            do {
              if (rc != null || tableIdentifier == -32768) {
                val = rc == null ? source.getThisInternalRow(0) : rc.getLongValue(0);
                // A key lower than the previous one sets needsSort and leaves the copy loop. The
                // first key is never compared because l starts at -1.
                if ((val < l) && (l != -1L)) {
                  this.needsSort = true;
                  break;
                }
                l = val;
              }
              if (convert) {
                // A converted row is first loaded as raw bytes. Then every column value is read
                // into buf and written back through the target's codecs before the row is
                // inserted.
                targetView.navView.loadRowBytes(true, source.getRowBytes(), 0, source.getLength());

                int pos = ((Cursor)targetView.navView).position;

                for (int i = 0; i < cols.length; i++) {
                  source.writeKeyValue(i, buf[i]);
                }

                targetView.navView.writeVariants(buf, 0, buf.length);

                targetView.beginInsert(targetView.navView, true);
              }
              else {
                r.appendFrom(source);
              }
            }
            while (source.next());
          }
          // completed guards the key and cache steps, so a failing copy only closes and detaches.
          completed = true;
        } finally {
          if (completed) {
            // For tables the target's next key becomes the larger of the source's next key and the
            // last copied key plus 1. Example: last key 41 and source next key 40 give 42, so new
            // rows land above the copied ones.
            if ((tableIdentifier == -32768) && (val >= 0L))
            {
              long next = sourceView.getNextKey();
              if (next <= val) next = val + 1L;
              targetView.setKey(next);
            }
            // pageSize is positive only when copyStreamTo found a row cache on the target. The
            // cache rows are copied by the same method, which detaches both cache row sets.
            if ((DataStore.isTableType(strInfo.tableIdentifier)) && (!this.bulkMode) && (strInfo.pageSize > 0))
            {
              ((Cursor)sourceView.navView).rowCache.ensureOpen();

              ((Cursor)targetView.navView).rowCache.ensureOpen();

              copyRows(((ColumnWriter)((Cursor)sourceView.navView).rowCache).properties, ((ColumnWriter)((Cursor)sourceView.navView).rowCache).rowSet, ((ColumnWriter)((Cursor)targetView.navView).rowCache).properties, ((ColumnWriter)((Cursor)targetView.navView).rowCache).rowSet, conn);
              // The writers let go of the row sets the copy detached and take them again when used.
              ((Cursor)sourceView.navView).rowCache.close(false);
              ((Cursor)targetView.navView).rowCache.close(false);
            }
          }

          // r is still open unless conversion closed it; both views are detached on every path.
          if (r != null) {
            r.close();
          }
          if (targetView != null) {
            targetView.detach();
          }
          sourceView.detach();
        }
      }
    }
  }

  /**
   * Types 8192 and -16383 get a bare store, and only 8192 gets a fresh slot and a directory entry.
   * Other types are built as views with their sort and filter (an index's; a table's text holds its
   * columns). The type is storeType, which resolveProperties sets for every type.
   */
  private final void copyStreamTo(StreamProperties sourceProps, DataStoreConnection srcConn, StreamProperties streamInfo, DataStoreConnection dstConn, String localName)
  {
    // As in copyRows, storeType rather than tableIdentifier chooses how the target is built.
    int tableIdentifier = sourceProps.storeType;
    RowSetImpl view;
    if ((tableIdentifier != 8192) && (tableIdentifier != -16383)) {
      // When needsSort is set, -16377 entries are not copied. An unfiltered one is made by opening
      // and closing a TableDataSet on the destination with the entry's sort; a filtered one is not
      // made at all.
      if ((this.needsSort) && (tableIdentifier == -16377)) {
        if (streamInfo.filterClassName == null) {
          TableDataSet tds = new TableDataSet();
          tds.setStore(dstConn);
          tds.setStoreName(localName);
          tds.setSort(dstConn.storeManager.getSort(streamInfo));
          tds.open();
          tds.close();
        }
        return;
      }
      // Tables (-32768) get no sort here; every other type gets the destination's sort for the
      // entry.
      view = ((DataStoreConnection)dstConn.store).storeManager.createView(localName, streamInfo, streamInfo.encodingName, streamInfo.columnNames, streamInfo.header, tableIdentifier == -32768 ? null : dstConn.storeManager.getSort(streamInfo), streamInfo.filterClassName, streamInfo.blockCount, streamInfo.columnCount, tableIdentifier, streamInfo.fixedColumnCount, streamInfo.columns, streamInfo.rootSlot, null, dstConn, dstConn == null ? null : dstConn.txState);

      // pageSize records the target's row cache slot, and copyRows copies cache rows only when it
      // is positive; 0 means the target has no cache.
      if (((Cursor)view.navView).rowCache != null) streamInfo.pageSize = ((ColumnWriter)((Cursor)view.navView).rowCache).properties.tableSlot; else
        streamInfo.pageSize = 0;
    }
    else {
      view = new RowSetImpl();
      if (tableIdentifier != -16383) {
        // Only 8192 gets a fresh slot; -16383 keeps the tableSlot from its resolved properties.
        streamInfo.tableSlot = dstConn.storeManager.allocateSlot(dstConn.storeManager, dstConn.txState, true);
      }
      // The data offset equals the slot, and recordCount takes the next number from the
      // destination directory's nextId.
      streamInfo.dataOffset = streamInfo.tableSlot;
      streamInfo.streamName = localName;
      streamInfo.recordCount = dstConn.storeManager.directory.nextId();
      view.open(streamInfo, dstConn.txState);

      if (tableIdentifier != -16383) {
        dstConn.storeManager.directory.addStream(dstConn, localName, tableIdentifier, "", streamInfo.tableSlot);
      }
    }

    // The source view runs in the source transaction; copyRows detaches it when done.
    RowSetImpl sourceView = new RowSetImpl(sourceProps, srcConn.txState);
    copyRows(sourceProps, sourceView, streamInfo, view, dstConn);
  }

  /**
   * Copies the stream of the directory's current entry. sourceName and targetName are the names in
   * each store, and recursive picks lock level 1 over 8, as setStreamFlag does.
   */
  private final void copyStreamPair(String sourceName, DataStoreConnection srcConn, String targetName, DataStoreConnection dstConn, int mode, boolean recursive)
  {
    // Both objects come from the same current entry. The source copy is then resolved against this
    // store and the target copy against the destination store.
    StreamProperties sourceProps = readProperties();
    StreamProperties targetProps = readProperties();

    int tableIdentifier = sourceProps.tableIdentifier;
    // Copying an entry onto itself within one store manager does nothing.
    if ((sourceProps == null) || ((srcConn.storeManager == dstConn.storeManager) && (targetName.equals(sourceProps.streamName))))
    {
      return;
    }
    // Each stream is opened and closed on its own connection with the same level and mode that
    // setStreamFlag uses.
    srcConn.openStream(sourceName, null, recursive ? 1 : 8, 572670016, 0);
    srcConn.closeStream(sourceName);
    dstConn.openStream(targetName, null, recursive ? 1 : 8, 572670016, 0);
    dstConn.closeStream(targetName);
    // Only tables and 8192 entries are checked for a live target of the same name and type. Bit
    // 0x1 of mode deletes that target first; without it, a table throws "dataset exists" and an
    // 8192 entry throws "file exists".
    if ((dstConn.storeManager.directory.hasStreamOfType(targetName, tableIdentifier)) && ((tableIdentifier == -32768) || (tableIdentifier == 8192)))
    {
      if ((mode & 0x1) != 0)
        dstConn.deleteStream(targetName);
      else if (tableIdentifier == -32768) DataStoreException.throwDatasetExists(targetName); else
        DataStoreException.throwFileExists(targetName);
    }
    // A source whose properties do not resolve (null) is skipped with no error.
    StreamProperties p = resolveProperties(sourceProps, manager, srcConn.txState);
    if (p != null)
      copyStreamTo(p, srcConn, resolveProperties(targetProps, dstConn.storeManager, dstConn.txState), dstConn, targetName);
  }

  /**
   * Builds properties that a copy can open. 8192 gets index properties with blockSize, -16383 gets
   * writer properties with nodeCount, and other types are parsed from the entry's text by manager.
   * It returns null when parsing fails or yields no columns.
   */
  private final StreamProperties resolveProperties(StreamProperties streamInfo, TableOwner storeHandle, ContextHolder context)
  {
    int type = streamInfo.tableIdentifier;
    if (type == 8192)
      return StreamIndexView.createProperties(storeHandle, 0, streamInfo.streamName, streamInfo.tableSlot, streamInfo.tableSlot, streamInfo.recordCount, streamInfo.blockSize);

    if (type == -16383)
      return StreamWriter.createProperties(storeHandle, 0, streamInfo.streamName, streamInfo.tableSlot, streamInfo.tableSlot, streamInfo.recordCount, streamInfo.nodeCount);

    if (!manager.parseProperties(streamInfo, type, context) || streamInfo.columns == null) {
      return null;
    }
    return streamInfo;
  }

  /**
   * Copies each live entry of srcConn's store whose name starts with sourcePrefix and matches the
   * name pattern, swapping that prefix for destPrefix. Mode bits: 0x1 replaces existing targets,
   * 0x2 compares with case kept, and 0x4 reports a failure to out and goes on instead of throwing.
   */
  final void copyMatching(DataStoreConnection srcConn, String sourcePrefix, String name, DataStoreConnection destConn, String destPrefix, int mode, PrintStream out)
  {
    synchronized (manager) {
      synchronized (this) {
        // With a shared store manager, a copy can move this directory's cursor, which is why the
        // entry is found again at the end of each step.
        boolean useScratch = srcConn.storeManager == destConn.storeManager;
        RowVariant[] row = newRowVariants();
        if (sourcePrefix == null) {
          sourcePrefix = "";
        }
        if (destPrefix == null) {
          destPrefix = "";
        }
        // internalCopy compares the prefixes before they are upper-cased.
        boolean internalCopy = (useScratch) && (sourcePrefix.equals(destPrefix));

        destConn.checkOpen();
        destConn.storeManager.directory.checkReadRights(destConn, "");
        // Stores with different block sizes are refused before anything is copied.
        if (srcConn.store.getBlockSize() != destConn.store.getBlockSize())
          DataStoreException.throwIncompatibleBlockSize(srcConn.getFileName(), destConn.getFileName());

        // The directory is read in the source transaction.
        bindContext(srcConn.txState);

        String destPrefixComp = destPrefix;
        if ((mode & 0x2) == 0) {
          sourcePrefix = sourcePrefix.toUpperCase();
          destPrefixComp = destPrefixComp.toUpperCase();
        }
        PatternMatch matcher;
        // A null or empty pattern matches every name. validate returns the position of the first
        // error in the pattern, or -1 when it is valid.
        if ((name != null) && (name.length() >= 1)) {
          matcher = new PatternMatch();
          matcher.setPattern((mode & 0x2) == 0 ? name.toUpperCase() : name);
          int pos = matcher.validate();
          if (pos > -1) {
            DataStoreException.throwInvalidPattern(name, pos);
          }
        }
        else {
          matcher = null;
        }
        navView.first();
        int s = getRowCount();
        moveTo(0);
        // rowCount can report 0 while rows exist, so next probes the cursor. Nothing is copied
        // when the directory is empty or when both connections share one store.
        if (s < 1) {
          if ((!navView.next()) || (srcConn.store == destConn.store))
            return;
          moveTo(0);
        }
        do
        {
          navView.assignVariantOffsets(row);
          String storedName = row[2].getString();
          String entryName = storedName;
          boolean isDataset;
          // A quoted name marks a dataset. The quotes are stripped for matching and put back on
          // the target name.
          if (entryName.charAt(0) == '"') {
            entryName = entryName.substring(1, entryName.length() - 1);
            isDataset = true;
          } else {
            isDataset = false;
          }
          String entryNameComp = entryName;
          if ((mode & 0x2) == 0) {
            entryNameComp = entryNameComp.toUpperCase();
          }

          // An entry is copied only when it is live (state 1), under the source prefix, matches
          // the pattern, and is not /SYS/USERS. When internalCopy holds, it must also not be under
          // the destination prefix; since both prefixes are then equal, the two prefix tests
          // exclude each other.
          if ((row[0].getShort() == 1) && (entryNameComp.startsWith(sourcePrefix)) && ((!internalCopy) || (!entryNameComp.startsWith(destPrefixComp))) && ((matcher == null) || (matcher.match(entryNameComp))) && (!entryName.startsWith("/SYS/USERS")))
          {
            try
            {
              boolean isBigStream = isNotSmallStream(row);

              // Example: entry "OLD/T" with prefixes "OLD/" and "NEW/" keeps "T" and becomes
              // "NEW/T"; quoted, it becomes "\"NEW/T\"".
              String actual = entryName;
              if (sourcePrefix != null) {
                actual = new StringBuilder().append(actual.substring(sourcePrefix.length())).toString();
              }

              if (destPrefix != null) {
                actual = new StringBuilder().append(destPrefix).append(actual).toString();
              }

              if (isDataset) {
                actual = new StringBuilder().append('"').append(actual).append('"').toString();
              }

              if (out != null) {
                out.println(Res.bundle.format(30, entryName, actual));
              }
              copyStreamPair(storedName, srcConn, actual, destConn, mode, isBigStream);
            }
            catch (Exception localException)
            {
              // Without bit 0x4 the first failure ends the whole copy. With it, the failure is
              // printed when out is given and the walk goes on.
              if ((mode & 0x4) == 0) DataSetException.throwExceptionChain(localException);
              if (out != null) {
                localException.printStackTrace(out);
                out.println(Res.bundle.format(116, entryName));
              }
            }
          }

          // setRow with all five leading columns plus findInView puts the cursor back on this
          // entry, so next continues from it.
          if (useScratch) {
            // repositions the directory cursor on the current entry
            setRow(5, row[0].getShort(), row[1].getLong(), row[2].getString(), row[3].getShort(), row[4].getInt(), null);
            findInView(navView);
          }
        }
        while (navView.next());
        // Only cache locks are released; the transaction's locks remain.
        releaseConnection(destConn);
      }
    }
  }

  /**
   * The first argument is an entry's type, and indexKey is the type of the entry just restored.
   * -16377 and -16379 never match. Under a table key (-32768), any negative short type matches
   * because sign extension sets bits 0xFFFF8000 (for example -16382). Otherwise the two types must
   * be equal.
   */
  private final boolean matchesState(int state, int indexKey) {
    if ((state == -16377) || (state == -16379))
    {
      return false;
    }
    if (indexKey == -32768) {
      if ((state & 0xFFFF8000) != 0) {
        return true;
      }
    }
    return state == indexKey;
  }

  /**
   * Makes the current entry live again with state 1 and time 0, through the same swap that
   * flushVariants does.
   */
  private final void updateState(int k) {
    copyVariants(this.rowBuffer, this.scratch);
    this.scratch[0].setShort((short)1);
    this.scratch[1].setLong(0L);
    flushVariants(this.rowBuffer, this.scratch);
  }

  /**
   * Brings back deleted entries: it fails when a live entry of that name exists, restores the
   * first deleted entry with that name and id mode, and for a table also restores every part whose
   * time is the table's plus one. It returns whether anything was restored.
   */
  final synchronized boolean purgeStream(DataStoreConnection connection, String name, int mode)
  {
    int count = 0;
    short state = 0;
    checkReadRights(connection, name);
    // Both lock levels are taken, since the restored entry may be an 8192 stream or any other
    // type.
    setStreamFlag(connection, name, true, 0);
    setStreamFlag(connection, name, false, 0);
    setRowDefault(3, 1, 0L, name, 0);

    if ((findInView(navView) & 0x300) == 768) {
      DataStoreException.throwNameNotUnique(name);
    }
    if (name != null)
    {
      ensureVariants();
      long lastId = 0L;
      // Search from the start for the first entry in state 4; name and id are then checked by
      // hand.
      setRowDefault(1, 4, 0L, name, 0);
      int k = findInView(navView);
      while (true) {
        navView.assignVariantOffsets(((Cursor)navView).rowVariants);
        setStreamFlag(connection, name, isNotSmallStream(((Cursor)navView).rowVariants), ((Cursor)navView).rowVariants[4].getInt());
        if ((k & 0x300) == 768) {
          // An entry with another id or name is passed over, and the walk goes on with nextStatus.
          if ((this.rowBuffer[4].getInt() != mode) || (!MatrixData.identifierEquals(this.rowBuffer[2].getString(), name))) {
            k = nextStatus();
            continue;
          }
          state = this.rowBuffer[3].getShort();
          // lastId holds the entry's stored time, which is its deletion stamp negated.
          lastId = this.rowBuffer[1].getLong();
          updateState(state);
          count++;
        }
        // the parts of a deleted table share the table's deletion time plus one
        if ((count > 0) && (state == -32768)) {
          boolean search = true;
          // Example: a table deleted with stamp 5000 stores -5000, and replaceStream gave its
          // parts stamp 4999, stored as -4999, which is lastId + 1.
          long id = lastId + 1L;
          while (true) {
            int status;
            // After each restore the search starts over, because rewriting an entry moves the
            // cursor; otherwise the walk steps on. It ends at the first status without both bits
            // of 0x300 set.
            if (search) {
              setRowDefault(1, 4, 0L, name, 0);
              status = findInView(navView);
              search = false;
            }
            else {
              status = nextStatus();
            }
            navView.assignVariantOffsets(((Cursor)navView).rowVariants);
            if ((status & 0x300) != 768) break;
            if ((MatrixData.identifierEquals(this.rowBuffer[2].getString(), name)) && (this.rowBuffer[1].getLong() == id) && (matchesState(this.rowBuffer[3].getShort(), state)))
            {
              updateState(state);
              count++;
              search = true;
            }
          }
        }
        break;
      }
    }
    if (count > 0) {
      releaseConnection(connection);
      flushStore();
      return true;
    }
    return false;
  }

  /**
   * Ties the directory, its row cache's lock set and the cache's row set to one context. It is
   * called before each lookup that runs under a transaction.
   */
  private final void bindContext(ContextHolder context)
  {
    owner = context;
    ((ColumnWriter)((Cursor)navView).rowCache).lockSet = context;
    ((Cursor)navView).rowCache.ensureOpen();
    ((DataStoreCursor)((ColumnWriter)((Cursor)navView).rowCache).rowSet).owner = context;
  }

  /**
   * Opens the stream with level 1 for non-8192 entries and 8 for 8192 ones, then binds the
   * directory to that connection's transaction. It does nothing without a connection or a
   * transaction.
   */
  private final void setStreamFlag(DataStoreConnection conn, String name, boolean big, int id)
  {
    if ((conn != null) && (conn.txState != null)) {
      conn.openStream(name, null, big ? 1 : 8, 572670016, id);
      bindContext(conn.txState);
    }
  }

  /**
   * Listeners are told of a change only when this manager is the store's active handle.
   */
  private final void flushStore() {
    if (manager.store.activeHandle == manager)
      manager.notifyDataChanged();
  }

  /**
   * writing marks a packRowKey in progress, so schedule and deleteBatch do not start on a
   * half-written search row.
   */
  private final void writeRow(long recordNumber, RowVariant[] row, int auxRead) {
    this.writing = true;
    navView.packRowKey(recordNumber, row, auxRead);
    this.writing = false;
  }

  /**
   * Unforced with a connection, it only counts the request and returns false. Forced, it frees
   * deleted streams one entry at a time and returns true when at least one entry was looked at.
   */
  private final boolean deleteBatch(int rowSequence, boolean forced) {
    int passCount = 0;
    boolean flushed = false;
    // At most one thread is started until run clears scheduled; later requests only raise
    // pendingCount.
    if ((this.connection != null) && (!forced)) {
      this.pendingCount += 1;
      if ((!this.scheduled) && (!this.stopRequested)) {
        this.scheduled = true;
        new Thread(this, "Deleter").start();
      }
      return false;
    }

    // Up to 64 streams per call. A busy stream sets flushed, and a missing entry, a refused lock
    // or a too-new stamp clears running; each of these ends the loop.
    while ((passCount < 64) && (!flushed) && (this.running)) {
      // Looks for the first entry in state rowSequence; schedule passes 4.
      setRowDefault(1, rowSequence, 0L, "", 0);
      if ((findInView(navView) & 0x300) != 768) {
        this.running = false;
        break;
      }
      RowLock freeLock = null;
      navView.assignVariantOffsets(((Cursor)navView).rowVariants);

      if ((this.owner != null) && (this.connection != null))
      {
        String name = this.rowBuffer[2].getString();
        // The lock level follows the same rule as setStreamFlag, and hits carries the entry's id.
        freeLock = new RowLock(name, isNotSmallStream(this.rowBuffer) ? 1 : 8);

        freeLock.hits = this.rowBuffer[4].getInt();
        // waiting stays off so that a stream still in use ends the batch instead of blocking.
        freeLock.waiting = false;

        // A null result means the lock was not granted.
        if (this.connection.store.lockManager.obtainLock(this.connection, freeLock, 572670016) == null)
        {
          this.running = false;
          freeLock.granted = true;
          break;
        }
      }
      short colType = this.rowBuffer[3].getShort();
      passCount++;
      RowSetImpl view;
      StreamProperties props = readProperties();
      // An 8192 stream is opened through a StreamIndexView to reach its row set; other types need
      // columns parsed from the entry's text.
      if (colType == 8192) {
        StreamProperties props2 = StreamIndexView.createProperties(this.manager, 0, this.rowBuffer[2].getString(), props.tableSlot, props.tableSlot, props.recordCount, props.blockSize);

        ColumnWriter v2 = new StreamIndexView(props2, this.owner);

        v2.ensureOpen();
        view = v2.rowSet;
      } else if (this.manager.parseProperties(props, colType, this.owner) && props.columns != null) {
        view = new RowSetImpl(props, this.owner);
      } else {
        // An entry whose text gives no codecs of its stream (a stored sort names its keys, whose
        // columns are its table's): the entry goes and the pages stay.
        writeRow(this.rowBuffer[4].getInt(), this.rowBuffer, 5);
        processRowChange();
        if (this.connection != null)
          this.connection.store.lockManager.release(this.connection, ((LockBase)freeLock).name, freeLock.level, freeLock.hits);
        continue;
      }
      try {
        // On the first pass for a stream, batchIndex records its own id. With a store stamp set,
        // the stamp packed at offset 1 of the stream's own page is read; one not below storeStamp
        // leaves the stream and stops the batch.
        if (this.batchIndex == 0) {
          this.batchIndex = view.ownId;
          if (this.storeStamp != 0L) {
            view.pageBuffer.selectPage(view.ownId);
            if (Packer.unpackLong(view.pageBuffer.data, 1) >= this.storeStamp)
            {
              this.running = false;
              this.batchIndex = 0;
            }
          }
        }
        if (this.batchIndex != 0) {
          if (this.cachedVariants == null) this.cachedVariants = newRowVariants();

          copyVariants(this.rowBuffer, this.cachedVariants);
          // When the stream or the directory is locked, or a write is in progress, the entry stays
          // and the batch ends.
          if ((view.isRowLocked()) || (isRowLocked()) || (this.writing))
          {
            flushed = true;
          }
          else {
            // The entry is removed first (writeRow finds it and processRowChange takes it out),
            // then the stream's row is deleted and its pages are released.
            writeRow(this.cachedVariants[4].getInt(), this.cachedVariants, 5);

            releaseConnection(this.connection);
            processRowChange();
            releaseConnection(this.connection);
            view.deleteRow();
            view.release();
            this.batchIndex = 0;
            if (this.connection != null)
              this.connection.store.lockManager.release(this.connection, ((LockBase)freeLock).name, freeLock.level, freeLock.hits);
          }
        }
      }
      catch (Throwable e) {
        DataSetException.throwExceptionChain(e);
      } finally {
        // The log is flushed and the view detached on every path, including the rethrow.
        if (this.connection != null) {
          this.connection.flushTxLog();
        }
        view.detach();
      }
    }

    return passCount > 0;
  }

  /**
   * Returns false at once when no deleted entry is flagged, the directory is locked, or a write is
   * in progress.
   */
  final synchronized boolean schedule(ContextHolder context, boolean forced) throws DataSetException {
    if ((!this.running) || (isRowLocked()) || (this.writing)) {
      return false;
    }
    this.running = true;
    // With a context, the work runs on the own connection, which is opened on first use.
    if (context != null) {
      if (this.connection == null) {
        openConnection();
      }
      bindContext(this.connection.txState);
    }
    return deleteBatch(4, forced);
  }

  final synchronized void closeConnection() {
    if (this.connection != null) {
      connection.close();
    }
    connection = null;
  }

  /**
   * Opens the background connection on the same file and password, with a fixed user, a 2000 ms
   * lock wait and connection mode 2. An existing connection is kept.
   */
  final synchronized void openConnection() {
    if (connection == null) {
      connection = new DataStoreConnection();
      connection.setUserName("sys.FreeStreams");
      connection.setFileName(manager.store.getFileName());
      connection.setPassword(manager.store.getPassword());
      connection.setLockWaitTime(2000L);
      connection.connectionMode = 2;
      connection.open();
    }
  }

  /**
   * Reads the current entry. For 8192 entries column 8 is the byte length. For others, columns 8
   * and 9 hold bytes and are turned into block counts: 16384 bytes with a 4096 block size give 4.
   */
  private final StreamProperties readProperties() {
    StreamProperties props = new StreamProperties();
    navView.assignVariantOffsets(((Cursor)navView).rowVariants);
    props.streamName = this.rowBuffer[2].getString();
    props.tableIdentifier = this.rowBuffer[3].getShort();
    if (props.tableIdentifier == 8192) {
      props.blockSize = (int)this.rowBuffer[8].getLong();
    }
    else
    {
      props.nodeCount = ((int)(this.rowBuffer[8].getLong() / this.manager.getBlockSize()));

      props.version = ((int)(this.rowBuffer[9].getLong() / this.manager.getBlockSize()));
    }

    props.tableSlot = this.rowBuffer[4].getInt();
    props.text = this.rowBuffer[5].getString();
    return props;
  }

  /**
   * Finds the first match, then follows every further match through nextStatus, chaining each one
   * as the previous one's parentProperties. It returns the head of the chain.
   */
  synchronized StreamProperties findProperties(ContextHolder context, String streamName, int scanMode) {
    StreamProperties props = findStream(context, streamName, scanMode);
    StreamProperties last = props;

    if (last != null) {
      while ((nextStatus() & 0x300) == 768) {
        last.parentProperties = readProperties();
        last = last.parentProperties;
      }
    }

    return props;
  }

  /**
   * Needs an exact match on all five leading columns taken from the ReadRow (State, DelTime,
   * StoreName, Type, Id).
   */
  final synchronized StreamProperties readRow(ContextHolder context, ReadRow row) {
    bindContext(context);
    loadRow(5, row);
    if (findInView(navView) == 513) {
      return readProperties();
    }
    return null;
  }

  private final void loadRow(int conditions, ReadRow row) {
    setRow(conditions, row.getShort("State"), row.getLong("DelTime"), row.getString("StoreName"), row.getShort("Type"), row.getInt("Id"), null);
  }

  /**
   * Finds a live entry by name, with mode going into the type column.
   */
  synchronized StreamProperties findStream(ContextHolder context, String streamName, int mode)
  {
    bindContext(context);

    setRowDefault(4, 1, 0L, streamName, mode);
    if ((findInView(navView) & 0x300) == 768) {
      return readProperties();
    }

    return null;
  }

  /**
   * With three leading columns searched, any live entry with this name matches, whatever its type.
   */
  synchronized StreamProperties findByName(ContextHolder context, String name) {
    bindContext(context);

    setRowDefault(3, 1, 0L, name, 0);
    if ((findInView(navView) & 0x300) == 768) {
      return readProperties();
    }
    return null;
  }

  /**
   * Exact match of a live entry by name, type and id.
   */
  final synchronized boolean checkStream(String name, int type, int id) {
    setRow(5, 1, 0L, name, type, id, "");

    int state = findInView(navView);
    return state == 513;
  }

  /**
   * Whether a live entry with this name and type exists.
   */
  final synchronized boolean hasStreamOfType(String name, int storeType) {
    setRowDefault(4, 1, 0L, name, storeType);
    return (findInView(navView) & 0x300) == 768;
  }

  /**
   * scanMode goes into the id column, so the match is exact on all five leading columns.
   */
  synchronized StreamProperties findStreamWithMode(ContextHolder context, String name, int storeType, int scanMode)
  {
    bindContext(context);
    setRow(5, 1, 0L, name, storeType, scanMode, null);

    if (findInView(navView) == 513) {
      return readProperties();
    }
    return null;
  }

  private final void releaseConnection(DataStoreConnection conn) {
    // As in notifyStream, a store without a lock manager has no locks to release. Only the cache
    // locks go: the transaction's locks stay until its commit or rollback.
    if (conn != null && conn.store.lockManager != null) {
      conn.store.lockManager.releaseConnectionLocks(conn);
    }
  }

  /**
   * Replaces the text column of the live entry with this name and type. It does nothing when there
   * is no such entry.
   */
  synchronized void setStreamData(DataStoreConnection conn, String name, int type, String data)
  {
    ensureVariants();
    setRowDefault(4, 1, 0L, name, type);
    int state = findInView(navView);
    if ((state & 0x300) == 768) {
      navView.assignVariantOffsets(((Cursor)navView).rowVariants);
      setStreamFlag(conn, name, isNotSmallStream(this.rowBuffer), 0);

      copyVariants(this.rowBuffer, this.scratch);
      this.scratch[5].setString(data);
      flushVariants(this.rowBuffer, this.scratch);
      releaseConnection(conn);
      flushStore();
    }
  }

  /**
   * Marks an entry deleted: state 4 and time set to the negated stamp (stamp 1700 gives -1700). It
   * also sets running, so the next schedule call looks for work.
   */
  private void writeStreamRecord(DataStoreConnection conn, RowVariant[] row, long stamp)
  {
    setStreamFlag(conn, row[2].getString(), isNotSmallStream(row), row[4].getInt());
    ensureVariants();
    copyVariants(row, this.scratch);
    this.scratch[1].setLong(-stamp);
    this.scratch[0].setShort((short)4);
    flushVariants(row, this.scratch);
    this.running = true;
  }

  /**
   * Stamps rise by at least 2. With last 1000, a clock reading of 1000 or 1001 gives 1002, and a
   * reading of 1005 gives 1005. This gap keeps each stamp minus 1, used for a table's parts, from
   * equalling another stamp.
   */
  private final long nextTimestamp() {
    long stamp = System.currentTimeMillis();
    if (stamp - 1L > this.lastTimestamp)
      this.lastTimestamp = stamp;
    else {
      this.lastTimestamp += 2L;
    }
    return this.lastTimestamp;
  }

  /**
   * After the rights check and lock, the exact live entry (id mode) is marked deleted with a fresh
   * stamp. It returns false and changes nothing when there is no such entry.
   */
  final synchronized boolean createStream(DataStoreConnection conn, String name, int type, int mode) {
    checkCreateRights(conn, name);
    notifyStream(conn, name, type, mode, false);

    setRow(5, 1, 0L, name, type, mode, null);

    int state = findInView(navView);
    if (state == 513) {
      navView.assignVariantOffsets(((Cursor)navView).rowVariants);

      writeStreamRecord(conn, this.rowBuffer, nextTimestamp());

      flushStore();
      releaseConnection(conn);
      return true;
    }

    return false;
  }

  /**
   * Marks the first live entry with this name and type deleted under the given stamp, and reports
   * whether there was one.
   */
  private boolean createStreamAt(DataStoreConnection conn, String name, int type, long stamp) {
    setRowDefault(4, 1, 0L, name, type);
    boolean result = (findInView(navView) & 0x300) == 768;
    if (result) {
      navView.assignVariantOffsets(((Cursor)navView).rowVariants);

      writeStreamRecord(conn, this.rowBuffer, stamp);
    }
    return result;
  }

  /**
   * Marks an 8192 entry of this name deleted. If there is none, it marks the table entry deleted,
   * then its parts with stamp - 1, so each part's stored time is the table's plus one.
   */
  synchronized void replaceStream(DataStoreConnection conn, String name, boolean transacted) {
    boolean res = false;
    checkCreateRights(conn, name);
    long stamp = nextTimestamp();
    notifyStream(conn, name, 8192, 0, transacted);
    res = createStreamAt(conn, name, 8192, stamp);
    if (!res) {
      notifyStream(conn, name, -32768, 0, transacted);

      res = createStreamAt(conn, name, -32768, stamp);
      if (res) {
        stamp -= 1L;
        createStreamAt(conn, name, -16382, stamp);

        createStreamAt(conn, name, -16380, stamp);

        createStreamAt(conn, name, -16381, stamp);

        // Several -16377 and -16379 entries can share a name. Each call marks one of them, so the
        // next search moves on and the loop ends when none is left live.
        while (createStreamAt(conn, name, -16377, stamp)) {
        }
        while (createStreamAt(conn, name, -16379, stamp)) {
        }
        createStreamAt(conn, name, -16378, stamp);
      }
    }

    if (res) {
      flushStore();
    }
    releaseConnection(conn);
  }

  /**
   * Marks the view's exact entry deleted after taking a table lock keyed by the view's own id. It
   * does nothing when the entry is not found.
   */
  final synchronized void saveStreamView(DataStoreConnection conn, String name, RowSetImpl view)
  {
    checkCreateRights(conn, name);
    setRow(5, 1, 0L, name, view.storeType, view.getStoreId(), "");

    notifyStream(conn, name, -32768, view.ownId, false);

    int state = findInView(navView);
    if (state == 513) {
      navView.assignVariantOffsets(((Cursor)navView).rowVariants);
      setStreamFlag(conn, name, isNotSmallStream(this.rowBuffer), view.ownId);

      writeStreamRecord(conn, this.rowBuffer, nextTimestamp());

      releaseConnection(conn);
    }
  }

  /**
   * Writing needs rights bit 0x40 for any stream, and bit 0x2 as well for /SYS/USERS.
   */
  private final void checkWriteRights(DataStoreConnection conn, String streamName)
  {
    manager.checkNotClosed();
    int rights = conn.getRights();
    if (((((rights & 0x2) != 2) && (streamName.equals("/SYS/USERS"))) || ((rights & 0x40) != 64)))
    {
      DataStoreException.throwSecurityFormatted(65, streamName);
    }
  }

  /**
   * /SYS/USERS can never be created. With a connection, creating also needs rights bit 0x20.
   */
  private final void checkCreateRights(DataStoreConnection conn, String name)
  {
    manager.checkNotClosed();
    if (name.equals("/SYS/USERS")) {
      DataStoreException.throwSecurityFormatted(84, name);
    }
    if (conn != null) {
      int rights = conn.getRights();
      if ((rights & 0x20) != 32) {
        DataStoreException.throwSecurityFormatted(84, name);
      }
    }
  }

  /**
   * Without a connection no check is made. Otherwise /SYS/USERS needs bit 0x2 and every stream
   * needs bit 0x10.
   */
  final void checkReadRights(DataStoreConnection conn, String streamName)
  {
    manager.checkNotClosed();
    if (conn != null) {
      int rights = conn.getRights();
      if ((((rights & 0x2) != 2) && (streamName.equals("/SYS/USERS")))) {
        DataStoreException.throwSecurityFormatted(45, "/SYS/USERS");
      }
      if ((rights & 0x10) != 16)
        DataStoreException.throwSecurityFormatted(45, streamName);
    }
  }

  /**
   * The level comes from the id argument: 8 when it is 8192, else 1, which also sets the
   * connection's lockedTable. transacted picks the lock mode. It does nothing without a lock
   * manager.
   */
  private final void notifyStream(DataStoreConnection conn, String name, int type, int id, boolean transacted)
  {
    if ((conn == null) || (conn.store.lockManager == null)) {
      return;
    }
    RowLock lock = new RowLock(name, id == 8192 ? 8 : 1);

    if (id != 8192) conn.lockedTable = true;
    conn.store.lockManager.obtainLock(conn, lock, transacted ? 570572867 : 572670016);

    lock.granted = true;
  }

  private final boolean isNotSmallStream(RowVariant[] row) {
    return row[3].getShort() != 8192;
  }

  /**
   * dest must be at least as long as src.
   */
  private void copyVariants(RowVariant[] src, RowVariant[] dest) {
    for (int i = 0; i < src.length; i++)
      dest[i].setVariant(src[i]);
  }

  /**
   * Rewrites an entry by swapping rows. The old row, found through its first five columns and the
   * id in rowBuffer[4], is removed; then the updated row with all its columns is inserted. The
   * owner's table is flushed when full.
   */
  private void flushVariants(RowVariant[] row, RowVariant[] updatedVariants)
  {
    long recordNumber = this.rowBuffer[4].getInt();

    writeRow(recordNumber, row, 5);
    printStatus(System.out, 15, 1);
    processRowChange();

    writeRow(recordNumber, updatedVariants, updatedVariants.length);

    beginInsert(navView, false);

    if (this.owner != null)
      this.owner.table.flushIfFull();
  }

  /**
   * With transacted set, locks are taken on both the old and the new name before the name column
   * is changed. It returns the entry's type.
   */
  private final short renameEntry(DataStoreConnection srcConn, String sourceName, String name, boolean transacted)
  {
    navView.assignVariantOffsets(((Cursor)navView).rowVariants);
    short type = ((Cursor)navView).rowVariants[3].getShort();
    if (transacted) {
      boolean isBigStream = type != 8192;
      setStreamFlag(srcConn, sourceName, isBigStream, 0);
      setStreamFlag(srcConn, name, isBigStream, 0);
    }
    copyVariants(((Cursor)navView).rowVariants, this.scratch);
    this.scratch[2].setString(name);
    flushVariants(((Cursor)navView).rowVariants, this.scratch);
    return type;
  }

  /**
   * Makes a deleted entry (state 4, its stamp negated) a live one again; false when row is not
   * such an entry.
   */
  final synchronized boolean undeleteStream(DataStoreConnection conn, ReadRow row) {
    // readRow fills rowBuffer; only an entry in state 4 is restored.
    if (readRow(conn.txState, row) == null || this.rowBuffer[0].getShort() != 4) {
      return false;
    }
    ensureVariants();
    copyVariants(this.rowBuffer, this.scratch);
    this.scratch[0].setShort((short)1);
    this.scratch[1].setLong(0L);
    flushVariants(this.rowBuffer, this.scratch);
    flushStore();
    releaseConnection(conn);
    return true;
  }

  /**
   * Renames the exact entry; it returns false for a null name or when no exact entry is found.
   */
  final synchronized boolean renameStreamTo(DataStoreConnection conn, String streamName, int streamType, int storeMode, String name)
  {
    if (streamName == null) {
      return false;
    }
    checkWriteRights(conn, streamName);
    checkWriteRights(conn, name);
    ensureVariants();
    setRow(5, 1, 0L, streamName, streamType, storeMode, null);
    int state = findInView(navView);
    // Both bits 0x200 and 0x001 of the status must be set.
    if ((state & 0x201) == 513)
    {
      renameEntry(conn, streamName, name, true);
      flushStore();
      releaseConnection(conn);
      return true;
    }
    return false;
  }

  /**
   * Renames the first live entry of that name, of any type, and returns its type, or 0 when there
   * is none.
   */
  private final short renameEntryLocked(DataStoreConnection srcConn, String sourceName, String name, boolean transacted)
  {
    if (sourceName != null) {
      ensureVariants();
      setRowDefault(3, 1, 0L, sourceName, 0);
      int state = findInView(navView);
      if ((state & 0x300) == 768) {
        return renameEntry(srcConn, sourceName, name, transacted);
      }
    }
    return 0;
  }

  /**
   * Renames a stream, and for a table also every other live entry with the old name. Only the
   * first rename takes locks. Each rename takes one entry off the old name, so the loop ends when
   * renameEntryLocked returns 0.
   */
  final synchronized void renameStreamPath(DataStoreConnection conn, String streamName, String s)
  {
    checkWriteRights(conn, streamName);
    checkWriteRights(conn, s);
    if (!MatrixData.identifierEquals(streamName, s)) {
      short type = renameEntryLocked(conn, streamName, s, true);

      if (type == -32768)
        while (renameEntryLocked(conn, streamName, s, false) != 0) {
        }
      if (type != 0)
      {
        flushStore();
      }
    }
    releaseConnection(conn);
  }

  /**
   * Updates the size columns of the exact entry in place: column 7 gets the stamp, column 8 gets
   * dataLength, and column 9 gets blockCount only when entryInfo is set. With a context, the 24
   * bytes at pos go to its table before and after the change.
   */
  private final boolean writeEntry(ContextHolder context, long dataLength, long blockCount, long streamStamp, boolean entryInfo)
  {
    int off = 0;
    boolean writeOk = false;
    bindContext(context);

    beginModify();
    if (findInView(navView) == 513) {
      markModified();

      navView.getRowOffsets();

      BlobCodec codec = navView.selectKeyColumn(7);
      int pos = ((Cursor)navView).buffer.getEnd;

      if (context != null) {
        context.table.logBlockBytes(((Cursor)navView).rowBytes, 0, ((Cursor)navView).position, pageBuffer.page, pos, codec.offset, 24);

        context.table.appendBytes(pageBuffer.data, pos, 24);
      }

      Variant variant = this.rowBuffer[7];
      variant.setLong(streamStamp);
      navView.writeKeyElement(codec, variant);

      codec = navView.selectKeyColumn(8);
      variant = this.rowBuffer[8];
      variant.setLong(dataLength);
      navView.writeKeyElement(codec, variant);

      if (entryInfo) {
        codec = navView.selectKeyColumn(9);
        variant = this.rowBuffer[9];
        variant.setLong(blockCount);
        navView.writeKeyElement(codec, variant);
      }

      if (context != null) {
        context.table.appendBytes(pageBuffer.data, pos, 24);
      }
      writeOk = true;
    }
    reset();
    if (context != null) {
      context.table.flushIfFull();
    }
    return writeOk;
  }

  /**
   * Stores a view's sizes in bytes. Column 8 gets the view's byte length for 8192, else its blocks
   * times the block size (3 blocks of 4096 give 12288). Column 9 gets the row cache's blocks times
   * the block size when there is a cache. The argument order of writeEntry matches this.
   */
  final synchronized boolean persistStream(ContextHolder context, RowSetImpl view)
  {
    if (((DataStoreCursor)view).name != null) {
      long stamp = System.currentTimeMillis();
      setRow(5, 1, 0L, ((DataStoreCursor)view).name, view.storeType, view.ownId, "");

      boolean entryInfo;
      long dataLength;
      long blockCount;
      if (view.storeType == 8192) {
        entryInfo = false;
        dataLength = 0L;
        blockCount = view.byteLength;
      } else {
        ColumnWriter cb = ((Cursor)view.navView).rowCache;
        if (cb == null) {
          entryInfo = false;
          dataLength = 0L;
        } else {
          entryInfo = true;
          dataLength = (long)cb.getRowSet().blockCount * this.manager.getBlockSize();
        }
        blockCount = (long)view.blockCount * this.manager.getBlockSize();
      }
      return writeEntry(context, blockCount, dataLength, stamp, entryInfo);
    }
    return false;
  }

  /**
   * Reads column 8 of the view's exact entry back into the index view's position.
   */
  final synchronized void updateFromIndexView(ContextHolder context, StreamIndexView view)
  {
    bindContext(context);
    RowSetImpl sv = view.rowSet;
    if (((DataStoreCursor)sv).name != null) {
      setRow(5, 1, 0L, ((DataStoreCursor)view.rowSet).name, sv.storeType, sv.ownId, "");

      int k = findInView(navView);
      if (k == 513) {
        navView.getRowOffsets();

        navView.writeKeyValue(8, this.rowBuffer[8]);
        view.position = ((int)this.rowBuffer[8].getLong());
      }
    }
  }

  /**
   * The reverse of persistStream: column 8 divided by the block size gives the view's block count
   * (12288 / 4096 = 3), and column 9 gives the row cache's block count.
   */
  final synchronized void refreshStream(ContextHolder context, RowSetImpl view)
  {
    bindContext(context);

    if (((DataStoreCursor)view).name != null) {
      setRow(5, 1, 0L, ((DataStoreCursor)view).name, view.storeType, view.ownId, "");

      int k = findInView(navView);
      if (k == 513) {
        navView.getRowOffsets();

        navView.writeKeyValue(8, this.rowBuffer[8]);
        view.blockCount = ((int)(this.rowBuffer[8].getLong() / this.manager.getBlockSize()));

        ColumnWriter cb = ((Cursor)view.navView).rowCache;
        if (cb != null) {
          navView.writeKeyValue(9, this.rowBuffer[9]);
          cb.getRowSet().blockCount = ((int)(this.rowBuffer[9].getLong() / this.manager.getBlockSize()));
        }
      }
    }
  }

  private final void ensureVariants() {
    if (this.scratch == null)
      this.scratch = newRowVariants();
  }

  /**
   * The directory is released while the verifier checks it with fresh properties, then reopened on
   * the same id.
   */
  final synchronized void verify(ContextHolder context, PrintStream out, int sequence, int api)
  {
    release();
    StreamVerifier.verifyStore(this, createInitialProps(this.manager, this.ownId, null), out, sequence, api);

    reinitialize(this.manager, this.ownId, context);
  }

  final void printStatus(PrintStream out, int sequence, int api) {
  }

  final void onCheckpoint() {
  }

  /**
   * Inserts a new live entry with time 0 and the given text; all ten columns of rowBuffer take
   * part in the insert.
   */
  synchronized void addStream(DataStoreConnection conn, String name, int streamType, String data, int streamId) {
    if (conn != null) {
      bindContext(conn.txState);
    }
    setRow(this.rowBuffer.length, 1, 0L, name, streamType, streamId, data);

    beginInsert(navView, false);
    releaseConnection(conn);
    flushStore();
  }

  /**
   * Fills columns 0 to 5 of the shared row and hands packRowKey the id and the number of leading
   * columns to search on. Callers pass 3 (state, time, name), 4 (adding type) or 5 (adding id).
   */
  private void setRow(int conditions, int state, long time, String store, int type, int id, String transaction)
  {
    this.rowBuffer[0].setShort((short)state);

    this.rowBuffer[1].setLong(time);

    this.rowBuffer[2].setString(store);

    this.rowBuffer[3].setShort((short)type);

    this.rowBuffer[4].setInt(id);

    this.rowBuffer[5].setString(transaction);

    writeRow(id, this.rowBuffer, conditions);
  }

  private void setRowDefault(int conditions, int state, long time, String store, int type)
  {
    setRow(conditions, state, time, store, type, 0, "");
  }

  /**
   * The counter starts at 0, so the first id is 1.
   */
  final synchronized int nextId() {
    return ++this.counter;
  }

  /**
   * Makes the cursor fill rowBuffer directly, and sets running so the first schedule call looks
   * for deleted entries.
   */
  private void bindCursorRows() throws DataSetException {
    ((Cursor)navView).rowVariants = this.rowBuffer;
    this.running = true;
  }

  /**
   * Builds a new directory in a freshly allocated slot with a reset writer and the ten columns of
   * newColumns, then opens it.
   */
  synchronized void initialize(TableOwner manager, int idx, ContextHolder context) {
    int current = manager.allocateSlot(manager, null, false);
    this.owner = context;
    StreamProperties properties = StreamWriter.createProperties(manager, 16, null, current, idx, 0, 0);
    StreamWriter writer = new StreamWriter(properties, context, true);
    writer.reset();
    this.rowBuffer = newRowVariants();
    properties = new StreamProperties(manager, null, 0, 16, idx, 5, newColumns(manager), 4, idx, 0, writer, 0L, 0);

    open(properties, context);
    bindCursorRows();
  }

  /**
   * Unlike initialize, this uses slot 3 instead of allocating one.
   */
  private final StreamProperties createInitialProps(TableOwner manager, int streamIndex, ContextHolder context)
  {
    StreamProperties initial = StreamWriter.createProperties(manager, 16, null, 3, streamIndex, 0, 0);

    return new StreamProperties(manager, null, 0, 16, streamIndex, 5, newColumns(manager), 4, streamIndex, 0, new StreamWriter(initial, context, true), 0L, 0);
  }

  void reinitialize(TableOwner manager, int streamIndex, ContextHolder context)
  {
    this.rowBuffer = newRowVariants();
    StreamProperties properties = createInitialProps(manager, streamIndex, context);

    reopen(properties, context);
    bindCursorRows();
  }

  /**
   * The variant kinds follow the accessors used on each column: short, long, string, short, int,
   * string, int, then three longs.
   */
  private final RowVariant[] newRowVariants()
  {
    RowVariant[] row = new RowVariant[10];

    row[0] = new RowVariant(3);

    row[1] = new RowVariant(5);

    row[2] = new RowVariant(16);

    row[3] = new RowVariant(3);

    row[4] = new RowVariant(4);

    row[5] = new RowVariant(16);

    row[6] = new RowVariant(4);

    row[7] = new RowVariant(5);

    row[8] = new RowVariant(5);

    row[9] = new RowVariant(5);

    return row;
  }

  private BlobCodec[] newColumns(TableOwner stream)
  {
    Locale locale = stream.getLocale();
    BlobCodec[] columns = new BlobCodec[10];

    columns[0] = new LongColumn();

    columns[1] = new AsciiLongCodec();

    columns[2] = new KeyColumnFactory(192, 6, null, stream.store.version);

    columns[3] = new LongColumn();

    columns[4] = new IntColumn();

    // The text column's width is the char size times 64, capped at 256: a char size of 2 gives
    // 128, and 4 or more gives 256.
    int charSize = stream.getCharSize();
    int width;
    if (charSize > 4) {
      width = 256;
    } else {
      width = charSize * 64;
    }
    columns[5] = new LocaleStringCodec(width, locale);

    columns[6] = new IntColumn();

    columns[7] = new BooleanColumn();

    columns[8] = new BooleanColumn();

    columns[9] = new BooleanColumn();

    return columns;
  }
}
