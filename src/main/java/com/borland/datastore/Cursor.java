package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;

/**
 * Base class for datastore cursors over row data.
 */
public abstract class Cursor
{
  int index; // index number of this cursor
  public BlobCodec[] keyElements;
  RowVariant[] rowVariants;
  protected Cursor next;
  RecordBuffer buffer; // buffer containing row data
  StreamWriter rowCache; // cache for associated rows
  StringDecoder decoder; // deserializer for variant field data
  StringEncoder encoder; // serializer for variant field data
  public int segGen = 1; // incremented for each change in row data
  int rowSize;
  int keyCount; // number of key columns
  int keyOrder[];
  int[] segmentOffsets; // array to store segment offsets
  int fieldCount;
  boolean hasVariableFields; //does row have "extra" variable fields?
  int formatCode; // format code of store this cursor reads from
  boolean tableBacked;
  boolean cacheEnabled; // row strings are cached
  boolean ownsCache; // we own this cache
  int offset; // offset of written bytes for last row
  int estimatedRowCount = -1;
  public int baseTableIndex = -1;

  int flags;
  /**
   * Set once close has closed the cursor for good.
   */
  boolean closed;
  /**
   * Set while a key is packed: long values then stay in the codec instead of going to the row cache.
   */
  boolean ready;
  /**
   * Key element that may match partially (-1 for none).
   */
  int pendingIndex = -1;

/**
 * Zero if only one store used to build cursor;
 * otherwise, identifies position of the first store data element within the cursor.
 */
  public int dataOrdinal;

  int version;
  boolean streamed;
  long streamPosition;
  int mode;
  boolean active;
  boolean modified;

  void attachCache(StreamWriter cache)
  {
    rowCache = cache;
    cacheEnabled = true;
  }

  int getFixedRowSize()
  {
    return -1;
  }

  CursorWrapper getRowSource()
  {
    return null;
  }

  /**
   * Returns true if this cursor is cached.
   */
  public final boolean isCached()
  {
    return (flags & 0x10) != 0;
  }

  public boolean isTemp()
  {
    return (flags & 4) != 0;
  }

  public void uncache()
  {
  }

  public void cache()
  {
  }

  public boolean canReuse()
  {
    return false;
  }

  int counter; // number of used elements in write buffer

  public int getEstimatedRowSize()
  {
    // A fixed size is used only when it is positive and smaller than the declared row size;
    // otherwise the size is summed from the per-element estimates.
    int rs = getFixedRowSize();
    if (rs > 0 && rs < getRowSize())
      return rs;

    rs = 0;
    int len;
    int blkConst;
    int bound;

    // Every element counts, including those before dataOrdinal, so a multi-store cursor estimates
    // the whole row.
    for (int i = 0; i < keyElements.length; i++)
    {
        len = keyElements[i].getSize();
        // Sizes above 8 are compressed on a roughly logarithmic scale: blkConst counts the
        // doublings from 16 up to len, and bound ends at the first power of two above len.
        if (len > 8)
        {
          blkConst = 0;
          for (bound = 16; bound <= len; bound = bound << 1)
            blkConst++;
          // Worked example: len 40 gives blkConst 2 and bound 64, so 8 + 8 + ((40 - 32) >> 3) =
          // 17.
          len = 8 + (blkConst << 2) + (len - (bound >> 1) >> (blkConst + 1));
        }
        rs += len;
    }
    return rs;
  }

  public String name()
  {
    return "";
  }

  /**
   * Sets a hint for the estimated number of rows in this cursor.
   *
   * @param n the estimated number of rows for this cursor
   */
  public void setEstimatedRowCount(int n)
  {
    estimatedRowCount = n;
  }

  /**
   * Return the estimated number of rows for this cursor, as specified
   * by setEstimatedRowCount().  A negative number is returned if no prediction
   * was specified.
   *
   * @return the estimated number of rows for this cursor
   */
  public int getEstimatedRowCount()
  {
    return estimatedRowCount;
  }

