/*
 * Packs float column values with Packer's float routines. packField writes a null marker or a
 * value, unpackField reads it back through rowBuffer, and copyField moves a packed entry with
 * copyPaddedField.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
This class implements a column format which stores and
recreates float values.
*/

class FloatFormat extends IntColumn {

    int packField(byte[] segment, int pos, Variant value) {
        int len;
        if (value.isNull()) {
            len = packNull(segment, pos, value);
        } else {
            // Here bit 1 selects the true packing option, and only that path can be run-compressed
            // under bit 2.
            if ((formatFlags & 1) != 0) {
                len = Packer.packFloat(segment, pos, value.getFloat(), true);
                if ((formatFlags & 2) != 0) {
                    len = compressRun(segment, pos, len);
                }
            } else {
                len = Packer.packFloat(segment, pos, value.getFloat(), false);
            }
        }
        return len;
    }

    int unpackField(int column, Variant destination) {
        if (readNullFlag(column, destination)) {
            rowBuffer.setPosition(column, valueLength + 1);
            destination.setFloat(Packer.unpackFloat(rowBuffer.data,
                    rowBuffer.getEnd));
        }
        return valueLength + 1;
    }

    int copyField(BlobCodec source, byte segment[], int src, boolean copyPrefixSequence, byte[] destination,
                  int trg) {
        int len = Packer.copyPaddedField(segment, src, destination, trg, 0x04);
        // Copied entries are compressed under bit 2 whatever bit 1 says.
        if ((formatFlags & 2) != 0) {
            len = compressRun(destination, trg, len);
        }
        return len;
    }
}
