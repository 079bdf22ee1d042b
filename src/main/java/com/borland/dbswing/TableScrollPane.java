package com.borland.dbswing;

import javax.swing.JScrollPane;

/**
 * Scroll pane for a <code>JdbTable</code>. The table puts its column header into this pane when
 * it is added to it.
 */
public class TableScrollPane extends JScrollPane {

  public TableScrollPane(JdbTable table, int vsbPolicy, int hsbPolicy) {
    // The policies take JScrollPane's scroll-bar constants, and the table becomes the viewport's
    // view.
    super(table, vsbPolicy, hsbPolicy);
  }
}
