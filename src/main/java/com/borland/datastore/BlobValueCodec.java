package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Codec for BLOB columns.  Short values are stored inline in the row,
 * longer ones are written as stream references.
 */
class BlobValueCodec extends BlobCodec
{
  byte rawBuffer[];

  int maxLength;

  BlobStreamImpl current;

  private ReadAheadInputStream readAhead;

  boolean canInline() {
    return true;
  }

///////////////// Read methods

  /**
   * Read the entire string and return.
   */
  final String readString(byte byteSet[], int position)
  {
    return readBlob(byteSet, position, false)
        .readString(cursor.decoder);
  }

  final BlobStream readBlob(byte bs[], int position,
                             boolean streaming)
  {
    current = cursor.rowCache.getBuffer(current);
    // Tag 12 values carry their own stream id and use column -1.
    if (bs[position] == 12)
    {
      current.initialize(cursor.rowCache,
                          Packer.unpackBlobValue(bs, position),
                          -1, valueLength);
    }
    else if (streaming)
    {
      // When streaming, the id is read from the start of the row buffer rather than the owner's
      // stamp.
      current.initialize(cursor.rowCache,
                          Packer.unpackAsciiLong(bs, 0),
                          keyIndex, valueLength);
    }
    else
    {
      current.initialize(cursor.rowCache, cursor.readLongValue(0),
                          keyIndex, valueLength);
    }
    return current;
  }

  final void readLength(byte abyte0[], int i) {
    valueLength = Packer.getBlobLength(abyte0, i);
  }

  int readValue(int i, Variant variant) {
    headerByte = rowBuffer.readByte(i);

    // Headers use the high bit for special values, 0x20 for a 5 bit inline length and 0x10 for a
    // 16 bit length; anything else is a BLOB header.
    if (0 != (headerByte & 0x80))
    {
      Packer.setNullState(variant, headerByte);
      i += 1;
    }
    else if ((headerByte & 0x20) == 32) {
      valueLength = (headerByte & 0x1f);
      i += 1;
    }
    else if ((headerByte & 0x10) == 16) {
      valueLength = (rowBuffer.readByte(i + 1) << 8) |
          rowBuffer.readByte(i + 2);
      i += 3;
    }
    else {
      rowBuffer.setPosition(i, 14);
      valueLength = Packer.getBlobLength(rowBuffer.data, rowBuffer.getEnd);
      i += Packer.getBlobHeaderLength(rowBuffer.data, rowBuffer.getEnd);
    }
    return i;
  }

  int unpackField(int i, Variant variant)
  {
    return 0;
  }

///////////////// Write methods

  /**
   * Writes a byte array or stream value, inline if it fits in the column,
   * otherwise as a BLOB.
   */
  final int writeStreamValue(byte abyte0[], int i, Variant variant)
  {
    if (variant.isNull()) {
      return packNull(abyte0, i, variant);
    }

    int len;
    // Byte arrays are written inline when they fit or when there is no row cache; the second case
    // truncates to maxLength.
    if (((len = variant.getStoreType()) == 18) &&
        (((len = variant.getArrayLength()) <= maxLength) || (cursor.rowCache == null)))
    {
      if (len > maxLength) {
        len = maxLength;
      }
      // Lengths above 31 do not fit in the 5 bit short form, so the 3 byte form is used; 40 bytes
      // gives 0x10, 0x00, 0x28 followed by the data.
      if (len > 31) {
        // Data is copied before the header bytes because i is advanced while the header is
        // written.
        System.arraycopy(variant.getByteArray(), 0, abyte0, i + 3, len);
        abyte0[i++] = (byte) 16;
        abyte0[i++] = (byte) (len >> 8);
        abyte0[i++] = (byte) len;
        return len + 3;
      }
      else {
        System.arraycopy(variant.getByteArray(), 0, abyte0, i + 1, len);
        abyte0[i++] = (byte) (0x20 | len);
        return len + 1;
      }
    }

    /**
     * A stream of unknown length is wrapped in a read-ahead stream so that
     * its length can be checked against the column size.
     */
    InputStream is = variant.getInputStream();
    try {
      try {
        // calling reset on a marked input stream resets its internal position
        // to the mark. if calling reset throws an IOException, then mark 
        // wasn't called on the input stream and so it should be at position 0.
        is.reset();
      } catch (IOException ex) {
      }

      if (readAhead == null) {
        // maxLength + 1 so we can tell if we exceeded max.length
        readAhead = new ReadAheadInputStream(maxLength + 1);
      }
      len = readAhead.setInputStream(is);

      // An empty stream reports -1 and is stored as a zero length inline value.
      if (len == -1) {
        len = 0;
      }

      /**
       * If the item is too large to reside on a main row and no blob stores
       * are present, truncate it.
       */
      if (cursor.rowCache == null && len > maxLength) {
        len = maxLength;
      }

      if (len > maxLength) {
        /**
         * Reuse rawBuffer when it is large enough.
         */
        if (cursor.ready)
        {
          // The buffer starts at the bytes read ahead plus what the stream reports as available and
          // grows until the stream ends.
          int allocLen = len + is.available();

          if ((rawBuffer == null) || (dataStart != 0) ||
              (rawBuffer.length < allocLen)) {
            rawBuffer = new byte[allocLen];
          }

          dataStart = 0;
          readAhead.reset();
          int total = 0;
          while (true) {
            if (total == rawBuffer.length) {
              byte grown[] = new byte[total * 2 + 1];
              System.arraycopy(rawBuffer, 0, grown, 0, total);
              rawBuffer = grown;
            }
            int n = readAhead.read(rawBuffer, total, rawBuffer.length - total);
            if (n < 0) {
              break;
            }
            total += n;
          }
          allocLen = total;
          buffer = rawBuffer;
          remaining = allocLen;

          // Long form length descriptor.
          Packer.packBlobHeader(abyte0, i, allocLen);
          // Only the 5 byte length descriptor is written into the row; the bytes stay in data for
          // later writing.
          return 5;
        }

        readAhead.reset();
        return cursor.readFromStream(abyte0, i, keyIndex, readAhead);
      }

      /**
       * If the size can be inlined, read it all in and copy it to the row
       * buffer.
       */
      if (len > 31) {
        readAhead.read(abyte0, i + 3, len);
        abyte0[i++] = (byte) 16;
        abyte0[i++] = (byte) (len >> 8);
        abyte0[i++] = (byte) len;
        return len + 3;
      }
      else {
        readAhead.read(abyte0, i + 1, len);
        abyte0[i++] = (byte) (0x20 | len);
        return len + 1;
      }
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
      return 0;
    }
  }

