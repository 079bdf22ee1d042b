/*
 * Windows-style combo box UI that can show the drop-down as a JdbTable instead of the usual JList:
 * whenever the combo box model is a JdbComboBox.DBComboBoxModel, every popup method branches to
 * the table. The table is built only when a "model" property change brings such a model. It is
 * then configured to show only the pick list display columns and put in a TableScrollPane that
 * replaces the list's scroller. Two UI-level settings, fixedCellHeight and dropDownWidth, arrive
 * through property changes and shape both the closed combo's display size and the popup's size.
 * initialIndex is shared between the UI and the popup: it records the selection when the popup
 * opens, Escape restores it, and every path that commits a choice resets it to -1.
 */
package com.borland.dbswing.plaf.windows;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbswing.plaf.basic.BasicJdbComboBoxEditor;
import com.borland.dx.dataset.PickListDescriptor;
import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.TableModel;

/**
 * The table-or-list choice is made fresh on each call to isShowTable, so swapping the model
 * switches popup mode without reinstalling the UI.
 */
public class WindowsJdbComboBoxUI extends WindowsComboBoxUI {

  /**
   * Read only when createEditor runs, so changing it affects only editors created afterwards.
   */
  private boolean useLookAheadComboBoxEditor = true;
  /**
   * -1 means unset; otherwise a pixel row height taken from the "fixedCellHeight" property and
   * used for popup rows and the display height.
   */
  private int fixedCellHeight = -1;
  /**
   * -1 means unset; otherwise a pixel width taken from the "dropDownWidth" property that overrides
   * both the popup width and the display width.
   */
  private int dropDownWidth = -1;

  /**
   * Same object the base UI receives from createPopup, kept here so getPopup can hand it out.
   */
  private ComboPopup popup;
  /**
   * The popup's getComboBox reads this field, not the base class field.
   */
  protected JComboBox myComboBox;
  /**
   * Selection at the moment the popup was shown; -1 means there is nothing to restore on Escape.
   */
  private int initialIndex = -1;

  public static ComponentUI createUI(JComponent c) {
    return new WindowsJdbComboBoxUI();
  }

  public void installUI(JComponent c) {
    // store the combo box before super creates our popup
    myComboBox = (JComboBox) c;
    super.installUI(c);
  }

  protected ComboPopup createPopup() {
    // The popup keeps a reference to this UI so its nested handlers can read isShowTable,
    // fixedCellHeight, dropDownWidth and initialIndex.
    WindowsJdbComboPopup p = new WindowsJdbComboPopup(this, comboBox);
    ((JPopupMenu) p).getAccessibleContext().setAccessibleParent(comboBox);
    popup = p;
    return p;
  }

  public ComboPopup getPopup() {
    return popup;
  }

  public void setUseLookAheadComboBoxEditor(boolean useLookAheadComboBoxEditor) {
    this.useLookAheadComboBoxEditor = useLookAheadComboBoxEditor;
  }

  public boolean isUseLookAheadComboBoxEditor() {
    return useLookAheadComboBoxEditor;
  }

  protected ComboBoxEditor createEditor() {
    // A true flag gives the look-ahead editor; false falls back to the Windows default editor.
    if (useLookAheadComboBoxEditor)
      return new BasicJdbComboBoxEditor(comboBox);
    return super.createEditor();
  }

  // a pick list model is shown in a table instead of a list
  protected boolean isShowTable() {
    return comboBox.getModel() instanceof JdbComboBox.DBComboBoxModel;
  }

  /**
   * Popup that owns both the inherited JList and a lazily created JdbTable; each selection, hit
   * test and scroll step goes to whichever one isShowTable selects at that moment.
   */
  public static class WindowsJdbComboPopup extends WindowsComboPopup {

    protected JdbTable table;
    protected Timer autoScrollTimer;
    protected boolean hasEntered;
    protected boolean isAutoScrolling;
    protected int scrollDirection;
    private final WindowsJdbComboBoxUI ui;

    public WindowsJdbComboPopup(WindowsJdbComboBoxUI ui, JComboBox cBox) {
      // The qualified super call is needed because WindowsComboPopup is an inner class and must be
      // bound to an enclosing UI instance.
      ui.super(cBox);
      this.ui = ui;
      hasEntered = false;
      isAutoScrolling = false;
      scrollDirection = SCROLL_UP;

      // Assigned after the super call, so the inherited fields hold the Jdb handlers only from
      // this point on.
      keyListener = createKeyListener1();
      listSelectionListener = createListSelectionListener1();
    }

