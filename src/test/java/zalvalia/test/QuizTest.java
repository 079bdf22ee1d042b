package zalvalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalvalia.MainPage;
import zalvalia.MenuBar;
import zalvalia.books.BookTest;

public class QuizTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The home page's Test button loads the store's driver and connects to db/db.jds; without a
   * licence key the store refuses the connection, and the refusal comes back in error dialogs
   * owned by the frame. A refused connection still opens the file, so the quiz is handed a copy.
   */
  @Test
  public void reportsWhyTheStoreCannotBeUsed() throws Exception {
    File copy = new File(folder.getRoot(), "db.jds");
    Files.copy(new File("db/db.jds").toPath(), copy.toPath());
    QuizRunTest.Redirect redirect =
        new QuizRunTest.Redirect("jdbc:borland:dslocal:" + copy.getPath());
    try {
      refused();
    }
    finally {
      redirect.close();
    }
  }

  private void refused() throws Exception {
    BookTest.start();
    SwingUtilities.invokeAndWait(() -> MainPage.cardLayout.show(MainPage.cardPanel, ""));
    AbstractButton test = null;
    // the home card, "", is the card panel's first
    for (Component c : ((Container) MainPage.cardPanel.getComponent(0)).getComponents())
      if (c instanceof AbstractButton && "Test".equals(((AbstractButton) c).getText()))
        test = (AbstractButton) c;
    AbstractButton click = test;
    AtomicBoolean done = new AtomicBoolean();
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    List<String> messages = new ArrayList<>();
    SwingUtilities.invokeLater(() -> {
      try {
        click.doClick();
      }
      catch (Throwable t) {
        thrown.set(t);
      }
      done.set(true);
    });
    for (int i = 0; i < 400 && !done.get(); i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          if (w.getOwner() != MenuBar.frame)
            messages.add("owned by " + w.getOwner());
          messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
          SwingUtilities.invokeAndWait(w::dispose);
        }
      }
      Thread.sleep(50);
    }
    assertTrue(done.get());
    assertEquals(2, messages.size());
    assertTrue(messages.get(0).startsWith("Unable to get Resources Unlicensed copy of "));
    // searchQuestion goes on with no connection and reports that too
    assertEquals("Cannot invoke \"java.sql.Connection.createStatement()\" because \"this.con\" is null",
        messages.get(1));
    // closeConnection catches only SQLException, so the click ends in this NPE and the home page
    // stays
    assertTrue(thrown.get() instanceof NullPointerException);
    assertTrue(test.isShowing());
  }
}
