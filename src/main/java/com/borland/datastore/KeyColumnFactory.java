/*
 * Turns string column values into index key bytes and measures and decodes them again. packField
 * encodes a Variant, copyField converts a field already stored in a row (inline or in a blob), and
 * unpackField, getEncodedLength and bindCursorField read a key back. Each key is a header byte,
 * then content, then a trailer: 00 00 in the legacy layout (len + 3 bytes) or 01 00 00 00
 * otherwise (len + 5). Content is either the raw bytes, optionally upper-cased by copyUpperCased,
 * or collator sort-key bytes. formatFlags bit 2 makes writeTerminator append 0xff, and the
 * constructor fixes headerSize, which bounds every key.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

class KeyColumnFactory extends BlobCodec {
  /**
   * Bit 1 turns on collation keys in writeCollationKey; bit 2 asks for upper-casing and secondary
   * strength; the value 6 gets special handling for quoted and fast-format values.
   */
  private int collationFlags;
  /**
   * Created only when formatFlags bit 4 is clear at construction; hasLocale reports exactly this.
   */
  private Collator collator;
  private Locale locale;
  /**
   * Picks the trailer: two nuls when true, 01 plus three nuls when false.
   */
  private boolean legacyFormat;
  /**
   * Extra bytes (3 or 5) added to headerSize for newer versions so the trailer does not eat into
   * the requested key length.
   */
  private int prefixLength;
  Locale getLocale() {
    return locale;
  }

  boolean hasLocale() {
    return collator != null;
  }

  boolean isEmpty() {
    return true;
  }

  /**
   * true clears bit 2 and false sets it, turning off or on upper-casing and secondary strength.
   */
  void onFlagChanged(boolean freeUTF) {
    if (freeUTF) {
      collationFlags &= ~2;
    }
    else {
      collationFlags |= 2;
    }
  }

  /**
   * A size not above the prefix is pushed past it; with prefixLength 5, keySize 3 becomes 3 + 6 =
   * 9.
   */
  void onKeyChanged(int keySize) {
    if (prefixLength != 0 && keySize <= prefixLength) {
      keySize += (prefixLength + 1);
    }
    headerSize = keySize;
  }

  /**
   * Reads two bytes at a time up to and including the first 00 00 pair, then keeps what came
   * before it; {a,b,c,d,0,0,e,f} stops with trailers 6 and returns {a,b,c,d}. A nul pair at the
   * very start leaves the array whole.
   */
  private byte[] stripTrailingNul(byte[] data) {
    // cut the key at the first pair of NUL bytes
    int trailers = 0;
    // The non-short-circuit | makes both increments run, so trailers always moves a full pair.
    while ( (trailers < data.length - 1) &&
           ( (0x00 != data[trailers++]) | (0x00 != data[trailers++]))) {
    }
    int len = trailers - 2;
    if (trailers > 2) {
      byte[] data2 = new byte[len];
      System.arraycopy(data, 0, data2, 0, len);
      return data2;
    }
    else {
      return data;
    }
  }

  /**
   * Rewrites in place, which works because out never passes in: {a,b,0,0,0,x,0,y} keeps a,b whole,
   * then only the second byte of each later pair, giving {a,b,0,x,y}. An odd last byte is dropped.
   */
  private byte[] squeezeNulChars(byte[] data) {
    // once a NUL pair is seen, only the second byte of each pair is kept
    int in, out;
    boolean copy;
    for (in = out = 0, copy = false; in < data.length - 1; in += 2) {
      if (0x00 == data[in] && 0x00 == data[in + 1]) {
        copy = true;
      }
      if (!copy) {
        data[out++] = data[in];
      }
      data[out++] = data[in + 1];
    }
    byte[] data2 = new byte[out];
    System.arraycopy(data, 0, data2, 0, out);
    return data2;
  }

  private int writeCollationKey(String value, byte[] to, int start) {
    // Without bit 1 or a collator nothing is written; the caller just gets the string length back.
    if ((collationFlags & 1) == 0 || collator == null) {
      return value.length();
    }
    byte[] data = collator.getCollationKey(value).toByteArray();
    // A key built for the cursor's pending index is cut at the first nul pair; any other key keeps
    // later pairs in squeezed form.
    if (cursor.ready && cursor.pendingIndex == keyIndex) {
      data = stripTrailingNul(data);
    }
    else {
      data = squeezeNulChars(data);
    }
    // Leaves room for the 5 bytes of header and trailer within headerSize.
    int len = data.length < headerSize - 5 ? data.length :
      headerSize - 5;
    System.arraycopy(data, 0, to, start, len);
    return len;
  }

  /**
   * Returns the bytes the field takes in the row: 1 for a null marker, else header plus decoded
   * bytes plus trailer, the same count bindCursorField gives.
   */
  int unpackField(int idx, Variant out) {
    int b = (byte) rowBuffer.readByte(idx) & 0xff;
    // 128 and 192 mark null values
    if (b == 128 || b == 192) {
      Packer.setNullState(out, b);
      return 1;
    }
    // The decoded content length is one less than readValue's result.
    int len = rowBuffer.readValue(idx, legacyFormat) - 1;
    cursor.decoder.decode(rowBuffer.data,
        rowBuffer.getEnd + 1, len);
    out.setString(cursor.decoder.getDecodedString());
    return (legacyFormat) ? 3 + len : 5 + len;
  }

  /**
   * Writes a sort key of at most length bytes and returns how many were written (out - start + 1).
   * Key units whose first byte is 0 are stored as one byte; at the first unit that is not, a 0xff
   * marker is written and the rest are copied two bytes per unit.
   */
  private int writeBoundedSortKey(String value, byte[] to, int start, int length) {
    // Collator strengths: 1 is SECONDARY, 2 is TERTIARY, and the pending-key case drops to 0,
    // PRIMARY. The collator is changed in place, so later callers see this strength.
    int strength = (collationFlags & 2) != 0 ? 1 : 2;
    if (cursor.ready && cursor.pendingIndex == keyIndex) {
      strength = 0;
    }
    collator.setStrength(strength);
    // Limits the input characters to what can fit, two or three output bytes per character, and
    // cuts further at the first NUL character.
    int collX = length / ( (collationFlags & 2) != 0 ? 2 : 3);
    int spot = value.indexOf(0x00);
    if (spot >= 0) {
      if (spot < collX) {
        collX = spot;
      }
    }
    if (collX < value.length()) {
      value = value.substring(0, collX);
    }

    byte[] collated = collator.getCollationKey(value).toByteArray();
    int out = start - 1;
    int in = -1;
    int eof2 = in + collated.length;
    int eof1 = out + length;
    // One pass per strength level plus one; each pass resumes where the last stopped.
    for (int t = 0; t <= strength; ++t) {
      // Each single-byte output uses two input bytes, hence twice the remaining room.
      int limit = in + 2 * (eof1 - out);
      if (eof2 < limit) {
        limit = eof2;
      }
      while (in < limit) {
        // For collated bytes 00 41 00 42 00 00 the output is 41 42 01, the 00 00 pair becoming 01
        // and ending the pass.
        if (collated[++in] == 0x00) {
          byte b = collated[++in];
          if (b != (byte) 0xff) {
            out++;
            if (b != (byte) 0x00) {
              to[out] = b;
            }
            else {
              to[out] = (byte) 0x01; // encode a bare nul
              limit = -1;
            }
          }
          else {
            in -= 2;
            break;
          }
        }
        else {
          in--;
          break;
        }
      }
      // if in < limit... control exited from the while loop via break
      if (in < limit) {
        out++;
        to[out] = (byte) 0xff;
        limit = in + (eof1 - out) - 1;
        if (eof2 < limit) {
          limit = eof2;
        }
        while (in < limit) {
          out++;
          to[out] = collated[++in];
          out++;
          to[out] = collated[++in];
          // A 00 00 pair here is written as 00 01 and ends the pass.
          if ( (byte) (to[out] | to[out - 1]) == 0) {
            to[out] = (byte) 0x01; // encode a bare nul
            limit = -1;
          }
        }
      }
    }
    return out - (eof1 - length);
  }

  /**
   * Copies up to dst_len bytes from src, upper-casing as it goes, and returns the count written
   * (d1 - d0 + 1). A 0 byte ends the copy; a 0xff byte switches to reading two-byte units.
   */
  private int copyUpperCased(byte[] src, int s0, byte[] dst, int d0,
                             int src_len, int dst_len) {
    int s1 = s0 - 1; // prime the pump
    int d1 = d0 - 1;
    int eof_dst = d1 + dst_len;
    int eof_src = s1 + src_len;
    // Bounds the first phase by both the source length and the room left in dst.
    int work = s1 + (eof_dst - d1);
    int limit = (eof_src < work) ? eof_src : work;

    while (s1 < limit) {
      int ch = src[++s1];
      if (ch >= 0x61 && ch <= 0x7A) {
        dst[++d1] = (byte) (ch & ~0x20);
      }
      else if (ch == 0x00) {
        limit = -1;
      }
      else if (ch > 0) {
        dst[++d1] = (byte) ch;
      }
      else if (ch == -1) {
        --s1;
        break;
      }
      else {
        // single byte character above 0x7f
        dst[++d1] = (byte) Character.toUpperCase( (char) (0xff & ch));
      }
    }
    // Reached after a nul or on running out of input or room, so no two-byte part follows.
    if (s1 >= limit) {
      return d1 - (eof_dst - dst_len);
    }
    // The legacy layout writes no marker and spends one output byte per two input bytes; the newer
    // layout writes 0xff and copies units whole.
    if (legacyFormat) {
      work = s1 + 2 * (eof_dst - d1);
      limit = (eof_src < work) ? eof_src : work;
    }
    else {
      dst[++d1] = (byte) 0xff;
    }
    // Skips the 0xff byte that caused the switch.
    s1++;
    limit--;
    if (legacyFormat) {
      while (s1 < limit) {
        int ch = src[++s1];
        int ch1 = src[++s1];
        // In legacy keys a unit above 0x00ff is flattened to a single 0xff.
        if (ch != 0x00) {
          dst[++d1] = (byte) 0xff;
        }
        else if (ch1 >= 0x61 && ch1 <= 0x7A) {
          dst[++d1] = (byte) (ch1 & ~0x20);
        }
        else if (ch1 != 0x00) {
          dst[++d1] = (byte) ch1;
        }
        else { // 0,0 was read
          limit = -1;
        }
      }
    }
    else {
      while (s1 < limit) {
        int ch = src[++s1];
        int ch1 = src[++s1];
        if (ch == 0x00 && ch1 >= 0x00) {
          if (ch1 >= 0x61 && ch1 <= 0x7A) {
            dst[++d1] = 0x00;
            dst[++d1] = (byte) (ch1 & ~0x20);
          }
          else if (ch1 != 0x00) {
            dst[++d1] = 0x00;
            dst[++d1] = (byte) ch1;
          }
          else {
            limit = -1;
          }
        }
        else {
          // two byte character, copied upper cased
          char unichar = (char) Packer.unpackShort(src, s1 - 1);
          Packer.packShort(dst, d1 + 1, Character.toUpperCase(unichar));
          d1 += 2;
        }
      }
    }
    return d1 - (eof_dst - dst_len);
  }

  /**
   * Converts a field from a row encoded by source into key form at toStart, returning the key's
   * byte count. The tag gives the length inline (bit 0x20, low five bits), as a two-byte length
   * after it (bit 0x10), or marks a blob.
   */
  int copyField(BlobCodec source, byte[] from, int start, boolean direct,
                byte[] to, int toStart) {
    int keyStart = toStart;
    int tag = from[start] & 0xff;
    if (tag == 128 || tag == 192) {
      return writeSingleByte(to, toStart, (byte) tag);
    }
    if (legacyFormat) {
      to[toStart++] = 0x00;
      int max = headerSize - 3;
      int skip;
      int len;
      if ( (tag & 0x20) == 32) {
        // length is held in the tag byte
        skip = 1;
        len = tag & 0x1f;
      }
      else if ( (tag & 0x10) == 16) {
        // two byte length follows the tag byte
        len = (from[start + 1] & 0xff) << 8 | from[start + 2] & 0xff;
        skip = 3;
      }
      else {
        // value is stored in a blob
        source.readLength(from, start);
        BlobStream stream = source.readBlob(from, start, direct);
        try {
          len = stream.read(to, toStart, headerSize - 3);
        }
        catch (IOException ex) {
          len = 0;
          // A failed read leaves an empty value before the error is reported.
          DataSetException.IOException(ex);
        }
        from = to;
        start = toStart;
        skip = 0;
      }
      // Longer values are silently cut to the key's capacity.
      if (len > max) {
        len = max;
      }
      if (collationFlags == 0) {
        if (skip != 0) {
          System.arraycopy(from, start + skip, to, toStart, len);
        }
      }
      else if ( (formatFlags & 4) != 0) {
        if ( (collationFlags & 2) != 0) {
          len = copyUpperCased(from, start + skip, to, toStart, len, max);
        }
      }
      else {
        cursor.decoder.decode(from, start + skip, len);
        len = writeCollationKey(cursor.decoder.getDecodedString(),
                                to, toStart);
      }
      // writeTerminator covers the header too, and the added 0xff counts in len.
      if ( (formatFlags & 2) != 0) {
        writeTerminator(to, keyStart, len);
        len++;
      }
      int end = toStart + len;
      to[end] = 0x00;
      end++;
      to[end] = 0x00;
      return len + 3;
    }
    // Newer layout: same steps, but collated content comes from writeBoundedSortKey and the
    // trailer is 01 00 00 00.
    int max = headerSize - 5;
    to[toStart] = 0x00;
    toStart++;
    int skip;
    int len;
    if ( (tag & 0x20) == 32) {
      skip = 1;
      len = tag & 0x1f;
    }
    else if ( (tag & 0x10) == 16) {
      len = (from[start + 1] & 0xff) << 8 | from[start + 2] & 0xff;
      skip = 3;
    }
    else {
      source.readLength(from, start);
      BlobStream stream = source.readBlob(from, start, direct);
      try {
        len = stream.read(to, toStart, max);
      }
      catch (IOException ex) {
        len = 0;
        DataSetException.IOException(ex);
      }
      from = to;
      start = toStart;
      skip = 0;
    }
    if (len > max) {
      len = max;
    }
    if (collationFlags == 0) {
      if (skip != 0) {
        System.arraycopy(from, start + skip, to, toStart, len);
      }
    }
    else if ( (formatFlags & 4) != 0) {
      if ( (collationFlags & 2) != 0) {
        len = copyUpperCased(from, start + skip, to, toStart, len, max);
      }
    }
    else {
      cursor.decoder.decode(from, start + skip, len);
      len = writeBoundedSortKey(cursor.decoder.getDecodedString(),
                                to, toStart, max);
    }
    int end = toStart + len;
    if ( (formatFlags & 2) != 0) {
      writeTerminator(to, keyStart, len);
      end++;
      len++;
    }
    to[end] = 0x01;
    end++;
    to[end] = 0x00;
    end++;
    to[end] = 0x00;
    end++;
    to[end] = 0x00;
    return len + 5;
  }

  /**
   * Passes the header plus content (length + 1 bytes) to BlobCodec.invertBytes and puts 0xff right
   * after them.
   */
  private final void writeTerminator(byte[] to, int start, int length) {
    int entries = length + 1;
    BlobCodec.invertBytes(to, start, entries);
    to[start + entries] = (byte) 0xff;
  }

  private final int writeSingleByte(byte[] to, int start, byte b) {
    int idx = start;
    to[idx] = b;
    return 1;
  }

  /**
   * Encodes a Variant as a key at start and returns its byte count. A null, or a non-zero null
   * flag, takes one byte.
   */
  int packField(byte[] to, int start, Variant v) {
    int idx = start;

    int bb;
    if (v.isNull()) {
      idx += writeSingleByte(to, idx, (byte) Packer.getNullFlag(v));
      return 1;
    }
    to[idx] = (byte) Packer.getNullFlag(v);
    if (to[idx] != 0) {
      return 1;
    }
    if (legacyFormat) {
      to[idx] = (byte) Packer.getNullFlag(v);

      String value = v.getString();
      int len = value.length();
      int max = headerSize - 3;
      if (len > max) {
        len = max;
      }
      int collator_len = max;
      if ( (formatFlags & 4) != 0) {
        boolean isQuoted = false;
        int i0 = -1;
        int i = idx + 1;
        // With flags 6 a quoted value loses its quotes and is not upper-cased: for "ab" the loop
        // starts at index 1, writes a and b, and len ends as 2.
        if (collationFlags == 6 && len > 0 && value.charAt(0) == '"' &&
            value.charAt(len - 1) == '"') {
          isQuoted = true;
          len--;
          i0++;
        }
        for (; ++i0 < len; ) {
          char ch = value.charAt(i0);
          if (ch == 0) {
            len = i0;
            break;
          }
          // Characters above 255 become 0xff; a NUL character ends the value.
          bb = ( (ch <= 255) && (ch >= 0)) ? (byte) ch : (byte) 0xff;
          to[++idx] = (byte) bb;
        }
        if (isQuoted) {
          len--;
        }
        else if ( (collationFlags & 2) != 0) {
          copyUpperCased(to, i, to, i, len, collator_len);
        }
      }
      else {
        len = writeCollationKey(value, to, idx + 1);
        idx += len;
      }
      if ( (formatFlags & 2) != 0) {
        writeTerminator(to, start, len);
        len++;
        idx++;
      }
      // A key for the cursor's pending index is returned without the trailing nuls.
      if (cursor.ready && cursor.pendingIndex == keyIndex) {
        return len + 1;
      }
      to[++idx] = 0x00; // write explicit terminating nul characters.
      to[++idx] = 0x00;
      return len + 3; // header byte plus the nul pair
    }
    else {
      idx++;
      String value = v.getString();
      int len = value.length();
      int collator_len = headerSize - 5;
      // Flags 6 keep raw bytes as they are in the fast format.
      int local_flags = collationFlags;
      if ( (formatFlags & 4) != 0) {
        if (collationFlags == 6) {
          local_flags &= ~2;
        }
        if (len > collator_len) {
          value = value.substring(0, collator_len);
          len = collator_len;
        }
        byte[] args = to;
        int offset = idx;
        // When encode returns true the encoded bytes sit in the encoder's own buffer, so
        // upper-casing reads from there.
        if (cursor.encoder.encode(value, to, idx, collator_len, false)) {
          args = cursor.encoder.buffer;
          offset = 0;
        }
        len = cursor.encoder._available();
        if ( (local_flags & 2) != 0) {
          len = copyUpperCased(args, offset, to, idx, len, collator_len);
        }
      }
      else {
        len = writeBoundedSortKey(value, to, idx, collator_len);
      }
      idx += len;
      if ( (formatFlags & 2) != 0) {
        writeTerminator(to, start, len);
        len++;
        idx++;
      }

      if (cursor.ready && cursor.pendingIndex == keyIndex) {
        return (len + 1);
      }
      to[idx] = (byte) 0x01; // marker byte followed by three nuls
      to[++idx] = 0x00;
      to[++idx] = 0x00;
      to[++idx] = 0x00;
      return (len + 5);
    }
  }

  /**
   * Scans to the trailer: with header at 0, A B at 1..2 and 01 00 00 00 at 3..6, the scan stops at
   * 4 and returns 5 + 3 - 1 = 7; the legacy form A B 00 00 gives 3 + 3 - 1 = 5.
   */
  int getEncodedLength(byte[] b, int off) {
    int offset = off;
    int bb = b[offset] & 0xff;
    if (bb == 128 || bb == 192) {
      return 1;
    }
    offset++;
    int off0 = offset;
    if (!legacyFormat) { // consume nul terminated string
      do {
        offset++;
      }
      while (b[offset] != (byte) 0x00 ||
             b[offset + 1] != (byte) 0x00 ||
             b[offset + 2] != (byte) 0x00);
      return 5 + (offset - 1) - off0;
    }
    else {
      do {
        offset++;
      }
      while (b[offset] != (byte) 0x00 ||
             b[offset + 1] != (byte) 0x00);
      return 3 + offset - off0;
    }
  }

  /**
   * Records the column position and returns the field's size, matching unpackField's count.
   */
  int bindCursorField(int idx) {
    columnIndex = idx;
    int bb = rowBuffer.readByte(idx) & 0xff;
    if (bb == 128 || bb == 192) {
      return 1;
    }
    else {
      int len = rowBuffer.readValue(idx, legacyFormat);
      return len + ( (legacyFormat) ? 2 : 4);
    }
  }

  int fixedSize() {
    return headerSize;
  }

  boolean isVariableLength() {
    return true;
  }

  /**
   * A length below 1 defaults to 32. Fast format (formatFlags bit 4) is dropped when the locale
   * does not support it.
   */
  KeyColumnFactory(int length, int flags, Locale loc, int version) {
    if (length < 1) {
      length = 32;
    }
    locale = loc;
    headerSize = length;
    collationFlags = flags;
    if (!DataStore.supportsFastFormat(loc)) {
      formatFlags &= ~4;
    }
    collator = null;

    // Version 14 and later use the newer layout, except a fast-format key whose flags are not 6.
    legacyFormat = (version < 14) ||
        ( (formatFlags & 4) != 0 && (collationFlags != 6));

    // For length 20 the newer layout gets headerSize 25, so headerSize - 5 leaves exactly 20
    // content bytes; the legacy layout gets 23 and headerSize - 3 also leaves 20.
    if (version >= 458752) {
      if (legacyFormat) {
        prefixLength = 3;
      }
      else {
        prefixLength = 5;
      }
      headerSize += prefixLength;
    }

    if ( (formatFlags & 4) == 0) {
      collator = (RuleBasedCollator) Collator.getInstance(loc);

      collator.setStrength( ( (collationFlags & 2) != 0) ? 1 : 2);
    }
  }
}
