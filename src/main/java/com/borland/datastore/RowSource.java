/*
 * Walks the records of one BlockBuffer in one of two layouts. Uncompressed blocks hold fixed
 * records of headerLength bytes: a four-byte link, a four-byte value and blockSize data bytes.
 * Compressed blocks hold entries of a two-byte size, a prefix-length byte when flag is set, and
 * size bytes; the shared prefix is rebuilt in buffer, so a full key is buffer[0..limit) followed
 * by data[dataStart..dataStart+size). attach or initAt must come before advance, seekTo or
 * scanRecords, and the read helpers point the inherited reader (super.data, super.getEnd) at
 * whichever array holds the wanted offset.
 */
package com.borland.datastore;

class RowSource extends RecordBuffer {

  BlockBuffer store;
  int flags;
  byte[] data;
  int headerLength;

  private int blockSize;
  private int bufferLength;

  int count;
  int size;
  int dataStart;
  private int limit;

  private int previousPos;

  private boolean compressed;

  private int end;

  int position;
  private byte[] buffer;
  private int spare;

  int getPrefixLength() {
    return dataStart;
  }

  final int getEnd() {
    return super.nextPos;
  }

  final void writeAll(CursorWrapper record) {
    record.setCounter(0);
    // Hands over the full key, prefix plus suffix, with counter 0.
    record.loadRowBytes(compressed, copyToBuffer(), 0, getLength());
  }

  final void writeWithLength(CursorWrapper record) {
    record.setCounter(readCurrentLink());
    record.keyOrdinal = readCurrentValue();
    record.loadRowBytes(compressed, copyToBuffer(), 0, getLength());
  }

  final void writeRecord(CursorWrapper record) {
    writeBytes(record, readCurrentLink(), readCurrentValue());
  }

  final void writeBytes(CursorWrapper record, int counter, int keyOrdinal) {
    record.setCounter(counter);
    record.keyOrdinal = keyOrdinal;
    // Passes only the bytes at dataStart, without the prefix held in buffer.
    record.loadRowBytes(compressed, data, dataStart, size);
  }

  final int getLength() {
    return limit + size;
  }

  final byte[] getBuffer() {
    return buffer;
  }

  final int getLimit() {
    return limit;
  }

  final byte[] copyToBuffer() {
    System.arraycopy(data, dataStart, buffer, limit, size);
    return buffer;
  }

  /**
   * Returns the length from start to a terminator: with zeroSeek, the distance to the first of two
   * zero bytes; otherwise three zeros are needed and the result is one less than the distance to
   * the first. In the prefix the check also runs across the join with the record data.
   */
  final int readValue(int start, boolean zeroSeek) {
    if (start < limit) {
      super.data = this.buffer;
      byte[] buffer = this.buffer;
      super.getEnd = start;

      // don't start at zero since we're looking for "double" zero on end
      for (int pos = start + 1; pos < limit; pos++) {
        if (buffer[pos] == 0) {
          pos++;
          if (pos < limit) {
            if (buffer[pos] == 0) {
              if (zeroSeek) {
                return pos - 1 - start;
              }
              else {
                pos++;
                if (pos < limit) {
                  if (buffer[pos] == 0) {
                    return pos - 3 - start;
                  }
                }
                else if (data[dataStart] == 0) {
                  return pos - 3 - start;
                }
              }
            }
          }
          else if (data[dataStart] == 0) {
            if (zeroSeek) {
              return pos - 1 - start;
            }
            else {
              if (data[dataStart + 1] == 0) {
                return pos - 2 - start;
              }
            }
          }
        }
      }

      // continue the scan in the record data, copying it behind the prefix
      int pos = limit - 1;
      // Suffix bytes are copied behind the prefix as they are scanned, so the reader pointed at
      // buffer sees the value contiguously; the loop has no bound, so the record data must contain
      // the terminator.
      for (int s2 = dataStart - 1; true; ) {
        byte b = data[++s2];
        buffer[++pos] = b;
        if (b == 0 && data[s2 + 1] == 0) {
          if (zeroSeek) {
            return pos - start;
          }
          b = data[++s2];
          buffer[++pos] = b;
          if (b == 0 && data[s2 + 1] == 0) {
            return pos - 2 - start;
          }
        }
      }
    }
    else {
      super.data = data;
      super.getEnd = dataStart + (start - limit);
      return scanTerminator(zeroSeek);
    }
  }