    /**
     * Width is dropDownWidth when set. Otherwise, in table mode, it is the total column width plus
     * the scroller insets plus 16; otherwise it is the combo's width. For example, columns of 120
     * and 80 with 1-pixel insets give 120+80+1+1+16 = 218. Height comes from
     * getPopupHeightForRowCount.
     */
    public void show() {
      Dimension popupSize = comboBox.getSize();

      int popupWidth = popupSize.width;

      if (ui.dropDownWidth != -1) {
        popupWidth = ui.dropDownWidth;
      } else if (ui.isShowTable()) {

        // Columns are rebuilt from the model so the summed width matches the current pick list
        // columns.
        table.createDefaultColumnsFromModel();
        popupWidth = table.getColumnModel().getTotalColumnWidth();

        Insets insets = scroller.getInsets();
        popupWidth += insets.left + insets.right + 16; // +16 for the vertical scroll bar
      }

      popupSize.setSize(popupWidth, getPopupHeightForRowCount(comboBox
          .getMaximumRowCount()));

      // The popup is placed directly below the combo, at a y offset equal to the combo's height.
      Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height,
                                                 popupSize.width,
                                                 popupSize.height);

      // Minimum, preferred and maximum are all pinned to the same size, so layout cannot stretch
      // or shrink the scroller away from the computed bounds.
      scroller.setMaximumSize(popupBounds.getSize());
      scroller.setPreferredSize(popupBounds.getSize());
      scroller.setMinimumSize(popupBounds.getSize());

      // Syncing before showing makes the highlighted row match the combo's current selection when
      // the popup appears.
      syncListSelectionWithComboBoxSelection();
      ((JPopupMenu) this).setLightWeightPopupEnabled(comboBox
          .isLightWeightPopupEnabled());
      ui.initialIndex = comboBox.getSelectedIndex(); //default:-1  = nothing was selected before, leave it so!
      ((JPopupMenu) this).show(comboBox, popupBounds.x, popupBounds.y);
    }

    /**
     * Mirrors the combo's selected index into the table or the list. -1 clears the selection, and
     * any other index must be a valid row of the table or list.
     */
    void syncListSelectionWithComboBoxSelection() {
      int selectedIndex = comboBox.getSelectedIndex();
      if (selectedIndex == -1) {
        if (ui.isShowTable())
          table.getSelectionModel().clearSelection();
        else
          getJList().clearSelection();
      } else {
        if (ui.isShowTable()) {
          // The component is invalidated before selecting, so the following scroll-to-visible
          // works against fresh layout.
          table.invalidate();
          table.setRowSelectionInterval(selectedIndex, selectedIndex);
          table.ensureRowIsVisible(selectedIndex);
        } else {
          getJList().invalidate();
          getJList().setSelectedIndex(selectedIndex);
          getJList().ensureIndexIsVisible(getJList().getSelectedIndex());
        }
      }
    }

    /**
     * Returns the number of visible rows times the row height, plus 2, where the visible rows are
     * the smaller of maxRowCount and the model size. An empty model gives a fixed 100.
     */
    protected int getPopupHeightForRowCount(int maxRowCount) {
      int currentSize = comboBox.getModel().getSize();

      // The fixed-height path also pushes the height into the table row height or the list cell
      // height, so rows render at the size used for this calculation.
      if ((ui.fixedCellHeight != -1) && (currentSize > 0)) {
        int rowMargin = 0;
        if (ui.isShowTable()) {
          table.setRowHeight(ui.fixedCellHeight);
          rowMargin = table.getRowMargin();
        } else
          getJList().setFixedCellHeight(ui.fixedCellHeight);

        if (maxRowCount < currentSize) {
          // Example: fixed height 18, row margin 1, maxRowCount 8 and 20 items give (18+1)*8+2 =
          // 154.
          return ((ui.fixedCellHeight + rowMargin) * maxRowCount) + 2;
        } else {
          return ((ui.fixedCellHeight + rowMargin) * currentSize) + 2;
        }
      }
      if (currentSize > 0) {
        int height;
        // row height of the table, or height of the first list cell
        if (ui.isShowTable())
          height = table.getRowHeight() + table.getRowMargin();
        else {
          // Without a fixed height, list mode measures only cell 0 and assumes every row is that
          // tall.
          Rectangle r = getJList().getCellBounds(0, 0);
          height = r.height;
        }

        if (maxRowCount < currentSize) {
          return (height * maxRowCount) + 2;
        } else {
          return (height * currentSize) + 2;
        }
      } else {
        return 100;
      }
    }

