package com.borland.dbswing;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * A table with the switches of the dbswing components: editing, an initially selected row,
 * hidden model columns, and the column header it puts into its scroll pane.
 */
public class JdbTable extends JTable {

  private boolean editable = true;
  private boolean autoSelection = true;
  private boolean popupMenuEnabled = true;
  private boolean rowHeaderVisible = false;
  private boolean columnHeaderVisible = true;
  private int[] hiddenColumns = new int[0];

  public JdbTable() {
    super();
  }

  /** Whether cells can be edited; false makes every cell read-only. */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean isCellEditable(int row, int column) {
    // False overrides the model; true leaves the decision to JTable and its model.
    return editable && super.isCellEditable(row, column);
  }

  /** Scrolls the table so that the row is in view. */
  public void ensureRowIsVisible(int row) {
    // Rows outside 0 to getRowCount() - 1 are ignored.
    if (row >= 0 && row < getRowCount()) {
      scrollRectToVisible(getCellRect(row, 0, true));
    }
  }

  /** Whether the first row is selected when rows come into a table with no selection. */
  public void setAutoSelection(boolean autoSelection) {
    this.autoSelection = autoSelection;
    // Turning it on selects row 0 at once when rows exist and none is selected.
    selectInitialRow();
  }

  public void tableChanged(TableModelEvent e) {
    super.tableChanged(e);
    selectInitialRow();
  }

  private void selectInitialRow() {
    // tableChanged runs from the JTable constructor, before the fields are set
    if (autoSelection && getSelectionModel() != null && getRowCount() > 0 &&
        getSelectedRow() == -1) {
      // Only a table with no selection gets one, and it is always the first row.
      setRowSelectionInterval(0, 0);
    }
  }

  /** Whether a right click opens a menu; this table has none. */
  public void setPopupMenuEnabled(boolean popupMenuEnabled) {
    this.popupMenuEnabled = popupMenuEnabled;
  }

  /**
   * Hides the given model columns: they stay in the model but get no table column, also when
   * the columns are built again from the model.
   */
  public void setHiddenColumns(int[] hiddenColumns) {
    // The array is kept, not copied. Null shows every column, as the empty default does.
    this.hiddenColumns = hiddenColumns;
    // Rebuilding from the model drops earlier column widths and order.
    createDefaultColumnsFromModel();
  }

  public void createDefaultColumnsFromModel() {
    super.createDefaultColumnsFromModel();
    // the JTable constructor builds the columns before the fields are set
    if (hiddenColumns == null) {
      return;
    }
    // Walking backwards keeps the indices not yet visited valid while columns are removed.
    for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
      TableColumn column = getColumnModel().getColumn(i);
      for (int ii = 0; ii < hiddenColumns.length; ii++) {
        // Entries are model indices. Ones not in the model hide nothing.
        if (column.getModelIndex() == hiddenColumns[ii]) {
          removeColumn(column);
          break;
        }
      }
    }
  }

  /** Whether the scroll pane shows row numbers beside the rows; this table shows none. */
  public void setRowHeaderVisible(boolean rowHeaderVisible) {
    this.rowHeaderVisible = rowHeaderVisible;
  }

  /** Whether the scroll pane shows the column header. */
  public void setColumnHeaderVisible(boolean columnHeaderVisible) {
    this.columnHeaderVisible = columnHeaderVisible;
    // The hiding is done here. For true, JTable sets the header view again, which restores it.
    configureEnclosingScrollPane();
  }

  protected void configureEnclosingScrollPane() {
    super.configureEnclosingScrollPane();
    // Without a scroll pane nothing happens. JTable calls this again from addNotify once the table
    // is added.
    JScrollPane scrollPane = getEnclosingScrollPane();
    if (scrollPane == null) {
      return;
    }
    if (!columnHeaderVisible) {
      scrollPane.setColumnHeaderView(null);
    }
  }

  private JScrollPane getEnclosingScrollPane() {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
      JScrollPane scrollPane = (JScrollPane) parent.getParent();
      // The pane's header changes only when the table is the viewport's own view.
      if (scrollPane.getViewport().getView() == this) {
        return scrollPane;
      }
    }
    return null;
  }
}
