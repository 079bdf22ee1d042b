package com.borland.dbswing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dbswing.example.PickListExample;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.awt.event.ComponentEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

public class DBEventMonitorTest {

  private TableDataSet cities;
  private DBEventMonitor monitor;
  private ByteArrayOutputStream out;

  @Before
  public void setUp() {
    cities = PickListExample.table("cities", new Column[] {
        new Column("code", "Code", Variant.STRING), new Column("name", "Name", Variant.STRING)},
        new String[][] {{"BER", "Berlin"}, {"LIS", "Lisbon"}, {"OSL", "Oslo"}});
    out = new ByteArrayOutputStream();
    monitor = new DBEventMonitor();
    monitor.setPrintStream(new PrintStream(out, true));
  }

  @Test
  public void reportsNavigationAndEditsOfAWatchedDataSet() {
    monitor.setDataSets(new DataSet[] {cities});
    cities.next();
    cities.setString("name", "Lyon");
    cities.post();

    String log = out.toString();
    assertTrue(log, log.contains("source: cities, NavigateListener.navigated()"));
    assertTrue(log, log.contains("EditListener.modifying(dataSet: cities)"));
    assertTrue(log, log.contains("EditListener.updated(dataSet: cities)"));
    assertTrue(log, log.contains("DataChangeEvent.ROW_CHANGED"));
  }

  @Test
  public void watchesTheDataSetsOfAContainersComponentsFromItsFirstShow() {
    JdbComboBox combo = new JdbComboBox();
    combo.setDataSet(cities);
    combo.setColumnName("name");
    JPanel panel = new JPanel();
    panel.add(combo);
    monitor.setDataAwareComponentContainer(panel);
    cities.next();
    assertFalse(out.toString().contains("NavigateListener"));

    monitor.componentShown(new ComponentEvent(panel, ComponentEvent.COMPONENT_SHOWN));
    cities.next();
    assertTrue(out.toString().contains("source: cities, NavigateListener.navigated()"));
  }

  @Test
  public void twoComponentsOnOneColumnStillLetItBeEdited() {
    JPanel panel = new JPanel();
    for (int i = 0; i < 2; i++) {
      JdbComboBox combo = new JdbComboBox();
      combo.setDataSet(cities);
      combo.setColumnName("name");
      panel.add(combo);
    }
    monitor.setDataAwareComponentContainer(panel);
    monitor.componentShown(new ComponentEvent(panel, ComponentEvent.COMPONENT_SHOWN));
    cities.setString("name", "Lyon");
    cities.post();
    assertTrue(out.toString().contains("EditListener.updated(dataSet: cities)"));
  }

  @Test
  public void disabledMonitorStillReportsNavigationButNoEdits() {
    monitor.setDataSets(new DataSet[] {cities});
    monitor.setEnabled(false);
    cities.next();
    cities.setString("name", "Lyon");
    cities.post();

    String log = out.toString();
    assertTrue(log, log.contains("NavigateListener.navigated()"));
    assertFalse(log, log.contains("EditListener"));
  }
}