    /**
     * Makes the table look and behave like a combo list: combo font and colours, no headers, no
     * automatic selection, no context menu, no horizontal lines, no focus requests, and single
     * selection (mode 0).
     */
    protected void configureTable() {
      table.setFont(comboBox.getFont());
      table.setForeground(comboBox.getForeground());
      table.setBackground(comboBox.getBackground());
      table.setSelectionForeground(UIManager.getColor(
              "ComboBox.selectionForeground"));
      table.setSelectionBackground(UIManager.getColor(
              "ComboBox.selectionBackground"));

      table.setRowHeaderVisible(false);
      table.setColumnHeaderVisible(false);
      table.setRowSelectionAllowed(true);
      table.setAutoSelection(false);
      table.setBorder(null);
      table.setPopupMenuEnabled(false);
      table.setShowHorizontalLines(false);

      table.setRequestFocusEnabled(false);
      table.setSelectionMode(0);

      syncListSelectionWithComboBoxSelection();
      JdbComboBox.DBComboBoxModel tableModel = (JdbComboBox.DBComboBoxModel) table.getModel();
      PickListDescriptor pld = tableModel.getPickListDescriptor();
      pld.getPickListDataSet();

      // hide all columns except those in pick list
      String[] pldColumns = pld.getPickListDisplayColumns();

      // A column is marked in hide when its name matches a pick list display column, ignoring
      // case. The unmarked columns are the ones collected into hiddenColumns below.
      boolean[] hide = new boolean[tableModel.getColumnCount()];
      int hideCount = 0;

      // Example: model columns ID, NAME, CODE and display columns {"name"} give hide = {false,
      // true, false} and hideCount 1, so hiddenColumns = {0, 2} and only NAME stays visible.
      for (int col = 0; col < hide.length; col++) {
        String colName = tableModel.getColumn(col).getColumnName();
        for (int ii = 0; ii < pldColumns.length; ii++) {
          if (pldColumns[ii].equalsIgnoreCase(colName)) {
            hide[col] = true;
            hideCount++;
            break;
          }
        }
      }

      // pass hidden columns
      int[] hiddenColumns = new int[hide.length - hideCount];
      // ii advances only when an unmarked column is stored, so the array is filled densely up to
      // its length of hide.length - hideCount.
      for (int ii = 0, col = 0; col < hide.length; col++)
        if (!hide[col])
          hiddenColumns[ii++] = col;
      table.setHiddenColumns(hiddenColumns);

      // listen to changes in the table's selection model.
      installTableListeners();
    }

    /**
     * This method registers listeners for the table to determine when the
     * popup list should be hidden and the combo box selection changed.
     */
    protected void installTableListeners() {
      // These are the same listener objects the list would use, so each handler branches on
      // isShowTable to find its source.
      table.getSelectionModel().addListSelectionListener(listSelectionListener);
      table.addMouseMotionListener(listMouseMotionListener);
      table.addMouseListener(listMouseListener);

    }

    /**
     * Exposes the inherited valueIsAdjusting flag to the static nested handlers. While it is true,
     * JdbSelectionHandler and JdbItemHandler leave the combo and popup selections alone, which
     * stops them echoing each other.
     */
    protected void setValueIsAdjusting(boolean valueIsAdjusting) {
      this.valueIsAdjusting = valueIsAdjusting;
    }

    protected boolean isValueIsAdjusting() {
      return valueIsAdjusting;
    }

    /**
     * Selects the item under the mouse in the popup's list or table and
     * closes the popup when the mouse is released.
     */
    protected static class JdbMouseHandler extends MouseAdapter {
      private final WindowsJdbComboPopup popup;

      protected JdbMouseHandler(WindowsJdbComboPopup p) {
        popup = p;
      }

      public void mousePressed(MouseEvent e) {
      }

