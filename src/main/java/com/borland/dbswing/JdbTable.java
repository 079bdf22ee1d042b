package com.borland.dbswing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * A table with the switches of the dbswing components: editing, an initially selected row,
 * hidden model columns, a right-click menu, and the row and column headers it puts into its
 * scroll pane.
 */
public class JdbTable extends JTable {

  private boolean editable = true;
  private boolean autoSelection = true;
  private boolean popupMenuEnabled = true;
  private boolean rowHeaderVisible = false;
  private boolean columnHeaderVisible = true;
  private int[] hiddenColumns = new int[0];
  private JPopupMenu popupMenu;

  public JdbTable() {
    super();
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        showPopupMenu(e);
      }

      public void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
      }
    });
  }

  /** Whether cells can be edited; false makes every cell read-only. */
  public void setEditable(boolean editable) {
    this.editable = editable;
    if (!editable && isEditing()) {
      getCellEditor().cancelCellEditing();
    }
  }

  public boolean isCellEditable(int row, int column) {
    return editable && super.isCellEditable(row, column);
  }

  /** Scrolls the table so that the row is in view. */
  public void ensureRowIsVisible(int row) {
    if (row >= 0 && row < getRowCount()) {
      scrollRectToVisible(getCellRect(row, 0, true));
    }
  }

  /** Whether the first row is selected when rows come into a table with no selection. */
  public void setAutoSelection(boolean autoSelection) {
    this.autoSelection = autoSelection;
    selectInitialRow();
  }

  public void tableChanged(TableModelEvent e) {
    super.tableChanged(e);
    selectInitialRow();
    if (rowHeaderVisible) {
      // the row numbers follow the row count
      configureEnclosingScrollPane();
    }
  }

  private void selectInitialRow() {
    // tableChanged runs from the JTable constructor, before the fields are set
    if (autoSelection && getSelectionModel() != null && getRowCount() > 0 &&
        getSelectedRow() == -1) {
      setRowSelectionInterval(0, 0);
    }
  }

  /** Whether a right click opens the menu with Copy and Select All. */
  public void setPopupMenuEnabled(boolean popupMenuEnabled) {
    this.popupMenuEnabled = popupMenuEnabled;
  }

  private void showPopupMenu(MouseEvent e) {
    if (!popupMenuEnabled || !e.isPopupTrigger()) {
      return;
    }
    if (popupMenu == null) {
      final String selectAll = Res.bundle.getString(48);
      ActionListener action = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (selectAll.equals(e.getActionCommand())) {
            selectAll();
          } else {
            // the copy action copies from the component its event comes from
            TransferHandler.getCopyAction().actionPerformed(
                new ActionEvent(JdbTable.this, e.getID(), "copy"));
          }
        }
      };
      popupMenu = new JPopupMenu();
      popupMenu.add(Res.bundle.getString(45)).addActionListener(action);
      popupMenu.add(selectAll).addActionListener(action);
    }
    popupMenu.show(this, e.getX(), e.getY());
  }

  /**
   * Hides the given model columns: they stay in the model but get no table column, also when
   * the columns are built again from the model.
   */
  public void setHiddenColumns(int[] hiddenColumns) {
    this.hiddenColumns = hiddenColumns == null ? new int[0] : hiddenColumns;
    createDefaultColumnsFromModel();
  }

  public void createDefaultColumnsFromModel() {
    super.createDefaultColumnsFromModel();
    // the JTable constructor builds the columns before the fields are set
    if (hiddenColumns == null) {
      return;
    }
    for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
      TableColumn column = getColumnModel().getColumn(i);
      for (int ii = 0; ii < hiddenColumns.length; ii++) {
        if (column.getModelIndex() == hiddenColumns[ii]) {
          removeColumn(column);
          break;
        }
      }
    }
  }

  /** Whether the scroll pane shows row numbers beside the rows. */
  public void setRowHeaderVisible(boolean rowHeaderVisible) {
    this.rowHeaderVisible = rowHeaderVisible;
    configureEnclosingScrollPane();
  }

  /** Whether the scroll pane shows the column header. */
  public void setColumnHeaderVisible(boolean columnHeaderVisible) {
    this.columnHeaderVisible = columnHeaderVisible;
    configureEnclosingScrollPane();
  }

  protected void configureEnclosingScrollPane() {
    super.configureEnclosingScrollPane();
    JScrollPane scrollPane = getEnclosingScrollPane();
    if (scrollPane == null) {
      return;
    }
    if (!columnHeaderVisible) {
      scrollPane.setColumnHeaderView(null);
    }
    scrollPane.setRowHeaderView(rowHeaderVisible ? createRowHeader() : null);
  }

  private JScrollPane getEnclosingScrollPane() {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
      JScrollPane scrollPane = (JScrollPane) parent.getParent();
      if (scrollPane.getViewport().getView() == this) {
        return scrollPane;
      }
    }
    return null;
  }

  // row numbers 1..n, one per table row
  private JList createRowHeader() {
    JList header = new JList(new AbstractListModel() {
      public int getSize() {
        return getRowCount();
      }

      public Object getElementAt(int index) {
        return Integer.toString(index + 1);
      }
    });
    header.setFixedCellHeight(getRowHeight());
    header.setFocusable(false);
    header.setBackground(getTableHeader().getBackground());
    return header;
  }
}
