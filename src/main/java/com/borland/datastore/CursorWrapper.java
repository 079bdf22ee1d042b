/*
 * Wraps a table's row set as a cursor that navigates rows through RowSetImpl calls and also
 * builds, copies and compares packed keys in rowBytes through the keyElements codecs. The key
 * builders (packKey, packKeyFully, copyKeyColumns, setRowKey, loadRow) keep three values in step:
 * position is the end of packed data, offset is the end of the key prefix, and counter is how many
 * prefix columns are packed, compared against keyCount. searchKey walks a stored row column by
 * column in keyOrder and defers blob-style columns to the row cache. compareRowPrefix keeps
 * cursorPosition between calls so compareToKey can resume past a known common prefix. The flag
 * bits set by cache and uncache decide whether close releases the table or only marks the cursor
 * for reuse.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;

/**
 * A cursor over the rows of a table.
 */
public class CursorWrapper extends Cursor
{
  /**
   * Casts table to DataStoreCursor and returns its name field; a table of any other type makes the
   * cast throw ClassCastException.
   */
  public String name()
  {
    return ((DataStoreCursor)table).name;
  }

  final void attachCache(StreamWriter sw)
  {
    super.attachCache(sw);
    // The writer is forwarded to the table's navigation and main views only when the table exists
    // and this cursor is neither of them.
    if (table != null && table.navView != this && table.mainView != this) {
      table.navView.attachCache(sw);
      table.mainView.attachCache(sw);
    }
  }

  CursorWrapper getRowSource()
  {
    return this;
  }

  /**
   * Estimates bytes per row as (table bytes + row cache bytes) * scale / rows, with rows raised to
   * 1 so an empty table does not divide by zero. Example: 1000 + 200 bytes, scale 2, 4 rows gives
   * 600; if super.rowSize is 700, 700 is returned, since the result never drops below it.
   */
  final int getFixedRowSize()
  {
    long estimate = table.byteLength;
    int count = table.getRowCount();
    if (count < 1) count = 1;
    if (rowCache != null) {
      estimate += (long) rowCache.getRowSet().byteLength;
    }
    estimate *= table.manager.getScale();
    estimate /= count;
    return estimate < super.rowSize ? super.rowSize : (int) estimate;
  }

  public final void uncache()
  {
    // Bit 2 must be cleared before close runs, or close would only mark the cursor parked again
    // instead of closing it.
    flags &= ~2;
    // A cursor parked by an earlier close (bit 0x10) is closed now if its table still holds a page
    // buffer; a DataSetException from close is dropped.
    if ((flags & 0x10) != 0) {
      flags &= ~0x10;
      if (table.pageBuffer != null) {
        try { close(); } catch (DataSetException e) {}
      }
    }
  }

  public final void cache()
  {
    // 0xa sets bits 8 and 2 together, the combination that makes close park the cursor instead of
    // closing it.
    flags |= 0xa;
  }

  public final boolean canReuse()
  {
    // Reusable only when parked by close, its table has a page buffer and no references; with a
    // row cache, the cache must also be at its end.
    if (table.pageBuffer != null && (flags & 0x10) != 0
      && table.refCount == 0)
    {
      if (rowCache != null)
        return rowCache.isAtEnd();
      return true;
    }
    return false;
  }

  CursorWrapper unsupportedDataSet()
  {
    return this;
  }

  /**
   * When bits 8 and 2 are both set, the cursor is only marked with 0x10 and stays open for reuse.
   * A real close happens only without bit 2, and bit 1 then chooses detaching the table over
   * closing the data set; a cursor without a data set gives its temporary table's pages back.
   */
  public final void close()
  {
    if ((flags & 8) != 0 && (flags & 2) != 0) {
      flags |= 0x10;
    }
    if ((flags & 2) == 0) {
      if (dataSet == null) {
        table.manager.closeTemporary(table);
      }
      super.close();
      if (dataSet != null) {
        if (table.columnSet != null && (flags & 1) == 0) {
          dataSet.close();
        } else {
          table.detach();
        }
      }
    }
  }

  public final void allocateRow(int extra)
  {
    // Restarts the key at byte 0 and writes a prefix carrying the table's next sequence number.
    super.position = 0;
    writeKeyPrefix(table.nextSequence(), 0, extra);
  }

  Column[] getColumnsCopy(boolean normal)
  {
    // The normal flag is ignored; the result is the same as cloneColumns.
    return dataSet.cloneColumns();
  }

  public Column[] cloneColumns()
  {
    return dataSet.cloneColumns();
  }

  public Column[] getColumns()
  {
    // Reads the columns from the open page buffer's metadata, so pageBuffer must be set.
    return table.pageBuffer.metaData.getColumns();
  }

  final int getDataOrdinal()
  {
    return dataOrdinal;
  }

  boolean isColumnEmpty(int ordinal)
  {
    // Indexes keyElements directly by ordinal, without adding dataOrdinal as most other methods
    // here do.
    return keyElements[ordinal].hasLocale();
  }

  final void updateBlobLengths()
  {
    // Runs when there is no row slot or its mark is 1; table-backed rows start their columns after
    // a 2-byte tag plus the buffer's extra bytes.
    if (buffer2 == null || buffer2.mark == 1) {
      int offset = 0;
      if (tableBacked) {
        offset = 2 + super.buffer.getExtra();
      }
      int elements = keyElements.length;
      // For each data column, binds its codec at the running offset and, when the stored value is
      // compressed, records its blob length in the row cache under the row id read from key slot
      // 0.
      for (int i = dataOrdinal; i < elements; i++) {
        offset += keyElements[i].bindCursorField(offset);
        if (keyElements[i].isCompressed(super.buffer.data,
                                        super.buffer.getEnd))
        {
          int length = Packer.getBlobLength(super.buffer.data,
                                            super.buffer.getEnd);
          long rowId = readLongValue(0);
          rowCache.writeBlobRef(rowId, i, length);
        }
      }
    }
  }