      /**
       * Commits the highlighted row to the combo and clears initialIndex so a later Escape does
       * not revert it. The popup is then hidden.
       */
      public void mouseReleased(MouseEvent anEvent) {
        if (popup.ui.isShowTable())
          popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
        else
          popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());
        popup.ui.initialIndex = -1;
        ((BasicComboPopup) popup).hide();
      }
    }

    /**
     * Changes the selection in the popup when the mouse moves over a new item.
     */
    protected static class JdbMouseMotionHandler extends MouseMotionAdapter {
      private final WindowsJdbComboPopup popup;

      protected JdbMouseMotionHandler(WindowsJdbComboPopup p) {
        popup = p;
      }

      /**
       * Hover highlights only inside the visible rect, and the adjusting flag keeps the combo's
       * own selection unchanged until a click or key commits it.
       */
      public void mouseMoved(MouseEvent anEvent) {
        Point location = anEvent.getPoint();
        Rectangle r = new Rectangle();
        if (popup.ui.isShowTable())
          popup.table.computeVisibleRect(r);
        else
          popup.getJList().computeVisibleRect(r);
        if (r.contains(location)) {
          popup.setValueIsAdjusting(true);
          popup.updateListBoxSelectionForEvent(anEvent, false);
          popup.setValueIsAdjusting(false);
        }
      }
    }

    /**
     * When the combo's selection changes from elsewhere, the popup highlight follows. The flag
     * check skips changes that the popup itself started.
     */
    protected class JdbItemHandler implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        if ( (e.getStateChange() == ItemEvent.SELECTED) &&
            !isValueIsAdjusting()) {
          setValueIsAdjusting(true);
          syncListSelectionWithComboBoxSelection();
          setValueIsAdjusting(false);

        }
      }
    }

    /**
     * Mouse listener for the combo box itself: a left press on an enabled combo moves focus and
     * then toggles the popup.
     */
    protected static class JdbInvocationMouseHandler extends MouseAdapter {
      private final WindowsJdbComboPopup popup;

      protected JdbInvocationMouseHandler(WindowsJdbComboPopup p) {
        popup = p;
      }

      public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e))
          return;
        if (!popup.getComboBox().isEnabled())
          return;
        popup.jdbDelegateFocus(e);
        popup.jdbTogglePopup();
      }

      /**
       * A release outside the combo's bounds means the drag ended over the popup. The point is
       * converted to popup coordinates and committed if it falls inside the visible rows. Either
       * way the popup then closes and initialIndex is cleared.
       */
      public void mouseReleased(MouseEvent e) {
        // check whether the mouse was released outside the source's bounds
        Component source = (Component) e.getSource();
        Dimension size = source.getSize();
        // Width and height are reduced by 1, so a point on the right or bottom edge counts as
        // outside.
        Rectangle bounds = new Rectangle(0, 0, size.width - 1, size.height - 1);
        if (!bounds.contains(e.getPoint())) {
          MouseEvent newEvent = popup.convertMouseEvent(e);
          Point location = newEvent.getPoint();
          Rectangle r = new Rectangle();
          if (popup.ui.isShowTable())
            popup.table.computeVisibleRect(r);
          else
            popup.getJList().computeVisibleRect(r);
          if (r.contains(location)) {
            popup.updateListBoxSelectionForEvent(newEvent, false);
            if (popup.ui.isShowTable())
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
            else
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());
          }
          popup.ui.initialIndex = -1;
          ((BasicComboPopup) popup).hide();
        }
        // Reset on every release, so the next drag starts with no entered state and no running
        // timer.
        popup.hasEntered = false;
        popup.stopAutoScrolling();
      }
    }

    /**
     * An editable combo sends focus to its editor component; otherwise the combo itself takes
     * focus.
     */
    protected void jdbDelegateFocus(MouseEvent e) {
      if (getComboBox().isEditable()) {
        getComboBox().getEditor().getEditorComponent().requestFocus();
      } else {
        getComboBox().requestFocus();
      }
    }

    protected void jdbTogglePopup() {
      if (((JPopupMenu) this).isVisible())
        ((BasicComboPopup) this).hide();
      else
        show();
    }

    protected static class JdbInvocationMouseMotionHandler extends
        MouseMotionAdapter {
      private final WindowsJdbComboPopup popup;

      protected JdbInvocationMouseMotionHandler(WindowsJdbComboPopup p) {
        popup = p;
      }

      /**
       * Drag handling has three cases. Inside the visible rows' vertical band it marks the popup
       * entered, stops scrolling and highlights. Outside the band after having entered, it scrolls
       * toward the pointer and restarts when the direction flips. Before entering, dragging above
       * the combo (y < 0) starts scrolling up.
       */
      public void mouseDragged(MouseEvent e) {
        if (((JPopupMenu) popup).isVisible()) {
          MouseEvent newEvent = popup.convertMouseEvent(e);
          Rectangle r = new Rectangle();
          if (popup.ui.isShowTable())
            popup.table.computeVisibleRect(r);
          else
            popup.getJList().computeVisibleRect(r);
          if ( (newEvent.getPoint().y >= r.y) &&
              (newEvent.getPoint().y <= (r.y + r.height - 1))) {

            popup.hasEntered = true;
            if (popup.isAutoScrolling)
              popup.stopAutoScrolling();

            Point location = newEvent.getPoint();
            if (r.contains(location)) {
              popup.setValueIsAdjusting(true);
              popup.updateListBoxSelectionForEvent(newEvent, false);
              popup.setValueIsAdjusting(false);
            }
          } else if (popup.hasEntered) {
            // A pointer above the visible rect scrolls up; anything below it scrolls down.
            int directionToScroll = (newEvent.getPoint().y < r.y ? SCROLL_UP :
                                     SCROLL_DOWN);
            if (popup.isAutoScrolling &&
                popup.scrollDirection != directionToScroll) {
              popup.stopAutoScrolling();
              popup.startAutoScrolling(directionToScroll);
            } else if (!popup.isAutoScrolling) {
              popup.startAutoScrolling(directionToScroll);
            }
          } else {
            // Uses the unconverted point, so y < 0 means above the combo box's own top edge.
            if (e.getPoint().y < 0) {
              popup.hasEntered = true;
              popup.startAutoScrolling(SCROLL_UP);
            }
          }
        }
      }
    }

    /**
     * Builds a copy of the event with coordinates in table or list space, keeping the original
     * source, id, time and modifiers.
     */
    protected MouseEvent convertMouseEvent(MouseEvent e) {
      MouseEvent newEvent;
      Point convertedPoint;
      if (ui.isShowTable())
        convertedPoint = SwingUtilities.convertPoint((Component) e.getSource(),
                                                     e.getPoint(), table);
      else
        convertedPoint = SwingUtilities.convertPoint((Component) e.getSource(),
                                                     e.getPoint(), list);
      newEvent = new MouseEvent((Component) e.getSource(),
                                e.getID(),
                                e.getWhen(),
                                e.getModifiers(),
                                convertedPoint.x,
                                convertedPoint.y,
                                e.getModifiers(),
                                e.isPopupTrigger());

      return newEvent;
    }

    public static class JdbInvocationKeyHandler extends KeyAdapter {
      boolean lightNav = false;
      private final WindowsJdbComboPopup popup;

      public JdbInvocationKeyHandler(WindowsJdbComboPopup p) {
        popup = p;

        Object keyNav = popup.getComboBox().getClientProperty(
            "JComboBox.lightweightKeyboardNavigation");
        if (keyNav != null && keyNav.equals("Heavyweight")) {
          lightNav = false;
        }
      }

      /**
       * With the popup open, Up and Down move only the highlight, and the combo keeps its value
       * until a commit. With the popup closed, they step the combo selection by one and stop at
       * the first and last rows. Both keys are consumed so no other handler acts on them.
       */
      public void keyPressed(KeyEvent e) {
        // UP arrow key.
        if (e.getKeyCode() == KeyEvent.VK_UP && !e.isAltDown()) {
          if (((JPopupMenu) popup).isVisible()) {
            popup.autoScrollUp();
          } else if (popup.ui.isShowTable()) {
            if (popup.table.getSelectedRow() > 0)
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow() -
                  1);
          } else {
            if (popup.getJList().getSelectedIndex() > 0)
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex() -
                                                   1);
          }

          e.consume();
        }
        // DOWN arrow key.
        else if (e.getKeyCode() == KeyEvent.VK_DOWN && !e.isAltDown()) {
          if (((JPopupMenu) popup).isVisible()) {
            popup.autoScrollDown();
          } else if (popup.ui.isShowTable()) {
            if (popup.table.getSelectedRow() < popup.table.getRowCount() - 1)
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow() +
                  1);
          } else {
            if (popup.getJList().getSelectedIndex() <
                popup.getJList().getModel().getSize() - 1)
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex() +
                                                   1);
          }
          e.consume();
        }
      }

      /**
       * Commits happen on release: F4 toggles the popup and commits when closing, Escape reverts,
       * Alt+Up/Down toggles like F4, Up/Down opens a closed editable combo, and Space/Enter
       * commits in an open non-editable combo.
       */
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F4) {
          if (((JPopupMenu) popup).isVisible()) {
            popup.ui.initialIndex = -1;
            if (popup.ui.isShowTable())
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
            else
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());
            ((BasicComboPopup) popup).hide();
          } else {
            popup.show();
          }
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          // initialIndex is -1 when nothing was selected at show time or a commit already
          // happened, so Escape then leaves the selection alone.
          if (popup.ui.initialIndex != -1) {
            popup.getComboBox().setSelectedIndex(popup.ui.initialIndex);
            popup.syncListSelectionWithComboBoxSelection();
            popup.ui.initialIndex = -1;
          }
          if (((JPopupMenu) popup).isVisible())
            ((BasicComboPopup) popup).hide();
        } else if ( (e.isAltDown()) && (e.getKeyCode() != KeyEvent.VK_ALT)) {
          if (e.getKeyCode() == KeyEvent.VK_UP ||
              e.getKeyCode() == KeyEvent.VK_DOWN) {
            if (((JPopupMenu) popup).isVisible()) {
              popup.ui.initialIndex = -1;
              if (popup.ui.isShowTable())
                popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
              else
                popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());

              ((BasicComboPopup) popup).hide();
            } else {
              popup.show();
            }
          }
        } else if ( (popup.comboBox.isEditable()) &&
                   !((JPopupMenu) popup).isVisible() &&
                   (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() ==
                    KeyEvent.VK_DOWN)) {
          popup.show();
        } else if ( (!popup.comboBox.isEditable()) &&
                   ((JPopupMenu) popup).isVisible() &&
                   (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() ==
                    KeyEvent.VK_ENTER)) {
          // In both branches the highlighted row becomes the combo selection; only the non-light
          // branch also closes the popup.
          if (lightNav) {
            if (popup.ui.isShowTable())
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
            else
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());
          } else {
            if (popup.ui.isShowTable())
              popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
            else
              popup.getComboBox().setSelectedIndex(popup.getJList().getSelectedIndex());

            ((BasicComboPopup) popup).hide();
          }
          popup.ui.initialIndex = -1;
        }
      }
    }

    /**
     * Creates a mouse listener for the combo box
     */
    protected MouseListener createMouseListener() {
      // Installed on the combo box, so presses on the combo toggle the popup.
      return new JdbInvocationMouseHandler(this);
    }

    /**
     * Creates a mouse motion listener for the combo box
     */
    protected MouseMotionListener createMouseMotionListener() {
      return new JdbInvocationMouseMotionHandler(this);
    }

    /**
     * Called from the constructor to fill keyListener.
     */
    protected KeyListener createKeyListener1() {
      return new JdbInvocationKeyHandler(this);
    }

    /**
     * Creates a list selection listener for the popup. The selection listener
     * is installed on the JList object that the popup uses to display the
     * combo box items.
     */
    protected ListSelectionListener createListSelectionListener1() {
      return new JdbSelectionHandler(this);
    }

    /**
     * Creates a mouse listener for the JList object inside the popup
     */
    protected MouseListener createListMouseListener() {
      return new JdbMouseHandler(this);
    }

    /**
     * Creates a MouseMotionListener for the JList object inside the popup
     */
    protected MouseMotionListener createListMouseMotionListener() {
      return new JdbMouseMotionHandler(this);
    }

    protected PropertyChangeListener createPropertyChangeListener() {
      // This handler is what creates and installs the table when the model changes.
      return new JdbComboPopupPropertyChangeHandler(this);
    }

    protected ItemListener createItemListener() {
      return new JdbItemHandler();
    }

    /**
     * In table mode, pushes a new table row into the combo only when neither the popup nor the
     * event is adjusting, the row differs from the combo's index, and the row lies between -1 and
     * below the item count. List mode uses the base behaviour.
     */
    protected static class JdbSelectionHandler extends ListSelectionHandler {
      boolean lightNav = false;
      private final WindowsJdbComboPopup popup;

      public JdbSelectionHandler(WindowsJdbComboPopup p) {
        // p.super() binds this inner handler class to the given popup instance.
        p.super();
        popup = p;

        Object keyNav = popup.getComboBox().getClientProperty(
            "JComboBox.lightweightKeyboardNavigation");
        if (keyNav != null && keyNav.equals("Heavyweight")) {
          lightNav = false;
        }
      }

      public void valueChanged(ListSelectionEvent e) {
        if (popup.ui.isShowTable()) {
          if (!lightNav && !popup.isValueIsAdjusting() &&
              !e.getValueIsAdjusting() &&
              (popup.table.getSelectedRow() != popup.getComboBox().
               getSelectedIndex()) &&
              popup.table.getSelectedRow() < popup.getComboBox().getItemCount() &&
              popup.table.getSelectedRow() >= -1) {
            // The flag is held while writing to the combo, so the resulting item event does not
            // re-sync the table mid-change.
            popup.setValueIsAdjusting(true);
            popup.getComboBox().setSelectedIndex(popup.table.getSelectedRow());
            popup.table.ensureRowIsVisible(popup.table.getSelectedRow());
            popup.setValueIsAdjusting(false);
          }
        } else
          super.valueChanged(e);
      }
    }

    /**
     * Finds the row under the point; a miss (-1) becomes row 0 above the top, or else the last
     * model index. For example, with 10 items and a point below the last row, index becomes 9. The
     * chosen row is then selected, and scrolled to only when shouldScroll is true.
     */
    protected void updateListBoxSelectionForEvent(MouseEvent anEvent,
        boolean shouldScroll) {
      Point location = anEvent.getPoint();

      int index = 0;
      if (ui.isShowTable()) {
        if (table == null)
          return;
        index = table.rowAtPoint(location);
      } else {
        if (getJList() == null)
          return;
        index = getJList().locationToIndex(location);
      }

      if (index == -1) {
        if (location.y < 0) {
          index = 0;
        } else {
          index = (getComboBox().getModel().getSize() - 1);
        }
      }

      if (ui.isShowTable()) {
        if (table.getSelectedRow() != index) {
          table.setRowSelectionInterval(index, index);
          if (shouldScroll)
            table.ensureRowIsVisible(index);
        }
        table.repaint();
      } else {
        if (getJList().getSelectedIndex() != index) {
          getJList().setSelectedIndex(index);
          if (shouldScroll)
            getJList().ensureIndexIsVisible(index);
        }
      }
    }

    /**
     * Any running timer is stopped first, so only one timer drives scrolling. The row at the top
     * or bottom edge of the scroller is highlighted at once, and then a new timer fires the
     * matching scroll action every 100 ms.
     */
    protected void startAutoScrolling(int direction) {
      if (isAutoScrolling) {
        autoScrollTimer.stop();
      }

      isAutoScrolling = true;

      if (direction == SCROLL_UP) {
        scrollDirection = SCROLL_UP;
        // Highlight the top item
        if (ui.isShowTable()) {
          // Point (1, 1) of the scroller, converted into table space, hits the topmost row
          // currently visible.
          Point convertedPoint = SwingUtilities.convertPoint(scroller,
              new Point(1, 1), table);
          int top = table.rowAtPoint(convertedPoint);
          setValueIsAdjusting(true);
          table.setRowSelectionInterval(top, top);
          setValueIsAdjusting(false);
        } else {
          Point convertedPoint = SwingUtilities.convertPoint(scroller,
              new Point(1, 1), list);
          int top = getJList().locationToIndex(convertedPoint);
          setValueIsAdjusting(true);
          getJList().setSelectedIndex(top);
          setValueIsAdjusting(false);
        }
        AbstractAction scrollUpAction = new AutoScrollUpAction(this);
        autoScrollTimer = new Timer(100, scrollUpAction);
      } else if (direction == SCROLL_DOWN) {
        scrollDirection = SCROLL_DOWN;
        Dimension size = scroller.getSize();
        if (ui.isShowTable()) {
          // Highlight the last item
          Point convertedPoint = SwingUtilities.convertPoint(scroller,
              new Point(1, size.height - 1 - 2), table);
          int bottom = table.rowAtPoint(convertedPoint);
          setValueIsAdjusting(true);
          table.setRowSelectionInterval(bottom, bottom);
          setValueIsAdjusting(false);
        } else {
          // Highlight the last item
          Point convertedPoint = SwingUtilities.convertPoint(scroller,
              new Point(1, size.height - 1 - 2), list);
          int bottom = getJList().locationToIndex(convertedPoint);
          setValueIsAdjusting(true);
          getJList().setSelectedIndex(bottom);
          setValueIsAdjusting(false);
        }

        AbstractAction scrollDownAction = new AutoScrollDownAction(this);
        autoScrollTimer = new Timer(100, scrollDownAction);
      }

      autoScrollTimer.start();
    }

    /**
     * Can be called when no scrolling is running; the timer is dropped so the next start creates a
     * fresh one.
     */
    protected void stopAutoScrolling() {
      isAutoScrolling = false;

      if (autoScrollTimer != null) {
        autoScrollTimer.stop();
        autoScrollTimer = null;
      }
    }

    /**
     * Moves the highlight up one row, stopping at row 0 and keeping the row in view. The adjusting
     * flag keeps the combo value unchanged.
     */
    protected void autoScrollUp() {
      if (ui.isShowTable()) {
        int index = table.getSelectedRow();
        if (index > 0) {
          setValueIsAdjusting(true);
          table.setRowSelectionInterval(index - 1, index - 1);
          setValueIsAdjusting(false);
          table.ensureRowIsVisible(index - 1);
        }
      } else {
        int index = getJList().getSelectedIndex();
        if (index > 0) {
          setValueIsAdjusting(true);
          getJList().setSelectedIndex(index - 1);
          setValueIsAdjusting(false);
          getJList().ensureIndexIsVisible(index - 1);
        }
      }
    }

    /**
     * Moves the highlight down one row until the last item, keeping the row in view. The combo
     * value is not changed.
     */
    protected void autoScrollDown() {
      if (ui.isShowTable()) {
        int index = table.getSelectedRow();
        int lastItem = getJList().getModel().getSize() - 1;
        if (index < lastItem) {
          setValueIsAdjusting(true);
          table.setRowSelectionInterval(index + 1, index + 1);
          setValueIsAdjusting(false);
          table.ensureRowIsVisible(index + 1);
        }
      } else {
        int index = getJList().getSelectedIndex();
        int lastItem = getJList().getModel().getSize() - 1;
        if (index < lastItem) {
          setValueIsAdjusting(true);
          getJList().setSelectedIndex(index + 1);
          setValueIsAdjusting(false);
          getJList().ensureIndexIsVisible(index + 1);
        }
      }
    }

    public JdbTable getTable() {
      return table;
    }

    /**
     * Reads the combo box that installUI stored on the UI.
     */
    protected JComboBox getComboBox() {
      return ui.myComboBox;
    }

    protected JList getJList() {
      return list;
    }

    /**
     * Swaps the popup's scroll pane, moving the key listener from the old pane to the new one so
     * keyboard handling continues.
     */
    protected void replaceScroller(JScrollPane scroller) {
      this.remove(this.scroller);
      this.scroller.removeKeyListener(keyListener);
      this.scroller = scroller;
      this.scroller.addKeyListener(keyListener);
      this.add(this.scroller);
    }

    public static class JdbComboPopupPropertyChangeHandler extends
        BasicComboPopup.PropertyChangeHandler {
      private final WindowsJdbComboPopup popup;

      public JdbComboPopupPropertyChangeHandler(WindowsJdbComboPopup p) {
        p.super();
        popup = p;
      }

      /**
       * On a model change to a DBComboBoxModel, the one JdbTable is created only the first time
       * and reused afterwards. It gets the new model, is configured, and is wrapped in a fresh
       * TableScrollPane. Every event, this one included, still goes on to the base handler.
       */
      public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        if (propertyName.equals("model") &&
            ((ComboBoxModel) e.getNewValue()) instanceof
            JdbComboBox.DBComboBoxModel) {
          if (popup.table == null) {
            popup.table = new JdbTable();
            popup.table.setEditable(false);
          }
          popup.table.setModel((TableModel) popup.getComboBox().getModel());
          popup.configureTable();
          popup.replaceScroller(new TableScrollPane(popup.table, TableScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, TableScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));

        }
        super.propertyChange(e);
      }
    }
  }

  protected PropertyChangeListener createPropertyChangeListener() {
    // Replaces the base UI's property handler so the two Jdb size properties can be picked up.
    return new JdbPropertyChangeHandler(this);
  }

  public static class JdbPropertyChangeHandler extends BasicComboBoxUI.PropertyChangeHandler {
    private final WindowsJdbComboBoxUI ui;

    public JdbPropertyChangeHandler(WindowsJdbComboBoxUI p) {
      p.super();
      ui = p;
    }

    /**
     * The two size properties are handled here and never reach the base handler. Their new value
     * must be a non-null Integer, or the cast and unboxing fail.
     */
    public void propertyChange(PropertyChangeEvent e) {
      // Check whether fixedCellHeight is there. BEFORE super()
      if (e.getPropertyName().equals("fixedCellHeight")) {
        // stored for getDisplaySize and the popup height
        ui.fixedCellHeight = ( (Integer) e.getNewValue()).intValue();
      } else if (e.getPropertyName().equals("dropDownWidth")) {
        ui.dropDownWidth = ( (Integer) e.getNewValue()).intValue();
      } else {
        super.propertyChange(e);
      }
    }
  }

  /**
   * With both settings present, the result is built from scratch and the base measurement is
   * skipped. With only one present, the base size is kept and just that dimension is replaced. For
   * example, fixedCellHeight 20 and dropDownWidth -1 give the base width with a height of 20.
   */
  protected Dimension getDisplaySize() {
    Dimension size;
    if (fixedCellHeight != -1 && dropDownWidth != -1) { // if one of them is not defined - process in whole
      size = new Dimension();
    } else {
      size = super.getDisplaySize();
    }

    // process h and w separately
    if (fixedCellHeight != -1) {
      size.height = fixedCellHeight;
    }

    if (dropDownWidth != -1) {
      size.width = dropDownWidth;
    }

    return size;
  }
}