  final void writeKeyPrefix(long curIndex, int pos, int hashCode)
  {
    // packLongAt sets offset to the packed length, so the short hash lands right after the packed
    // index.
    packLongAt(curIndex, pos);
    Packer.packShort(rowBytes, pos+offset, hashCode);
    // Advances past the packed index plus the two hash bytes.
    position += offset + 2;
  }

  final void packLongAt(long number, int pos)
  {
    offset = Packer.packAsciiLong(rowBytes, pos, number, true);
    counter = 1;
  }

  final int writeKeyBytes(byte[] destination, int position, int count)
  {
    for (int ix = 0; ix < count; ix++)
    {
      position += keyElements[ix].getEncodedLength(destination, position);
    }
    return position;
  }

  final void writeVariants(Variant[] variants, int start, int count)
  {
    position = start;
    // Only cursors that are not table backed count key fields here; table rows keep the counter
    // unchanged.
    if (!tableBacked)
    {
      counter = 0;
    }
    for (int ix = 0; ix < count; ix++)
    {
      Variant v = variants[ix];
      BlobCodec blob = keyElements[ix + dataOrdinal];
      blob.offset = position;
      // Table rows record the start of every eighth field from field 8 on, so a lookup can jump to
      // a group instead of scanning from the start.
      if (tableBacked && ix > 7 && (ix & 7) == 0)
      {
        segmentOffsets[ix >> 3] = position;
      }
      position += blob.packField(rowBytes, position, v);
      // offset ends at the byte just past the last key field written, marking where the key
      // portion stops.
      if (ix < keyCount)
      {
        if (!tableBacked)
        {
          ++counter;
          offset = position;
        }
      }
    }
    // Segment offsets are written only when there are at least 8 fields, which matches when
    // initialize allocates segmentOffsets.
    if (tableBacked && count > 7)
    {
      position = writeSegmentOffsets(rowBytes,position);
    }
  }

  final int writeSegmentOffsets(byte[]dest,int index)
  {
    int i = segmentOffsets.length;
    while (--i > 0)
    {
      int seg = segmentOffsets[i];
      // Only the low 16 bits are kept, so a segment start must stay below 65536.
      dest[index++] = (byte)(seg >> 8);
      dest[index++] = (byte)(seg);
    }
    return index;
  }

  public final void newGen()
  {
    // Bumping the generation invalidates every cached offset and value tagged with the older
    // segGen.
    ++segGen;
  }

  public final void getRowOffsets()
  {
    getRowOffsets(keyElements.length - dataOrdinal);
  }

  static final int GROUP_SHIFT = 2; // record offsets every 4 fields
  static final int SMALL_FIELD_LIMIT = 7 + GROUP_SHIFT;
  static final int MEDIUM_FIELD_LIMIT = SMALL_FIELD_LIMIT + GROUP_SHIFT;

  /**
   * Returns the row write buffer.
   */
  final byte[] getRowBytes()
  {
    return rowBytes;
  }

