package zalvalia.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import zalvalia.MainPage;
import zalvalia.MenuBar;

public class OpenBookTest {
  Throwable thrown;

  @Before
  public void start() throws Exception {
    BookTest.start();
    SwingUtilities.invokeAndWait(() -> MainPage.cardLayout.show(MainPage.cardPanel, ""));
  }

  /**
   * Uses File > Open a book jar: picks the file in the chooser, then closes each error dialog
   * and returns its message.
   */
  List<String> openFromMenu(File jar) throws Exception {
    JMenuItem open = MenuBar.frame.getJMenuBar().getMenu(0).getItem(0);
    AtomicBoolean done = new AtomicBoolean();
    AtomicReference<Throwable> error = new AtomicReference<>();
    List<String> messages = new ArrayList<>();
    SwingUtilities.invokeLater(() -> {
      try {
        open.doClick();
      }
      catch (Throwable t) {
        error.set(t);
      }
      done.set(true);
    });
    for (int i = 0; i < 400 && !done.get(); i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          Component c = ((JDialog) w).getContentPane().getComponent(0);
          if (c instanceof JFileChooser) {
            JFileChooser chooser = (JFileChooser) c;
            SwingUtilities.invokeAndWait(() -> {
              chooser.setSelectedFile(jar.getAbsoluteFile());
              chooser.approveSelection();
            });
          }
          else if (c instanceof JOptionPane) {
            messages.add(String.valueOf(((JOptionPane) c).getMessage()));
            SwingUtilities.invokeAndWait(w::dispose);
          }
        }
      }
      Thread.sleep(50);
    }
    assertTrue(done.get());
    thrown = error.get();
    return messages;
  }

  @Test
  public void opensABookJarFromTheMenu() throws Exception {
    assertEquals(new ArrayList<String>(), openFromMenu(new File("books/sample/sample.jar")));
    assertNull(thrown);
    // MNS.txt names the start page
    assertTrue(String.valueOf(Index.cbook.editorpane.getPage()).endsWith("sample.jar!/start.htm"));
    assertTrue(Index.cbook.isShowing());
  }

  @Test
  public void reportsABadPathThroughExceptionHandler() throws Exception {
    List<String> messages = openFromMenu(new File("books/nope.jar"));
    assertNull(thrown);
    assertTrue(messages.toString(), messages.get(0).contains("nope.jar"));
    // the screen stays on the home page
    assertFalse(Index.cbook.isShowing());
  }
}
