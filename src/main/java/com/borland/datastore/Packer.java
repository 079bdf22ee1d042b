/*
 * Encodes and decodes values to and from byte arrays at a given offset. The variable-length
 * integer forms write an encoding byte whose low five bits count the value bytes that follow and
 * whose 64 bit is set for non-negative values, dropping leading zero bytes; float and double forms
 * drop trailing zero bytes of the raw bits instead. BigDecimals add a scale byte, blob headers
 * carry a marker and a four-byte length, and fixed-width big-endian helpers handle plain ints,
 * shorts and longs. copyPaddedField widens a packed value to a fixed width, and setNullState and
 * getNullFlag map Variant null states to the 128 and 192 flags.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Packer {
    /**
     * Reads the two bytes after ofs, skipping the byte at ofs, as an unsigned big-endian value:
     * 0x01,0x02 gives 258.
     */
    static final int unpackUnsignedShort(byte buffer[], int ofs) {
        return ((int)buffer[ofs + 1] & 0xFF) << 8 | (int)buffer[ofs + 2] & 0xFF;
    }

    /**
     * Writes marker 8 then the length in four big-endian bytes, five bytes in all, which is the
     * header size getBlobHeaderLength returns for marker 8.
     */
    static final void packBlobHeader(byte buffer[], int ofs, int length) {
        buffer[ofs] = 8;
        buffer[ofs + 1] = (byte)(length >> 24);
        buffer[ofs + 2] = (byte)(length >> 16);
        buffer[ofs + 3] = (byte)(length >> 8);
        buffer[ofs + 4] = (byte)length;
    }

    public static final int getBlobLength(byte buffer[], int ofs) {
        // The first length byte is not masked, so its sign carries into the result.
        return buffer[ofs + 1] << 24 | ((int)buffer[ofs + 2] & 0xff) << 16 | ((int)buffer[ofs + 3] & 0xff) << 8 | ((int)buffer[ofs + 4] & 0xff);
    }

    static final void setNullState(com.borland.dx.dataset.Variant variant, int nullable) {
        // Both the 128 and 192 bits must be set for an assigned null; any other value, including
        // 128 alone, gives an unassigned null.
        if ((nullable & 192) == 192) {
            variant.setAssignedNull();
        } else {
            variant.setUnassignedNull();
        }
    }


    static final int getNullFlag(com.borland.dx.dataset.Variant value) {
        if (value.isNull()) {
            if (value.isAssignedNull())
                return 192;
            else
                return 128;
        } else {
            return 0;
        }
    }
    
    static final long unpackBlobValue(byte buffer[], int ofs) {
        // The blob value is a packed long stored right after the five-byte header.
        return unpackAsciiLong(buffer, ofs + 5);
    }

    public static final int getBlobHeaderLength(byte buffer[], int ofs) {
        // With marker 8 the header is 5 bytes; otherwise it is 6 plus the low five bits of the
        // byte at ofs+5.
        return (buffer[ofs] != 8) ? (6 + (buffer[ofs + 5] & 31)) : 5;
    }

    public static final BigDecimal unpackBigDecimal(byte buf[], int ofs) {
        int encoding = buf[ofs++];
        // The count in the encoding byte includes the scale byte, so one is subtracted to get the
        // magnitude length.
        int length = (encoding & 31) - 1;
        // A set 128 bit in the scale byte marks the fixed-width form, in which negative magnitudes
        // are two's complement and padded; the low seven bits are the scale.
        int scaleWidth = (buf[ofs++] & 128) == 0 ? 1 : 0;
        int scale = buf[ofs - 1] & 127;
        // The 64 bit gives a positive sign, or zero when no magnitude bytes follow; a clear 64 bit
        // gives a negative sign.
        int signum = (encoding & 64) != 0 ? (length > 0 ? 1 : 0) : -1;
        if (scaleWidth == 0) {
            byte b = 0;
            if (signum < 0)
                b = -1;
            // Strips padding bytes while more than one byte remains; for negatives a -1 byte is
            // dropped only when the next byte keeps the high bit, so the two's-complement value is
            // unchanged.
            while (length > 1 && buf[ofs] == b && (b == 0 || buf[ofs + 1] < 0)) {
                ofs++;
                length--;
            }
        }
        byte magnitude[] = new byte[length];
        System.arraycopy(buf, ofs, magnitude, 0, length);
        if (scaleWidth == 0)
            if (signum < 0)
                negate(magnitude);
        BigInteger i = new BigInteger(signum, magnitude);
        return new BigDecimal(i, scale);
    }
    
    /**
     * Moves the point right by offsetScale and keeps only the integer part, so digits beyond that
     * scale are dropped; returns bytes written, or -1 when the magnitude needs more than
     * maxWidth-2 bytes. Example, variable width: 12.34 with offsetScale 2 becomes 1234, written as
     * 99, 2, 0x04, 0xD2, returning 4; unpackBigDecimal reads it back as 12.34.
     */
    public static final int packBigDecimal(byte buf[], int ofs, BigDecimal value, int maxWidth, int scale, int offsetScale, boolean variableWidth) {
        // The encoding and scale bytes are taken off so maxWidth now limits the magnitude bytes.
        maxWidth -= 2;
        int startingOffset = ofs;
        if (offsetScale > 0)
            value = value.movePointRight(offsetScale);
        BigInteger intValue = value.toBigInteger();
        int signum = value.signum();
        if (signum < 0)
            intValue = intValue.abs();
        byte magnitude[] = intValue.toByteArray();
        int length = magnitude.length;
        int ofs2 = 0;
        
        // skip a leading zero byte of the magnitude
        if (length > 0 && magnitude[0] == 0) {
            ofs2++;
        }
        int maxMagLength = length - ofs2;
        int actualWidth = maxMagLength;
        // Fixed-width non-zero values use the full width, mark the scale byte with 128, and store
        // negatives in two's complement.
        if (!variableWidth && signum != 0) {
            actualWidth = maxWidth;
            offsetScale += 128;
            if (signum < 0)
                negate(magnitude);
        }
        int sign = 0;
        if (signum >= 0)
            sign = 64;
        if (length - ofs2 <= maxWidth) { 
            // Always sets 32, adds 64 for non-negative values, and counts the scale byte plus the
            // magnitude in the low bits.
            buf[ofs++] = (byte)(32 + sign + 1 + actualWidth);
            buf[ofs++] = (byte)offsetScale;
            if (!variableWidth) {
                byte b;
                if (signum < 0)
                    b = -1;
                else if (signum > 0)
                    b = 0;
                else
                    b = 0;
                // Zero gets no padding: its magnitude is empty, so it packs to two bytes and
                // unpacks with signum 0.
                if (signum != 0)
                    for (int i = length - ofs2; i < maxWidth; i++)
                        buf[ofs++] = b;
            }
            for (int i = ofs2; i < length; i++)
                buf[ofs++] = magnitude[i];

                return ofs - startingOffset;
        }
        return -1;
    }

    /**
     * Two's-complement negation in place: every byte is inverted from the end and one is added
     * until a byte is non-zero afterwards; 0x00,0x05 becomes 0xFF,0xFB.
     */
    private static final void negate(byte magnitude[]) {
        int carry = 1;
        for (int i = magnitude.length - 1; i >= 0; i--) {
            magnitude[i] = (byte)~magnitude[i];
            if (carry != 0) {
                magnitude[i] = (byte)(magnitude[i] + 1);
                carry = magnitude[i] != 0 ? 0 : 1;
            }
        }
    }
    
    public static final short unpackShort(byte buf[], int ofs) {
        return (short)(buf[ofs] << 8 | (buf[ofs + 1] & 0xff));
    }
    public static final void packShort(byte buf[], int ofs, int value) {
        buf[ofs] = (byte)(value >> 8);
        buf[ofs + 1] = (byte)value;
    }
    
    static final int getAsciiLength(byte encoding) {
        // Total packed size: the encoding byte plus its counted value bytes.
        return (encoding & 31) + 1;
    }

    public static final long unpackAsciiLong(byte packed[], int ofs) {
        int encoding = packed[ofs];
        long local = 0L;
        for (int length = encoding & 31; length > 0; ofs++) {
            local <<= 8;
            local |= packed[ofs + 1] & 255;
            length--;
        }

        // Values packed with storeMagnitude hold a positive magnitude, so a clear 64 bit turns the
        // result negative.
        if ((encoding & 64) == 0 && local > 0L)
            local = -local;
        return local;
    }

    static final long unpackAsciiLongReverse(byte value[], int ofs) {
        int len = value[ofs] & 31;
        // The trailing copy of the encoding byte gives the count, so the value starts count+1
        // bytes before it.
        int tmp = ofs - len - 1;
        return unpackAsciiLong(value, tmp);
    }

    static final int packAsciiLongReversible(byte javadoc[], int ofs, long l) {
        int length = packAsciiLong(javadoc, ofs, ((l)), true);
        // A copy of the encoding byte after the value lets unpackAsciiLongReverse decode it from
        // its end.
        javadoc[ofs + length] = javadoc[ofs];
        return length + 1;
    }

    /**
     * Example: 300 writes 98, 0x01, 0x2C and returns 3; zero writes only 96 and returns 1; -300
     * with storeMagnitude writes 34, 0x01, 0x2C.
     */
    public static final int packAsciiLong(byte packed[], int ofs, long l, boolean storeMagnitude) {
        int startOfs = ofs;
        if (l < 0L) {
            packed[ofs] = 32;
            if (storeMagnitude)
                l = -l;
        } else {
            packed[ofs] = 96;
        }
        if (l != 0L) {
            int val = (int)(l >> 32);
            if (val != 0) {
                int h = val >> 24;
                if (h != 0)
                    packed[++ofs] = (byte)h;
                h = val >> 16;
                // Once a byte has been written, later zero bytes are kept so the remaining
                // big-endian positions stay intact.
                if (h != 0 || ofs > startOfs)
                    packed[++ofs] = (byte)h;
                h = val >> 8;
                if (h != 0 || ofs > startOfs)
                    packed[++ofs] = (byte)h;
                packed[++ofs] = (byte)val;
            }
            val = (int)(l & 0xffffffffL);
            int h = val >> 24;
            if (h != 0 || ofs > startOfs)
                packed[++ofs] = (byte)h;
            h = val >> 16;
            if (h != 0 || ofs > startOfs)
                packed[++ofs] = (byte)h;
            h = val >> 8;
            if (h != 0 || ofs > startOfs)
                packed[++ofs] = (byte)h;
            packed[++ofs] = (byte)val;
            packed[startOfs] |= (byte)(ofs - startOfs);
        }

        return (ofs - startOfs) + 1;
    }

    public static final int unpackAsciiInt(byte packed[], int ofs) {
        int encoding = packed[ofs];
        int local = 0;
        for (int length = encoding & 31; length > 0; ofs++) {
            local <<= 8;
            local |= packed[ofs + 1] & 255;
            length--;
        }

        if ((encoding & 64) == 0 && local > 0)
            local = -local;
        return local;
    }

    /**
     * Same scheme as packAsciiLong with at most four value bytes.
     */
    public static final int packAsciiInt(byte packed[], int ofs, int val, boolean storeMagnitude) {
        int offset = ofs;
        if (val < 0) {
            packed[ofs] = 32;
            if (storeMagnitude)
                val = -val;
        } else {
            packed[ofs] = 96;
        }
        if (val != 0) {
            byte h = (byte)(val >> 24);
            if (h != 0)
                packed[++ofs] = h;
            h = (byte)(val >> 16);
            if (h != 0 || ofs > offset)
                packed[++ofs] = h;
            h = (byte)(val >> 8);
            if (h != 0 || ofs > offset)
                packed[++ofs] = h;
            packed[++ofs] = (byte)val;
            packed[offset] |= (byte)(ofs - offset);
        }
        return (ofs - offset) + 1;
    }

    public static final short unpackAsciiShort(byte packed[], int ofs) {
        int encoding = packed[ofs];
        short local = 0;
        for (int length = encoding & 31; length > 0; ofs++) {
            local = (short)(local << 8);
            local = (short)(local | packed[ofs + 1] & 255);
            length--;
        }

        if ((encoding & 64) == 0 && local > 0)
            local = (short)-local;
        return local;
    }

    /**
     * Same scheme with at most two value bytes.
     */
    public static final int packAsciiShort(byte packed[], int ofs, int val, boolean storeMagnitude) {
        int offset = ofs;
        if (val < 0) {
            packed[ofs] = 32;
            if (storeMagnitude)
                val = -val;
        } else {
            packed[ofs] = 96;
        }
        if (val != 0) {
            byte h = (byte)(val >> 8);
            if (h != 0)
                packed[++ofs] = h;
            packed[++ofs] = (byte)val;
            packed[offset] |= (byte)(ofs - offset);
        }
        return (ofs - offset) + 1;
    }

    public static final int packFloat(byte packed[], int ofs, float value, boolean blank) {
        int intValue = Float.floatToIntBits(value);
        if (intValue < 0)
            packed[ofs] = 32;
        else
            packed[ofs] = 96;
        int start = ofs;
        
        // Shifts left until the bits are zero, dropping trailing zero bytes: 1.0f (bits
        // 0x3F800000) packs to 98, 0x3F, 0x80.
        while (intValue != 0) {
            packed[++ofs] = (byte)(intValue >> 24);
            intValue <<= 8;
        }
        packed[start] |= (byte)(ofs - start);
        if (blank)
            return copyPaddedField(packed, start, packed, start, 4);
        return (ofs - start) + 1;
    }

    public static final float unpackFloat(byte packed[], int ofs) {
        int encoding = packed[ofs];
        int result = 0;
        int length = encoding & 31;
        int i;
        for (i = 0; i < length; i++) {
            result <<= 8;
            result |= (255 & packed[++ofs]);
        }
        // Shifts the read bytes back into the high end, restoring the dropped trailing zeros.
        while (i < 4) {
            result <<= 8;
            i++;
        }
        if ((encoding & 64) == 0 && result >= 0)
            result = ~result;
        return Float.intBitsToFloat(result);
    }

    public static final int packDouble(byte packed[], int ofs, double value, boolean blank) {
        long longValue = Double.doubleToLongBits(value);
        int high = (int)(longValue >> 32);
        int low = (int)longValue;
        int start = ofs;
        if (high < 0)
            packed[ofs] = 32;
        else
            packed[ofs] = 96;
        // With a zero low word only the significant high-word bytes are kept; otherwise all four
        // high bytes are written before the trimmed low word.
        if (low == 0) {
            while (high != 0) {
                packed[++ofs] = (byte)(high >> 24);
                high <<= 8;
            }
        } else {
            packed[++ofs] = (byte)(high >> 24);
            packed[++ofs] = (byte)(high >> 16);
            packed[++ofs] = (byte)(high >> 8);
            packed[++ofs] = (byte)high;
            while (low != 0) {
                packed[++ofs] = (byte)(low >> 24);
                low <<= 8;
            }
        }
        packed[start] |= (byte)(ofs - start);
        if (blank)
            return copyPaddedField(packed, start, packed, start, 8);
        return (ofs - start) + 1;
    }

    public static final double unpackDouble(byte packed[], int ofs) {
        int encoding = packed[ofs];
        long result = 0L;
        int length = encoding & 31;
        int i;
        for (i = 0; i < length; i++) {
            result <<= 8;
            result |= (255 & packed[++ofs]);
        }
        while (i < 8) {
            result <<= 8;
            i++;
        }
        // As in unpackFloat, only non-negative results under a clear 64 bit are inverted, which
        // matches the padded form.
        if ((encoding & 64) == 0 && result >= 0L)
            result = ~result;
        return Double.longBitsToDouble(result);
    }

    /**
     * Widens a packed value to destLength bytes: the count rises to destLength, and zero padding
     * follows for the 64-set form while the 64-clear form is inverted and padded with -1. 98,
     * 0x3F, 0x80 widened to 4 gives 100, 0x3F, 0x80, 0, 0. Copying forward works when source and
     * destination share buffer and offset, as in packFloat and packDouble.
     */
    static final int copyPaddedField(byte orig[], int origOffset, byte dest[], int destOffset, int destLength) {
        byte encoding = orig[origOffset];
        int sLength = encoding & 31;
        dest[destOffset] = (encoding & 128) == 128 ? encoding : (byte)(encoding + (destLength - sLength));
        // With bit 128 set (a null), only the encoding byte is written, unchanged.
        if ((encoding & 128) == 128)
            return 1;
        if ((encoding & 64) != 0) {
            int i;
            for (i = 0; i < sLength; i++)
                dest[++destOffset] = orig[++origOffset];
            for (i = sLength; i < destLength; i++)
                dest[++destOffset] = 0;
        } else {
            int i;
            for (i = 0; i < sLength; i++)
                dest[++destOffset] = (byte)~orig[++origOffset];
            for (i = sLength; i < destLength; i++)
                dest[++destOffset] = -1;
        }
        return 1 + destLength;
    }
    /**
     * Always eight big-endian bytes, unlike packAsciiLong.
     */
    static final void packLong(byte packed[], int ofs, long l) {
        int val = (int)(l >> 32);
        packed[ofs] = (byte)(val >> 24);
        packed[++ofs] = (byte)(val >> 16);
        packed[++ofs] = (byte)(val >> 8);
        packed[++ofs] = (byte)val;
        val = (int)l;
        packed[++ofs] = (byte)(val >> 24);
        packed[++ofs] = (byte)(val >> 16);
        packed[++ofs] = (byte)(val >> 8);
        packed[++ofs] = (byte)val;
    }
    
    static final long unpackLong(byte packed[], int ofs) {
        int ofs2 = packed[ofs] << 24 | ((int)packed[++ofs] & 0xff) << 16 | ((int)packed[++ofs] & 0xff) << 8 | ((int)packed[++ofs] & 0xff);
        // The low word is masked with 0xffffffffL so its sign does not spread into the high word.
        return (long)ofs2 << 32 | (long)((int)packed[++ofs] << 24 | ((int)packed[++ofs] & 0xff) << 16 | ((int)packed[++ofs] & 0xff) << 8 | ((int)packed[++ofs] & 0xff)) & 0xffffffffL;
    }
    /**
     * Always four big-endian bytes.
     */
    public static final void packInt(byte packed[], int ofs, int value) {
        packed[ofs] = (byte)(value >> 24);
        packed[++ofs] = (byte)(value >> 16);
        packed[++ofs] = (byte)(value >> 8);
        packed[++ofs] = (byte)value;
    }

    public static final int unpackInt(byte packed[], int ofs) {
        return packed[ofs] << 24 | ((int)packed[++ofs] & 0xff) << 16 | ((int)packed[++ofs] & 0xff) << 8 | ((int)packed[++ofs] & 0xff);
    }

    /**
     * Every member is static, so no instance is needed.
     */
    Packer() {}
}