  public int copyTo(int[] ixs, Cursor dest, byte[] rowArr, int start, int maxSize)
  {
    int base = 0;
    int count = ixs.length;
    // The destination row is allocated first and writing restarts at its current position, so the
    // caller's start value is overwritten.
    dest.allocateRow(maxSize);
    start = dest.position;
    for (int ix = 0; ix < count; ix++)
    {
      int absIx = ixs[ix];
      BlobCodec blob = keyElements[absIx + dataOrdinal];
      RecordBuffer recBuf = null;
      int len;

      if (!blob.isFlagged())
      {
        recBuf = blob.rowBuffer;
        recBuf.setPosition(blob.cursor.getElementOffset(blob.keyIndex),0);
        len = blob.getEncodedLength(recBuf.data, recBuf.getEnd);
        // A blob goes through the destination cache unless both cursors share the same cache,
        // because a blob reference is only meaningful inside its own cache.
        if (blob.isCompressed(recBuf.data,recBuf.getEnd)
            && (!dest.cacheEnabled || dest.rowCache != blob.cursor.rowCache))
        {
          len = dest.rowCache.copyBlob(blob.cursor.rowCache, blob, recBuf.data, recBuf.getEnd, rowArr, start);
        }
        else if (len == 0 && blob.isEmpty())
        {
          recBuf.getExtra();
          BlobCodec decodeBlob = blob.cursor.keyElements[0];
          len = decodeBlob.getEncodedLength(recBuf.data, recBuf.getEnd);
          System.arraycopy(recBuf.data, recBuf.getEnd, rowArr, start, len);
        }
        else
        {
          System.arraycopy(recBuf.data, recBuf.getEnd, rowArr, start, len);
        }
      }
      else
      {
        // null marker
        rowArr[start] = -128;
        len = 1;
      }

      // Segment starts are recorded at the same eighth-field boundaries that writeVariants uses,
      // so both write paths produce the same layout.
      if (dest.tableBacked && ix > 7 && (ix & 7) == 0)
      {
        dest.segmentOffsets[ix >> 3] = start;
      }
      start += len;
    }
    dest.position = start;
    if (dest.tableBacked && count > 7)
    {
      dest.position = dest.writeSegmentOffsets(dest.rowBytes,dest.position);
    }
    return start - base;
  }

  public int copyRow(byte[] rowArr, int start, int maxSize)
  {
    int startPos = start;
    int end = keyElements.length;
    for (int ix = dataOrdinal; ix < end; ix++)
    {
      BlobCodec blob = keyElements[ix];
      RecordBuffer recBuf = blob.rowBuffer;

      recBuf.setPosition(blob.cursor.getElementOffset(blob.keyIndex),0);
      int len = blob.getEncodedLength(recBuf.data, recBuf.getEnd);

      // Returns -1 as soon as a field would not fit, leaving earlier fields already copied into
      // rowArr.
      if (len > maxSize)
        return -1;
      System.arraycopy(recBuf.data, recBuf.getEnd, rowArr, start, len);
      start += len;
      maxSize -= len;
    }
    return start - startPos;
  }

  public int copyTo(int ix, byte[] dstByte, int dstPos)
  {
    BlobCodec blob = keyElements[ix + dataOrdinal];

    int len = blob.bindCursorField(blob.offset);
    System.arraycopy(buffer.data, buffer.getEnd, dstByte, dstPos, len);
    return len;
  }

  final int writeMergedRow(Cursor cur1, int[] ixs, int count, int segCnt,
                           boolean packLong, byte[] dstArr, int dstPos)
  {
    // The used-element counter starts at the number of merged fields and grows as trailing parts
    // are appended.
    counter = count;
    // The source buffer is reset first so its key long is read from the start of the row.
    cur1.provideFieldBytes(0,0);
    long key = cur1.readLongValue(0);
    int f;
    for (f = 0; f < count; f++)
    {
      BlobCodec blob1 = cur1.keyElements[ixs[f] + cur1.dataOrdinal];
      BlobCodec blob = keyElements[f];

      dstPos += blob.copyField(blob1, blob1.rowBuffer.data, blob1.rowBuffer.getEnd + blob1.offset,
                       false, dstArr, dstPos);
    }
    // When key slots remain, four bytes are reserved for one more element.
    if (counter + 1 < keyCount)
    {
      ++counter;
      dstPos += 4;
    }
    // Either the source key is appended as a packed long or the remaining segment fields are
    // copied; never both.
    // The key is written reversibly, so that it can be read back from the end of the entry.
    if (packLong)
    {
      dstPos += Packer.packAsciiLongReversible(dstArr, dstPos, key);
      counter++;
    }
    else if (segCnt > 0)
    {
      counter += segCnt; // tag all segment elements as used
      BlobCodec[] srcElements = cur1.keyElements;

      // f continues from count, so this loop copies only the fields from count up to segCnt.
      while (f < segCnt)
      {
        BlobCodec blob1 = srcElements[ixs[f] + cur1.dataOrdinal];
        RecordBuffer fr = blob1.rowBuffer;
        int start = blob1.offset + fr.getEnd;

        int len = blob1.getEncodedLength(fr.data, start);
        if (!blob1.isCompressed(fr.data, start))
        {
          System.arraycopy(fr.data, start, dstArr, dstPos, len);
          dstPos += len;
        }
        else
        { // copy a long string or Binary
          if (!cacheEnabled || rowCache != blob1.cursor.rowCache)
            dstPos += rowCache.copyBlob(blob1.cursor.rowCache, blob1, fr.data, start,dstArr, dstPos);
          else
          {
            System.arraycopy(fr.data, start, dstArr, dstPos, len);
            dstPos += len;
          }
        }
        ++f;
      }
    }
    return dstPos;
  }

