package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

import java.io.InputStream;

/**
 * Writes BLOB and stream data as segmented rows.
 */
class StreamWriter extends ColumnWriter {

  static final int UNKNOWN = -1;

  /*
   * Number of key values written for each row.
   */
  private static final int ARG_COUNT = 3;

  /*
   * Position of the data column after the key columns.
   */
  private static final int KEY_ARG_COUNT = 3;

  private static final int TYPE_NONE = 0;
  static final int TYPE_ROW = 1;
  private static final int TYPE_BLOB = 2;

  private boolean initialized;
  private long counter = -1;
  private int modCount;

  Object owner;
  RowSetImpl source;

  StreamWriter previous;
  /**
   * Stream of another store whose blobs this writer reads through, or null.
   */
  BlobStreamImpl linkedStream;
  StreamWriter next;

  final void setOwner(Object owner) {
    this.owner = owner;
  }

  final void setSource(RowSetImpl source) {
    this.source = source;
  }

  boolean matches(Event e) {
    if (properties.tableSlot == e.openCount) {
      ensureOpen();
    }
    if (rowSet != null) {
      return rowSet.tryAttach(e);
    }
    else {
      return false;
    }
  }

  /**
   * Posts the current row of the connection.
   */
  final synchronized void post(int runLength) {
    lastBlock.setLength(runLength);
    rowSet.beginInsert(lastBlock, source == null ? true : source.autoCommit);
  }

//////////////// Row writing

  final synchronized void writeRow(RowKey rowKey, int type) {
    if (!loaded) {
      ensureOpen();
    }
    // Key columns are store stamp, column number and segment or type, in the order that
    // initColumns defines.
    rowVariants[0].setLong(rowKey.rowId);
    rowVariants[1].setShort((short) rowKey.columnNo);
    rowVariants[2].setInt(type);
    lastBlock.writeVariants(rowVariants, 0, ARG_COUNT);
    lastBlock.writeTo(rowKey);
  }

///////////////// Blob writing

  /**
   * Writes the key row for a BlobRef and records where it was stored.
   */
  final synchronized boolean writeRowData(BlobStreamImpl ref, int i) {
    if (!loaded) {
      ensureOpen();
    }
    modCount++;
    rowVariants[0].setLong(ref.blockNumber);
    rowVariants[1].setShort((short) ref.blockIndex);
    rowVariants[2].setInt(i);
    firstBlock.writeVariants(rowVariants, 0, ARG_COUNT);
    // 513 is the only insert result treated as success; any other result leaves the ref unchanged.
    if (rowSet.findInView(firstBlock) != 513) {
      return false;
    }
    else {
      firstBlock.writeBlob(ARG_COUNT, ref, i);
      // The ref records where its key row landed so the BLOB can be found later without a search.
      ref.dbId = rowSet.generation;
      ref.rowId = rowSet.pageBuffer.rowId;
      return true;
    }
  }

