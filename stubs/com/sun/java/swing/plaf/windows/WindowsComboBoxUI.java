// Stand-in for the outside package com.sun.java.swing.plaf.windows: the Windows look and feel is not
// part of this JDK. A plain combo box UI on the Basic look and feel, with its popup class.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class WindowsComboBoxUI extends BasicComboBoxUI {

  /**
   * The popup of the combo box, an inner class of its UI.
   */
  protected class WindowsComboPopup extends BasicComboPopup {

    public WindowsComboPopup(JComboBox cBox) {
      super(cBox);
    }
  }
}