  public int compact(boolean force)
  {
    return -1;
  }

  public void provideFieldBytes(int startDataPos, int length)
  {
    buffer.setPosition(startDataPos, length);
  }

  protected void getRowOffsets(int count)
  {
    // Table rows begin with a two-byte header plus any extra bytes, so field data starts after
    // them.
    int pos = tableBacked? 2 + buffer.getExtra() : 0;
    for (int ix = 0; ix < count; ix++)
    {
      BlobCodec blob = keyElements[ix + dataOrdinal];
      // Every element is tagged with the current generation and the count scanned, so
      // getElementOffset can reuse these offsets until segGen changes.
      blob.offsetGen = segGen;
      blob.offsetLimit = count;
      blob.offset = pos;
      pos += blob.bindCursorField(pos);
    }
  }

  final void assignVariantOffsets(RowVariant[] rowVariants)
  {
    int pos = tableBacked? 2 + buffer.getExtra() : 0;
    for (int ix = 0; ix < rowVariants.length; ix++)
    {
      BlobCodec blob = keyElements[ix + dataOrdinal];
      blob.valueGen = segGen;
      pos += blob.unpackField(pos,rowVariants[ix]);
    }
  }

  public Variant getValue(int col)
  {
    int ix = col + dataOrdinal;
    BlobCodec blob = keyElements[ix];
    Cursor src = blob.cursor;
    RowVariant rv;
    // The cached variant is reused while its generation matches the source cursor; otherwise the
    // value is read again from its current offset.
    if (blob.valueGen == src.segGen)
    {
      rv = rowVariants[col];
    }
    else
    {
      blob.valueGen = src.segGen;
      rv = rowVariants[col];
      int off = src.getElementOffset(blob.keyIndex);
      blob.unpackField(off,rv);
    }
    return rv;
  }

  /**
   * Returns the byte offset of the element at ix within the row buffer,
   * computing and caching the offsets of the preceding elements as needed.
   */
  final int getElementOffset(int ix)
  {
    BlobCodec targetBlob = keyElements[ix];
    int offset;
    int start;
    if (tableBacked && ix > 0)
    {
      // For table rows, the scan starts at the first field of the eight-field group holding ix.
      start = (ix - dataOrdinal) & ~7;
    }
    else
    {
      start = 0;
    }

    BlobCodec blob = keyElements[start];
    boolean isValid = blob.offsetGen == segGen;
    // Offsets are recomputed when the cache belongs to an older generation or covers fewer fields
    // than ix.
    if (!isValid || blob.offsetLimit < ix)
    {
      int pos;
      if (tableBacked)
      {
        if (isValid)
        {
          start = blob.offsetLimit;
          pos = keyElements[start].offset;
        }
        else
        {
          int offset1,offset2;
          pos = 0;
          offset1 = offset2 = 0;
          buffer.setPosition(0,0);
          if (start > 0)
          {
            // Group starts are read from the two-byte offsets stored at the end of the row, the
            // same big-endian form that writeSegmentOffsets produces (read by row offset, as the
            // row may lie in two arrays).
            offset = buffer.getLength() - (start >> GROUP_SHIFT);
            pos = buffer.readByte(offset++) << 8 | buffer.readByte(offset);
            start += dataOrdinal;
          }
          else
          {
            pos = 2 + buffer.getExtra();
            start = dataOrdinal;
          }
        }
      }
      else if (isRowBuffered())
      {
        return targetBlob.offset;
      }
      else
      {
        if (isValid && blob.offsetLimit > -1)
        {
          start = blob.offsetLimit;
          pos = keyElements[start].offset;
        }
        else
        {
          start = 0;
          pos = 0;
          blob.rowBuffer.setPosition(0,0);
        }
      }
      // Walks the field lengths from the chosen start up to ix; the offsets passed and the result
      // are cached in their elements and the scan limit in the group's first element.
      for (int offset1 = start; offset1 < ix; offset1++)
      {
        BlobCodec b1 = keyElements[offset1];
        b1.offset = pos;
        pos += b1.bindCursorField(pos);
      }
      targetBlob.offset = pos;
      blob.offsetLimit = ix;
      blob.offsetGen = segGen;
    }
    return targetBlob.offset;
  }

