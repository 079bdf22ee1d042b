/*
 * Index view that fills its row from the source handle's current cached row on insert. On delete
 * it writes either the source counter or the given key at position 0.
 */
package com.borland.datastore;

/**
 * Index view whose inserted rows are copied from the current row of a
 * source index reference.
 */
class StoreRowHandle extends IndexedDataView {

  public final void prepareDelete() {
    super.rowAccess.packLongAt(sourceHandle.rowCache.getCounter(), 0);
  }

  public final void prepareInsert() {
    super.rowAccess.loadFrom(sourceHandle.rowCache, true);
    // Rows copied into a view built with refCol -16382 get bit value 1 added to their row tag.
    if (rowFlags == -16382) {
      super.rowAccess.writeRowTag( (short) (super.rowAccess.readRowTag() | 1));
    }
  }

  public boolean addStore(long value) {
    rowStore.beginInsert(super.rowAccess, false);
    return true;
  }

  public void deleteStore(long key) {
    super.indexStore.state.modified = true;
    rowStore.invalidate();
  }

  public void delete(long key) {
    super.indexStore.state.modified = true;
    super.rowAccess.packLongAt(key, 0);
    rowStore.invalidate();
  }

  IndexRef sourceHandle;
  private int rowFlags;

  StoreRowHandle(
      IndexRef sourceCur,
      IndexRef subView,
      int refCol,
      int references, int order) {
    super(subView, references, order);
    this.sourceHandle = sourceCur;
    this.rowFlags = refCol;
  }
}
