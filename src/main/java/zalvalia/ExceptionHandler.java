package zalvalia;

import javax.swing.JOptionPane;

/**
 * Reports an error to the user. The message is shown in an error dialog owned by the main
 * window, and the constructor returns once the dialog is closed.
 */
public class ExceptionHandler {

  public ExceptionHandler(String message) {
    // With a null MenuBar.frame, JOptionPane centers the dialog on its shared default frame.
    JOptionPane.showMessageDialog(MenuBar.frame, message, "Error", JOptionPane.ERROR_MESSAGE);
  }
}
