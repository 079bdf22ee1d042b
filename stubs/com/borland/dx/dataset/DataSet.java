// Stand-in for the outside package com.borland.dx.dataset: a cursor over the rows of a
// StorageDataSet. It moves through the rows of its DirectIndex, holds the current row's values,
// edits them (insertRow, set..., post, cancel) through the storage's MatrixData and tells its
// listeners. Moving to another row posts a pending edit first.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.TooManyListenersException;

public abstract class DataSet extends ReadWriteRow {
  private static final int BROWSE = 0;
  private static final int EDITING = 1;
  private static final int INSERTING = 2;

  StorageDataSet storage;
  DirectIndex index;
  int row = -1;
  private boolean inBounds;
  private int editState = BROWSE;
  private int insertPos = -1;
  private RowFilterListener rowFilterListener;
  private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

  DataSet() {
  }

  public boolean isOpen() {
    return index != null;
  }

  final void checkOpen() {
    if (index == null) {
      DataSetException.notOpen();
    }
  }

  public StorageDataSet getStorageDataSet() {
    return storage;
  }

  public String getTableName() {
    return storage == null ? null : storage.tableName;
  }

  public Column getColumn(int ordinal) {
    if (ordinal < 0 || ordinal >= columns.length) {
      DataSetException.unknownColumn(Integer.toString(ordinal));
    }
    return columns[ordinal];
  }

  public Column getColumn(String columnName) {
    return columns[ordinalOf(columnName)];
  }

