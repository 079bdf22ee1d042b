/*
 * Sorts the rows of a source cursor by an external merge sort, either to build a persistent index
 * or to serve a sorted cursor view. Each row is encoded into one shared byte buffer behind a
 * two-byte big-endian length, and only the array of record offsets is reordered, by a quicksort
 * followed by an insertion pass. When the rows do not all fit, each sorted buffer becomes a
 * numbered temp run file. The runs are then merged ten at a time until at most ten remain, and
 * those are read through a linked list of run readers that is kept ordered by each reader's
 * current record. All tables share the store's sort memory limit through a static queue guarded by
 * one lock, so buffers are always obtained through allocateBuffers and given back through
 * releaseBuffers.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Sort state for one sort. configure or sort must fill in the source, owner and descriptor before
 * initialize runs, and the same object also receives cancel requests through LoadCancel.
 */
class Table implements LoadCancel {
   /**
    * Monitor shared by every Table, guarding queueHead, each nextInQueue link and the waits in
    * allocateBuffers.
    */
   private static Object sortLock = null;
   /**
    * First table in the FIFO of tables that hold or are waiting for sort memory. Tables are
    * appended at the tail and unlinked by releaseBuffers.
    */
   private static Table queueHead = null;
   private Table nextInQueue;
   private boolean waiting;
   /**
    * Set when doubling the buffers in fillRows produced nothing larger. From then on fillRows
    * stops at a full buffer instead of trying to grow again.
    */
   private boolean growthFailed;
   private long position;
   private int keyFlags;
   private boolean allowTempFiles;
   private boolean allowAllTypes;
   boolean hasDuplicates;
   private boolean checkDuplicates;
   private StreamWriter streamWriter;
   private int keyLength;
   private int keyOffset;
   private byte[] keyBuffer;
   private boolean persistent;
   private boolean unique;
   /**
    * Cleared when source.next() returns false during a fill. initialize uses it to tell "source
    * exhausted" from "buffer full".
    */
   private boolean moreRows = true;
   /**
    * Number of records in the buffer from the last fillRows call. search and openCursorView use it
    * as the in-memory row count.
    */
   private int rowsInBuffer;
   private RowVariant[] rowVariants;
   private ReadRow filterRow;
   private RowFilterListener filterListener;
   /**
    * Byte budget for this sort, read from the store and possibly lowered by allocateBuffers to
    * what the queue leaves free.
    */
   private int maxSortBuffer;
   private boolean finished;
   private Column[] viewColumns;
   private Column[] columns;
   private int[] columnMap;
   private int[] keyOrdinals;
   private SortDescriptor descriptor;
   private int rowCount;
   /**
    * Head of the list of open run readers. The list is ordered so the head's current record is the
    * smallest, ties keeping lower-numbered runs first, and advance consumes records from the head.
    */
   RunReader blocks;
   /**
    * Counts calls to initialize across all tables. The value is built into the temp file prefix so
    * that runs of different sorts get different names.
    */
   private static int sortCounter;
   /**
    * Bytes this table counts against the shared limit: byteCapacity plus four bytes per offset
    * slot.
    */
   private int memoryUsed;
   /**
    * Estimated encoded bytes per row, used to size buffers and to keep room for one more row.
    */
   private int rowSize;
   private TableOwner owner;
   private DataStoreConnection connection;
   private String tempPrefix;
   private StorageDataSet dataSet;
   /**
    * Number of run files written so far. Merged chunks take the next numbers, so it keeps rising
    * during writeAllChunks.
    */
   private int runCount;
   private int byteCapacity;
   private int offsetCapacity;
   private int bytesUsed;
   /**
    * Fill threshold: byteCapacity minus room for a prefix, one estimated row and 8 spare bytes.
    * Once bytesUsed passes it, fillRows grows the buffers or stops.
    */
   private int bytesLimit;
   /**
    * Highest source column ordinal a record needs. initialize increments it once before filling,
    * so from then on it holds one more than that ordinal.
    */
   private int maxOrdinal;
   private RowSetImpl index;
   private CursorWrapper duplicates;
   private Cursor keyCursor;
   private Cursor source;
   private int[] viewKeyMap;
   /**
    * Set only by sort. It is passed to writeMergedRow to have the whole row encoded.
    */
   private boolean fullRow;
   /**
    * Number of leading entries in columnOrdinals that are sort keys. Entries after them, up to
    * columnCount, are extra view columns stored in each record.
    */
   private int keyCount;
   private int columnCount;
   private int[] columnOrdinals;
   /**
    * Unsigned first eight bytes of the current quicksort pivot, cached so compareRows can check
    * them without indexing the pivot each time.
    */
   private int pivot7;
   private int pivot6;
   private int pivot5;
   private int pivot4;
   private int pivot3;
   private int pivot2;
   private int pivot1;
   private int pivot0;
   /**
    * Largest number of run files merged in one pass by writeChunk, and the most left open for the
    * final merge.
    */
   private static final int MERGE_FAN_IN = 10;
   private static final int PIVOT_BYTES = 8;
   /**
    * Size of the big-endian record length stored just before each record's first byte, both in
    * rowData and in run files.
    */
   static final int LENGTH_PREFIX = 2;
   static final int BLOCK_SIZE = 16384;
   /**
    * Buffer size for the streams that write run files.
    */
   private static final int WRITE_BUFFER_SIZE = 65536;
   /**
    * For each buffered record, the offset of its first data byte just past the length prefix.
    * Sorting and deduplication permute these entries and never move bytes in rowData.
    */
   private int[] rowOffsets;
   private byte[] rowData;
   /**
    * Set by cancelLoad. advance and initialize test it between records or buffers and then throw
    * through throwCanceled.
    */
   private boolean canceled;

   /**
    * Only raises the flag. The running sort notices it at its next check in initialize or advance.
    */
   public final void cancelLoad() {
      this.canceled = true;
   }

   /**
    * Returns copies of the sort's columns in record order: key columns first, then any view
    * columns appended by openCursorView.
    */
   final Column[] cloneSortColumns() {
      Column[] result = new Column[this.columnCount];

      for(int i = 0; i < this.columnCount; ++i) {
         int ordinal = this.columnOrdinals[i];
         result[i] = (Column)this.columns[ordinal].clone();
      }

      return result;
   }

   /**
    * Returns current + 1 when that record's first length bytes equal those of the record at
    * current, otherwise -1. Stepping past the end of rowOffsets also gives -1. Example with keys
    * AB, AB, AC: nextMatch(0, 2) is 1 and nextMatch(1, 2) is -1.
    */
   final int nextMatch(int current, int length) {
      return ++current == this.rowOffsets.length ? -1 : (this.compareBytes(this.rowData, this.rowOffsets[current], this.rowData, this.rowOffsets[current - 1], length) == 0 ? current : -1);
   }

