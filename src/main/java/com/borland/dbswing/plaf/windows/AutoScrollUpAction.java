package com.borland.dbswing.plaf.windows;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Autoscroll action of the popup while a drag is above it: each tick of the timer moves the
 * highlight one row up.
 */
class AutoScrollUpAction extends AbstractAction {
  private final WindowsJdbComboBoxUI.WindowsJdbComboPopup popup;

  /**
   * Each action belongs to one popup, fixed here.
   */
  AutoScrollUpAction(WindowsJdbComboBoxUI.WindowsJdbComboPopup popup) {
    this.popup = popup;
  }

  public void actionPerformed(ActionEvent e) {
    // The event itself is ignored; the popup decides what one step up does.
    popup.autoScrollUp();
  }
}