  final void setMatchMode(int mode, int ordinal)
  {
    // Mode bit 8 turns on character-aware matching of variable-length columns in searchKey.
    dirty = ((mode & 8) != 0);
    // pendingIndex is stored as an absolute keyElements index, which searchKey compares with each
    // codec's keyIndex to allow a prefix match on that one column. Example: dataOrdinal 2, ordinal
    // 3 gives 5; -1 disables it.
    if (ordinal == -1)
      super.pendingIndex = -1;
    else
      super.pendingIndex = ordinal + dataOrdinal;
  }

  /**
   * Builds the updated row image in buffer2.rowData from the current row: unchanged columns are
   * copied as stored, changed ones are packed from their RowVariant. The local flags shadows the
   * field and records where the first changed column started; status records the end, in the old
   * row, of the last changed column.
   */
  final void rebuildRowKey()
  {
    streamed = true;
    streamPosition = readLongValue(0);
    int rowCount = buffer2.rowValues.length;
    int status = 0;
    int flags = 0;

    int tagOffset = super.buffer.getExtra();
    int offset = tagOffset + 2;
    // Copies the row tag (extra bytes plus 2) unchanged, then overwrites its column count with
    // buffer2.columnCount.
    System.arraycopy(super.buffer.data,
                     super.buffer.getEnd,
                     buffer2.rowData, 0, offset);
    Packer.packShort(buffer2.rowData, tagOffset, buffer2.columnCount);
    int lastRow = offset;

    BlobCodec[] f = keyElements;
    int col = dataOrdinal;
    
    for (int i = 0; i < rowCount; i++) {
      int length = f[col + i].bindCursorField(offset);
      RowVariant variant = buffer2.rowValues[i];
      f[col + i].columnIndex = lastRow;
      // Every eighth column from the ninth on (i = 8, 16, 24) has its new start recorded at
      // segmentOffsets[i >> 3] = 1, 2, 3; entry 0 is not written here.
      if (i > 7 && (i & 7) == 0) {
        segmentOffsets[i >> 3] = lastRow;
      }
      if (!variant.changed) {
        System.arraycopy(super.buffer.data,
                         super.buffer.getEnd,
                         buffer2.rowData, lastRow, length);
        lastRow += length;
      } else {
        // start of the first changed column
        if (flags == 0)
          flags = offset;
        // A compressed old value is handed to the row cache under streamPosition before the new
        // value replaces it.
        if (f[col + i].isCompressed(super.buffer.data,
                                    super.buffer.getEnd))
        {
          int blobLength = Packer.getBlobLength(super.buffer.data,
                                                super.buffer.getEnd);
          rowCache.writeBlob(super.buffer.data,
                               super.buffer.getEnd,
                               streamPosition, col + i, blobLength);
        }
        // packField returns the bytes it wrote, which move the write position in the new image
        // independently of the read offset in the old row.
        lastRow += f[col + i].packField(buffer2.rowData, lastRow, variant);
        status = offset + length;
      }
      offset += length;
    }
    // With more than 7 columns at least one segment entry exists, so the list is appended after
    // the packed data and firstRow keeps the end offset of the old row.
    if (rowCount > 7) {
      // have a segment list
      buffer2.firstRow = offset;
      lastRow = writeSegmentOffsets(buffer2.rowData, lastRow);
    } else {
      buffer2.firstRow = 0;
    }
    // status is the total new length, flags the offset where the first change started (0 when
    // nothing changed), and lastRow the old-row end of the last change.
    buffer2.status = lastRow;
    buffer2.flags = flags;
    buffer2.lastRow = status;
    streamed = false;
  }

  // read rowstore into an array
  final void loadRowData(byte[] sourceBuffer, int start)
  {
    // The row is assembled from three pieces: rowTagLen bytes from the buffer, the header's value
    // bytes, then the buffer's remainder past the same number of bytes plus the separator, which
    // is dropped.
    RecordHeader header = buffer2.state;
    int separatorLen = header.pageNumber;
    byte[] mdata = header.valueBytes;
    int rowTagLen = header.valueLength;
    byte[] columnData = header.keyBytes;
    byte[] bytes = buffer2.rowData;
    int temp = super.buffer.getEnd();
    int mlen = temp - start;
    buffer2.flags = rowTagLen;
    // Example: tag 4, value 6, separator 2 and mlen 30 give flags 4, lastRow 12 and status 28; the
    // last copy moves 18 bytes starting 12 bytes into the source.
    buffer2.lastRow = rowTagLen + mdata.length + separatorLen;
    buffer2.status = mlen - separatorLen;
    // Header size bit 8 marks the slot deleted and takes its column count from the header flags.
    if ((header.size & 8) != 0) {
      buffer2.deleted = true;
      buffer2.columnCount = header.flags;
    }
    if (columnData != null) {
      buffer2.firstRow = buffer2.status - columnData.length;
    } else {
      buffer2.firstRow = 0;
    }
    super.buffer.getExtra();
    System.arraycopy(super.buffer.data,
                     super.buffer.getEnd, bytes, 0, rowTagLen);
    System.arraycopy(mdata, 0, bytes, rowTagLen, mdata.length);
    temp = rowTagLen + mdata.length;
    System.arraycopy(super.buffer.data,
                     super.buffer.getEnd
                       + temp + separatorLen, bytes,
                     rowTagLen + mdata.length, mlen - temp - separatorLen);
    // Key bytes, when present, overwrite the tail of the assembled row, and firstRow is then moved
    // past the separator length.
    if (columnData != null) {
      System.arraycopy(columnData, 0, bytes, buffer2.firstRow, columnData.length);
      buffer2.firstRow += separatorLen;
    }
  }