   /**
    * Binary search over the first rowsInBuffer sorted records, comparing length unsigned bytes
    * with key. Without duplicates it returns any equal record at once. With duplicates it keeps
    * shrinking high and returns the first equal record. Example with keys A, B, B, C searching B:
    * middle 2 is equal, so high becomes 2; middle 1 is equal, so high becomes 1; the loop ends,
    * low 0 holds A, and matched returns 1.
    */
   final int search(byte[] key, int offset, int length) {
      int low = 0;
      int high = this.rowsInBuffer;
      boolean matched = false;

      while (high > low + 1) {
         int middle = high + low >> 1;
         int diff = this.compareBytes(this.rowData, this.rowOffsets[middle], key, offset, length);
         if (diff > 0) {
            high = middle;
         } else if (diff < 0) {
            low = middle + 1;
         } else {
            if (!this.hasDuplicates) {
               return middle;
            }

            // keep narrowing to find the first of equal keys
            high = middle;
            matched = true;
         }
      }

      // low can only reach the array length when every record compared smaller than the key.
      if (low >= this.rowOffsets.length) {
         return -1;
      } else {
         return this.compareBytes(this.rowData, this.rowOffsets[low], key, offset, length) == 0 ? low : (matched ? high : -1);
      }
   }

   /**
    * Returns -1 while records come from merged run files, otherwise the byte size of the in-memory
    * buffer.
    */
   final int memorySize(BaseCursor cursor) {
      return this.blocks != null ? -1 : this.rowData.length;
   }

   /**
    * Copies the source row with the given internal row number into a companion data set named
    * after the store with "$DUPS$" appended. The companion is opened on first use and registered
    * with and locked on the connection when there is one. sort later empties every row collected
    * here. This call moves the source cursor to that row.
    */
   private final void addDuplicate(long row) {
      if (this.duplicates == null) {
         String name = this.dataSet.getStoreName();
         name = name + "$DUPS$";
         this.duplicates = this.owner.openDataSet(this.connection, name, this.dataSet.cloneColumns(), 0);
         if (this.connection != null) {
            this.connection.updateDataAccess(this.duplicates.dataSet, true);
            this.connection.lockTableStream(this.duplicates.dataSet.getStoreName());
         }
      }

      // The record's internal row number is read by Packer backwards from the record's last byte,
      // which is where persistent records keep it.
      this.source.goToInternalRow(row);
      this.duplicates.loadFrom((CursorWrapper)this.source, true);
      this.duplicates.add(false);
   }

   private final void throwCanceled() {
      DataStoreException.throwOperationCanceled();
   }

   // moves the head block down the list until the list is ordered again
   private final void siftHead() {
      RunReader last = null;
      RunReader next = this.blocks.next;
      RunReader head = this.blocks;

      while (next != null && this.compareBlocks(head, next) > 0) {
         last = next;
         next = next.next;
      }

      if (last != null) {
         this.blocks = this.blocks.next;
         last.next = head;
         head.next = next;
      }

   }

   /**
    * Remembers the key bytes of the head's current record as the reference for skipping equal keys
    * in unique merges. keyBuffer refers to the reader's buffer array and no bytes are copied.
    * writeKeyBytes returns an end offset, so the start is subtracted to get a length.
    */
   private final void loadCurrentKey() {
      byte[] data = this.blocks.buffer;
      this.keyOffset = this.blocks.pos;
      this.keyLength = this.keyCursor.writeKeyBytes(data, this.keyOffset, this.keyCount);
      this.keyLength -= this.keyOffset;
      this.keyBuffer = data;
   }

   /**
    * Moves the merge to the next record and returns false once every run is used up. An exhausted
    * head reader is deleted and dropped, and the new head is re-sifted. For unique sorts, records
    * whose key bytes equal the remembered key are skipped, and in persistent mode each skipped row
    * is recorded through addDuplicate. Only the first record of each key is returned.
    */
   final boolean advance() {
      while(true) {
         if (this.canceled) {
            this.throwCanceled();
         }

         // delete is called as soon as a reader runs dry, so its run file does not outlive the
         // merge.
         if (!this.blocks.advance()) {
            this.blocks.delete();
            this.blocks = this.blocks.next;
            if (this.blocks == null) {
               return false;
            }
         }

         if (this.blocks.next != null) {
            this.siftHead();
         }

         if (!this.unique) {
            return true;
         }

         // The comparison uses the remembered key's length. Any difference within that length ends
         // the duplicate run.
         if (this.compareBytes(this.blocks.buffer, this.blocks.pos, this.keyBuffer, this.keyOffset, this.keyLength) != 0) {
            break;
         }

         if (this.persistent) {
            this.addDuplicate(Packer.unpackAsciiLongReverse(this.blocks.buffer, this.blocks.pos + this.blocks.recordLength - 1));
         }
      }

      // The new key becomes the reference for the next equal-key check.
      this.loadCurrentKey();
      return true;
   }

   /**
    * Opens runs first through first + count - 1 and pushes each onto the front of blocks before
    * sifting it down, which insertion-sorts the readers by their first record. Runs are opened
    * from the highest number down, so on equal records the lower-numbered run ends up first.
    */
   private void openRuns(int first, int count) {
      while(--count >= 0) {
         RunReader block = new RunReader(this.tempFileName(first + count), this.rowSize);
         block.open();
         if (this.blocks == null) {
            this.blocks = block;
         } else {
            block.next = this.blocks;
            this.blocks = block;
            this.siftHead();
         }
      }

      if (this.unique) {
         this.loadCurrentKey();
      }

   }

   /**
    * Merges the MERGE_FAN_IN runs starting at first into a new run file numbered runCount. Each
    * record is written together with its two-byte prefix, so the output has the same layout as the
    * files from writeRunFile. advance deletes the input runs as they empty, and blocks is null
    * when the loop ends, which leaves the next openRuns a fresh list.
    */
   private void writeChunk(int first) {
      this.openRuns(first, MERGE_FAN_IN);
      FastBufferedOutputStream stream = null;

      try {
         stream = new FastBufferedOutputStream(new FileOutputStream(this.tempFileName(this.runCount++)), WRITE_BUFFER_SIZE, true);

         // A do-while is used because openRuns leaves the head positioned on its first record,
         // which must be written before the first advance.
         do {
            stream.write(this.blocks.buffer, this.blocks.pos - 2, this.blocks.recordLength + 2);
         } while(this.advance());

         stream.close();
      } catch (IOException e) {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException closeError) {
               DataSetException.IOException(closeError);
            }
         }

