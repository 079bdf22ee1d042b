package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
This class implements a column format which stores and
recreates ASCII encoded long and int values.
*/

class AsciiLongFormat extends BlobCodec {

    int fixedSize() {
        return 9;
    }

    int packField(byte[] align, int pos, Variant value) {
        return 0;
    }

    int unpackField(int target, Variant value) {
        // getSetType 4 receives an int; every other type receives a long. Decoding starts at the
        // buffer's prefix length, and the method always returns 0.
        if (value.getSetType() == 4) {
            value.setInt(Packer.unpackAsciiInt(rowBuffer.data, rowBuffer.getPrefixLength()));
        } else {
            value.setLong(Packer.unpackAsciiLong(rowBuffer.data, rowBuffer.getPrefixLength()));
        }
        return 0;
    }

    int bindCursorField(int column) {
        columnIndex = 0;
        return 0;
    }

    int getEncodedLength(byte[] destination, int value) {
        return 0;
    }

    /**
     * packs the value into the given segment and keeps that segment as the current buffer
     */
    int packIntoBuffer(byte segment[], int pos, Variant value) {
        buffer = segment;
        int next = Packer.packAsciiLong(segment, pos, value.getAsLong(), false);
        // parseHeader reads back the bytes just written, from pos up to next.
        parseHeader(segment, pos, next);
        return next;
    }

    boolean isNullable() {
        return true;
    }

    int copyField(BlobCodec source, byte segment[], int src, boolean copyPrefixSequence, byte[] destination,
                  int trg) {
        byte seed = segment[src];
        int len;
        // A null marker (high bit set) is copied as its single byte; a value is decoded and packed
        // again rather than copied byte for byte. Compression is applied only when bit 2 of
        // formatFlags is set.
        if ((seed & 0x80) == 0x80) {
            destination[trg] = seed;
            len = 1;
        } else {
            long val = Packer.unpackAsciiLong(segment, src);
            len = Packer.packAsciiLong(destination, trg, val, false);
        }
        if ((formatFlags & 2) != 0) {
            len = compressRun(destination, trg, len);
        }
        return len;
    }
}
