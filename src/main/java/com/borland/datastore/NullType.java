/*
 * Codec for a column that stores no bytes: unpacking sets the variant to an unassigned null, and
 * packing, copying and length queries all report zero.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class NullType extends BlobCodec {
  int unpackField(int keyOffset, Variant var) {
    var.setUnassignedNull();
    return 0;
  }

  int copyField(BlobCodec otherType, byte[] src, int dstIndex,
                        boolean desc, byte[] dstArray, int type) {
    return 0;
  }

  int packField(byte[] dstArray, int type, Variant var) {
    return 0;
  }

  int getEncodedLength(byte[] srcArray, int offset) {
    return 0;
  }

  int fixedSize() {return 0;}
}