         DataSetException.IOException(e);
      }

   }

   /**
    * Example with runCount 25: runs 0-9 become run 25, then runs 10-19 become run 26. Since 27 -
    * 20 = 7 is not over ten, runs 20 through 26 are opened for the final merge.
    */
   private void writeAllChunks() {
      int first;
      for(first = 0; this.runCount - first > MERGE_FAN_IN; first += MERGE_FAN_IN) {
         this.writeChunk(first);
      }

      this.openRuns(first, this.runCount - first);
   }

   /**
    * Merges all runs into rowIndex in key order, passing for each record the number of leading
    * bytes it shares with the one before, which the page writer can use to compress keys. The
    * status message reports the total number of runs.
    */
   private void emitSorted(RowIndex rowIndex, int runs) throws IOException {
      int rowsWritten = 0;
      byte[] previous = null;
      int previousPos = 0;
      int previousLength = 0;
      int count = 0;
      this.writeAllChunks();
      this.dataSet.statusMessage(13, Res.bundle.format(63, Integer.toString(rowsWritten), Integer.toString(runs)));

      do {
         // number of leading bytes shared with the previous record
         int common = 0;
         if (previous != null) {
            int pos = this.blocks.pos - 1;
            int previousIndex = previousPos - 1;
            // Only the shorter record's length is scanned, so the loop cannot read past either
            // record.
            int remaining = this.blocks.recordLength > previousLength ? previousLength : this.blocks.recordLength;
            byte[] data = this.blocks.buffer;

            while(--remaining + 1 > 0) {
               ++pos;
               byte value = data[pos];
               ++previousIndex;
               if (value != previous[previousIndex]) {
                  break;
               }
            }

            // When the records differ inside the shorter length, this is the count of equal
            // leading bytes. Example: ABCD followed by ABXY stops at index 2, giving common = 2.
            common = previousIndex - previousPos;
         }

         previous = this.blocks.buffer;
         previousPos = this.blocks.pos;
         previousLength = this.blocks.recordLength;
         ++count;
         rowIndex.writeBytes(this.blocks.buffer, this.blocks.pos, this.blocks.recordLength, common);
      } while(this.advance());
   }

   /**
    * Builds the run file name from a prefix computed once per table: the store's temp directory,
    * or else the directory holding the store file, or else nothing. The prefix continues with
    * "TEMP_", the low 32 bits of the current time in hex, and sortCounter. Example: counter 3 and
    * run 5 give a name like dir/TEMP_1a2b_3_5.
    */
   private String tempFileName(int run) {
      if (this.tempPrefix == null) {
         this.tempPrefix = this.owner.store.getTempDirName();
         if (this.tempPrefix == null) {
            this.tempPrefix = (new File(this.owner.store.getFileName())).getAbsolutePath();
            int separator = this.tempPrefix.lastIndexOf(File.separatorChar);
            if (separator > 0) {
               this.tempPrefix = this.tempPrefix.substring(0, separator);
            } else {
               this.tempPrefix = "";
            }
         }

         if (this.tempPrefix.length() > 0) {
            this.tempPrefix = this.tempPrefix + File.separator;
         }

         this.tempPrefix = this.tempPrefix + "TEMP_" + Integer.toHexString((int)System.currentTimeMillis()) + "_" + sortCounter + "_";
      }

      return this.tempPrefix + run;
   }

   /**
    * Writes the first count records in their current sorted order to run file run, each preceded
    * by its two-byte length. In persistent mode it also reports progress against total.
    */
   private void writeRunFile(int run, int count, int total) {
      if (this.persistent) {
         this.dataSet.statusMessage(13, Res.bundle.format(59, Integer.toString(run), Integer.toString(count), Integer.toString(total)));
      }

      this.tempFileName(run);
      FastBufferedOutputStream stream = null;

      try {
         stream = new FastBufferedOutputStream(new FileOutputStream(this.tempFileName(run)), WRITE_BUFFER_SIZE, true);

         for(int i = 0; i < count; ++i) {
            int offset = this.rowOffsets[i];
            // The big-endian length read from the two bytes before the record, as stored by
            // fillRows.
            int length = (this.rowData[offset - 2] & 255) << 8 | this.rowData[offset - 1] & 255;
            stream.write(this.rowData, offset - 2, length + 2);
         }

         stream.close();
      } catch (IOException e) {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException closeError) {
               DataSetException.IOException(closeError);
            }
         }

         DataSetException.IOException(e);
      }

   }

   // insertion pass that also drops or records rows with equal keys
   private final int dedupeSorted(int count) {
      int removed = 0;
      long savedRow = 0L;
      // addDuplicate moves the source cursor, so the current row, read as the source's first long
      // value, is saved here and restored at the end.
      if (this.persistent) {
         savedRow = this.source.readLongValue(0);
      }

      int index = 0;

      while(++index < count) {
         int target = index + removed;
         int offset = this.rowOffsets[index];
         int diff = 0;
         // writeKeyBytes returns the end of the key within the record, so this value is the key
         // length plus one. The inner loop then compares exactly the key's bytes.
         int compareLength = 1 + this.keyCursor.writeKeyBytes(this.rowData, offset, this.keyCount) - offset;

         while(--target > -1) {
            int left = this.rowOffsets[target];
            int right = offset;
            --left;
            --right;
            int remaining = compareLength;

            while(--remaining > 0) {
               diff = (this.rowData[++left] & 255) - (this.rowData[++right] & 255);
               if (diff != 0) {
                  break;
               }
            }

            // The loop broke on a differing byte. A smaller existing record ends the search, and a
            // larger one moves the search one slot left.
            if (remaining >= 1) {
               if (diff < 0) {
                  break;
               }

               continue;
            }

            diff = 0;
            if (this.persistent) {
               if (this.checkDuplicates) {
                  DataStoreException.throwDataHasDuplicates();
               }

               int length = (this.rowData[offset - 2] & 255) << 8 | this.rowData[offset - 1] & 255;
               this.addDuplicate(Packer.unpackAsciiLongReverse(this.rowData, offset + length - 1));
            }

            if (this.checkDuplicates) {
               this.hasDuplicates = true;
            }

            if (this.unique) {
               --removed;
               break;
            }

            // A kept duplicate counts as larger than its equal, so it is inserted right after it
            // and equal keys keep their order.
            diff = -1;
            break;
         }

         ++target;
         // When diff is 0 the row was dropped, so nothing is written and later rows slide down one
         // slot.
         if (diff != 0) {
            int end = index + removed;
            if (target < end) {
               while(target < end) {
                  this.rowOffsets[end] = this.rowOffsets[--end];
               }

               if (diff != 0) {
                  this.rowOffsets[end] = offset;
               }

               continue;
            }

            // The row stays where it is, but dropped rows before it mean it must move down to its
            // compacted slot.
            if (removed < 0) {
               this.rowOffsets[end] = offset;
            }
         }
      }

      if (this.persistent) {
         this.source.goToInternalRow(savedRow);
      }

      return count + removed;
   }

   /**
    * Straight insertion sort over rowOffsets using compareOffsets. Equal records are not moved
    * past each other, and ranges left already ordered by quickSort cost only one comparison per
    * entry.
    */
   private final void insertionSort(int count) {
      int current = 0;

      while(++current < count) {
         int position = current;
         int offset = this.rowOffsets[current];

         // The empty loop body is intended: the condition itself walks position left to the first
         // record not greater than this one.
         while(--position > -1 && this.compareOffsets(this.rowOffsets[position], offset) > 0) {
         }

         if (++position < current) {
            int end = current;

            while(position < end) {
               this.rowOffsets[end] = this.rowOffsets[--end];
            }

            this.rowOffsets[end] = offset;
         }
      }

   }

   // leaves ranges of up to four entries for the following insertion pass
   private final void quickSort(int low, int high) {
      while(high - low > 4) {
         int middle = (low + high) / 2;
         // Median of three: after these swaps, low <= middle <= high. The ends then act as
         // sentinels, so both partition scans stay inside the range.
         if (this.compareOffsets(this.rowOffsets[low], this.rowOffsets[middle]) > 0) {
            int swap = this.rowOffsets[low];
            this.rowOffsets[low] = this.rowOffsets[middle];
            this.rowOffsets[middle] = swap;
         }

         if (this.compareOffsets(this.rowOffsets[low], this.rowOffsets[high]) > 0) {
            int swap = this.rowOffsets[low];
            this.rowOffsets[low] = this.rowOffsets[high];
            this.rowOffsets[high] = swap;
         }

         if (this.compareOffsets(this.rowOffsets[middle], this.rowOffsets[high]) > 0) {
            int swap = this.rowOffsets[middle];
            this.rowOffsets[middle] = this.rowOffsets[high];
            this.rowOffsets[high] = swap;
         }

         int left = low;
         int right = high - 1;
         // The median pivot is parked at high - 1. The left scan stops there at the latest,
         // because compareRows reports 0 when an offset equals the pivot.
         int swap = this.rowOffsets[middle];
         this.rowOffsets[middle] = this.rowOffsets[right];
         this.rowOffsets[right] = swap;
         int pivot = this.rowOffsets[right];
         this.pivot0 = this.rowData[pivot] & 255;
         this.pivot1 = this.rowData[pivot + 1] & 255;
         this.pivot2 = this.rowData[pivot + 2] & 255;
         this.pivot3 = this.rowData[pivot + 3] & 255;
         this.pivot4 = this.rowData[pivot + 4] & 255;
         this.pivot5 = this.rowData[pivot + 5] & 255;
         this.pivot6 = this.rowData[pivot + 6] & 255;
         this.pivot7 = this.rowData[pivot + 7] & 255;

         while(true) {
            if (this.compareRows(this.rowOffsets[++left], pivot) < 0) {
               continue;
            }

            while(this.compareRows(this.rowOffsets[--right], pivot) > 0) {
            }

            // Once the scans cross, the pivot is swapped into its final slot at left, and the two
            // sides on either side of it are sorted separately.
            if (left >= right) {
               swap = this.rowOffsets[left];
               this.rowOffsets[left] = this.rowOffsets[high - 1];
               this.rowOffsets[high - 1] = swap;
               if (left - low > high - left) {
                  this.quickSort(left + 1, high);
                  high = left - 1;
                  break;
               }

               this.quickSort(low, left - 1);
               low = left + 1;
               break;
            }

            swap = this.rowOffsets[left];
            this.rowOffsets[left] = this.rowOffsets[right];
            this.rowOffsets[right] = swap;
         }
      }

   }

   // compares against the pivot whose first eight bytes are cached in fields
   private final int compareRows(int offset, int pivot) {
      if (offset == pivot) {
         return 0;
      }

      int diff;
      if (this.persistent) {
         diff = (this.rowData[offset] & 255) - this.pivot0;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot1;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot2;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot3;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot4;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot5;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot6;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot7;
         if (diff != 0) {
            return diff;
         }

         // Seven bytes past the cached eight are skipped because each loop step pre-increments.
         pivot += 7;

         do {
            diff = (this.rowData[++offset] & 255) - (this.rowData[++pivot] & 255);
         } while(diff == 0);

         return diff;
      }

      int length = (this.rowData[offset - 2] & 255) << 8 | this.rowData[offset - 1] & 255;
      int pivotLength = (this.rowData[pivot - 2] & 255) << 8 | this.rowData[pivot - 1] & 255;
      int remaining = length > pivotLength ? pivotLength : length;
      // The eight cached bytes are used only when both records are at least eight bytes long.
      // Shorter records go straight to the byte loop.
      if (remaining >= PIVOT_BYTES) {
         diff = (this.rowData[offset] & 255) - this.pivot0;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot1;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot2;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot3;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot4;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot5;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot6;
         if (diff != 0) {
            return diff;
         }

         diff = (this.rowData[++offset] & 255) - this.pivot7;
         if (diff != 0) {
            return diff;
         }

         pivot += 7;
         // After the eight cached bytes, the following loop runs remaining - 1 times, which is the
         // shorter length minus eight.
         remaining -= 7;
      } else {
         --offset;
         --pivot;
         ++remaining;
      }

      while(--remaining > 0) {
         diff = (this.rowData[++offset] & 255) - (this.rowData[++pivot] & 255);
         if (diff != 0) {
            return diff;
         }
      }

      return length - pivotLength;
   }

   /**
    * Unsigned lexicographic comparison of exactly length bytes, returning the first difference or
    * 0. A length of 0 always gives 0.
    */
   private final int compareBytes(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
      --firstOffset;
      --secondOffset;
      ++length;

      while(--length > 0) {
         ++firstOffset;
         int value = first[firstOffset] & 255;
         ++secondOffset;
         int diff = value - (second[secondOffset] & 255);
         if (diff != 0) {
            return diff;
         }
      }

      return 0;
   }

   /**
    * Orders two run readers by their current records: unsigned bytes up to the shorter length,
    * then the shorter record first. The result is only the sign, not a byte difference.
    */
   private final int compareBlocks(RunReader first, RunReader second) {
      int secondPos = second.pos - 1;
      byte[] secondData = second.buffer;
      int firstPos = first.pos - 1;
      byte[] firstData = first.buffer;
      int remaining = first.recordLength;
      if (remaining > second.recordLength) {
         remaining = second.recordLength;
      }

      ++remaining;

      while(--remaining > 0) {
         ++firstPos;
         int value = firstData[firstPos] & 255;
         ++secondPos;
         int diff = value - (secondData[secondPos] & 255);
         if (diff != 0) {
            return diff;
         }
      }

      if (first.recordLength == second.recordLength) {
         return 0;
      }

      return first.recordLength > second.recordLength ? 1 : -1;
   }

   /**
    * Same ordering as compareRows without the pivot cache. The persistent branch scans without a
    * length bound, and the other branch breaks ties by the stored lengths.
    */
   private final int compareOffsets(int first, int second) {
      if (first == second) {
         return 0;
      } else if (this.persistent) {
         --first;
         --second;

         int diff;
         do {
            diff = (this.rowData[++first] & 255) - (this.rowData[++second] & 255);
         } while(diff == 0);

         return diff;
      } else {
         --first;
         int firstLength = (this.rowData[first - 1] & 255) << 8 | this.rowData[first] & 255;
         --second;
         int secondLength = (this.rowData[second - 1] & 255) << 8 | this.rowData[second] & 255;

         int remaining = (firstLength > secondLength ? secondLength : firstLength) + 1;

         while(--remaining > 0) {
            int diff = (this.rowData[++first] & 255) - (this.rowData[++second] & 255);
            if (diff != 0) {
               return diff;
            }
         }

         return firstLength - secondLength;
      }
   }

   /**
    * Writes the in-memory sorted records to rowIndex. For each record after the first it passes
    * the number of leading bytes equal to those of the previous record. That scan has no length
    * bound, so consecutive records must differ before either one ends.
    */
   private void emitRows(RowIndex rowIndex, int count) {
      int previous = -1;

      for(int i = 0; i < count; ++i) {
         int offset = this.rowOffsets[i];
         int length = ((this.rowData[offset - 2] & 255) << 8) + (this.rowData[offset - 1] & 255);
         int common = 0;
         if (i > 0) {
            int left = previous - 1;
            int right = offset - 1;

            while(this.rowData[++left] == this.rowData[++right]) {
            }

            // right has stopped on the first differing byte, so this is the count of equal bytes.
            // Example: ABX after ABC gives 2.
            common = right - offset;
         }

         rowIndex.writeBytes(this.rowData, offset, length, common);
         previous = offset;
      }

   }

   // reads rows into the buffer, each stored with a two-byte length prefix
   private int fillRows(int limit) {
      this.bytesUsed = 0;
      int count = 0;
      boolean accepted = true;
      RowFilterResponse response = null;
      // After the first spill to a run file, the buffers are enlarged by a sixth while that stays
      // under the budget. Example: 600000 bytes and 6000 offsets become 700000 and 7000.
      if (this.rowsInBuffer > 0 && this.runCount == 1) {
         int previousBytes = this.byteCapacity;
         int previousOffsets = this.offsetCapacity;
         if (this.byteCapacity * 10 / 9 < this.maxSortBuffer) {
            this.releaseBuffers();
            this.offsetCapacity += this.offsetCapacity / 6;
            this.byteCapacity += this.byteCapacity / 6;
            this.allocateBuffers();
         }
      }

      if (this.filterListener != null) {
         response = new RowFilterResponse();
      }

      for(this.moreRows = true; this.moreRows; this.moreRows = this.source.next()) {
         if (this.bytesLimit < this.bytesUsed) {
            // No growth is tried once this table already uses a third of the budget, or after a
            // failed attempt.
            if (this.growthFailed || this.memoryUsed * 3 >= this.maxSortBuffer) {
               break;
            }

            byte[] savedData = this.rowData;
            int[] savedOffsets = this.rowOffsets;
            int savedOffsetCapacity = this.offsetCapacity;
            int savedByteCapacity = this.byteCapacity;
            int savedMemory = this.memoryUsed;
            // Growing goes back through the queue: release, double, then reallocate.
            // allocateBuffers may cap or shrink the request, so the new sizes are checked before
            // the old arrays are dropped.
            this.releaseBuffers();
            this.offsetCapacity *= 2;
            this.byteCapacity *= 2;
            this.allocateBuffers();
            // Nothing larger was obtained, so the old arrays and sizes are put back and the fill
            // stops with what it has.
            if (this.byteCapacity <= savedByteCapacity || this.offsetCapacity <= savedOffsetCapacity) {
               this.rowData = savedData;
               this.rowOffsets = savedOffsets;
               this.offsetCapacity = savedOffsetCapacity;
               this.byteCapacity = savedByteCapacity;
               this.memoryUsed = savedMemory;
               this.growthFailed = true;
               break;
            }

            System.arraycopy(savedOffsets, 0, this.rowOffsets, 0, savedOffsetCapacity);
            System.arraycopy(savedData, 0, this.rowData, 0, this.bytesUsed);
            savedData = null;
            savedOffsets = null;
         }

         // Offset slots are grown by half, capped at limit. Example: 1000 becomes 1500, or 1200
         // when limit is 1200. An OutOfMemoryError is swallowed, and the second test then ends the
         // fill.
         if (count == this.offsetCapacity) {
            if (count >= this.offsetCapacity) {
               int newCapacity = this.offsetCapacity + (this.offsetCapacity >> 1);
               if (newCapacity > limit) {
                  newCapacity = limit;
               }

               try {
                  int[] grown = new int[newCapacity];
                  System.arraycopy(this.rowOffsets, 0, grown, 0, count);
                  this.rowOffsets = grown;
                  this.offsetCapacity = newCapacity;
               } catch (OutOfMemoryError e) {
               }
            }

            if (count >= this.offsetCapacity) {
               break;
            }
         }

         if (this.filterListener != null) {
            // The response is reset before each row so that the listener's decision for one row
            // does not carry over to the next.
            response.ignore();
            this.filterListener.filterRow(this.filterRow, response);
            accepted = response.canAdd();
         }

         if (accepted) {
            // Two bytes are reserved for the length, which is filled in after writeMergedRow
            // returns the record's end offset.
            int start = this.bytesUsed;
            this.bytesUsed += 2;
            this.rowOffsets[count] = this.bytesUsed;
            this.source.getRowOffsets(this.maxOrdinal);
            this.bytesUsed = this.keyCursor.writeMergedRow(this.source, this.columnOrdinals, this.keyCount, this.columnCount, this.fullRow, this.rowData, this.bytesUsed);
            int length = this.bytesUsed - start - 2;
            this.rowData[start] = (byte)(length >> 8);
            this.rowData[start + 1] = (byte)length;
            ++count;
         } else {
            // A rejected row lowers both the row limit and the expected total, so initialize's
            // loaded >= rowCount test still ends the load.
            --limit;
            --this.rowCount;
         }
      }

      // Without a descriptor, records stay in source order. Unique and duplicate-checking sorts
      // need the key-only dedupe pass instead of the plain insertion pass.
      if (this.descriptor != null && count > 1) {
         this.quickSort(0, count - 1);
         if (!this.unique && !this.checkDuplicates) {
            this.insertionSort(count);
         } else {
            count = this.dedupeSorted(count);
         }
      }

      return count;
   }

   /**
    * Lazily creates the single lock object shared by all tables. The empty array serves only as
    * something to lock on.
    */
   private final Object getSortLock() {
      if (sortLock == null) {
         sortLock = new Table[0];
      }

      return sortLock;
   }

   // shares the sort memory limit among concurrent sorts, waiting in queue order
   private final void allocateBuffers() {
      int smallUsed = 0;
      int largeUsed = 0;
      synchronized(this.getSortLock()) {
         this.maxSortBuffer = this.owner.store.getMaxSortBuffer();
         if (this.byteCapacity > this.maxSortBuffer) {
            this.byteCapacity = this.maxSortBuffer;
         }

         this.memoryUsed = this.byteCapacity + this.offsetCapacity * 4;
         int smallLimit = this.maxSortBuffer / 10;
         int largeLimit = this.maxSortBuffer - smallLimit;
         this.enqueue();
         boolean sameConnection = false;

         while(queueHead != this) {
            for(Table other = queueHead; other != this; other = other.nextInQueue) {
               if (other.memoryUsed < smallLimit) {
                  smallUsed += other.memoryUsed;
               } else {
                  largeUsed += other.memoryUsed;
               }

               if (other.connection == this.connection && this.connection != null) {
                  sameConnection = true;
               }
            }

            if (sameConnection || (this.memoryUsed < smallLimit ? smallLimit - smallUsed > this.memoryUsed : largeLimit - largeUsed > this.memoryUsed)) {
               break;
            }

            this.waiting = true;

            try {
               this.getSortLock().wait();
            } catch (InterruptedException e) {
               DataSetException.throwExceptionChain(e);
            }
         }

         // A large request that does not fit is cut to the large budget still free, but never
         // below a tenth. Example: maximum 1000000 with 600000 held by large tables leaves 300000.
         // With rowSize 48, that gives 300000 / 50 * 2 = 12000 offsets and 300000 - 48000 = 252000
         // bytes.
         if (this.memoryUsed > smallLimit && this.memoryUsed > largeLimit - largeUsed) {
            this.maxSortBuffer = largeLimit - largeUsed;
            if (this.maxSortBuffer < smallLimit) {
               this.maxSortBuffer = smallLimit;
            }

            this.memoryUsed = this.maxSortBuffer;
            this.byteCapacity = this.maxSortBuffer;
            this.offsetCapacity = this.maxSortBuffer / (this.rowSize + 2) * 2;
            this.byteCapacity -= this.offsetCapacity * 4;
         }

         // Each OutOfMemoryError halves both sizes and the retry continues. The error is rethrown
         // once the byte size drops below room for two rows plus 8. Example: with rowSize 48 the
         // cutoff is 108 bytes.
         while(this.rowData == null) {
            try {
               this.rowOffsets = new int[this.offsetCapacity];
               this.rowData = new byte[this.byteCapacity];
            } catch (OutOfMemoryError e) {
               this.rowOffsets = null;
               this.rowData = null;
               this.offsetCapacity /= 2;
               this.byteCapacity /= 2;
               this.maxSortBuffer = this.byteCapacity;
               if (this.byteCapacity < 2 * (this.rowSize + 2) + 8) {
                  throw e;
               }
            }
         }

      }

      this.bytesLimit = this.byteCapacity - (2 + this.rowSize + 8);
   }

   /**
    * Unlinks this table from the memory queue and wakes all waiters if any queued table is
    * waiting. It then drops the buffers, so allocateBuffers must be called again before another
    * fill.
    */
   private final void releaseBuffers() {
      synchronized(this.getSortLock()) {
         if (queueHead != null) {
            Table previous = null;

            Table current;
            for(current = queueHead; current != null && current != this; current = current.nextInQueue) {
               previous = current;
            }

            if (current != null) {
               if (previous == null) {
                  queueHead = queueHead.nextInQueue;
               } else if (current.nextInQueue != null) {
                  previous.nextInQueue = current.nextInQueue;
               } else {
                  previous.nextInQueue = null;
               }

               current.nextInQueue = null;

               for(Table other = queueHead; other != null; other = other.nextInQueue) {
                  if (other.waiting) {
                     this.getSortLock().notifyAll();
                     break;
                  }
               }
            }
         }

      }

      this.rowOffsets = null;
      this.rowData = null;
   }

   /**
    * Appends this table at the queue tail. It is called only from allocateBuffers while that holds
    * the sort lock.
    */
   private final void enqueue() {
      Table tail = this.findQueueTail();
      if (tail == null) {
         queueHead = this;
      } else {
         tail.nextInQueue = this;
      }

   }

   private final Table findQueueTail() {
      Table tail = null;

      for(Table current = queueHead; current != null; current = current.nextInQueue) {
         tail = current;
      }

      return tail;
   }

   /**
    * Sizes and fills the sort buffers and leaves the rows in one of two states. With runCount 0,
    * all rows are sorted in rowData. Otherwise every batch, including the last, is written as a
    * sorted run file. An unknown row count is treated as unlimited, with offsets sized from the
    * source's estimate: 5000 when none is given and at least 100.
    */
   private final void initialize() {
      ++sortCounter;

      try {
         this.rowCount = this.source.getRowCount();
      } catch (DataSetException e) {
         this.rowCount = -1;
      }

      if (this.rowCount < 0) {
         this.rowCount = Integer.MAX_VALUE;
         this.offsetCapacity = this.source.getEstimatedRowCount();
         if (this.offsetCapacity < 0) {
            this.offsetCapacity = 5000;
         } else if (this.offsetCapacity < 100) {
            this.offsetCapacity = 100;
         }
      } else {
         this.offsetCapacity = this.rowCount;
      }

      this.rowSize = this.keyCursor.getRowSize();
      int fixedSize = this.source.getFixedRowSize();
      // A smaller fixed row size replaces the estimate, with a ninth added. Example: 90 becomes
      // 100.
      if (fixedSize > 0 && fixedSize < this.rowSize) {
         this.rowSize = fixedSize * 10 / 9;
      }

      // Example: 1000 rows of 48 bytes need 1001 * 50 + 9 = 50059 bytes.
      this.byteCapacity = (this.offsetCapacity + 1) * (this.rowSize + 2) + 8 + 1;
      this.allocateBuffers();
      ++this.maxOrdinal;
      int loaded = 0;
      this.runCount = 0;
      if (this.source.first()) {
         while(true) {
            this.rowsInBuffer = this.fillRows(this.rowCount - loaded);
            loaded += this.rowsInBuffer;
            if (loaded >= this.rowCount || !this.moreRows) {
               break;
            }

            // Spilling to disk is needed here, so the sort fails when temp files are not allowed.
            if (!this.allowTempFiles) {
               throw new OutOfMemoryError();
            }

            if (this.canceled) {
               this.throwCanceled();
            }

            this.writeRunFile(this.runCount++, this.rowsInBuffer, this.rowCount);
         }

         // Once any run is on disk, the last buffer must be written too, so the merge sees every
         // row.
         if (this.runCount > 0 && this.rowsInBuffer > 0) {
            this.writeRunFile(this.runCount++, this.rowsInBuffer, this.rowCount);
         }
      }

   }

   /**
    * Deletes the files of any runs still open and gives the sort memory back to the queue. Any
    * path that opened runs or buffers must end here.
    */
   final void discardRows() {
      while(this.blocks != null) {
         this.blocks.delete();
         this.blocks = this.blocks.next;
      }

      this.releaseBuffers();
   }

   /**
    * Drops a half-built persistent index, then discards runs and buffers.
    */
   private final void closeSort() {
      if (this.index != null && this.persistent) {
         this.owner.dropIndex(this.connection, this.dataSet.getStoreName(), this.index);
      }

      this.index = null;
      this.discardRows();
   }

   /**
    * Builds a persistent sorted index over a data set's stored rows while holding the data set's
    * lock. Key columns are mapped to restructured store ordinals, and a negative ordinal throws.
    * Rows are sorted in memory or through run files and written page by page into the new index.
    * Rows rejected as duplicate keys are emptied from the data set afterward. Returns the new
    * SortedIndex. On any failure result stays null, and the finally block drops the index.
    */
   LocatorBase sort(DataStoreConnection connection, TableOwner owner, StorageDataSet dataSet, SortDescriptor descriptor, RowFilterListener filterListener, DataRow filterRow, RowVariant[] rowVariants, int indexFlags, int indexMode) {
      SortedIndex result = null;
      this.allowTempFiles = true;
      synchronized(dataSet) {
         this.dataSet = dataSet;
         this.connection = connection;
         this.owner = owner;
         this.filterListener = filterListener;
         this.filterRow = filterRow;
         this.rowVariants = rowVariants;
         this.descriptor = descriptor;
         // Unique comes from the descriptor. Its rows with repeated keys are removed during the
         // sort and collected through addDuplicate.
         this.unique = descriptor != null && descriptor.isUnique();
         this.fullRow = true;
         this.persistent = true;
         String[] keyNames = TableOwner.getKeyNames(descriptor);
         this.columnCount = keyNames.length;
         this.keyCount = this.columnCount;
         this.columnOrdinals = new int[this.columnCount];
         IndexRef indexRef = IndexRef.getStoreData(dataSet);
         CursorWrapper storeCursor = ((CursorEvent)indexRef).rowStore.getCursorView();
         this.source = new CursorWrapper(storeCursor, ((Cursor)storeCursor).buffer);
         StoreFilterRow storeRow = new StoreFilterRow(dataSet);
         storeRow.rowSource = (CursorWrapper)this.source;
         this.filterRow = storeRow;
         indexRef.setLoadCancel(dataSet, this);

         try {
            this.index = owner.createIndex(connection, indexRef.descriptor, descriptor, filterListener, indexFlags, indexMode, -16377, indexRef.context);
            this.keyCursor = this.index.getCursorView();
            this.maxOrdinal = -1;

            for(int i = 0; i < keyNames.length; ++i) {
               this.columnOrdinals[i] = indexRef.mapRestructuredColumn(dataSet.getColumn(keyNames[i]).getOrdinal());
               if (this.columnOrdinals[i] > this.maxOrdinal) {
                  this.maxOrdinal = this.columnOrdinals[i];
               }

               if (this.columnOrdinals[i] < 0) {
                  DataStoreException.throwColumnNeedsRestructure(dataSet.getColumn(keyNames[i]));
               }
            }

            // An empty store skips sorting entirely and leaves the new index with no rows.
            if (this.source.getRowCount() > 0) {
               this.source.findPosition(0);
               this.initialize();
               RowIndex rowIndex = new RowIndex();
               rowIndex.initPageWriter(this.index, this.index.ownId);
               if (this.runCount < 1) {
                  this.emitRows(rowIndex, this.rowsInBuffer);
               }

               // Records have been written, or are now on disk, so the buffer references are
               // cleared before the merge.
               this.rowData = null;
               this.rowOffsets = null;
               if (this.runCount > 0) {
                  this.emitSorted(rowIndex, this.runCount);
               }

               rowIndex.finish();
            }

            // rows rejected as duplicates are removed from the data set
            if (this.duplicates != null) {
               this.duplicates.findPosition(0);
               // Data set events are switched off while the rows are emptied and switched back on
               // afterward.
               dataSet.enableDataSetEvents(false);

               do {
                  indexRef.emptyRow(this.duplicates.readLongValue(0));
               } while(this.duplicates.next());

               dataSet.enableDataSetEvents(true);
            }

            String filterClassName = null;
            if (filterListener != null) {
               filterClassName = filterListener.getClass().getName();
            }

            result = new SortedIndex(indexRef.descriptor, indexRef, this.index, filterClassName, filterListener, descriptor, indexFlags, indexMode);
         } catch (IOException e) {
            this.closeSort();
            DataSetException.IOException(e);
         } finally {
            if (result == null) {
               this.closeSort();
            }

         }

         // Runs and queue membership are released on success too, since the index pages now hold
         // the rows.
         this.discardRows();
      }

      return result;
   }

   /**
    * Returns the key position i when ordinal is a key column that sorts ascending and is not of
    * data type 16, unless allowAllTypes is set. Otherwise returns -1, and the caller stores that
    * view column as an extra value in each record.
    */
   private final int findSortColumn(Column column, int ordinal, Locale locale) {
      for(int i = 0; i < this.columnCount; ++i) {
         if (ordinal == this.columnOrdinals[i]) {
            if (this.descriptor.isDescending(i)) {
               return -1;
            }

            if (!this.allowAllTypes && column.getDataType() == 16) {
               return -1;
            }

            return i;
         }
      }

      return -1;
   }

   /**
    * Builds a sorted cursor over this table's rows. Records hold the key columns, found by
    * case-insensitive name or taken from keyOrdinals, followed by each view column that cannot
    * reuse a key slot. viewKeyMap tells the view where each of its columns lives. If everything
    * fits in memory, the view reads the buffers directly. Otherwise the runs are merged down to at
    * most ten, and a BlockCursor over this table supplies the records.
    */
   final StoreCursor openCursorView() {
      if (this.keyOrdinals == null) {
         String[] keys = this.descriptor.getKeys();
         this.keyCount = keys.length;
         this.columnOrdinals = new int[this.keyCount + this.viewColumns.length];
         int found = 0;
         this.maxOrdinal = -1;

         outer:
         for(int column = 0; column < this.columns.length; ++column) {
            for(int key = 0; key < keys.length; ++key) {
               if (this.columns[column].getColumnName().equalsIgnoreCase(keys[key])) {
                  ++this.columnCount;
                  this.columnOrdinals[key] = column;
                  if (column > this.maxOrdinal) {
                     this.maxOrdinal = column;
                  }

                  ++found;
                  // Stops scanning once every key name has been matched.
                  if (found == keys.length) {
                     break outer;
                  }
               }
            }
         }
      } else {
         this.keyCount = this.keyOrdinals.length;
         this.columnCount = this.keyCount;
         this.columnOrdinals = new int[this.keyCount + this.viewColumns.length];
         this.maxOrdinal = -1;

         for(int i = 0; i < this.keyCount; ++i) {
            int ordinal = this.keyOrdinals[i];
            this.columnOrdinals[i] = ordinal;
            if (ordinal > this.maxOrdinal) {
               this.maxOrdinal = ordinal;
            }
         }
      }

      this.viewKeyMap = new int[this.viewColumns.length];

      for(int i = 0; i < this.viewColumns.length; ++i) {
         Column column = this.viewColumns[i];

         int ordinal;
         for(ordinal = 0; ordinal < this.columns.length && this.columns[ordinal] != column; ++ordinal) {
         }

         Locale locale = this.descriptor.getLocale();
         if (locale == null && column.getLocale() != null) {
            locale = column.getLocale();
         }

         int sortColumn = this.findSortColumn(column, ordinal, locale);
         if (sortColumn > -1) {
            this.viewKeyMap[i] = sortColumn;
         } else {
            if (ordinal > this.maxOrdinal) {
               this.maxOrdinal = ordinal;
            }

            // A view column that cannot be read from a key is appended after the keys, and its
            // slot is recorded in viewKeyMap.
            this.viewKeyMap[i] = this.columnCount;
            this.columnOrdinals[this.columnCount] = ordinal;
            ++this.columnCount;
         }
      }

      BlobCodec[] codecs = new BlobCodec[this.columnCount];

      for(int i = 0; i < this.columnCount; ++i) {
         int ordinal = this.columnOrdinals[i];
         // Key codecs take the descriptor's case and direction settings, while appended columns
         // always encode as ascending.
         codecs[i] = TableOwner.createCodec(this.columns[ordinal], i < this.keyCount, this.allowAllTypes, this.keyFlags, this.descriptor.isCaseInsensitive(), i < this.keyCount ? this.descriptor.isDescending(i) : false, this.descriptor.getLocale(), null, this.source.getKeyElement(ordinal).getCodecType(), this.owner.store.codecSettings, this.owner.store.codecFlags, true, false);
      }

      // keySize covers only the key codecs, and totalSize adds the appended columns. The cursor
      // needs both.
      int keySize = 0;
      int i;
      for(i = 0; i < this.keyCount; ++i) {
         keySize += codecs[i].fixedSize();
      }

      int totalSize = keySize;
      for(; i < codecs.length; ++i) {
         totalSize += codecs[i].fixedSize();
      }

      BlockIndexCursor blockIndex = new BlockIndexCursor();
      StoreCursor view = new StoreCursor(keySize, this.keyCount, codecs, -1, blockIndex, totalSize, null, this.source.encoder, this.source.decoder, 4096, this.viewKeyMap, this.viewColumns, this);
      view.rowCache = this.streamWriter;
      view.sortView = true;
      this.keyCursor = view;
      boolean opened = false;

      try {
         this.initialize();
         if (this.runCount < 1) {
            // Nothing spilled, so the block index is pointed straight at the sorted buffer and its
            // first rowsInBuffer offsets.
            blockIndex.setBuffer(this.rowData, 0, this.rowOffsets, this.rowsInBuffer);
            opened = true;
            return view;
         }

         this.rowData = null;
         this.rowOffsets = null;
         this.writeAllChunks();
         BlockCursor merged = new BlockCursor(this);
         StoreCursor mergedView = new StoreCursor(keySize, this.keyCount, codecs, -1, merged, totalSize, null, this.source.encoder, this.source.decoder, 4096, this.viewKeyMap, this.viewColumns, this);
         mergedView.rowCache = this.streamWriter;
         mergedView.sortView = true;
         opened = true;
         return mergedView;
      } finally {
         // Any exception before a view is returned releases the runs and memory.
         if (!opened) {
            this.discardRows();
         }

      }
   }

   /**
    * Stores everything a sort needs before openCursorView. persistent is not set here, so records
    * are compared with their length prefixes.
    */
   final void configure(DataStoreConnection connection, TableOwner owner, Cursor source, Column[] columns, Column[] viewColumns, SortDescriptor descriptor, int[] keyOrdinals, int[] columnMap, RowFilterListener filterListener, DataRow filterRow, RowVariant[] rowVariants, int indexFlags, int indexMode, StreamWriter streamWriter, boolean allowAllTypes, int keyFlags, boolean checkDuplicates, boolean allowTempFiles) {
      this.connection = connection;
      this.owner = owner;
      this.source = source;
      this.columns = columns;
      this.viewColumns = viewColumns;
      this.filterListener = filterListener;
      this.filterRow = filterRow;
      this.rowVariants = rowVariants;
      this.descriptor = descriptor;
      this.unique = descriptor != null && descriptor.isUnique();
      this.keyOrdinals = keyOrdinals;
      this.columnMap = columnMap;
      this.streamWriter = streamWriter;
      this.checkDuplicates = false;
      this.hasDuplicates = false;
      this.allowAllTypes = allowAllTypes;
      this.keyFlags = keyFlags;
      this.checkDuplicates = checkDuplicates;
      this.allowTempFiles = allowTempFiles;
   }

   /**
    * Shortcut for configure with no key ordinals, column map, filter or row variants, fixed flag
    * values, duplicate checks off and temp files allowed.
    */
   final void configureWithDefaults(DataStoreConnection connection, TableOwner owner, Cursor source, Column[] columns, Column[] viewColumns, SortDescriptor descriptor, StreamWriter streamWriter) {
      this.configure(connection, owner, source, columns, viewColumns, descriptor, null, null, null, null, null, 14, 17, streamWriter, false, 64, false, true);
   }
}
