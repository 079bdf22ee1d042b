/*
 * Converts short values between Variants and packed bytes using Packer's ASCII short routines.
 * packField writes a value or a null marker, unpackField reads it back through rowBuffer, and
 * copyField moves an already packed entry, while formatFlags bits 1 and 2 pick the packing option
 * and run compression.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
This class implements a column format which stores and
recreates ASCII encoded short data.
*/

class AsciiShortFormat extends BlobCodec {

    int fixedSize() {
        return 3;
    }

    int packField(byte[] segment, int pos, Variant value) {
        int len;
        if (value.isNull()) {
            len = packNull(segment, pos, value);
        } else {
            // Bit 1 selects the false packing option and allows compressRun under bit 2; otherwise
            // the true option is used and nothing is compressed.
            if ((formatFlags & 1) != 0) {
                len = Packer.packAsciiShort(segment, pos, value.getShort(), false);
                if ((formatFlags & 2) != 0) {
                    len = compressRun(segment, pos, len);
                }
            } else {
                len = Packer.packAsciiShort(segment, pos, value.getShort(), true);
            }
        }
        return len;
    }

    int unpackField(int column, Variant destination) {
        // The returned count covers the entry's bytes even when the field is null.
        if (readNullFlag(column, destination)) {
            rowBuffer.setPosition(column, valueLength + 1);
            destination.setShort(Packer.unpackAsciiShort(rowBuffer.data,
                    rowBuffer.getEnd));
        }
        return valueLength + 1;
    }

    int getEncodedLength(byte[] source, int src) {
        // The length is the low five bits of the first byte plus one, so a first byte of 0x03
        // gives 4.
        return (source[src] & 0x1f) + 1;
    }

    int copyField(BlobCodec source, byte segment[], int src, boolean copyWithSignal, byte[] destination,
                  int trg) {
        byte seed = segment[src];
        int len;
        // a set high bit marks a one-byte entry that is copied unchanged
        if ((seed & 0x80) == 0x80) {
            destination[trg] = seed;
            len = 1;
        } else {
            len = Packer.packAsciiShort(destination, trg, Packer.unpackAsciiShort(segment, src), false);
        }
        if ((formatFlags & 2) != 0) {
            len = compressRun(destination, trg, len);
        }
        return len;
    }

}
