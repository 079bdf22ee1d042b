/*
 * Packs a column value by reading up to maxLength bytes from the variant's input stream straight
 * into the row buffer; null values go to packNull, and unpacking only clears the variant's stream
 * and reports 0.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class TailCodec extends BlockInfo {
  int bytesRead;

  int unpackField(int offset, Variant variantValue) {
    variantValue.setInputStream(null);
    return 0;
  }

  int fixedSize() {
    return maxLength;
  }

  int packField(byte[] buffer, int offset, Variant variantValue) {
    if (variantValue.isNull())
      return packNull(buffer, offset,
          variantValue);

    bytesRead = 0;

    int size = maxLength;
    InputStream stream = variantValue.getInputStream();
    try {
      // Stops when the stream yields no bytes or maxLength is filled; e.g. maxLength 100 and a
      // 110-byte stream that yields 60 at first gives 60 then 40.
      for (int count; size > 0 && (count = stream.read(buffer, offset + bytesRead, size)) > 0; size -= count) {
        bytesRead += count;
      }
      return bytesRead > 0 ? bytesRead : 0;
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
      return 0;
    }
  }

  TailCodec(int length) {
    super(length);
  }
}