  /**
   * Copies a value from another codec's row data, truncating it to the
   * size of this column.
   */
  int copyField(BlobCodec source, byte buffer[], int i, boolean rws,
                byte abyte1[], int j) {
    byte byte0 = buffer[i];
    int begin = j;

    if ((byte0 & 0x20) == 32) {
      int length = byte0 & 0x1f;
      // Truncation keeps the header and the data within maxLength, so a 20 byte value into a 10
      // byte column keeps 9 bytes.
      if (maxLength > 0 && length + 1 > maxLength) {
        length = maxLength - 1;
        abyte1[j++] = (byte) ((byte0 & ~0x1f) + length);
      }
      else {
        abyte1[j++] = byte0;
      }
      System.arraycopy(buffer, i + 1, abyte1, j, length);
      if ((formatFlags & 2) != 0) {
        return compressRun(abyte1, begin, length + 1);
      }
      else {
        return length + 1;
      }
    }
    else if ((byte0 & 0x10) == 16)
    {
      int length = (((int) buffer[i + 1] & 0xff) << 8) |
          ((int) buffer[i + 2] & 0xff);
      if (maxLength > 0 && length + 3 > maxLength) {
        length = maxLength - 3;
      }
      // A truncated long value that now fits in 31 bytes is rewritten in the short form.
      if (length <= 31) {
        abyte1[j++] = (byte) (0x20 | length);
        System.arraycopy(buffer, i + 3, abyte1, j, length);
        if ((formatFlags & 2) != 0) {
          return compressRun(abyte1, begin, length + 1);
        }
        else {
          return length + 1;
        }
      }
      abyte1[j++] = byte0;
      abyte1[j++] = (byte) (length >> 8);
      abyte1[j++] = (byte) length;
      System.arraycopy(buffer, i + 3, abyte1, j, length);
      if ((formatFlags & 2) != 0) {
        return compressRun(abyte1, begin, length + 3);
      }
      else {
        return length + 3;
      }
    }

    /**
     * Fixed values are copied in place.
     */
    else if ((byte0 & 0x80) == 128) {
      abyte1[j++] = byte0;
      if ((formatFlags & 2) != 0) {
        return compressRun(abyte1, begin, 1);
      }
      else {
        return 1;
      }
    }

    /**
     * Otherwise read the value from the source stream and store it inline.
     */
    source.readLength(buffer, i);
    int length = source.valueLength;
    int th;
    // Values read from a stream are cut to fit, with 1 or 3 bytes reserved for the header.
    if (length <= 31) {
      if (length + 1 > maxLength) {
        length = maxLength - 1;
      }
      abyte1[j++] = (byte) (0x20 | length);
      th = 1;
    }
    else {
      if (length + 3 > maxLength) {
        length = maxLength - 3;
      }
      abyte1[j++] = (byte) 16;
      abyte1[j++] = (byte) (length >> 8);
      abyte1[j++] = (byte) length;
      th = 3;
    }

    BlobStream is = source.readBlob(buffer, i, rws);
    try {
      is.read(abyte1, j, length);
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }

    if ((formatFlags & 2) != 0) {
      return compressRun(abyte1, begin, length + th);
    }
    else {
      return length + th;
    }
  }

  int packField(byte bs[], int i, Variant source)
  {
    return 0;
  }

  final void setMaxLength(int len) {
    maxLength = len;
  }

  final int getMaxLength() {
    return maxLength;
  }

  int fixedSize() {
    // Worst case encoded size: 1 header byte up to 31 bytes of data, 3 above that.
    return maxLength <= 31 ? maxLength + 1 : maxLength + 3;
  }

  boolean isCompressed(byte buffer[], int i) {
    // This mask matches the BLOB header tag tested in writeFrom and skipValue.
    return (buffer[i] & 0x78) == 8;
  }

///////////////// Buffer methods

  /**
   * Encodes the value into the buffer and writes a header unless the
   * encoded value is a BLOB header.
   */
  final int unpackField(byte buffer[], int i, Variant variant)
  {
    this.buffer = buffer;
    dataStart = i;
    int size = packField(buffer, i, variant);
    tagByte = buffer[i];

    // A BLOB header already carries its own tag, so no separate header is written for it.
    if ((tagByte & 0x78) != 8) {
      parseHeader(buffer, i, size);
    }

    return size;
  }

  BlobValueCodec(int maxLength) {
    this.maxLength = maxLength;
  }
}