  private final boolean valuesEqual(Variant va, Variant vb)
  {
    // Type 12 values are equal only when both return the same input stream object; contents are
    // not read.
    if (va.getType() == 12) {
      return va.getInputStream() == vb.getInputStream();
    }
    return va.equals(vb);
  }

  final void resetCounter()
  {
    bookmark = 0;
  }

  final int getCounter()
  {
    return bookmark;
  }

  final void setCounter(int count)
  {
    bookmark = count;
  }

  // copy bytes into empty cursor
  final void loadRow(byte[] bytes)
  {
    // The copied bytes become the whole key: position and offset both mark their end, and counter
    // is set to the codec count.
    System.arraycopy(bytes, 0, super.rowBytes, 0, bytes.length);
    super.position = bytes.length;
    offset = super.position;
    super.counter = keyElements.length;
  }

  final void copyRowFrom(CursorWrapper sourceView)
  {
    sourceView.table.rowIndex.writeAll(sourceView);
    // After the source's row index writes the source view, offset is reset to the record start
    // found in this cursor's rowBytes and counter is lowered by 2.
    offset = RowSource.findRecordStart(super.rowBytes, super.position);
    super.counter -= 2;
  }

  final void writeRowCount(int count)
  {
    // The count is written as an int at the record start found before position.
    int p = RowSource.findRecordStart(super.rowBytes, super.position);
    Packer.packInt(super.rowBytes, p, count);
  }

  final int readRowCount()
  {
    // Reads the count from the start of the current buffer row after resetting the buffer.
    super.buffer.reset();
    return Packer.unpackInt(super.buffer.data, super.buffer.getEnd);
  }

  // write new row number to buffer
  final boolean updateRowNumber(ContextHolder buffer, BlockBuffer block,
                                boolean active, int oldPosition, int position)
  {
    int pos;

    // For an active row the stored number sits at the row start; otherwise it is in the
    // second-to-last key element, located after a new generation.
    if (active) {
      super.buffer.reset();
      pos = super.buffer.getEnd;
    } else {
      int ordinal = keyElements.length - 2;
      newGen();
      int nextPage = getElementOffset(ordinal);
      super.buffer.setPosition(0, 0);
      pos = nextPage + super.buffer.getEnd;
    }

    int n = Packer.unpackInt(super.buffer.data, pos);
    // Only a non-negative stored number is replaced; it becomes oldPosition, raised by 1 when
    // oldPosition is at or after position. Example: old 5, position 3 gives 6; position 7 gives 5.
    // A negative number leaves the row untouched and returns false.
    if (n >= 0) {
      int rowId = oldPosition;
      if (oldPosition >= position) rowId++;
      // The update is logged through the table before the int is packed, and only when a context
      // holder is given.
      if (buffer != null)
        buffer.table.logUpdateInts(block.page, pos, n, rowId);
      Packer.packInt(super.buffer.data, pos, rowId);
      return true;
    }

    return false;
  }

  final void clearState()
  {
  }

  final int getBlobSize(int columnNumber)
  {
    // The size is the span between the buffer's end and its position after moving to the column's
    // element with mode 1.
    int pageNumber = getElementOffset(columnNumber);
    super.buffer.setPosition(pageNumber, 1);
    return super.buffer.getEnd() - super.buffer.getEnd;
  }

  final void writeBlob(int ordinal, BlobStream stream, int offset)
  {
    newGen();
    int position = getElementOffset(ordinal);
    // A new generation is started and the buffer positioned on the column's element before the
    // stream is attached to it at the given offset.
    super.buffer.setPosition(position, 1);
    stream.attachPage(super.buffer, offset);
  }

  final void writeTo(RowKey rowkey)
  {
    // The RowKey writes behind the key prefix; setLength then fixes position to the end of what it
    // wrote.
    rowkey.setBuffer(super.rowBytes, offset);
  }

  /**
   * Ends the row runLength bytes after the key, for data a RowKey wrote straight into rowBytes
   * behind the key.
   */
  final void setLength(int runLength)
  {
    super.position = offset + runLength;
  }

  // byte held over when a two-byte character is split across calls
  private byte pendingByte;
  /**
   * Set by reset(true) in searchKey; the next variable-length caseless matchKey restarts the
   * character state and clears it.
   */
  private boolean scanPending;
  /**
   * State of the stored side: -1 one-byte characters, 0 two-byte characters, 1 one byte of a split
   * two-byte character waiting in pendingByte.
   */
  private int matchState;
  /**
   * State of the key side: -1 one-byte characters, 0 two-byte characters.
   */
  private int charState;

  private boolean reset(boolean copying)
  {
    charState = -1;
    matchState = -1;
    scanPending = copying;
    pendingByte = 0;
    // Always returns true so it can sit inside a condition.
    return true;
  }

