package zalvalia.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalvalia.MainPage;

public class ResultTest {

  /** Records in the two forms Test.answerState makes them. */
  static QuestionRecord radio(String correct, boolean a1, boolean a2, boolean hidden) {
    return new QuestionRecord("  Q 1  Pick one", null, "rButton", "yes", "no", "", "", "", correct, a1, a2, false, false, false, hidden, 2);
  }

  static QuestionRecord boxes(boolean c1, boolean c2, boolean c3, String correct) {
    return new QuestionRecord("  Q 2  Pick some", null, "cBox", "a", "b", "c", "d", "", c1, c2, c3, false, false, correct, 4);
  }

  @Test
  public void showsTotalsAndPercentage() {
    Object[] records = {
      radio("yes", true, false, false),      // correct
      radio("yes", false, true, false),      // wrong
      radio("yes", false, false, true),      // unanswered
      boxes(true, false, true, "1 3"),       // correct
      boxes(true, false, false, "1 3"),      // wrong: one box missing
      boxes(false, false, false, "1 3"),     // unanswered
    };
    GenerateResult gres = new GenerateResult();
    gres.getRecords(records);
    gres.GenerateResult();
    MainPage.result.setResult(gres);

    Result r = MainPage.result;
    assertEquals("6", r.totalQuestionField.getText());
    assertEquals("2", r.correctAnswerField.getText());
    assertEquals("2", r.wrongQuestionField.getText());
    assertEquals("2", r.unansweredField.getText());
    // 200 / 6 truncated
    assertEquals("33%", r.obtainMarksField.getText());
  }
}