  final int readFromStream(byte[] dstArr, int pos, int length, InputStream in)
  {
    if (streamed)
    {
      long logLength = rowCache.writeStreamBlob(streamPosition,length,in);
      // A streamed value is stored as a five-byte blob header with its length instead of inline
      // bytes; the row's key and the column find it in the blob store.
      Packer.packBlobHeader(dstArr,pos,(int)logLength);
      return 5;
    }
    else if (cacheEnabled)
      return rowCache.writeStream(dstArr,pos,in);
    return 0;
  }

  final long readLongValue(int length)
  {
    if (tableBacked)
    {
      buffer.getExtra();
      return Packer.unpackAsciiLong(buffer.data,buffer.getEnd);
    }
    else if (formatCode == -16377 ||
             formatCode == -16381)
    {
      // The row's key ends the entry, written reversibly (LongCodec): read back from its last byte.
      buffer.release();
      return Packer.unpackAsciiLongReverse(buffer.data, buffer.getEnd - 1);
    }
    else if (fieldCount > 0)
    {
      buffer.setPosition(0,0);
      int pos = 0;
      int ix;
      for (ix = 0; ix < fieldCount ; ix++)
      {
        pos += keyElements[ix].bindCursorField(pos);
      }
      // The key long follows the last fixed field, so every fieldCount length is skipped first.
      return keyElements[ix].getLongValue(pos);
    }

    // When no format rule applies, the given length is returned as the key value.
    return length;
  }

  public RowVariant getRowVariant(int n)
  {
    return rowVariants[n];
  }

  public BlobCodec getKeyElement(int n)
  {
    return keyElements[n + dataOrdinal];
  }

  final RowVariant[] getRowVariants()
  {
    return rowVariants;
  }

  final BlobCodec[] getKeyElements()
  {
    return keyElements;
  }

  IndexRef getIndexSource()
  {
    return null;
  }

  RowSetImpl getStoreSession()
  {
    return null;
  }

  final void throwNotSupported()
  {
    DataStoreException.throwStoreOperationUnsupported();
  }

  CursorWrapper unsupportedDataSet()
  {
    throwNotSupported();
    return null;
  }

  byte[] rowBytes; // start of write buffer
  int position; // current offset into write buffer

  public void close()
  {
    // Only a cache this cursor owns is closed; a shared cache stays open for the other cursors
    // using it.
    if (ownsCache && rowCache != null)
    {
      rowCache.close(true);
      rowCache = null;
    }
    closed = true;
  }

  public void dump()
  {
  }

  public void allocateRow(int size)
  {
  }

  public int[] getOrdinals(boolean allColumns, int len)
  {
    int[] ordinals = new int[len];

    for (int i = 0; i < ordinals.length; i++)
    {
      ordinals[i] = i;
    }
    return ordinals;
  }