  /**
   * Length 1 reads an unsigned byte, 2 reads two bytes big-endian, 3 finishes a split character
   * using pendingByte as the high byte; other lengths give 0. Example: pendingByte 0x30 and a[pos]
   * 0x41 give 0x3041.
   */
  private char readChar(byte[] a, int pos, int length)
  {
    char result;
    switch (length) {
      case 1:
        result = (char)(a[pos] & 0xFF);
        break;
      case 2:
        result = (char)((a[pos++] & 0xFF) << 8);
        result |= (char)(a[pos] & 0xFF);
        break;
      case 3:
        result = (char)((pendingByte & 0xFF) << 8);
        result |= (char)(a[pos] & 0xFF);
        break;
      default:
        result = 0;
        break;
    }
    return result;
  }

  /**
   * Both positions point one byte before the data because every loop pre-increments. caseless
   * folds ASCII a-z to upper case; format -16377 compares bytes and, at the first difference,
   * accepts only if the key holds two zero bytes there; other formats compare character by
   * character.
   */
  private final boolean compareBytes(boolean caseless, byte[] a, int pos1, byte[] b,
                                     int pos2, int limit)
  {
    char c;
    char c1 = 0;
    byte b1, b2;
    int j1, j2;

    if (caseless) {
      for (j1 = limit + 1; --j1 > 0;) {
        b1 = b[++pos2];
        b2 = a[++pos1];
        if (b1 != b2) {
          // Subtracting 32 maps 'a' (97) to 'A' (65), so only ASCII letters fold in this branch.
          if (b1 >= 'a' && b1 <= 'z')
            b1 -= 32;
          if (b2 >= 'a' && b2 <= 'z')
            b2 -= 32;
          if (b1 != b2)
            return false;
        }
      }
    } else {
      if (formatCode == -16377) {
        for (j1 = limit + 1; --j1 > 0;) {
          b1 = b[++pos2];
          b2 = a[++pos1];
          if (b1 != b2) {
            if (b[pos2] != 0 || b[pos2 + 1] != 0)
              return false;
            else
              return true;
          }
        }
      } else {
        pos2++;
        j1 = pos2;
        pos1++;
        j2 = pos1;
        // compare as characters; 0xFF marks the switch to two-byte characters
        while (pos2 - j1 < limit && pos1 - j2 < limit) {
          switch (charState) {
            case -1:
              if (b[pos2] == -1) {
                pos2++;
                // When fewer than 2 bytes remain for a two-byte key character, the prefix compared
                // so far counts as a match.
                if (pos2 - j1 < limit - 1) {
                  c1 = readChar(b, pos2, 2);
                  pos2 += 2;
                  charState = 0;
                } else {
                  return true;
                }
              } else {
                c1 = readChar(b, pos2, 1);
                pos2++;
              }
              break;

            case 0:
              if (pos2 - j1 < limit - 1) {
                c1 = readChar(b, pos2, 2);
                pos2 += 2;
              } else {
                return true;
              }
              break;

            default:
              c1 = 0;
              break;
          }
          switch (matchState) {
            case -1:
              if (a[pos1] == -1) {
                if (c1 < 0xFF) {
                  return false;
                }
                pos1++;
                if (pos1 - j2 < limit - 1) {
                  c = readChar(a, pos1, 2);
                  pos1 += 2;
                  matchState = 0;
                } else {
                  // With exactly one byte left, that byte is kept in pendingByte and matchState 1
                  // lets the next call complete the character with readChar(…, 3).
                  if (pos1 - j2 == limit - 1) {
                    pendingByte = a[pos1];
                    matchState = 1;
                    return true;
                  }
                  matchState = 0;
                  return true;
                }
              } else {
                if (c1 >= 0xFF) {
                  return false;
                }
                c = readChar(a, pos1, 1);
                pos1++;
              }
              break;

            case 0:
              if (c1 < 0xFF) {
                return false;
              }
              if (pos1 - j2 < limit - 1) {
                c = readChar(a, pos1, 2);
                pos1 += 2;
              } else {
                pendingByte = a[pos1];
                matchState = 1;
                return true;
              }
              break;

            case 1:
              if (c1 < 0xFF) {
                return false;
              }
              c = readChar(a, pos1, 3);
              pos1++;
              matchState = 0;
              break;

            default:
              c = 0;
              break;
          }
          // Characters that differ still match when Character.toUpperCase makes them equal.
          if (c1 != c) {
            if (Character.toUpperCase(c1) != Character.toUpperCase(c))
              return false;
          }
        }
      }
    }
    return true;
  }

  final boolean matchKey(BlobCodec currField, int pos, byte[] b,
                         int pos2, int limit, boolean caseless)
  {
    // Positions the buffer on the stored element and compares limit bytes from its start against
    // the key bytes from pos2.
    super.buffer.setPosition(getElementOffset(pos), limit);
    byte[] a = super.buffer.data;
    int pos1 = super.buffer.getEnd;
    int j;
    byte b1, b2;

    // Only variable-length columns matched caselessly use the character-aware comparison, and
    // codec format flag 4 then picks ASCII folding.
    if (currField.isVariableLength() && caseless) {
      if (scanPending) {
        reset(false);
      }
      return compareBytes((currField.formatFlags & 4) != 0,
                          a, pos1 - 1, b, pos2 - 1, limit);
    } else {
      pos1--;
      pos2--;
      for (j = limit + 1; --j > 0;) {
        b1 = a[++pos1];
        b2 = b[++pos2];
        if (b1 != b2)
          return false;
      }
    }
    return true;
  }

