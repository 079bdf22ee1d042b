/*
 * Stores Java objects as serialized bytes, inline in the row or, once longer than maxLength, in
 * blob storage. unpackField reads the header through readValue: the high bit marks null, a 0x8
 * header class means a blob exposed as an input stream, and anything else is inline bytes handed
 * to the variant. packField serializes in memory when there is no blob store or the cursor is
 * ready, and otherwise streams the object through a BlobOutputStream kept for reuse.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class SerializableType
    extends BlobValueCodec {
  private Class valueClass;
  byte[] buffer;
  BlobOutputStream blobStream;

  /**
   * Returns the number of row bytes consumed from offset: the header alone for a blob, the header
   * plus valueLength for inline bytes.
   */
  int unpackField(int offset, Variant var) {
    int start = offset;
    int size = readValue(offset, var);
    if ( (headerByte & 0x80) != 0) {
      return 1; // null value
    }

    if ( (headerByte & 0x78) == 0x8) {
      BlobStreamImpl blob = cursor.rowCache.getBuffer( (BlobStreamImpl) null);

      // Header 0xc takes the blob address from the row buffer; other blob headers read it through
      // the cursor using keyIndex.
      if (headerByte == 0xc) {
        blob.initialize( cursor.rowCache,
                    Packer.unpackBlobValue(rowBuffer.data, rowBuffer.getEnd), -1, valueLength);
      }
      else {
        blob.initialize( cursor.rowCache,
                    cursor.readLongValue(0), keyIndex, valueLength);
      }
      var.setInputStream(blob);
    }
    else {
      rowBuffer.setPosition(size, valueLength);
      // A new array is allocated for each inline value read.
      buffer = new byte[valueLength];
      System.arraycopy(rowBuffer.data, rowBuffer.getEnd,
                       buffer, 0, buffer.length);
      var.setObject(buffer, buffer.length);
      size += valueLength;
    }
    return size - start;
  }

  int packField(byte[] buf, int pos, Variant var) {
    // A variant not set as an object is written as stream data instead of being serialized.
    if (!var.isSetAsObject()) {
      return writeStreamValue(buf, pos, var);
    }

    if (var.isNull()) {
      return packNull(buf, pos, var);
    }
    try {
      Object o = var.getObject();

      // The comparison is exact, so a subclass of valueClass also goes to invalidClass; a null
      // valueClass accepts any class.
      if (valueClass != null && o != null &&
          o.getClass() !=
          valueClass) {
        DataSetException.invalidClass(valueClass);
      }

      byte[] value = null;
      int len = 0;

      // without a blob store, serialize in memory; it must fit the inline limit.
      if (cursor.rowCache == null) {
        value = serialize(o);
        len = value.length;

        // Without a blob store, anything over the inline limit cannot be stored.
        if (len > maxLength) {
          throw new IOException("Serialized value exceeds the inline limit");
        }
      }
      else if ( cursor.ready
          || ( cursor.rowCache == null)) {
        value = serialize(o);
        len = value.length;
      }
      else {
        // Created once with maxLength and reopened on the cursor for each pack.
        if (blobStream == null) {
          blobStream = new BlobOutputStream(maxLength);
        }
        blobStream.open(cursor,
                       cursor.rowCache,
                       cursor.rowCache.lockSet, keyIndex);
        ObjectOutputStream out =
            new ObjectOutputStream(blobStream);
        out.writeObject(o);
        out.close();
        value = blobStream.buffer;
        len = blobStream.getLength();
      }

      // check for overflowing to blob storage.
      if (len > maxLength) {
        if ( cursor.ready) {
          super.buffer = value;
          dataStart = 0;
          remaining = len;
        }
        else if (blobStream.lastPage == -1) {
          return
              cursor.rowCache.encodeBlobRef(buf, pos,
              blobStream.firstPage, len);
        }
        Packer.packBlobHeader(buf, pos, len);
        return 5;
      }

      // values longer than 31 bytes get a three byte header
      if (len > 31) {
        System.arraycopy(value, 0, buf, pos + 3, len);
        buf[pos] =
            (byte) (16);
        pos++;
        buf[pos] = (byte) (len >> 8);
        pos++;
        buf[pos] = (byte) len;
        len += 3;
      }
      else { // short stuff;
        System.arraycopy(value, 0, buf, pos + 1, len);
        buf[pos] =
            (byte) (32 | len);
        len += 1;
      }
      return len;
    }
    catch (IOException ex) {
      // Serialization failures are reported through DataSetException; 0 is returned only if that
      // call returns.
      DataSetException.IOException(ex);
    }
    return 0;
  }

  private final byte[] serialize(Object o) throws
      IOException {
    // Starts at the larger of maxLength and 256 bytes and grows as needed; toByteArray gives
    // exactly the written length.
    ByteArrayOutputStream copyStream = new ByteArrayOutputStream(maxLength >
        256 ? maxLength : 256);
    ObjectOutputStream valueStream = new ObjectOutputStream(
        copyStream);
    valueStream.writeObject(o);
    valueStream.close();
    return copyStream.toByteArray();
  }

  SerializableType(int blobSize, Class valueType) {
    super(blobSize);
    valueClass = valueType;
  }
}
