package zalvalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import zalvalia.MainPage;

public class ReviewTest {

  /** The marks beside options 1 to 5: "x" where res/cor.mns (42 pixels wide) is shown. */
  static String marks(Review r) {
    String s = "";
    for (JLabel l : new JLabel[] {r.option1, r.option2, r.option3, r.option4, r.option5}) {
      s += l.getIcon() != null && l.getIcon().getIconWidth() == 42 ? "x" : "-";
    }
    return s;
  }

  @Test
  public void marksTheCorrectOptions() throws Exception {
    Object[] records = {
      new QuestionRecord("  Q 1  Pick one", null, "rButton", "yes", "no", "maybe", "never", "", "no", true, false, false, false, false, false, 4),
      new QuestionRecord("  Q 2  Pick some", null, "cBox", "a", "b", "c", "d", "e", true, false, false, false, false, "1 3", 5),
    };
    MainPage.result.setStoredResults(records);
    // the Result screen's Review button opens the review on the first record
    SwingUtilities.invokeAndWait(() -> MainPage.result.review.doClick());
    Review review = null;
    for (Window w : Window.getWindows()) {
      if (w instanceof Review && w.isShowing()) {
        review = (Review) w;
      }
    }
    assertNotNull(review);
    Review r = review;
    try {
      assertEquals("-x---", marks(r));
      SwingUtilities.invokeAndWait(() -> r.next.doClick());
      assertEquals("x-x--", marks(r));
    }
    finally {
      SwingUtilities.invokeAndWait(r::dispose);
    }
  }
}