  final Column[] makeColumnNamesUnique(Column[] columns)
  {
    if (columns.length > 1)
    {
      int len = columns.length;
      for (int ix = 0; ix < len; ix++)
      {
        Column col1 = columns[ix];
        String original = col1.getColumnName();
        String name = original;
        int altIx = 0;
        boolean tryNext = true;
        int hash;
        int targetIx = ix + 1;

        // A clashing name is renamed with an increasing numeric suffix, then the check starts
        // again from index 0 because the new name may clash with an earlier column.
        while (tryNext)
        {
          tryNext = false;
          hash = col1.getHash();
          for (int jx = targetIx; jx < len; jx++)
          {
            // The hash is compared first as a quick filter before the case-insensitive name match;
            // jx != ix keeps a column from matching itself.
            if (hash == columns[jx].getHash()
                && name.equalsIgnoreCase(columns[jx].getColumnName()) && jx != ix)
            {
              name = original + ++altIx;
              col1.setColumnName(name);
              tryNext = true;
              targetIx = 0;
              break;
            }
          }
        }
      }
    }
    return columns;
  }

  Column[] getColumnsCopy(boolean forceCalcedSet)
  {
    return makeColumnNamesUnique(cloneColumns());
  }

  public Column[] cloneColumns()
  {
    Column[] cols = getColumns();
    Column[] colsCopy = new Column[cols.length];
    for (int i = 0; i < cols.length; i++)
    {
      colsCopy[i] = (Column) cols[i].clone();
    }
    return colsCopy;
  }

  public Column[] getColumns()
  {
    throwNotSupported();
    return null;
  }

  public void add(RowVariant[] vars)
  {
    throwNotSupported();
  }

  public void add()
  {
    throwNotSupported();
  }

  public long getThisInternalRow(int navLevel)
  {
    throwNotSupported();
    return 0;
  }

  public void add(boolean allFlags)
  {
    throwNotSupported();
  }

  public int getRowCount()
  {
    throwNotSupported();
    return -1;
  }

  public void goToInternalRow(long rowId)
  {
    throwNotSupported();
  }

  public int getCurrentPosition()
  {
    throwNotSupported();
    return -1;
  }

  public boolean findPosition(int rowNum)
  {
    throwNotSupported();
    return false;
  }

  public boolean prior()
  {
    throwNotSupported();
    return false;
  }


  public boolean next()
  {
    throwNotSupported();
    return false;
  }

  public boolean first()
  {
    throwNotSupported();
    return false;
  }

  final void copyBytesIn(int start, byte[] in,int inPos, int len)
  {
    // The pre-decrement and pre-increment pair copies exactly len bytes starting at inPos.
    --inPos;
    ++len;
    position = start;
    while (--len > 0)
    {
      rowBytes[position++] = in[++inPos];
    }
    counter = keyCount;
    offset = position;
  }

  final void loadRowBytes(boolean isWriting, byte[] loadBytes,int loadPos, int eff)
  {
    if (loadBytes != rowBytes)
    {
      // System.arraycopy is used only for more than 20 bytes; shorter rows are copied in a plain
      // loop.
      if (eff > 20)
      {
        System.arraycopy(loadBytes, loadPos, rowBytes, 0, eff);
        position = eff;
      }
      else
      {
        position = 0;
        while (position < eff)
        {
          rowBytes[position++] = loadBytes[loadPos++];
        }
      }
    }
    counter = keyCount;
    if (tableBacked)
    {
      // For table rows the low five bits of the first byte give the header length, so key data
      // starts one byte after it.
      offset = 1 + (rowBytes[0] & 0x1f);
    }
    else if (!hasVariableFields
             || (!isWriting || formatCode == -16377))
    {
      offset = position;
    }
    else
    {
      offset = 0;
      // Variable rows being written locate the key end by summing the key field lengths.
      for (int ix = 0; ix < keyCount; ix++)
      {
        offset += keyElements[ix].getEncodedLength(rowBytes, offset);
      }
    }
  }

