package zalvalia.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;

import zalvalia.MenuBar;

public class BookTest {

  @BeforeClass
  public static void start() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      if (MenuBar.frame.getJMenuBar() == null) {
        MenuBar.main(new String[0]);
      }
    });
  }

  /** Waits until the book shows the page and its text, read in order, has got to the words. */
  static void waitForPage(Book book, URL page, String words) throws Exception {
    boolean[] shown = new boolean[1];
    for (int i = 0; i < 200 && !shown[0]; i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> {
        try {
          Document d = book.editorpane.getDocument();
          shown[0] = page.toString().equals(String.valueOf(book.editorpane.getPage()))
              && d.getText(0, d.getLength()).contains(words);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    }
    assertEquals(page, book.editorpane.getPage());
    assertTrue("page text has: " + words, shown[0]);
  }

  @Test
  public void readsABundledBookAndMovesThroughItsHistory() throws Exception {
    Index index = (Index) Index.mainpanel.getParent();
    Book book = index.book;
    SwingUtilities.invokeAndWait(() -> {
      index.javaReference.setSelected(true);
      index.next.doClick();
    });
    URL first = new URL("jar:file:books/JavaLanguageReference.jar!/index.htm");
    waitForPage(book, first, "Next page");

    URL second = followFirstLink(book);
    waitForPage(book, second, "Back to the first page");
    assertTrue(book.previous.isEnabled());
    assertFalse(book.next.isEnabled());

    SwingUtilities.invokeAndWait(() -> book.previous.doClick());
    waitForPage(book, first, "Next page");
    assertTrue(book.next.isEnabled());

    SwingUtilities.invokeAndWait(() -> book.next.doClick());
    waitForPage(book, second, "Back to the first page");

    // back and forth by links, so the back history holds each page twice: back goes the same way
    assertEquals(first, followFirstLink(book));
    waitForPage(book, first, "Next page");
    followFirstLink(book);
    waitForPage(book, second, "Back to the first page");
    SwingUtilities.invokeAndWait(() -> book.previous.doClick());
    waitForPage(book, first, "Next page");
    SwingUtilities.invokeAndWait(() -> book.previous.doClick());
    waitForPage(book, second, "Back to the first page");
  }

  /** Follows the page's first link, as a click on it does, and gives the link's address. */
  static URL followFirstLink(Book book) throws Exception {
    URL page = book.editorpane.getPage();
    HTMLDocument.Iterator a = ((HTMLDocument) book.editorpane.getDocument()).getIterator(HTML.Tag.A);
    URL link = new URL(page, (String) a.getAttributes().getAttribute(HTML.Attribute.HREF));
    SwingUtilities.invokeAndWait(() -> book.editorpane.fireHyperlinkUpdate(
        new HyperlinkEvent(book.editorpane, HyperlinkEvent.EventType.ACTIVATED, link)));
    return link;
  }
}