  final static int findRecordStart(byte[] data, int position) {
    --position;
    // E.g. position 100 with data[99] low five bits 3 gives 99 - 8 = 91.
    return (position - ((data[position] & 0x1f) + 1 + 4));
  }

  final void reset() {
    super.data = data;
    super.getEnd = findRecordStart(data, super.nextPos);
  }

  final void release() {
    super.data = data;
    super.getEnd = super.nextPos;
  }

  final int getExtra() {
    super.data = data;
    super.getEnd = dataStart;
    return (1 + (super.data[super.getEnd] & 0x1f));
  }

  final void setPosition(int start, int requestedSize) {
    if (start < limit) {
      super.data = buffer;
      super.getEnd = start;

      // Only the part past the prefix is copied; e.g. limit 6, start 4 and requestedSize 5 read
      // two prefix bytes and copy three data bytes into buffer[6..8].
      requestedSize -= limit - start;
      byte[] s = this.data;
      byte[] data = this.buffer;
      for (int s2 = dataStart - 1, pos = limit - 1; --requestedSize >= 0; ) {
        data[++pos] = s[++s2];
      }
    }
    else {
      super.data = data;
      super.getEnd = dataStart + (start - limit);
    }
  }

  final int readByte(int offset) {
    // Offsets below limit fall in the rebuilt prefix; the rest map into the record data.
    return offset < limit
        ? (buffer[offset] & 255)
        : (data[dataStart + (offset - limit)] & 255);
  }

  final int readPreviousLink() {
    // The first record, at or before headerEnd, has no predecessor and gives 0; otherwise this is
    // the first int of the preceding fixed record.
    return position <= store.headerEnd ? 0 : readRawLink(position - headerLength);
  }

  final int readCurrentLink() {
    return readRawLink( position );
  }

  final int readCurrentValue() {
    return readLink(position);
  }

  final void addToLink(int offset, int value) {
    // 0x1f addresses the root int directly; any other offset names a record start, whose second
    // int sits four bytes in.
    if (offset != 0x1f) {
      offset += 4; // * for link position
    }

    // The change is logged to the owner's table, when an owner is set, before the bytes change.
    ContextHolder o = ((DataStoreCursor) store.cursor).owner;
    if (o != null) {
      o.table.logIncInt(store.page, offset, value);
    }

    int i = (data[offset] & 255) << 24
        | (data[offset + 1] & 255) << 16
        | (data[offset + 2] & 255) << 8
        | (data[offset + 3] & 255);
    i += value;
    data[offset] = (byte) (i >> 24);
    data[offset + 1] = (byte) (i >> 16);
    data[offset + 2] = (byte) (i >> 8);
    data[offset + 3] = (byte) i;
  }

  final int getPosition() {
    return position;
  }

  final int readNextLink() {
    int offset = getLinkOffset();
    return readLink(offset);
  }

  final int getLinkOffset() {
    // The first record links from the root int at 0x1f, later ones from the preceding record,
    // whose second int readLink, writeLink and addToLink then address.
    return position == store.headerEnd ? 0x1f : position - headerLength;
  }

  final void writeLink(int offset, int was) {
    if (offset != 0x1f) {
      offset += 4; // * for link position
    }

    ContextHolder o = ((DataStoreCursor) store.cursor).owner;
    if (o != null) {
      o.table.logUpdateIntValue(store.page, offset, was);
    }

    data[offset] = (byte) (was >> 24);
    data[offset + 1] = (byte) (was >> 16);
    data[offset + 2] = (byte) (was >> 8);
    data[offset + 3] = (byte) was;
  }

  final int readRootLink() {
    return readLink(0x1f);
  }

  final int readLinkBeforeEnd() {
    return readLink(end - headerLength);
  }

  final int readLink(int offset) {
    // compressed blocks carry no links
    if (compressed)
      return 0;

    if (offset != 0x1f) {
      offset += 4; // * for link position
    }

    return (data[offset] & 255) << 24
        | (data[offset + 1] & 255) << 16
        | (data[offset + 2] & 255) << 8
        | (data[offset + 3] & 255);
  }

