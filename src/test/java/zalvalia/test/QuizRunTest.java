package zalvalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.LicenceGrant;
import com.borland.datastore.jdbc.DataStoreDriver;

import zalvalia.MainPage;
import zalvalia.books.BookTest;

/**
 * The quiz on a copy of the shipped db/db.jds, with the test's connections granted. Opening a
 * store writes to it, so the quiz's URL, which names db/db.jds, is handed to the copy.
 */
public class QuizRunTest {
  static final String URL = "jdbc:borland:dslocal:db/db.jds";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Redirect redirect;
  private final List<Test> quizzes = new ArrayList<>();

  @Before
  public void grantAndCopy() throws Exception {
    LicenceGrant.grant();
    File copy = new File(folder.getRoot(), "db.jds");
    Files.copy(new File("db/db.jds").toPath(), copy.toPath());
    redirect = new Redirect("jdbc:borland:dslocal:" + copy.getPath());
  }

  @After
  public void closeAndRevoke() throws Exception {
    // The home page's quiz is shared by the tests of this JVM: it goes back to having no
    // connection, as at the program's start.
    for (Test quiz : quizzes) {
      SwingUtilities.invokeAndWait(() -> {
        quiz.timer.stop();
        quiz.con = null;
      });
    }
    redirect.close();
    LicenceGrant.revoke();
    SwingUtilities.invokeAndWait(() -> MainPage.cardLayout.show(MainPage.cardPanel, ""));
  }

  @org.junit.Test
  public void startTestLoadsThirtyDistinctQuestionsWithTheirAnswers() throws Exception {
    Test quiz = new Test();
    quizzes.add(quiz);
    assertEquals(Arrays.asList(), run(quiz::startTest));
    assertEquals(30, quiz.questionVector.size());
    List<List<String>> data = MakeQuizStore.read();
    Set<Integer> qids = new HashSet<>();
    boolean radio = false, boxes = false;
    for (int i = 0; i < 30; i++) {
      Question q = (Question) quiz.questionVector.get(i);
      assertTrue(q.QNo >= 1 && q.QNo <= data.size());
      assertTrue(qids.add(q.QNo));
      List<String> lines = data.get(q.QNo - 1);
      Answer a = (Answer) quiz.answerVector.get(i);
      assertEquals(lines.get(0).substring(2), q.question);
      assertEquals(lines.get(0).startsWith("R ") ? "rButton" : "cBox", q.questionType);
      List<String> texts = new ArrayList<>();
      String right = "", desc = null;
      for (String line : lines.subList(1, lines.size())) {
        if (line.startsWith("= ")) {
          desc = line.substring(2);
        }
        else {
          texts.add(line.substring(2));
          if (line.startsWith("* ")) {
            right += q.questionType.equals("rButton") ? texts.get(texts.size() - 1)
                : (right.isEmpty() ? "" : " ") + texts.size();
          }
        }
      }
      assertEquals(texts.size(), q.totalAnswers);
      while (texts.size() < 5) {
        texts.add("");
      }
      assertEquals(texts, Arrays.asList(a.answer1, a.answer2, a.answer3, a.answer4, a.answer5));
      assertEquals(desc, a.desc);
      assertEquals(right, a.getCorrectAns);
      radio |= q.questionType.equals("rButton");
      boxes |= q.questionType.equals("cBox");
    }
    assertTrue(radio && boxes);
    // the first question is on screen
    Question first = (Question) quiz.questionVector.get(0);
    assertTrue(quiz.questionLabel.getText().startsWith("  Q 1  " + first.question));
  }

  /**
   * From the home page's Test button through all 30 questions: every third answered right, every
   * third wrong, the rest left; question 10 is answered right, then, after ">>" and "<<", changed
   * to wrong. ">>" on the last question offers the result, which is taken.
   */
  @org.junit.Test
  public void answersMoveAndEndInTheResultAndTheReview() throws Exception {
    BookTest.start();
    SwingUtilities.invokeAndWait(() -> MainPage.cardLayout.show(MainPage.cardPanel, ""));
    AbstractButton start = startButton();
    Test q = homeQuiz();
    quizzes.add(q);
    assertEquals(Arrays.asList(), run(start::doClick));
    assertTrue(q.isShowing());
    assertEquals(30, q.questionVector.size());

    int[] tally = new int[3]; // right, wrong, unanswered
    for (int i = 0; i < 30; i++) {
      int at = i;
      int how = i % 3;
      int first = how;
      SwingUtilities.invokeAndWait(() -> {
        assertShown(q, at);
        answer(q, at, first);
      });
      if (i == 9) {
        SwingUtilities.invokeAndWait(() -> {
          q.next.doClick();
          assertShown(q, at + 1);
          q.previous.doClick();
          // the answer given is shown again, and changed
          assertShown(q, at);
          assertAnsweredRight(q, at);
          answer(q, at, 1);
        });
        how = 1;
      }
      tally[how]++;
      if (i < 29) {
        SwingUtilities.invokeAndWait(q.next::doClick);
      }
    }
    assertEquals(Arrays.asList("Do you want to see your Result"), run(q.next::doClick));

    Result r = MainPage.result;
    assertTrue(r.isShowing());
    assertEquals("30", r.totalQuestionField.getText());
    assertEquals(String.valueOf(tally[0]), r.correctAnswerField.getText());
    assertEquals(String.valueOf(tally[1]), r.wrongQuestionField.getText());
    assertEquals(String.valueOf(tally[2]), r.unansweredField.getText());
    assertEquals(tally[0] * 100 / 30 + "%", r.obtainMarksField.getText());

    // the review opens on question 1 with its correct answers marked
    SwingUtilities.invokeAndWait(r.review::doClick);
    Review review = null;
    for (Window w : Window.getWindows()) {
      if (w instanceof Review && w.isShowing()) {
        review = (Review) w;
      }
    }
    assertNotNull(review);
    Review v = review;
    try {
      Question first = (Question) q.questionVector.get(0);
      Answer a = (Answer) q.answerVector.get(0);
      assertTrue(v.question.getText().startsWith("  Q 1  " + first.question));
      String marks = "";
      for (int k = 1; k <= 5; k++) {
        marks += right(first, a, k) ? "x" : "-";
      }
      assertEquals(marks, ReviewTest.marks(v));
    }
    finally {
      SwingUtilities.invokeAndWait(v::dispose);
    }
  }