  // returns 0 when the row at position matches the search key, -1 otherwise
  final int searchKey(byte[] a, int position, int tagOffset)
  {
    int checksum;
    int pendingPos2 = -1;
    int pendingField = -1;
    int i;
    int totalSize = 0;
    int mdata = position;

    int pos1 = position;
    // Table-backed rows skip a header of 1 + (low 5 bits of its first byte) + 2 bytes before the
    // first column.
    if (tableBacked) {
      pos1 += 1 + (a[pos1] & 0x1f) + 2;
    }
    int ordinal = 0;
    int location = 0;
    for (int row = 0; row < super.keyOrder.length; row++) {
      int col = super.keyOrder[row];
      BlobCodec currField = keyElements[col + dataOrdinal];
      if (col > 0) {
        // For a jump of more than 7 columns, the segment table stored before tagOffset gives a
        // group's start: 2 bytes per group of 8. Example: col 19 from ordinal 0 sets ordinal 16,
        // reads the big-endian short at tagOffset - 4, adds the row start, then steps over columns
        // 16 to 18.
        if (tableBacked && col > 7 && col > ordinal + 7) {
          ordinal = col & ~7;
          i = tagOffset - (ordinal >> 2);
          pos1 = ((a[i] & 0xFF) << 8);
          pos1 |= (a[i + 1] & 0xFF);
          pos1 += mdata;
        }
        while (ordinal < col) {
          pos1 += keyElements[ordinal + dataOrdinal].getEncodedLength(a, pos1);
          ordinal++;
        }
      }
      checksum = col + dataOrdinal;
      int b1 = currField.peekByte(a, pos1);
      // The header byte must match the codec's tag exactly or in bits 0x78; the pendingIndex
      // column skips this check.
      if (currField.tagByte != b1
        && currField.keyIndex != super.pendingIndex)
      {
        if (currField.tagByte != (b1 & 0x78))
          return -1;
      }
      if ((b1 & 0x78) == 8) {
        int length = Packer.getBlobLength(a, pos1);
        // A different blob length is accepted only on the pendingIndex column and only when the
        // stored value is longer.
        if (length != currField.remaining) {
          if (currField.keyIndex != super.pendingIndex)
            return -1;
          if (length < currField.remaining)
            return -1;
        }
        if (pendingField == -1) {
          pendingField = row;
          pendingPos2 = pos1;
        }
      } else {
        int length = currField.remaining;
        int totalLen = length;
        int pos = currField.dataStart - 1;
        byte[] b = currField.buffer;
        int start;
        int b2;
        // The stored length and data start depend on the header byte: 16 reads an unsigned short,
        // 0 and 144 use the key length, anything else uses the byte's low 5 bits.
        if (b1 == 16) {
          length = Packer.unpackUnsignedShort(a, pos1);
          start = pos1 + 3 - 1;
        } else if (b1 == 0) {
          length = totalLen;
          start = pos1;
        } else if (b1 == 144) {
          length = totalLen;
          start = pos1 - 1;
        } else {
          length = a[pos1] & 0x1f;
          start = pos1;
        }
        if (currField.isVariableLength()) {
          // A longer stored value is allowed only on the pendingIndex column, where the key then
          // matches as a prefix.
          if (length != totalLen) {
            if (currField.keyIndex != super.pendingIndex || totalLen > length) {
              return -1;
            }
          }
          i = totalLen + 1;
          // With dirty set, reset(true) restarts the character state before the character-aware
          // comparison against the key packed in rowBytes.
          if (currField.isVariableLength() && dirty) {
            if (reset(true)) {
              if (!compareBytes((currField.formatFlags & 4) != 0,
                                a, start, super.rowBytes, pos, totalLen))
              {
                return -1;
              }
            }
          } else {
            while (--i > 0) {
              b1 = a[++start];
              b2 = super.rowBytes[++pos];
              if (b1 != b2)
                return -1;
            }
          }
        } else {
          // Fixed-length columns must have exactly the key's length and are compared bytewise
          // against the codec's own buffer.
          if (length != totalLen)
            return -1;
          i = totalLen + 1;
          while (--i > 0) {
            b1 = a[++start];
            b2 = b[++pos];
            if (b1 != b2)
              return -1;
          }
        }
      }
    }
    if (pendingField != -1) {
      int pos = pendingPos2;
      // The row id is read once from the row start and used for every deferred column that is not
      // a header-12 value.
      long rowId = readRowKey(a, mdata);
      int row = super.keyOrder[pendingField];
      for (int k = pendingField; k < super.keyOrder.length; k++) {
        int col = super.keyOrder[k];
        BlobCodec currField = keyElements[col + dataOrdinal];
        if (k > pendingField) {
          if (tableBacked && col > 7 && col > row + 7) {
            row = col & ~7;
            i = tagOffset - (row >> 2);
            pos = ((a[i] & 0xFF) << 8);
            pos |= (a[i + 1] & 0xFF);
            pos += mdata;
          }
          while (row < col) {
            pos += keyElements[row + dataOrdinal].getEncodedLength(a, pos);
            row++;
          }
        }
        checksum = col + dataOrdinal;
        int b1 = a[pos];
        // Only columns whose header has bit 8 set go to the row cache: header 12 passes its
        // unpacked value with column index -1, others the row id and absolute column; a false
        // result rejects the row.
        if ((b1 & 8) == 8) {
          long value;
          int columnIndex;
          if (b1 == 12) {
            value = Packer.unpackBlobValue(a, pos);
            columnIndex = -1;
          } else {
            value = rowId;
            columnIndex = checksum;
          }
          if (!rowCache.writeChunks(currField, currField.buffer,
                                  currField.dataStart, currField.remaining,
                                  value, columnIndex, dirty))
          {
            return -1;
          }
        }
      }
    }

    return 0;
  }