  /** The column named columnName, or null when there is none. */
  public Column findColumn(String columnName) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getColumnName() != null && columns[i].getColumnName().equalsIgnoreCase(columnName)) {
        return columns[i];
      }
    }
    return null;
  }

  public int getColumnCount() {
    return columns.length;
  }

  // ---- listeners

  private void add(EventListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  // the registered listeners of one kind, copied so that they may unregister while being told
  final <T> ArrayList<T> listeners(Class<T> kind) {
    ArrayList<T> result = new ArrayList<T>();
    for (EventListener l : new ArrayList<EventListener>(listeners)) {
      if (kind.isInstance(l)) {
        result.add(kind.cast(l));
      }
    }
    return result;
  }

  public void addAccessListener(AccessListener listener) {
    add(new AccessSlot(listener));
  }

  public void removeAccessListener(AccessListener listener) {
    listeners.remove(new AccessSlot(listener));
  }

  public void addDataChangeListener(DataChangeListener listener) {
    add(listener);
  }

  public void removeDataChangeListener(DataChangeListener listener) {
    listeners.remove(listener);
  }

  public void addNavigationListener(NavigationListener listener) {
    add(new NavigationSlot(listener));
  }

  public void removeNavigationListener(NavigationListener listener) {
    listeners.remove(new NavigationSlot(listener));
  }

  public void addOpenListener(OpenListener listener) {
    add(new OpenSlot(listener));
  }

  public void removeOpenListener(OpenListener listener) {
    listeners.remove(new OpenSlot(listener));
  }

  public void addStatusListener(StatusListener listener) {
    add(new StatusSlot(listener));
  }

  public void removeStatusListener(StatusListener listener) {
    listeners.remove(new StatusSlot(listener));
  }

  /** A data set has one row filter; setting it reorders an open data set. */
  public void addRowFilterListener(RowFilterListener listener) throws TooManyListenersException {
    if (rowFilterListener != null && rowFilterListener != listener) {
      throw new TooManyListenersException();
    }
    rowFilterListener = listener;
    reopenIndex();
  }

  public void removeRowFilterListener(RowFilterListener listener) {
    if (rowFilterListener == listener) {
      rowFilterListener = null;
      reopenIndex();
    }
  }

  public RowFilterListener getRowFilterListener() {
    return rowFilterListener;
  }

  // One object may listen in several ways (DBEventMonitor does); each way keeps its own slot.
  private abstract static class Slot implements EventListener {
    final Object listener;

    Slot(Object listener) {
      this.listener = listener;
    }

    public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && ((Slot) o).listener == listener;
    }

    public int hashCode() {
      return System.identityHashCode(listener);
    }
  }

  private static final class AccessSlot extends Slot {
    AccessSlot(AccessListener l) {
      super(l);
    }
  }

  private static final class NavigationSlot extends Slot {
    NavigationSlot(NavigationListener l) {
      super(l);
    }
  }

  private static final class OpenSlot extends Slot {
    OpenSlot(OpenListener l) {
      super(l);
    }
  }

  private static final class StatusSlot extends Slot {
    StatusSlot(StatusListener l) {
      super(l);
    }
  }

  final ArrayList<AccessListener> accessListeners() {
    ArrayList<AccessListener> result = new ArrayList<AccessListener>();
    for (AccessSlot s : listeners(AccessSlot.class)) {
      result.add((AccessListener) s.listener);
    }
    return result;
  }

  final void fireAccess(int id, int reason) {
    AccessEvent event = new AccessEvent(this, id, reason);
    for (AccessListener l : accessListeners()) {
      l.accessChange(event);
    }
  }

  final void fireOpen(int step) {
    for (OpenSlot s : listeners(OpenSlot.class)) {
      OpenListener l = (OpenListener) s.listener;
      switch (step) {
        case 0: l.opening(this); break;
        case 1: l.opened(this); break;
        case 2: l.closing(this); break;
        default: l.closed(this);
      }
    }
  }

  final void fireNavigated() {
    NavigationEvent event = new NavigationEvent(this);
    for (NavigationSlot s : listeners(NavigationSlot.class)) {
      ((NavigationListener) s.listener).navigated(event);
    }
  }

  final void fireStatus(int code, String message) {
    StatusEvent event = new StatusEvent(this, code, message);
    for (StatusSlot s : listeners(StatusSlot.class)) {
      ((StatusListener) s.listener).statusMessage(event);
    }
  }

  final void fireDataChanged(int id, int affected) {
    DataChangeEvent event = new DataChangeEvent(this, id, affected);
    for (DataChangeListener l : listeners(DataChangeListener.class)) {
      l.dataChanged(event);
    }
  }

  // ---- navigation

  public int getRowCount() {
    return index == null ? 0 : index.lastRow() + 1;
  }

  public int getRow() {
    return row;
  }

  /** False after a move past either end and while there are no rows. */
  public boolean inBounds() {
    return index != null && inBounds && row >= 0 && row < getRowCount();
  }

  public boolean first() {
    return goToRow(0);
  }

  public boolean next() {
    return goToRow(row + 1);
  }

  /** Moves to the row at position; past either end the position stays and inBounds turns false. */
  public boolean goToRow(int position) {
    checkOpen();
    post();
    int count = getRowCount();
    if (position < 0 || position >= count) {
      inBounds = false;
      if (count == 0) {
        row = -1;
      }
      return false;
    }
    row = position;
    inBounds = true;
    loadRow();
    fireNavigated();
    return true;
  }

  // rereads the current row's values from the storage
  final void loadRow() {
    int count = getRowCount();
    if (row >= count) {
      row = count - 1;
    }
    if (row < 0 && count > 0) {
      row = 0;
    }
    if (row >= 0) {
      storage.data.getRowData(index.internalRow(row), values);
      inBounds = true;
    }
    else {
      for (int i = 0; i < values.length; i++) {
        values[i].setUnassignedNull();
      }
    }
    for (int i = 0; i < values.length; i++) {
      values[i].changed = false;
    }
  }

  final void reopenIndex() {
    if (index != null && storage.data != null) {
      if (index instanceof MemoryIndex) {
        index.close();
      }
      index = storage.data.openIndex(this, false);
      row = 0;
      loadRow();
      fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
    }
  }

  // the storage changed the given stored row (-1: any row) behind this data set
  final void storedRowChanged(long internalRow) {
    if (index != null && editState == BROWSE
        && (internalRow == -1 || (row >= 0 && row < getRowCount() && index.internalRow(row) == internalRow))) {
      loadRow();
    }
  }

  /** Reads a value of any row without moving to it. */
  public void getVariant(int ordinal, int position, Variant value) {
    checkOpen();
    storage.data.getVariant(index.internalRow(position), ordinal, value);
  }

  // ---- editing

  private static void veto(Exception e) {
    DataSetException.throwExceptionChain(e);
  }

  void setValue(int ordinal, Variant value) {
    checkOpen();
    EditListener edit = storage.editListener;
    if (editState == BROWSE) {
      if (!inBounds()) {
        DataSetException.noRow();
      }
      try {
        if (edit != null) {
          edit.modifying(this);
        }
      }
      catch (Exception e) {
        veto(e);
      }
      editState = EDITING;
    }
    Column column = columns[ordinal];
    ColumnChangeListener change = column.getColumnChangeListener();
    try {
      if (change != null) {
        change.validate(this, column, value);
      }
    }
    catch (Exception e) {
      veto(e);
    }
    super.setValue(ordinal, value);
    if (change != null) {
      change.changed(this, column, values[ordinal]);
    }
    fireDataChanged(DataChangeEvent.ROW_CHANGED, row);
  }

  /**
   * Starts a new row, which post() adds before or after the current one (where the index's order
   * allows it).
   */
  public void insertRow(boolean before) {
    checkOpen();
    post();
    EditListener edit = storage.editListener;
    try {
      if (edit != null) {
        edit.inserting(this);
      }
    }
    catch (Exception e) {
      veto(e);
    }
    for (int i = 0; i < values.length; i++) {
      Variant def = columns[i].getDefaultValue();
      if (def != null) {
        values[i].setVariant(def);
      }
      else {
        values[i].setUnassignedNull();
      }
      values[i].changed = false;
    }
    editState = INSERTING;
    insertPos = row < 0 ? 0 : before ? row : row + 1;
    if (edit != null) {
      edit.inserted(this);
    }
  }

  private void calcFields() {
    CalcFieldsListener calc = storage.calcFieldsListener;
    if (calc == null) {
      return;
    }
    DataRow calcRow = new DataRow(storage);
    for (int i = 0; i < values.length; i++) {
      calcRow.values[i].setVariant(values[i]);
    }
    calc.calcFields(this, calcRow, false);
    for (int i = 0; i < values.length; i++) {
      if (calcRow.values[i].changed) {
        values[i].setVariant(calcRow.values[i]);
      }
    }
  }

  /** Writes a new or changed current row to the storage. */
  public void post() {
    if (index == null || editState == BROWSE) {
      return;
    }
    EditListener edit = storage.editListener;
    DataChangeEvent postEvent = new DataChangeEvent(this, DataChangeEvent.POST_ROW, row);
    try {
      for (DataChangeListener l : listeners(DataChangeListener.class)) {
        l.postRow(postEvent);
      }
      calcFields();
      if (editState == INSERTING) {
        if (edit != null) {
          edit.adding(this, this);
        }
        index.setInsertPos(insertPos);
        long internalRow = storage.data.insertRow(this, values, 4);
        editState = BROWSE;
        row = index.findClosest(internalRow);
        inBounds = true;
        if (storage.aggManager != null) {
          storage.aggManager.add(copyRow(), (int) internalRow);
        }
        loadRow();
        if (edit != null) {
          edit.added(this);
        }
        fireDataChanged(DataChangeEvent.ROW_ADDED, row);
      }
      else {
        long internalRow = index.internalRow(row);
        DataRow oldRow = new DataRow(storage);
        storage.data.getRowData(internalRow, oldRow.values);
        if (edit != null) {
          edit.updating(this, this, oldRow);
        }
        ArrayList<Column> changed = new ArrayList<Column>();
        for (int i = 0; i < values.length; i++) {
          if (values[i].changed) {
            changed.add(columns[i]);
          }
        }
        storage.data.updateRow(internalRow, oldRow.values, values, changed.toArray(new Column[changed.size()]));
        editState = BROWSE;
        row = index.findClosest(internalRow);
        loadRow();
        if (edit != null) {
          edit.updated(this);
        }
        fireDataChanged(DataChangeEvent.ROW_CHANGE_POSTED, row);
      }
    }
    catch (Exception e) {
      veto(e);
    }
  }

  private DataRow copyRow() {
    DataRow copy = new DataRow(storage);
    for (int i = 0; i < values.length; i++) {
      copy.values[i].setVariant(values[i]);
    }
    return copy;
  }

  /** Drops the pending new or changed row. */
  public void cancel() {
    if (index == null || editState == BROWSE) {
      return;
    }
    EditListener edit = storage.editListener;
    try {
      if (edit != null) {
        edit.canceling(this);
      }
    }
    catch (Exception e) {
      veto(e);
    }
    editState = BROWSE;
    loadRow();
  }

  private void deleteCurrentRow() {
    EditListener edit = storage.editListener;
    try {
      if (edit != null) {
        edit.deleting(this);
      }
    }
    catch (Exception e) {
      veto(e);
    }
    int deleted = row;
    long internalRow = index.internalRow(row);
    if (storage.aggManager != null) {
      storage.aggManager.delete(copyRow());
    }
    storage.data.deleteRow(internalRow);
    loadRow();
    if (edit != null) {
      edit.deleted(this);
    }
    fireDataChanged(DataChangeEvent.ROW_DELETED, deleted);
  }

  public void deleteAllRows() {
    checkOpen();
    cancel();
    while (getRowCount() > 0) {
      row = 0;
      deleteCurrentRow();
    }
    inBounds = false;
  }

  /** Adds a row from the same-named columns of row without moving; returns its internal row id. */
  public long addRowReturnInternalRow(DataRow row) {
    checkOpen();
    RowVariant[] newValues = storage.valuesFrom(row);
    long internalRow = storage.data.insertRow(row, newValues, 4);
    if (storage.aggManager != null) {
      storage.aggManager.add(row, (int) internalRow);
    }
    if (editState == BROWSE) {
      loadRow();
    }
    fireDataChanged(DataChangeEvent.ROW_ADDED, index.findClosest(internalRow));
    return internalRow;
  }
}