  private final int readRawLink(int offset) {
    // compressed blocks carry no links
    if (compressed)
      return 0;

    return (data[offset] & 255) << 24
        | (data[offset + 1] & 255) << 16
        | (data[offset + 2] & 255) << 8
        | (data[offset + 3] & 255);
  }

  private final String getLabel() {
    return null;
  }

  /**
   * @return false if no more rows to read from this BlockBuffer
   */
  final boolean advance() {
    if (nextPos < end)
      if (compressed) {
        previousPos = position;
        position = nextPos;
        size = ((data[nextPos++] & 255) << 8)
            | (data[nextPos++] & 255);

        // flags is the prefix length shared with the previous entry: an equal or shorter one just
        // truncates buffer, a longer one appends the previous entry's leading data bytes; e.g. 3
        // then 5 copies two bytes into buffer[3] and buffer[4]. This keeps limit equal to flags.
        if (flag) {
          int previousLimit = this.flags;
          this.flags = data[nextPos++] & 255;

          int j = dataStart;
          if (previousLimit >= this.flags) {
            limit = this.flags;
          }
          else
            for (int i = this.flags - previousLimit + 1; --i > 0; ) {
              buffer[limit++] = data[j++];
            }
        }

        dataStart = nextPos;
        nextPos += size;
        ++count;
      }
      else {
        position = nextPos;
        dataStart = nextPos + 8;
        nextPos += headerLength;
      }
    else
      return false;

    return true;
  }

  /**
   * Steps through entries like advance in the compressed layout, but compares each entry whose
   * prefix length is within record.cursorPosition and stops at the first result other than 2,
   * leaving nextPos after that entry; at the end of the block it returns 2.
   */
  final int scanRecords(CursorWrapper record) {
    byte[] data = this.data;

    int position = nextPos;
    int next = 2;

    while (end > position) {
      previousPos = this.position;
      this.position = position;
      size = ((data[position++] & 255) << 8) | (data[position++] & 255);
      if (flag) {
        int previousLimit = this.flags;
        this.flags = data[position++] & 255;
        int j = dataStart;
        if (previousLimit >= this.flags)
          this.limit = this.flags;
        else {
          for (int i = this.flags - previousLimit + 1; --i > 0; ) {
            buffer[limit++] = data[j++];
          }
        }
      }

      dataStart = position;
      position += size;
      ++count;

      if (record.cursorPosition >= this.flags) {
        next = record.compareRowPrefix(this.flags, data, dataStart, size);
        // 2 means no decision yet, keep scanning
        if (next != 2) {
          nextPos = position;
          return next;
        }
      }
    }
    nextPos = position;
    return next;
  }

  final void seekToEnd() {
    if (compressed) {
      // With variable-length entries and chained prefixes, the last entry can only be reached by
      // walking from headerEnd.
      initAt(store.headerEnd, store.dataEnd);
      while (advance()) {
      }
    }
    else {
      flags = 0;
      limit = 0;
      nextPos = end = store.dataEnd;
      // Fixed-size records put the last one headerLength bytes before dataEnd.
      position = nextPos - headerLength;
      dataStart = position + 8;
      size = blockSize;
    }
  }

  final int getPreviousPosition() {
    return compressed
            ? previousPos
            : position - headerLength;
  }

  final void seekTo(int link) {
    flags = 0;
    limit = 0;
    nextPos = link + headerLength;
    position = link;
    dataStart = link + 8;
    size = blockSize;
  }

  final void initAt(int start, int e) {
    end = e;
    nextPos = start;
    position = start;
    if (compressed) {
      // Clearing flags and limit together starts prefix reconstruction from empty.
      flags = previousPos = size = dataStart = count = 0;
    } else {
      flags = 0;
      size = blockSize;
      dataStart = 0;
    }

    limit = 0;
  }

  final void attach(BlockBuffer b, int position) {
    data = b.data;
    compressed = b.compressed;
    store = b;
    initAt(position, b.dataEnd);
  }

  RowSource(int s, int bufferLength, boolean flag) {
    this.blockSize = s;
    // Eight bytes for the link and value ints that precede each record's data.
    headerLength = s + 8;
    this.bufferLength = bufferLength;
    super.flag = flag;
    // a table's row also holds its key (up to 9 bytes) and 2-byte tag, which no column counts
    buffer = new byte[bufferLength + 11];
  }
}