  /**
   * Compares rowBytes from start with b, stopping at the key prefix end. Returns 2 when this
   * side's unsigned byte is greater, 257 when smaller, 768 when equal up to a prefix that was cut
   * short while counter < keyCount, otherwise 513. Example: {1,5} against {1,3} returns 2 with
   * cursorPosition 1.
   */
  final int compareRowPrefix(int start, byte[] b, int offset, int length)
  {
    int j;

    // resultLength keeps the previous cursorPosition; cursorPosition becomes the index of the
    // first difference or of the last byte compared.
    resultLength = cursorPosition;
    byte[] a = super.rowBytes;
    j = start;
    int pos2 = offset;
    int limit = start + length;
    if (limit > super.offset)
      limit = super.offset;
    while (j < limit) {
      if (a[j] != b[pos2]) {
        cursorPosition = j;
        if ((a[j] & 0xFF) - (b[pos2] & 0xFF) > 0)
          return 2;
        return 257;
      }
      j++;
      pos2++;
    }
    cursorPosition = j;
    if (start + length > super.offset && super.counter < keyCount)
      return 768;
    return 513;
  }

  final int compareToKey(RowSource source)
  {
    // When the bytes already matched reach source.flags, only the source's stored range from there
    // is compared; otherwise the whole source is compared from 0 using its copyToBuffer result.
    if (cursorPosition >= source.flags) {
      return compareRowPrefix(source.flags, source.data, source.dataStart, source.size);
    } else {
      return compareRowPrefix(0, source.copyToBuffer(), 0, source.getLength());
    }
  }

  final void resetPosition()
  {
    // Clears the remembered prefix so the next compareToKey starts from 0.
    resultLength = cursorPosition = 0;
  }

  final void setRowKey(long value)
  {
    // The key becomes a single column: the long packed in reversible ASCII form from byte 0.
    super.position = Packer.packAsciiLongReversible(super.rowBytes, 0, value);
    offset = super.position;
    super.counter = 1;
  }

  /**
   * Copies the source row's columns, in colorder, into this key's first columns using the
   * positions the source codecs recorded in columnIndex, then appends the source row's header.
   */
  final void copyKeyColumns(CursorWrapper sourceRow, int[] colorder)
  {
    int partialSize = 0;
    int i;
    byte temp[] = sourceRow.rowBytes;

    super.counter = colorder.length;
    super.position = 0;

    for (i = 0; i < super.counter; i++) {
      int col = colorder[i];
      BlobCodec currField = sourceRow.keyElements[col + sourceRow.dataOrdinal];
      super.position += keyElements[i].copyField(currField,
      	temp, partialSize + currField.columnIndex,
        true, super.rowBytes, super.position);
    }
    // When another prefix column fits, 4 bytes are reserved and counted as a column.
    if (super.counter + 1 < keyCount) {
      super.counter++;
      super.position += 4;
    }
    offset = super.position;
    // The header is (low 5 bits of its first byte) + 1 bytes; after it one more byte repeats the
    // header's first byte. Example: low bits 3 append 5 bytes.
    partialSize = (temp[0] & 0x1f) + 1;
    System.arraycopy(temp, 0, super.rowBytes, super.position, partialSize);
    super.rowBytes[super.position + partialSize] = super.rowBytes[super.position];
    super.position += partialSize + 1;
    if (super.counter < keyCount) {
      super.counter++;
      offset = super.position;
    }
  }

  final void copyRowData(CursorWrapper srcKey)
  {
    // Takes over srcKey's position, offset and counter with its bytes, so this rowBytes must hold
    // srcKey.position bytes.
    super.position = srcKey.position;
    offset = srcKey.offset;
    super.counter = srcKey.counter;
    System.arraycopy(srcKey.rowBytes, 0, super.rowBytes, 0, super.position);
  }

  final void packKeyColumns(CursorWrapper sourceRow, int[] colorder)
  {
    super.position = writeMergedRow(sourceRow, colorder, colorder.length, 0, true,
                                    super.rowBytes, 0);
    // The whole merged row counts as key prefix.
    offset = super.position;
  }

  final void appendBytes(byte[] value, int start, int length, int rowTailSize)
  {
    System.arraycopy(value, start, super.rowBytes, super.position, length);
    // position moves by rowTailSize rather than length, so bytes past the copied length up to
    // rowTailSize are left as they were.
    super.position += rowTailSize;
  }

  final void advance(int delta)
  {
    super.position += delta;
  }

  final void flushPending()
  {
  }

  // pack a value into the key buffer at the given column
  final void writeColumn(int ordinal, Variant value)
  {
    // The column's offset is the sum of encoded lengths of every earlier element, including those
    // before dataOrdinal; position and offset are not changed.
    int offset = 0;
    int c2 = ordinal + dataOrdinal;
    for (int j = 0; j < c2; j++) {
      offset += keyElements[j].getEncodedLength(super.rowBytes, offset);
    }
    keyElements[c2].packField(super.rowBytes, offset, value);
  }

  final int writeKeyColumn(int i, byte[] bytes, int pos, Variant value)
  {
    // Returns the bytes written.
    return keyElements[i + dataOrdinal].packField(bytes, pos, value);
  }

