package com.borland.dbswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.borland.dbswing.example.PickListExample;
import com.borland.dbswing.plaf.windows.WindowsJdbComboBoxUI;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbComboBoxTest {

  private TableDataSet customers;
  private JdbComboBox combo;
  private JFrame frame;

  @Before
  public void setUp() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        TableDataSet cities = PickListExample.table("cities", new Column[] {
            new Column("code", "Code", Variant.STRING), new Column("name", "Name", Variant.STRING)},
            new String[][] {{"BER", "Berlin"}, {"LIS", "Lisbon"}, {"OSL", "Oslo"}});
        Column city = new Column("city", "City", Variant.STRING);
        city.setPickList(new PickListDescriptor(cities, new String[] {"code"},
            new String[] {"name"}, new String[] {"city"}));
        customers = PickListExample.table("customers", new Column[] {
            new Column("name", "Name", Variant.STRING), city},
            new String[][] {{"Ada", "OSL"}, {"Max", "BER"}});
        combo = new JdbComboBox();
        combo.setUI(new WindowsJdbComboBoxUI());
        combo.setDataSet(customers);
        combo.setColumnName("city");
        frame = new JFrame();
        frame.getContentPane().add(combo);
        frame.setSize(300, 300);
        frame.setVisible(true);
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  @Test
  public void popupListsThePickListAndChoosingARowSetsTheValue() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        combo.showPopup();
        JdbTable table = ((WindowsJdbComboBoxUI.WindowsJdbComboPopup)
            ((WindowsJdbComboBoxUI) combo.getUI()).getPopup()).getTable();
        // only the display column is shown
        assertEquals(3, table.getRowCount());
        assertEquals(1, table.getColumnCount());
        assertEquals("Lisbon", table.getValueAt(1, 0));

        click(table, 1);

        assertFalse(combo.isPopupVisible());
        assertEquals("Lisbon", combo.getSelectedItem());
        assertEquals("LIS", customers.getString("city"));
      }
    });
  }

  /** Of two pick-list rows that show the same name, the one chosen gives the value. */
  @Test
  public void choosingTheSecondOfTwoEqualItemsSetsItsValue() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        TableDataSet towns = PickListExample.table("towns", new Column[] {
            new Column("code", "Code", Variant.STRING), new Column("name", "Name", Variant.STRING)},
            new String[][] {{"POR", "Portland"}, {"OSL", "Oslo"}, {"PDX", "Portland"}});
        customers.getColumn("city").setPickList(new PickListDescriptor(towns,
            new String[] {"code"}, new String[] {"name"}, new String[] {"city"}));
        combo.setColumnName("city");
        combo.showPopup();
        JdbTable table = ((WindowsJdbComboBoxUI.WindowsJdbComboPopup)
            ((WindowsJdbComboBoxUI) combo.getUI()).getPopup()).getTable();
        click(table, 2);
        assertEquals("PDX", customers.getString("city"));
      }
    });
  }

  /** A mouse click on the row of the popup's table. */
  private static void click(JdbTable table, int row) {
    Rectangle cell = table.getCellRect(row, 0, true);
    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0,
        cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  public void movingToAnotherRowSelectsItsPickListRow() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        assertEquals("Oslo", combo.getSelectedItem());
        customers.next();
        assertEquals("Berlin", combo.getSelectedItem());
      }
    });
  }
}
