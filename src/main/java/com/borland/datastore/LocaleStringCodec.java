package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * Stores string columns in encoded form.
 */
class LocaleStringCodec extends BlobValueCodec
{
  Locale locale;

///////////////// Read methods

  int unpackField(int i, Variant variant)
  {
    int j = i;
    i = readValue(i, variant);
    // A special value is a single header byte, so only one byte is skipped.
    if ((headerByte & 0x80) != 0) {
      return 1;
    }

    /*
     * The value is stored as a BLOB reference.
     */
    if ((headerByte & 0x78) == 8)
    {
      variant.setString(readString(rowBuffer.data, rowBuffer.getEnd));
      return i - j;
    }

    /**
     * The value is stored inline; decode it from the record.
     */
    else {
      rowBuffer.setPosition(i, valueLength);
      cursor.decoder.decode(rowBuffer.data, rowBuffer.getEnd, valueLength);
      variant.setString(cursor.decoder.getDecodedString());
      return valueLength + (i - j);
    }
  }

///////////////// Write methods

  /**
   * Writes the encoder's output when it did not fit in the given space.
   */

  private final int writeOverflow(byte abyte0[], int i)
  {
    // The encoder's output is longer than the space tried, so its full length decides the storage
    // form.
    int len = (cursor.encoder._available());
    if (len > maxLength) {
      if (cursor.ready)
      {
        buffer = cursor.encoder.getBytes();
        dataStart = 0;
        remaining = len;
        // When the owner is ready only the length descriptor goes in the row and data points at
        // the encoder's bytes.
        Packer.packBlobHeader(abyte0, i, len);
        return 5;
      }
      else
        return cursor.readFromStream(abyte0, i, keyIndex, cursor.encoder);
    }

    abyte0[i++] = (byte) 16;
    abyte0[i++] = (byte) (len >> 8);
    abyte0[i++] = (byte) len;
    cursor.encoder._read(abyte0, i, len);
    return len + 3;
  }

  /**
   * Encodes a string value and returns the number of bytes written.
   */
  int packField(byte abyte0[], int i, Variant variant) {
    if (variant.isNull()) {
      return packNull(abyte0, i, variant);
    }

    abyte0[i] = (byte) Packer.getNullFlag(variant);
    // A nonzero special code stands for the whole value in one byte.
    if (abyte0[i] != 0) {
      return 1;
    }

    String s = variant.getString();
    int len = s.length();

    /**
     * If the string is too long to fit in the column, write it to a data
     * stream or store it in the buffer associated with the codec.
     */
    if (len > maxLength) {

      if (cursor.ready) {

        /**
         * If the encoder outgrew rawBuffer, keep the encoder's array.
         */
        if (cursor.encoder.encode(s, rawBuffer, 0,
                                                  (rawBuffer == null) ? 0 : rawBuffer.length, false)) {
          rawBuffer = cursor.encoder.getBytes();
        }
        len = (cursor.encoder._available());
        buffer = rawBuffer;
        remaining = len;
        dataStart = 0;

        Packer.packBlobHeader(abyte0, i, len);
        return 5;
      }

      cursor.encoder.encode(s, null, 0, 0, false);
      len = (cursor.encoder._available());
      return cursor.readFromStream(abyte0, i, keyIndex, cursor.encoder);
    }

    if (len > 31) {
      if (cursor.encoder.encode(s, abyte0, i + 3, maxLength, false)) {
        return writeOverflow(abyte0, i);
      }
      len = (cursor.encoder._available());
      abyte0[i++] = (byte) 16;
      abyte0[i++] = (byte) (len >> 8);
      abyte0[i++] = (byte) len;
      return len + 3;
    }

    // Short strings are first tried in the 31 byte short form; overflow falls back to the 3 byte
    // or BLOB form.
    if (cursor.encoder.encode(s, abyte0, i + 1, 31, false)) {
      return writeOverflow(abyte0, i);
    }

    len = (cursor.encoder._available());
    abyte0[i++] = (byte) (0x20 | len);
    return len + 1;
  }

///////////////// Buffer methods

  Locale getLocale() {
    return locale;
  }

  boolean usesCollation() {
    return true;
  }

  LocaleStringCodec(int maxLength, Locale locale)
  {
    super(maxLength);
    this.locale = locale;
    if (!DataStore.isLocaleSupported(locale)) {
      // Flag 4 is cleared for locales the store does not support.
      formatFlags &= ~4;
    }
  }
}