  final synchronized boolean writeChunks(BlobCodec qccodec, byte abyte0[],
                                         int pos, int length, long stamp, int column, boolean testNull)
  {
    if (!loaded) {
      ensureOpen();
    }
    rowVariants[0].setLong(stamp);
    rowVariants[1].setShort((short) column);
    rowVariants[3].setAssignedNull();
    int segment = -1;
    int count;
    // Each segment gets a new key row; segment numbers start at 0 and chunks are at most chunkSize
    // bytes, so 10 000 bytes with a chunkSize of 4096 make segments 0, 1 and 2.
    for (int end = pos + length; end > pos; pos += count) {
      rowVariants[2].setInt(++segment);
      lastBlock.writeVariants(rowVariants, 0, ARG_COUNT);
      if (rowSet.findInView(lastBlock) != 513) {
        return false;
      }
      lastBlock.newGen();
      count = end - pos;
      if (count > position) {
        count = position;
      }
      if (!lastBlock.matchKey(qccodec, KEY_ARG_COUNT, abyte0, pos,
                                count, testNull)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes the key of a BLOB header row unless the linked stream's session
   * is closed.
   */
  private final void writeBlobHeader(long stamp, int column, int length)
  {
    // Headers are skipped when a linked stream's session is closed.
    if (linkedStream == null || linkedStream.connection.isOpen()) {
      rowVariants[0].setLong(stamp);
      rowVariants[1].setShort((short) column);
      // The last argument tells the connection whether the value is too long to stay inline.
      rowSet.writeRows(rowVariants, 2, length > position);
    }
  }

  /**
   * Called externally to write a stream header.
   */
  final void writeBlobRef(long stamp, int column, int length) {
    if (!loaded) {
      ensureOpen();
    }
    writeBlobHeader(stamp, column, length);
  }

  /**
   * Inserts the key of the first segment of a stream and reports whether
   * it was there already, that is whether the insert did not return 513.
   */
  private final boolean isBlobPresent(long code, int length)
  {
    if (!loaded) {
      ensureOpen();
    }
    rowVariants[0].setLong(code);
    rowVariants[1].setShort((short) length);
    rowVariants[2].setInt(0);
    lastBlock.writeVariants(rowVariants, 0, ARG_COUNT);
    return rowSet.findInView(lastBlock) != 513;
  }

  final int encodeBlobRef(byte abyte0[], int i, long id, int j) {
    int k = 5;
    Packer.packBlobHeader(abyte0, i, j);
    // The tag byte is written after packBlobHeader so that it overwrites the first byte of the
    // packed length header.
    abyte0[i] = (byte) 0xc;
    // Five bytes of header precede the ASCII encoded id; the returned size covers both.
    k += Packer.packAsciiLong(abyte0, i + 5, id, true);
    return k;
  }

  final int writeStream(byte abyte0[], int i, InputStream inputstream) {
    long id = nextId();
    int j = writeStreamBlob(id, UNKNOWN, inputstream);
    return encodeBlobRef(abyte0, i, id, j);
  }

  final long nextId() {
    // Without a source, ids come from a local counter that starts at -1, so the first id is 0.
    if (source == null) {
      synchronized (this) {
        return ++counter;
      }
    }
    return source.nextSequence();
  }

  final int copyBlob(StreamWriter stream, BlobCodec codec, byte abyte1[],
                     int offset, byte abyte2[], int i)
  {
    if (!loaded) {
      ensureOpen();
    }

    // Get the info. to create a BlobRef.
    byte byte0 = abyte1[offset];
    int count = Packer.getBlobLength(abyte1, offset);
    BlobStreamImpl ref = getBuffer(null);

    // Tag 12 marks a reference that carries its own stream id; the column is then unknown.
    if (byte0 == 12) {
      ref.initialize(stream, Packer.unpackBlobValue(abyte1, offset),
                 UNKNOWN, count);
    }
    else {
      ref.initialize(stream, codec.cursor.readLongValue(0), codec.keyIndex, count);
    }
    return writeStream(abyte2, i, ref);
  }

  /**
   * Write a stream reference with a known ID.
   */
  final void writeBlob(byte abyte0[], int i, long stamp, int column,
                       int length)
  {
    if (!loaded) {
      ensureOpen();
    }

    if (next != null) {
      // For tag 12 the id stored in the value replaces the stamp and column.
      if (abyte0[i] == 12) {
        stamp = Packer.unpackBlobValue(abyte0, i);
        column = UNKNOWN;
      }
      // The BLOB is copied to the next writer in the chain only when it is not already there.
      if (!next.isBlobPresent(stamp, column)) {
        BlobStreamImpl ref = getBuffer(null);
        ref.initialize(this, stamp, column, length);
        next.writeStreamBlob(stamp, column, ref);
      }
    }

    writeBlobHeader(stamp, column, length);
  }

  /**
   * Returns the given BlobRef if it can be reused, or a new one otherwise.
   */
  final BlobStreamImpl getBuffer(BlobStreamImpl ref) {
    if (linkedStream != null && !initialized) {
      // When linked and not initialized, a ref from another store is never reused; a linked input
      // stream is made instead.
      return ref == null || ref.connection.store != linkedStream.connection.store ?
          new DataStoreInputStream(linkedStream) : ref;
    }
    else {
      return ref == null ? new BlobStreamImpl() : ref;
    }
  }

  /**
   * Writes a stream in segments.  Returns the number of bytes that were
   * read from the stream.
   */
  final synchronized int writeStreamBlob(long stamp, int column,
                                          InputStream input) {
    if (!loaded) {
      ensureOpen();
    }
    int count = 0;
    rowVariants[0].setLong(stamp);
    rowVariants[1].setShort((short) column);
    rowVariants[3].setInputStream(input);

    int total = 0;
    int segment = -1;
    while (true) {
      rowVariants[2].setInt(++segment);

      /*
       * If other rows were written meanwhile, set the key values again.
       */
      int mc = modCount;
      // setValues may write other rows and bump modCount, which can change the shared variants.
      lastBlock.writeVariants(rowVariants, 0, rowVariants.length);
      if (mc != modCount) {
        rowVariants[0].setLong(stamp);
        rowVariants[1].setShort((short) column);
        rowVariants[3].setInputStream(input);
      }

      // An empty read ends the loop; the returned count is the total bytes read, not the number of
      // segments.
      if (((TailCodec) lastBlock.keyElements[KEY_ARG_COUNT]).bytesRead < 1) {
        rowVariants[3].setInputStream(null);
        return count;
      }

      count += ((TailCodec) lastBlock.keyElements[KEY_ARG_COUNT]).bytesRead;
      total += position;
      rowSet.beginInsert(lastBlock,
                      source == null ? true : source.autoCommit);
    }
  }

//////////////// Setup

  void bindOwner(TableOwner log) {
    // Three key columns plus one data column.
    rowVariants = new RowVariant[KEY_ARG_COUNT + 1];
    rowVariants[0] = new RowVariant(5);
    rowVariants[1] = new RowVariant(3);
    rowVariants[2] = new RowVariant(4);
    rowVariants[3] = new RowVariant();
  }

  static final StreamProperties createProperties(TableOwner log,
                                                       int flags,
                                                       String profile,
                                                       int position,
                                                       int rowId,
                                                       int timeStamp,
                                                       int chunkCount)
  {
    StreamProperties props =
        new StreamProperties(log, profile,
                             -16383, flags | 8,
                             position, 0, null, -1,
                             rowId, timeStamp, null, 0L, chunkCount);

    /*
     * One codec for each key column plus one for the data.
     */
    BlobCodec columns[] = new BlobCodec[KEY_ARG_COUNT + 1];
    columns[0] = new AsciiLongCodec();
    columns[1] = new LongColumn();
    columns[2] = new IntColumn();

    int length = DataStore.getRowLength(
        log.getConfig(), true);

    /*
     * The data column gets the row length left over after the key columns.
     */
    for (int i = -1; ++i < columns.length - 1; ) {
      length -= columns[i].fixedSize();
    }
    columns[KEY_ARG_COUNT] = new TailCodec(length);

    props.columns = columns;
    props.fixedColumnCount = 3;
    props.dataLength = length;

    return props;
  }

  StreamWriter(StreamProperties streamProperties,
               ContextHolder context, boolean initialized) {
    super(streamProperties, context);
    this.initialized = initialized;
  }
}