  final void loadFrom(CursorWrapper buf1, boolean isWriting)
  {
    int pos = ((Cursor) buf1).buffer.getLength();
    ((Cursor) buf1).buffer.setPosition(0, pos);
    loadRowBytes(isWriting, ((Cursor) buf1).buffer.data, ((Cursor) buf1).buffer.getEnd, pos);
  }

  final void setBuffer(RecordBuffer newbuf)
  {
    buffer = newbuf;
    int count = keyElements.length;
    for (int ix = 0; ix < count; ix++)
    {
      keyElements[ix].attachCursor(this);
    }
  }

  final RecordBuffer getBuffer()
  {
    return buffer;
  }

  final int getRowSize()
  {
    return rowSize;
  }

  final void allocateBuffer()
  {
    // One extra byte per element is allocated beyond rowSize; a table's row is led by its key
    // (up to 9 bytes) and 2-byte tag, which no element counts.
    rowBytes = new byte[rowSize + keyElements.length + (tableBacked ? 11 : 0)];
  }

  void initFrom(Cursor src, RecordBuffer buf)
  {
    initialize(src.index, src.keyCount, src.keyElements,
               src.fieldCount, buf, src.rowSize, src.rowCache,
               src.encoder, src.decoder, src.formatCode,src.dataOrdinal);
  }

  public int getColumnCount()
  {
    return getColumns().length;
  }

  final int getKeyCount()
  {
    return keyCount;
  }

  void initialize(int index, int keyCount, BlobCodec[] keyElements,
                  int fieldCount, RecordBuffer buf, int rowSize, StreamWriter rowCache,
                  StringEncoder encoder, StringDecoder decoder,
                  int formatCode, int dataOrd)
  {
    this.index = index;
    this.keyCount = keyCount;
    // Elements are cloned so cached offsets and generations in this cursor never disturb the
    // source cursor.
    this.keyElements = new BlobCodec[keyElements.length];
    for (int ix = 0; ix < keyElements.length; ix++)
    {
      this.keyElements[ix] = (BlobCodec) keyElements[ix].clone();
    }
    dataOrdinal = dataOrd;
    this.rowCache = rowCache;
    this.encoder = encoder;
    this.decoder = decoder;
    this.fieldCount = fieldCount;
    this.formatCode = formatCode;

    tableBacked = DataStore.isTableFormat(formatCode);
    // Segment offsets exist only for table rows with more than 7 fields, one slot per eight-field
    // group.
    if (tableBacked && keyElements.length - dataOrd > 7)
    {
      segmentOffsets = new int[ ( (keyElements.length - dataOrd) >> 3) + 1];
    }
    // Fields beyond the key count are variable fields.
    hasVariableFields = keyCount < keyElements.length;
    this.rowSize = rowSize;
    locked = false;
    setBuffer(buf);
  }

  void setup(BlobCodec[] keyElements, RowVariant[] rowVariants,
             RecordBuffer buf, StringEncoder encoder, StringDecoder decoder)
  {
    this.keyElements = keyElements;
    this.rowVariants = rowVariants;
    this.buffer = buf;
    this.encoder = encoder;
    this.decoder = decoder;
    setBuffer(buf);
  }

  public void init(BlobCodec[] keyElements, RowVariant[] rowVariants)
  {
    this.keyElements = keyElements;
    this.rowVariants = rowVariants;
  }

  boolean locked;
  /**
   * Returns true if the underlying row data is buffered in this cursor's
   * internal buffers.
   */
  boolean isRowBuffered()
  {
    return false;
  }

  public boolean hasDuplicates()
  {
    return true;
  }

  public boolean isMergeCursor()
  {
    return false;
  }

  /**
   * Returns true if this cursor represents a join dataview.
   */
  public boolean isJoinData()
  {
    return false;
  }

  /**
   * Returns true if this cursor represents a table.
   */
  public final boolean isTable()
  {
    return tableBacked;
  }

}