  /**
   * Question 1 is left blank and question 2 answered with its second option, then "<<" back to
   * question 1 and ">>" on again; question 3 is answered right, then "<<" and ">>". The quiz is
   * started, in a window where a choice is left, again until its first two questions are radio
   * questions, whose group a blank question 1 shares.
   */
  @org.junit.Test
  public void walkingBackKeepsEachAnswerAndABlankFirstQuestion() throws Exception {
    BookTest.start();
    AbstractButton start = startButton();
    Test quiz = homeQuiz();
    quizzes.add(quiz);
    // a choice left from an earlier run
    SwingUtilities.invokeAndWait(quiz.rQno2::doClick);
    for (int i = 0; i < 40 && (i == 0 || !radio(quiz, 0) || !radio(quiz, 1)); i++) {
      assertEquals(Arrays.asList(), run(start::doClick));
    }
    assertTrue(radio(quiz, 0) && radio(quiz, 1));
    SwingUtilities.invokeAndWait(() -> {
      quiz.next.doClick();
      quiz.rQno2.doClick();
      quiz.next.doClick();
      quiz.previous.doClick();
      quiz.previous.doClick();
      quiz.next.doClick();
      quiz.next.doClick();
      answer(quiz, 2, 0);
      quiz.previous.doClick();
      quiz.next.doClick();
      assertAnsweredRight(quiz, 2);
      for (int i = 3; i < 30; i++) {
        quiz.next.doClick();
      }
    });
    assertEquals(Arrays.asList("Do you want to see your Result"), run(quiz.next::doClick));
    boolean second = right((Question) quiz.questionVector.get(1), (Answer) quiz.answerVector.get(1), 2);
    Result r = MainPage.result;
    assertEquals(second ? "2" : "1", r.correctAnswerField.getText());
    assertEquals(second ? "0" : "1", r.wrongQuestionField.getText());
    assertEquals("28", r.unansweredField.getText());
  }

  /**
   * Time runs out while question 1 shows again after question 2: both answers, question 1's
   * given on its second showing, go to the result.
   */
  @org.junit.Test
  public void aTimeOutKeepsTheAnswersGivenSoFar() throws Exception {
    BookTest.start();
    AbstractButton start = startButton();
    Test quiz = homeQuiz();
    quizzes.add(quiz);
    assertEquals(Arrays.asList(), run(start::doClick));
    SwingUtilities.invokeAndWait(() -> {
      quiz.next.doClick();
      answer(quiz, 1, 0);
      quiz.previous.doClick();
      answer(quiz, 0, 0);
      quiz.minutes = 0;
      quiz.seconds = 1;
    });
    assertEquals(Arrays.asList("Time out"),
                 run(() -> quiz.timer.getActionListeners()[0].actionPerformed(null)));
    Result r = MainPage.result;
    assertEquals("2", r.totalQuestionField.getText());
    assertEquals("2", r.correctAnswerField.getText());
  }

  /** The quiz of the home page's cards. */
  static Test homeQuiz() {
    Test quiz = null;
    for (Component c : MainPage.cardPanel.getComponents()) {
      if (c instanceof Test) {
        quiz = (Test) c;
      }
    }
    return quiz;
  }

  /** The home page's Test button. */
  static AbstractButton startButton() {
    AbstractButton start = null;
    for (Component c : ((Container) MainPage.cardPanel.getComponent(0)).getComponents()) {
      if (c instanceof AbstractButton && "Test".equals(((AbstractButton) c).getText())) {
        start = (AbstractButton) c;
      }
    }
    return start;
  }

  static boolean radio(Test quiz, int i) {
    return ((Question) quiz.questionVector.get(i)).questionType.equals("rButton");
  }