  // set index and value from values
  final void packKey(int[] colorder, Variant[] values)
  {
    int i;
    Variant value;

    // pack key

    super.keyOrder = super.keyOrder;
    super.position = 0;
    super.counter = 0;
    // Values are looked up by column number through colorder while codecs are taken by key
    // position. Only the first keyCount columns raise counter and offset. Example: keyCount 2 and
    // three columns leave counter 2, offset at the end of the second column and position at the
    // end of the third.
    for (i = 0; i < colorder.length; i++) {
      value = values[colorder[i]];
      BlobCodec currField = keyElements[i + dataOrdinal];
      currField.columnIndex = super.position;
      super.position += currField.packField(super.rowBytes,
                                            super.position, value);
      if (i < keyCount) {
        super.counter++;
        offset = super.position;
      }
    }
  }

  // set index and value from values
  final void packKeyFully(int[] colorder, Variant[] values, int count, boolean key)
  {
    try {
      // ready is true only while packing, and the finally block clears it even if a codec throws.
      super.ready = true;
      int i, c1;
      Variant value;

      // pack key

      super.keyOrder = colorder;
      super.position = 0;
      super.counter = 0;
      for (i = 0; i < count; i++) {
        // Unlike packKey, values are taken by position i and codecs by column number, and only
        // columns numbered below keyCount count toward the prefix.
        c1 = colorder[i];
        value = values[i];
        BlobCodec currField = keyElements[c1 + dataOrdinal];
        currField.columnIndex = super.position;
        // Packed for a search: the codec also keeps the value's header for searchKey.
        super.position += currField.unpackField(super.rowBytes, super.position, value);
        if (c1 < keyCount) {
          super.counter++;
          offset = super.position;
        }
      }
    } finally {
      super.ready = false;
    }
  }

  final void packRowKey(long streamPos, Variant[] values, int count)
  {
    // streamed and streamPosition are set only for the duration of writeVariants.
    streamed = true;
    streamPosition = streamPos;
    writeVariants(values, 0, count);
    streamed = false;
  }

  final void packRowKeyWithTag(long streamPos, short tag, Variant[] values)
  {
    packLongAt(streamPos, 0);
    // The tag is packed as a short at offset and the values start 2 bytes after it.
    Packer.packShort(super.rowBytes, offset, tag);
    streamed = true;
    streamPosition = streamPos;
    writeVariants(values, offset + 2, values.length);
    streamed = false;
  }

  final void writeKeyValue(int ordinal, Variant value)
  {
    // Decodes the column at its current element offset into value.
    keyElements[ordinal + dataOrdinal].unpackField(
      getElementOffset(ordinal + dataOrdinal), value);
  }

  final void updateKeyValue(int ordinal, Variant value)
  {
    BlobCodec currField = keyElements[ordinal + dataOrdinal];
    // Decodes from the columnIndex recorded when the key was packed, without recomputing the
    // column's position.
    currField.unpackField(currField.columnIndex, value);
  }

  // pack field rather than read it
  final void writeKeyElement(BlobCodec currField, Variant value)
  {
    currField.packField(super.buffer.data,
                        super.buffer.getEnd,
                        value);
  }

  final BlobCodec selectKeyColumn(int ordinal)
  {
    BlobCodec retval = keyElements[ordinal + dataOrdinal];
    // Moves the buffer to the position the codec recorded and returns that codec.
    super.buffer.setPosition(retval.columnIndex, 0);
    return retval;
  }

  // print the key columns; all of them when entireKey is set
  final void dump(PrintStream out, boolean entireKey)
  {
    Variant value = new Variant();
    int rp = 0;
    String line = "";
    int i = 0;

    // At least one column is printed, each followed by ':'. Printing goes on while columns remain
    // and either entireKey is set, no variable fields exist, or the column is inside keyCount.
    // Example: five codecs, keyCount 2, variable fields, entireKey false prints two.
    do {
      rp += keyElements[i].unpackField(rp, value);
      out.print(String.valueOf(String.valueOf(value.toString())).concat(":"));
    } while (++i < keyElements.length && (entireKey || !hasVariableFields || i < keyCount));
    out.println("");
  }

