/*
 * Decodes a binary column value from the cursor's row buffer into a Variant. Inline data is copied
 * out as a byte array, and out-of-line data is handed out as a blob stream over the row cache.
 * Packing goes through the inherited stream writer. unpackField relies on readValue to set
 * headerByte and valueLength before either path runs.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class BinaryColumn
    extends BlobValueCodec {
  int unpackField(int i, Variant variant) {
    int j = i;
    // readValue returns the position just past the header, so k - j is the header size that each
    // return adds to the bytes consumed.
    int k = readValue(i, variant);
    if ( (headerByte & 128) != 0) {
      return 1;
    }
    // values stored out of line are handed out as a stream
    if ( (headerByte & 120) == 8) {
      BlobStreamImpl blobstreamimpl = cursor.rowCache.
          getBuffer((BlobStreamImpl) null);
      // With header 12 the last page number is read from the row bytes and no key index is passed.
      // Any other out-of-line header takes the first page from the cursor's long value at 0 and
      // passes keyIndex.
      if (headerByte == 12) {
        long lastPage = Packer.unpackBlobValue(rowBuffer.data, rowBuffer.getEnd);
        blobstreamimpl.initialize(cursor.rowCache, lastPage, -1,
                                  valueLength);
      }
      else {
        long firstPage = cursor.readLongValue(0);
        blobstreamimpl.initialize(cursor.rowCache, firstPage,
                                  keyIndex, valueLength);
      }
      variant.setInputStream(blobstreamimpl);
      return k - j;
    }
    else {
      rowBuffer.setPosition(k, valueLength);
      byte[] ai = new byte[valueLength];
      System.arraycopy(rowBuffer.data, rowBuffer.getEnd, ai, 0, valueLength);
      variant.setByteArray(ai, valueLength);
      return valueLength + (k - j);
    }
  }

  int packField(byte[] abyte0, int i, Variant variant) {
    return writeStreamValue(abyte0, i, variant);
  }

  BinaryColumn(int i) {
    super(i);
  }
}
