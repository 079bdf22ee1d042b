package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Field type that stores nothing; every write or pack uses zero bytes and reads yield an
 * unassigned null.
 */
class NullType extends FieldType {
  int readInto(int keyOffset, Variant var) {
    // Consumes no bytes and marks the variant as unassigned rather than as an ordinary null.
    var.setUnassignedNull();
    return 0;
  }

  int packKey(FieldType otherType, byte[] src, int dstIndex,
                        boolean desc, byte[] dstArray, int type) {
    return 0;
  }

  int writeValue(byte[] dstArray, int type, Variant var) {
    return 0;
  }

  int skipNull(byte[] srcArray, int offset) {
    return 0;
  }

  int getMaxSize() {return 0;}
}