  // describe the key columns; all of them when entireKey is set
  final String describe(boolean entireKey)
  {
    Variant value = new Variant();
    int rp = 0;
    String line = "";
    int i = 0;

    // Same stopping rule as dump, but each value is preceded by ':'.
    do {
      rp += keyElements[i].unpackField(rp, value);
      line = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(line)))).append(":").append(value.toString())));
    } while (++i < keyElements.length && (entireKey || !hasVariableFields || i < keyCount));
    return line;
  }

  // true when fewer than all prefix columns are packed
  final boolean isPartial()
  {
    return super.counter < keyCount;
  }

  final int getLength()
  {
    return super.position;
  }

  final boolean hasData()
  {
    return super.position != 0;
  }

  public boolean isTemp()
  {
    // Bit 4 of the table's navigation view flags marks the temporary state.
    return (((Cursor) table.navView).flags & 4) != 0;
  }

  final void clearData()
  {
    super.position = offset = 0;
  }

  final int copyRowTo(byte[] b, int start)
  {
    // Copies the current row's tag, the buffer's extra bytes plus 2, and returns that count.
    int result = super.buffer.getExtra() + 2;
    for (int i = 0; i < result; i++) {
      b[start + i] = super.buffer.data[super.buffer.getEnd + i];
    }
    return result;
  }

  private final long readRowKey(byte[] b, int pos)
  {
    int i;

    // Table-backed rows hold the key as an ASCII long at pos; formats -16377 and -16381 read key
    // slot 0 and ignore b and pos; format 0 skips fieldCount columns and reads a long from the
    // next codec; any other case returns 0.
    if (tableBacked) {
      return Packer.unpackAsciiLong(b, pos);
    } else if (super.formatCode == -16377 || super.formatCode == -16381) {
      // An index entry ends with the row's key (Cursor.readLongValue).
      return readLongValue(0);
    } else if (super.formatCode == 0) {
      if (super.fieldCount > 0) {
        for (i = 0; i < super.fieldCount; i++) {
          pos += keyElements[i].getEncodedLength(b, pos);
        }
        return keyElements[i].getLongValue(pos);
      }
    }
    return 0;
  }

  final void writeRowTag(short tag)
  {
    // The tag follows a header of (low 5 bits of byte 0) + 1 bytes. Example: low bits 5 put the
    // tag at bytes 6 and 7.
    int offset = 1 + (super.rowBytes[0] & 0x1f);
    Packer.packShort(super.rowBytes, offset, tag);
  }

  final short readRowTag()
  {
    int offset = 1 + (super.rowBytes[0] & 0x1f);
    return Packer.unpackShort(super.rowBytes, offset);
  }

  final void writeTagged(ContextHolder buffer, LockRequest logger, short tag)
  {
    int offset = super.buffer.getExtra() + super.buffer.getEnd;
    // The change is logged through the table before it is packed, and only when a context holder
    // is given.
    if (buffer != null) {
      buffer.table.logUpdateShort(logger, offset, tag);
    }
    Packer.packShort(super.buffer.data, offset, tag);
  }

  final short readTag()
  {
    int offset = super.buffer.getExtra();
    return Packer.unpackShort(super.buffer.data,
                              super.buffer.getEnd + offset);
  }

  public final void add(RowVariant[] row)
  {
    // The row is inserted with tag 8, then an update is begun on this cursor.
    table.insertRow(row, (short) 8);
    table.beginUpdate(this);
  }

  public final void add(boolean appended)
  {
    newGen();
    table.beginInsert(this, appended);
  }

  public final void add()
  {
    newGen();
    table.beginInsert(this, true);
  }

  public long getThisInternalRow(int columnId)
  {
    // columnId is not used; the key is read from the start of the current buffer row.
    super.buffer.getExtra();
    return readRowKey(super.buffer.data,
                      super.buffer.getEnd);
  }

  public final int getRowCount()
  {
    return table.getRowCount();
  }

  public void goToInternalRow(long key)
  {
    newGen();
    table.ensurePosition(key);
  }

  public final boolean findPosition(int key)
  {
    newGen();
    // Seeks only when the row number is below the table's row count.
    if (key < table.getRowCount()) {
      table.seekRow(key);
      return true;
    }
    return false;
  }

  public final boolean prior()
  {
    int i;
    newGen();
    // Moves to the row before the table's current one; at row 0 nothing moves and false is
    // returned.
    if ((i = table.currentRow - 1) > -1) {
      findPosition(i);
      return true;
    } else
      return false;
  }

  public final boolean next()
  {
    newGen();
    return table.hasNextRow();
  }

  public final boolean first()
  {
    // With a non-zero row offset this seeks row 0; otherwise the current row is refreshed and the
    // result reports whether the table has any rows.
    if (table.getRowOffset() != 0) {
      return findPosition(0);
    } else {
      table.refreshRowCursor(table.currentRow);
      return table.getRowCount() > 0;
    }
  }

  private final void init()
  {
    allocateBuffer();
  }

  CursorWrapper(CursorWrapper master, RecordBuffer buffer)
  {
    // A copy shares the master's table and starts one segment generation above it.
    initFrom(master, buffer);
    table = master.table;
    init();
    segGen = master.segGen + 1;
  }

  CursorWrapper(RowSetImpl table, int formatCode, int dataOrdinal,
                BlobCodec[] keyFields, int fieldCount,
                RowSource rowBuffer,
                int hitCount, StreamWriter cache,
                StringEncoder converter, StringDecoder original,
                int rowSize,
                int codeChanged)
  {
    // Codecs, formats and caches are set up first; the table is assigned before init allocates the
    // buffer.
    initialize(formatCode, dataOrdinal, keyFields, fieldCount, rowBuffer,
               hitCount, cache, converter, original, rowSize, codeChanged);
    this.table = table;
    init();
  }

  DataStoreConnection connection;
  StorageDataSet dataSet;
  RowSetImpl table;
  RowSlot buffer2;
  int columnCount;
  int offset2;
  int keyOrdinal;
  /**
   * Read and written only through resetCounter, getCounter and setCounter.
   */
  private int bookmark;
  /**
   * cursorPosition as it stood before the latest compareRowPrefix.
   */
  int resultLength;

  // last compared position in rowBytes
  int cursorPosition;

  /**
   * Set by setMatchMode (mode bit 8): variable-length columns are matched character-aware.
   */
  boolean dirty;
  /**
   * Update mode of the batch started by beginRowEdit.
   */
  int batchSize;
  /**
   * Block bytes still to be written to the page, and their length (0 when none).
   */
  byte[] pendingBlock;
  int pendingLength;
  /**
   * Set while a loader hands out its own counter values to the rows it writes.
   */
  boolean useCounter;

}