  /** Whether choice k (from 1) of the question is a correct one. */
  static boolean right(Question q, Answer a, int k) {
    if (q.questionType.equals("rButton")) {
      return new String[] {a.answer1, a.answer2, a.answer3, a.answer4, a.answer5}[k - 1]
          .equals(a.getCorrectAns);
    }
    return Arrays.asList(a.getCorrectAns.split(" ")).contains(String.valueOf(k));
  }

  static void assertShown(Test quiz, int i) {
    Question q = (Question) quiz.questionVector.get(i);
    Answer a = (Answer) quiz.answerVector.get(i);
    assertTrue(quiz.questionLabel.getText().startsWith("  Q " + (i + 1) + "  " + q.question));
    if (a.desc != null) {
      assertTrue(quiz.questionLabel.getText().endsWith("\n" + a.desc));
    }
    AbstractButton[] choices = q.questionType.equals("rButton")
        ? new AbstractButton[] {quiz.rQno1, quiz.rQno2, quiz.rQno3, quiz.rQno4, quiz.rQno5}
        : new AbstractButton[] {quiz.cQno1, quiz.cQno2, quiz.cQno3, quiz.cQno4, quiz.cQno5};
    for (int k = 0; k < 5; k++) {
      assertEquals(k < q.totalAnswers, choices[k].isVisible());
    }
    assertEquals(q.questionType.equals("rButton"), quiz.radioButtonPanel.isVisible());
    assertEquals(!q.questionType.equals("rButton"), quiz.checkBoxPanel.isVisible());
  }

  /**
   * Gives question i an answer: how 0 the right one, 1 a wrong one (another option, or the
   * right boxes but the first), 2 none.
   */
  static void answer(Test quiz, int i, int how) {
    Question q = (Question) quiz.questionVector.get(i);
    Answer a = (Answer) quiz.answerVector.get(i);
    if (how == 2) {
      return;
    }
    if (q.questionType.equals("rButton")) {
      JRadioButton[] r = {quiz.rQno1, quiz.rQno2, quiz.rQno3, quiz.rQno4, quiz.rQno5};
      for (int k = 0; k < q.totalAnswers; k++) {
        if (right(q, a, k + 1) == (how == 0)) {
          r[k].doClick();
          return;
        }
      }
    }
    else {
      JCheckBox[] c = {quiz.cQno1, quiz.cQno2, quiz.cQno3, quiz.cQno4, quiz.cQno5};
      String first = a.getCorrectAns.split(" ")[0];
      for (int k = 0; k < q.totalAnswers; k++) {
        boolean tick = right(q, a, k + 1) && !(how == 1 && first.equals(String.valueOf(k + 1)));
        if (c[k].isSelected() != tick) {
          c[k].doClick();
        }
      }
    }
  }

  /** Question i shows its right choices ticked and no other. */
  static void assertAnsweredRight(Test quiz, int i) {
    Question q = (Question) quiz.questionVector.get(i);
    Answer a = (Answer) quiz.answerVector.get(i);
    AbstractButton[] choices = q.questionType.equals("rButton")
        ? new AbstractButton[] {quiz.rQno1, quiz.rQno2, quiz.rQno3, quiz.rQno4, quiz.rQno5}
        : new AbstractButton[] {quiz.cQno1, quiz.cQno2, quiz.cQno3, quiz.cQno4, quiz.cQno5};
    for (int k = 0; k < q.totalAnswers; k++) {
      assertEquals(right(q, a, k + 1), choices[k].isSelected());
    }
  }

  /**
   * Runs the action on the event thread and returns the messages of the option panes it shows
   * meanwhile, each answered "Yes" (which closes a message too).
   */
  static List<String> run(Runnable action) throws Exception {
    AtomicBoolean done = new AtomicBoolean();
    SwingUtilities.invokeLater(() -> {
      try {
        action.run();
      }
      finally {
        done.set(true);
      }
    });
    List<String> messages = new ArrayList<>();
    for (int i = 0; i < 600 && !done.get(); i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()
            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          messages.add(String.valueOf(pane.getMessage()));
          SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
        }
      }
      Thread.sleep(50);
    }
    assertTrue(done.get());
    return messages;
  }

  /**
   * Stands in for the store's driver until closed: takes the quiz's URL and connects the copy
   * instead. The store's driver is out of DriverManager meanwhile, since DriverManager offers a
   * URL to the next driver when one refuses it. The connections are kept, since the quiz closes
   * only the last one it opens, and closed at the end, so the copy's store closes too.
   */
  static class Redirect extends DataStoreDriver {
    final String to;
    final Driver store;
    final List<Connection> opened = new ArrayList<>();

    Redirect(String to) throws Exception {
      this.to = to;
      store = DriverManager.getDriver(to);
      DriverManager.deregisterDriver(store);
      DriverManager.registerDriver(this);
    }

    void close() throws SQLException {
      DriverManager.deregisterDriver(this);
      DriverManager.registerDriver(store);
      for (Connection c : opened) {
        if (!c.isClosed()) {
          c.close();
        }
      }
    }

    public Connection connect(String url, Properties info) throws SQLException {
      if (!URL.equals(url)) {
        return null;
      }
      Connection c = super.connect(to, info);
      opened.add(c);
      return c;
    }
  }
}
