package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * A combo box bound to a column of a <code>DataSet</code>. When the column has a pick list, the
 * rows of the pick-list data set are the items; choosing one writes its pick-list column values
 * into the destination columns of the data set's current row, and moving to another row selects
 * the pick-list row that matches that row's values.
 */
public class JdbComboBox extends JComboBox implements ColumnAware, NavigationListener {

  private DataSet dataSet;
  private String columnName;
  // true while the selection follows the data set, so that it is not written back
  private boolean followingDataSet;
  // the pick-list row selected last by index, since two rows may show equal items
  private int selectedRow = -1;

  public JdbComboBox() {
    super();
  }

  public void setDataSet(DataSet dataSet) {
    if (this.dataSet != null) {
      this.dataSet.removeNavigationListener(this);
    }
    this.dataSet = dataSet;
    if (dataSet != null) {
      dataSet.addNavigationListener(this);
    }
    bindColumn();
  }

  public DataSet getDataSet() {
    return dataSet;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
    bindColumn();
  }

  public String getColumnName() {
    return columnName;
  }

  // the column's pick list becomes the model once both the data set and the column are known
  private void bindColumn() {
    if (dataSet == null || columnName == null) {
      return;
    }
    PickListDescriptor pickList = dataSet.getColumn(columnName).getPickList();
    if (pickList != null) {
      setModel(new DBComboBoxModel(pickList));
    }
    showCurrentRow();
  }

  public void navigated(NavigationEvent e) {
    showCurrentRow();
  }

  private void showCurrentRow() {
    if (!(getModel() instanceof DBComboBoxModel)) {
      return;
    }
    followingDataSet = true;
    try {
      setSelectedIndex(((DBComboBoxModel) getModel()).findRow(dataSet));
    } finally {
      followingDataSet = false;
    }
  }

  public void setSelectedIndex(int index) {
    selectedRow = index;
    super.setSelectedIndex(index);
  }

  public int getSelectedIndex() {
    return selectedRow != -1 && selectedRow < getItemCount() &&
        getItemAt(selectedRow).equals(getSelectedItem()) ? selectedRow : super.getSelectedIndex();
  }

  protected void selectedItemChanged() {
    super.selectedItemChanged();
    if (!followingDataSet && dataSet != null && getModel() instanceof DBComboBoxModel &&
        getSelectedIndex() != -1) {
      ((DBComboBoxModel) getModel()).copyRow(getSelectedIndex(), dataSet);
    }
  }

  /**
   * The rows of a pick-list data set, as the items of the combo box and as the rows of the table
   * its popup shows. An item is the value of the first display column of its row.
   */
  public static class DBComboBoxModel extends AbstractTableModel implements ComboBoxModel {

    private final PickListDescriptor pickList;
    private final DataSet pickListDataSet;
    private Object selectedItem;

    public DBComboBoxModel(PickListDescriptor pickList) {
      this.pickList = pickList;
      this.pickListDataSet = pickList.getPickListDataSet();
    }

    public PickListDescriptor getPickListDescriptor() {
      return pickList;
    }

    public Column getColumn(int column) {
      return pickListDataSet.getColumn(column);
    }

    public int getColumnCount() {
      return pickListDataSet.getColumnCount();
    }

    public String getColumnName(int column) {
      return getColumn(column).getColumnName();
    }

    public int getRowCount() {
      return pickListDataSet.getRowCount();
    }

    public Object getValueAt(int row, int column) {
      return getVariant(column, row).toString();
    }

    private Variant getVariant(int column, int row) {
      Variant value = new Variant();
      pickListDataSet.getVariant(column, row, value);
      return value;
    }

    private int ordinal(String columnName) {
      return pickListDataSet.getColumn(columnName).getOrdinal();
    }

    public int getSize() {
      return getRowCount();
    }

    public Object getElementAt(int index) {
      String[] display = pickList.getPickListDisplayColumns();
      return getValueAt(index, display.length > 0 ? ordinal(display[0]) : 0);
    }

    public Object getSelectedItem() {
      return selectedItem;
    }

    public void setSelectedItem(Object item) {
      if (item == null ? selectedItem == null : item.equals(selectedItem)) {
        return;
      }
      selectedItem = item;
      ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == ListDataListener.class) {
          ((ListDataListener) listeners[i + 1]).contentsChanged(e);
        }
      }
    }

    public void addListDataListener(ListDataListener l) {
      listenerList.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
      listenerList.remove(ListDataListener.class, l);
    }

    /**
     * The first pick-list row whose pick-list columns hold the values of the destination
     * columns in the current row of the data set, or -1.
     */
    int findRow(DataSet dataSet) {
      String[] source = pickList.getPickListColumns();
      String[] destination = pickList.getDestinationColumns();
      Variant value = new Variant();
      for (int row = 0; row < getRowCount(); row++) {
        boolean match = true;
        for (int i = 0; i < source.length && match; i++) {
          dataSet.getVariant(destination[i], value);
          match = getVariant(ordinal(source[i]), row).equals(value);
        }
        if (match) {
          return row;
        }
      }
      return -1;
    }

    /** Writes the pick-list columns of the row into the destination columns of the data set. */
    void copyRow(int row, DataSet dataSet) {
      String[] source = pickList.getPickListColumns();
      String[] destination = pickList.getDestinationColumns();
      for (int i = 0; i < source.length; i++) {
        dataSet.setVariant(destination[i], getVariant(ordinal(source[i]), row));
      }
    }
  }
}
