package com.borland.dbswing.example;

import com.borland.dbswing.DBEventMonitor;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.plaf.windows.WindowsJdbComboBoxUI;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Example: a combo box with the Windows combo box UI, its pick list taken from a data set of
 * cities, bound to the city column of a data set of customers. A DBEventMonitor prints the events
 * of both data sets to the window and to System.out while you pick cities and move on.
 */
public class PickListExample {

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        show();
      }
    });
  }

  static void show() {
    TableDataSet cities = table("cities", new Column[] {
        new Column("code", "Code", Variant.STRING), new Column("name", "Name", Variant.STRING)},
        new String[][] {{"BER", "Berlin"}, {"LIS", "Lisbon"}, {"OSL", "Oslo"}, {"ROM", "Rome"}});
    Column city = new Column("city", "City", Variant.STRING);
    // the combo box shows the city names and writes the code into the customer's city column
    city.setPickList(new PickListDescriptor(cities, new String[] {"code"},
        new String[] {"name", "code"}, new String[] {"city"}));
    final TableDataSet customers = table("customers", new Column[] {
        new Column("name", "Name", Variant.STRING), city},
        new String[][] {{"Ada", "OSL"}, {"Max", "ROM"}, {"Eva", "BER"}});

    final JTextArea log = new JTextArea(16, 90);
    DBEventMonitor monitor = new DBEventMonitor();
    monitor.setPrintStream(new PrintStream(new OutputStream() {
      public void write(int b) {
        System.out.write(b);
        log.append(String.valueOf((char) b));
      }
    }, true));
    monitor.setDataSets(new DataSet[] {customers, cities});

    JdbComboBox combo = new JdbComboBox();
    combo.setUI(new WindowsJdbComboBoxUI());
    combo.setDataSet(customers);
    combo.setColumnName("city");

    final JLabel customer = new JLabel("Customer: " + customers.getString("name"));
    JButton next = new JButton("Next customer");
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!customers.next()) {
          customers.first();
        }
        customer.setText("Customer: " + customers.getString("name"));
      }
    });

    JPanel top = new JPanel();
    top.add(customer);
    top.add(combo);
    top.add(next);
    JFrame frame = new JFrame("JdbComboBox with a pick list and a DBEventMonitor");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(top, BorderLayout.NORTH);
    frame.getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
    frame.pack();
    frame.setVisible(true);
  }

  public static TableDataSet table(String name, Column[] columns, String[][] rows) {
    TableDataSet dataSet = new TableDataSet();
    dataSet.setTableName(name);
    dataSet.setColumns(columns);
    dataSet.open();
    for (int i = 0; i < rows.length; i++) {
      dataSet.insertRow(false);
      for (int col = 0; col < rows[i].length; col++) {
        dataSet.setString(columns[col].getColumnName(), rows[i][col]);
      }
      dataSet.post();
    }
    dataSet.first();
    return dataSet;
  }
}
