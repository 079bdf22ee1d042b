/*
 * Runs a timed multiple-choice quiz inside a Swing panel. startTest clears earlier state and draws
 * up to totalQuestions random question ids, loading each question row and its answer row from a
 * local JDBC datastore. It then starts a one-second countdown and shows the first question. Next
 * and previous save the on-screen choices as a QuestionRecord in storedObject at the current
 * index, move rQuestion, redraw through getQuestions and restore saved choices through showStatus.
 * answerState reads questionType, correctAnswer, answerDesc and totalOptions, which getQuestions
 * sets, so a question must be drawn before its answers are saved. Leaving the last question with a
 * yes, or the timer reaching zero, passes the records to GenerateResult and switches MainPage to
 * its "result" card.
 */
package zalvalia.test;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import zalvalia.ExceptionHandler;
import zalvalia.MainPage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class Test extends JPanel implements ActionListener {
  /**
   * Card-layout holder whose "radioButtonPanel" and "checkBoxPanel" cards are switched by
   * getQuestions according to the question type.
   */
  JPanel answerPanel = new JPanel();
  JPanel radioButtonPanel = new JPanel();
  JPanel checkBoxPanel = new JPanel();
  JPanel testPanel = new JPanel();
  JPanel mainPanel = new JPanel();
  /**
   * Member of rButtonGroup that is never added to a panel; selecting it deselects every visible
   * radio button, which is how choices are cleared and how "no answer" is recorded.
   */
  JRadioButton hiddenButton = new JRadioButton();
  JRadioButton rQno1 = new JRadioButton();
  JRadioButton rQno2 = new JRadioButton();
  JRadioButton rQno3 = new JRadioButton();
  JRadioButton rQno4 = new JRadioButton();
  JRadioButton rQno5 = new JRadioButton();


  JCheckBox cQno1 = new JCheckBox();
  JCheckBox cQno2 = new JCheckBox();
  JCheckBox cQno3 = new JCheckBox();
  JCheckBox cQno4 = new JCheckBox();
  JCheckBox cQno5 = new JCheckBox();


  JButton previous = new JButton();
  JButton next = new JButton();

  ButtonGroup rButtonGroup = new ButtonGroup();

  private CardLayout answerLayout = new CardLayout();
  private CardLayout mainLayout = new CardLayout();

  Connection con;
  private Statement questionStatement;
  private Statement answerStatement;
  private ResultSet questionResult;
  private ResultSet answerResult;
  /**
   * Ids are drawn from 1 to QNumber inclusive, and searchQuestion gives up once count reaches it.
   */
  int QNumber = 300;
  /**
   * One-based position used by the previous button: at 1 it only disables itself.
   */
  int questionCounter = 0;
  int totalAnswer = 0;
  /**
   * Total question rows found across all searchQuestion calls; a call ends its retry loop once
   * this grows.
   */
  int count = 0;
  /**
   * Zero-based index into questionVector, answerVector and storedObject; -1 before the first
   * question so that startTest's pre-increment yields 0.
   */
  int rQuestion = -1;
  /**
   * Counts calls to searchQuestion since the last reset, so the loading loop stops on call
   * totalQuestions + 1.
   */
  int counter = 0;
  int totalQuestions = 30;
  /**
   * Option count of the showing question, copied into each QuestionRecord.
   */
  int totalOptions ;
  String correctAnswer = new String("");
  String  questionType = new String("");
  String answerDesc;

  /**
   * One slot per loaded question, at the same index as questionVector; a slot stays null until
   * answerState stores a record for that question.
   */
  Object[] storedObject ;

  /**
   * Holds the same questions as questionVector and is the list getQuestionNumber scans to reject
   * ids already loaded.
   */
  Vector v = new Vector();
  /**
   * Answer rows appended in load order, read by getQuestions at the same index as the question.
   */
  Vector answerVector = new Vector();
  Vector questionVector = new Vector();
  Vector answerState = new Vector();

  JLabel timerLabel = new JLabel();
  Timer timer;
  long minutes ;
  long seconds ;
  JLabel top = new JLabel();
  JScrollPane questionscrollpane = new JScrollPane();
  JTextArea questionLabel = new JTextArea();


  public Test() {

    initLayout();
    // The timer fires every 1000 ms on the Swing event thread; it is created here but runs only
    // after startTest starts it.
    timer = new Timer(1000, new timerListener());
    next.setMnemonic('N');
    previous.setMnemonic('P');
  }


  public void removeAllElements() {
    v.removeAllElements();
    answerVector.removeAllElements();
    questionVector.removeAllElements();
    answerState.removeAllElements();
    questionCounter = 1;
    totalAnswer = 0;
    count = 0;
    rQuestion = -1;
    counter = 0;
    correctAnswer = new String("");
    questionType = new String("");
    // With the seconds decremented before display, the first tick shows "29 min 59 sec", and
    // thirty blocks of 60 ticks (1800 in all) reach 0 min 0 sec.
    minutes = 29; //===== 30 minutes
    seconds = 60; //===== 60 seconds
    // Stops any countdown left from an earlier run; startTest starts it again after loading.
    timer.stop();
  }


  public void startTest() {

    removeAllElements();
    // Loads until searchQuestion returns null, which happens on its 31st call, on a database
    // error, or when no unused id yields a row.
    for (Question q = searchQuestion(); q != null; q = searchQuestion()) {
      v.add(q);
      questionVector.addElement(q);
    }
    closeConnection();
    timer.start();
    // Sized only after loading, so each loaded question gets exactly one slot.
    storedObject = new Object[questionVector.size()];
    previous.setEnabled(false);
    // Selecting the hidden radio button clears the visible radio buttons, and clearSelectedBoxes
    // clears the check boxes, so the first question starts blank.
    hiddenButton.setSelected(true);
    clearSelectedBoxes();
    getQuestions(++rQuestion);
  }


  /**
   * Next and previous both save the current answers before they move, while questionType, which
   * getQuestions sets, is still the one of the question being left.
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getSource().equals(next)) {
      questionCounter++;
      previous.setEnabled(true);
      // Saves under the old index, before the increment below, while the screen still shows the
      // question being left.
      answerState(rQuestion);
      hiddenButton.setSelected(true);
      clearSelectedBoxes();
      getQuestions(++rQuestion);
      // Runs after getQuestions so it reads the field, which getQuestions clamps to the last index
      // when moving past the end; this restores the last question's saved choices after the blank
      // set above.
      showStatus(rQuestion);
    }
    else if (e.getSource().equals(previous)) {
      // At the first question there is nothing to go back to, so the button is only disabled.
      if (questionCounter <= 1) {
        previous.setEnabled(false);
      }
      else {
        questionCounter--;
        answerState(rQuestion);
        rQuestion--;
        showStatus(rQuestion);
        // getQuestions sets only texts, visibility and the card, so the selections restored just
        // above stay.
        getQuestions(rQuestion);
        next.setEnabled(true);
      }
    }

  }

  /**
   * The parameter shadows the field; out-of-range values are written back to the field clamped,
   * and only in-range values redraw the screen.
   */
  public void getQuestions(int rQuestion) {

    if (rQuestion <= -1) {
      this.rQuestion = 0;
    }
    else if (rQuestion >= questionVector.size()) {
      // Moving past the end keeps the index on the last question while the user decides; closing
      // the dialog without choosing leaves next enabled.
      this.rQuestion = (questionVector.size()-1);

      int option = JOptionPane.showConfirmDialog(this ,"Do you want to see your Result" , "Message" , JOptionPane.YES_NO_OPTION);
      if (option == JOptionPane.YES_OPTION) {
        timer.stop();
        GenerateResult gres = new GenerateResult();
        // Here the whole storedObject array is passed, unlike the trimmed copy used when time runs
        // out.
        gres.getRecords(storedObject);
        gres.GenerateResult();
        MainPage.result.setResult(gres);
        MainPage.result.setStoredResults(storedObject);
        MainPage.cardLayout.show(MainPage.cardPanel,"result");
      }
      else if (option == JOptionPane.NO_OPTION) {
        next.setEnabled(false);
      }


    }

    else {

      Question q = (Question) questionVector.elementAt(rQuestion);
      // Shows a one-based number: index 0 becomes "  Q 1  " followed by the question text.
      questionLabel.setText("  Q " + (rQuestion + 1) + "  " + q.question);

      String qType = q.questionType;
      questionType = q.questionType;
      totalOptions = q.totalAnswers;
      Answer answer = (Answer) answerVector.elementAt(rQuestion);

      // A non-null description is shown under the question text, so questionLabel.getText() later
      // saved by answerState includes it.
      if (answer.desc != null) {
        questionLabel.append("\n"+answer.desc);
      }
      correctAnswer = answer.getCorrectAns;
      answerDesc = answer.desc;

      // "rButton" selects the radio card; any other type uses the check-box card.
      if (qType.equals(new String("rButton"))) {

        rQno1.setText(answer.answer1);
        rQno2.setText(answer.answer2);
        rQno3.setText(answer.answer3);
        rQno4.setText(answer.answer4);
        rQno5.setText(answer.answer5);

        // A count of 2 shows options one and two, 4 shows one to four, and 5 shows all five.
        if (q.totalAnswers == 2) {
          rQno3.setVisible(false);
          rQno4.setVisible(false);
          rQno5.setVisible(false);
          answerLayout.show(answerPanel, "radioButtonPanel");
        }
        else if (q.totalAnswers == 4) {
          rQno3.setVisible(true);
          rQno4.setVisible(true);
          rQno5.setVisible(false);
          answerLayout.show(answerPanel, "radioButtonPanel");
        }
        else if (q.totalAnswers == 5) {
          rQno3.setVisible(true);
          rQno4.setVisible(true);
          rQno5.setVisible(true);
          answerLayout.show(answerPanel, "radioButtonPanel");
        }
      }
      else {
        cQno1.setText(answer.answer1);
        cQno2.setText(answer.answer2);
        cQno3.setText(answer.answer3);
        cQno4.setText(answer.answer4);
        cQno5.setText(answer.answer5);

        if (q.totalAnswers == 2) {
          cQno3.setVisible(false);
          cQno4.setVisible(false);
          cQno5.setVisible(false);
          answerLayout.show(answerPanel, "checkBoxPanel");
        }
        else if (q.totalAnswers == 4) {
          cQno3.setVisible(true);
          cQno4.setVisible(true);
          cQno5.setVisible(false);
          answerLayout.show(answerPanel, "checkBoxPanel");
        }
        else if (q.totalAnswers == 5) {
          cQno3.setVisible(true);
          cQno4.setVisible(true);
          cQno5.setVisible(true);
          answerLayout.show(answerPanel, "checkBoxPanel");
        }
      }
    }
  }



  public int getQuestionNumber() {

    // Math.random() is in [0, 1), so the truncated result runs from 1 to QNumber; for example
    // 0.4999 * 300 + 1 = 150.97 becomes 150.
    int num = (int) ((Math.random() * QNumber) + 1);

    boolean check = true;
    for (int i = 0; i < v.size(); i++) {
      Question q = (Question) v.elementAt(i);
      if (q.QNo == num) {
        check = false;
      }
    }
    // Returns -1 for an id already in v; the range test always passes given the formula above.
    if (num >= 1 && num <= QNumber && check) {
      return num;
    }
    return -1;

  }


  /**
   * Loads one random question and its answer row. The do/while keeps drawing until a new question
   * row is found (count grows), count reaches QNumber, or every unused id has been tried. counter
   * counts the calls, so the call numbered totalQuestions + 1 (the 31st with the default of 30)
   * returns null and ends the loading loop in startTest.
   */
  public Question searchQuestion() {
    // Snapshot of count, so the loop below ends once this call has found a new question row.
    int pcount = count;
    counter++;
    Answer ans = new Answer();
    // Indexed by id, hence QNumber + 1 slots with slot 0 unused; ids already tried in this call
    // are skipped without another query.
    boolean[] tried = new boolean[QNumber + 1];
    int triedCount = 0;

    do {

      int num = getQuestionNumber();
      // A -1 or repeated id does not count as an attempt and just draws again.
      if (num != -1 && !tried[num]) {
        tried[num] = true;
        triedCount++;
        try {
          // A connection is opened per attempt, and the finally block closes it even when the try
          // returns.
          createConnection();
          questionStatement = con.createStatement();
          answerStatement = con.createStatement();
          questionResult = questionStatement.executeQuery("SELECT * from questions WHERE qid=" + num);
          if (questionResult.next()) {
            // count grows only when a question row exists; an id with no row is tried once and the
            // loop draws again.
            count++;
            answerResult = answerStatement.executeQuery("SELECT * FROM answers WHERE qid= " + num);
            Question q = new Question();
            q.QNo = questionResult.getInt("qid");
            q.question = questionResult.getString("question");
            q.questionType = questionResult.getString("question_type");
            q.totalAnswers = questionResult.getInt("total_answers");


            if (answerResult.next()) {
              ans.answer1 = answerResult.getString("answer1");
              ans.answer2 = answerResult.getString("answer2");
              ans.answer3 = answerResult.getString("answer3");
              ans.answer4 = answerResult.getString("answer4");
              ans.answer5 = answerResult.getString("answer5");
              ans.desc = answerResult.getString("description");
              // The correct answer is read from the question row, not the answer row.
              ans.getCorrectAns = questionResult.getString("correct_answer");
              answerVector.add(ans);
            }

            if (counter == totalQuestions +1) {
              return null;
            }
            else {
              return q;
            }
          }
        }
        catch (Exception ex) {
          // Any failure is reported and returns null, which also ends startTest's loading loop.
          new ExceptionHandler(ex.getMessage());
          return null;
        }
        finally {
          if (con != null) {
            closeConnection();
          }
        }
      }
    }
    while (count == pcount && count < QNumber && triedCount < QNumber - v.size());
    return null;
  }



  public void createConnection() {

    try {
      // Loads the JDBC driver class by name so DriverManager can find it for the local datastore
      // URL.
      Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
      con = DriverManager.getConnection("jdbc:borland:dslocal:db/db.jds", "quizuser", "<password>");
    }
    catch (Exception ex) {
      // On failure con keeps its earlier value and the error is only reported.
      new ExceptionHandler("Unable to get Resources " + ex.getMessage());
    }
  }


  public void closeConnection() {
    try {
      con.close();
    }
    catch (SQLException ex) {
      new ExceptionHandler("Unable to close Resources " + ex.getMessage());
    }


  }


  public void answerState(int rQuestion) {

    // Uses the same bounds as getQuestions but only clamps the field; nothing is stored for an
    // out-of-range index.
    if (rQuestion <= -1) {
      this.rQuestion = 0;
    }
    else if (rQuestion >= questionVector.size()) {
      this.rQuestion = (questionVector.size()-1);


    }
    else {

      if (questionType.equals("rButton")) {
        boolean rq1 = rQno1.isSelected();
        boolean rq2 = rQno2.isSelected();
        boolean rq3 = rQno3.isSelected();
        boolean rq4 = rQno4.isSelected();
        boolean rq5 = rQno5.isSelected();
        boolean hidden = hiddenButton.isSelected();
        // The radio constructor takes correctAnswer before the selection flags and adds the hidden
        // flag, which is true when no visible option was chosen.
        storedObject[rQuestion] = new QuestionRecord(questionLabel.getText(),answerDesc,questionType, rQno1.getText() , rQno2.getText(), rQno3.getText(), rQno4.getText(), rQno5.getText(),correctAnswer,rq1, rq2, rq3, rq4, rq5, hidden,totalOptions);

      }
      else if (questionType.equals("cBox")) {
        boolean cq1 = cQno1.isSelected();
        boolean cq2 = cQno2.isSelected();
        boolean cq3 = cQno3.isSelected();
        boolean cq4 = cQno4.isSelected();
        boolean cq5 = cQno5.isSelected();

        // The check-box constructor takes the selection flags before correctAnswer and has no
        // hidden flag.
        storedObject[rQuestion] = new QuestionRecord(questionLabel.getText(),answerDesc,questionType ,cQno1.getText(), cQno2.getText(), cQno3.getText(), cQno4.getText(), cQno5.getText(),cq1, cq2, cq3, cq4, cq5,correctAnswer,totalOptions);

      }

    }


  }

  public void showStatus(int rQuestion) {

    if (rQuestion <= -1) {
      this.rQuestion = 0;
      previous.setEnabled(false);
    }
    else {

      // A null slot leaves the current selections on screen unchanged.
      if (storedObject[rQuestion] != null) {

        QuestionRecord qr = (QuestionRecord) storedObject[rQuestion];
        rQno1.setSelected(qr.getAnswer1());
        rQno2.setSelected(qr.getAnswer2());
        rQno3.setSelected(qr.getAnswer3());
        rQno4.setSelected(qr.getAnswer4());
        rQno5.setSelected(qr.getAnswer5());
        // Set after the five radio buttons, so a saved "no answer" deselects whichever of them was
        // just selected.
        hiddenButton.setSelected(qr.getHiddenStatus());
        cQno1.setSelected(qr.getCheckBoxAnswer1());
        cQno2.setSelected(qr.getCheckBoxAnswer2());
        cQno3.setSelected(qr.getCheckBoxAnswer3());
        cQno4.setSelected(qr.getCheckBoxAnswer4());
        cQno5.setSelected(qr.getCheckBoxAnswer5());

      }
    }
  }



  private void initLayout() {
    testPanel.setOpaque(false);
    // Null layouts: every child is placed by the absolute bounds set below.
    testPanel.setLayout(null);
    checkBoxPanel.setOpaque(false);
    radioButtonPanel.setOpaque(false);
    mainPanel.setOpaque(false);
    mainPanel.setLayout(mainLayout);
    radioButtonPanel.setBounds(new Rectangle(61, 78, 600, 350));
    radioButtonPanel.setLayout(null);
    checkBoxPanel.setBounds(new Rectangle(61, 78, 600, 350));
    checkBoxPanel.setLayout( null);
    timerLabel.setBounds(new Rectangle(4, 70, 84, 29));
    timerLabel.setText("Timer ");
    hiddenButton.setVisible(false);
    setDoubleBuffered(false);
    setOpaque(false);
    answerPanel.setOpaque(false);
    top.setBounds(new Rectangle(4, 10, 798, 74));
    top.setIcon(new ImageIcon("res/jt.mns"));
    top.setBounds(new Rectangle(0, 0, 798, 74));
    questionscrollpane.getViewport().setBackground(Color.white);
    questionscrollpane.setBorder(BorderFactory.createEmptyBorder());
    questionscrollpane.setOpaque(false);
    questionscrollpane.setBounds(new Rectangle(80, 79, 698, 76));
    questionLabel.setEditable(false);
    questionLabel.setLineWrap(true);
    questionLabel.setWrapStyleWord(true);
    rButtonGroup.add(hiddenButton);
    rButtonGroup.add(rQno1);
    rButtonGroup.add(rQno2);
    rButtonGroup.add(rQno3);
    rButtonGroup.add(rQno4);
    rButtonGroup.add(rQno5);
    rQno1.setOpaque(false);
    rQno2.setOpaque(false);
    rQno3.setOpaque(false);
    rQno4.setOpaque(false);
    rQno5.setOpaque(false);
    cQno1.setOpaque(false);
    cQno2.setOpaque(false);
    cQno3.setOpaque(false);
    cQno4.setOpaque(false);
    cQno5.setOpaque(false);
    // Options are stacked 62 pixels apart, at y of 18, 80, 142, 204 and 266, in both answer
    // panels.
    rQno1.setBounds(new Rectangle(25, 18, 605, 52));
    rQno2.setBounds(new Rectangle(25, 80, 605, 52));
    rQno3.setBounds(new Rectangle(25, 142, 605, 52));
    rQno4.setBounds(new Rectangle(25, 204, 605, 52));
    rQno5.setBounds(new Rectangle(25, 266, 605, 52));
    cQno1.setBounds(new Rectangle(25, 18, 605, 52));
    cQno2.setBounds(new Rectangle(25, 80, 605, 52));
    cQno3.setBounds(new Rectangle(25, 142, 605, 52));
    cQno4.setBounds(new Rectangle(25, 204, 605, 52));
    cQno5.setBounds(new Rectangle(25, 266, 605, 52));
    radioButtonPanel.add(rQno1, null);
    radioButtonPanel.add(rQno3, null);
    radioButtonPanel.add(rQno2, null);
    radioButtonPanel.add(rQno4, null);
    radioButtonPanel.add(rQno5, null);
    checkBoxPanel.add(cQno1, null);
    checkBoxPanel.add(cQno2, null);
    checkBoxPanel.add(cQno4, null);
    checkBoxPanel.add(cQno3, null);
    checkBoxPanel.add(cQno5, null);
    testPanel.add(timerLabel, null);
    testPanel.add(questionscrollpane, null);
    questionscrollpane.getViewport().add(questionLabel, null);
    testPanel.add(top, null);
    testPanel.add(next, null);
    testPanel.add(previous, null);
    previous.setBounds(new Rectangle(314, 467, 85, 35));
    previous.setText("<<");
    next.setText(">>");
    next.addActionListener(this);
    previous.addActionListener(this);
    next.setBounds(new Rectangle(412, 466, 85, 35));
    // The card names given here are the ones getQuestions passes to answerLayout.show.
    answerPanel.setLayout(answerLayout);
    answerPanel.setBounds(new Rectangle(57, 133, 664, 314));
    answerPanel.add(radioButtonPanel, "radioButtonPanel");
    answerPanel.add(checkBoxPanel, "checkBoxPanel");
    testPanel.add(answerPanel, null);
    mainPanel.add(testPanel, "test");
    mainPanel.setBounds(0, 0, 800, 600);
    radioButtonPanel.setVisible(false);
    setLayout(null);
    add(mainPanel, null);
    Cursor cursor = new Cursor(Cursor.HAND_CURSOR);
    rQno1.setCursor(cursor);
    rQno2.setCursor(cursor);
    rQno3.setCursor(cursor);
    rQno4.setCursor(cursor);
    rQno5.setCursor(cursor);
    cQno1.setCursor(cursor);
    cQno2.setCursor(cursor);
    cQno3.setCursor(cursor);
    cQno4.setCursor(cursor);
    cQno5.setCursor(cursor);
    next.setCursor(cursor);
    previous.setCursor(cursor);

  }





  /**
   * Only check boxes are cleared here; radio buttons are cleared by selecting hiddenButton.
   */
  public void clearSelectedBoxes() {
    cQno1.setSelected(false);
    cQno2.setSelected(false);
    cQno3.setSelected(false);
    cQno4.setSelected(false);
    cQno5.setSelected(false);
  }


  class timerListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Decrementing before display means the label shows the new value, so the last tick of each
      // minute shows 0 sec before the wrap below.
      seconds--;
      timerLabel.setText(minutes + " min  " + seconds + " sec");
      if (minutes == 0 && seconds == 0) {
        timer.stop();
        JOptionPane.showMessageDialog(null, "Time out", "Message ", JOptionPane.INFORMATION_MESSAGE);
        // The showing question's answer is stored, then the records of every question shown so
        // far, which fill the slots from the first on, go to the result.
        answerState(rQuestion);
        int shown = 0;
        while (shown < storedObject.length && storedObject[shown] != null) shown++;
        Object[] obj = new Object[shown];
        for (int i = 0; i< shown;i++) {
            obj[i] = storedObject[i];
            }

        GenerateResult gres = new GenerateResult();
        gres.getRecords(obj);
        gres.GenerateResult();
        MainPage.result.setResult(gres);
        MainPage.result.setStoredResults(obj);
        MainPage.cardLayout.show(MainPage.cardPanel,"result");


      }
      // Wraps after a minute: from 29 min 0 sec the next tick starts at 28 min 59 sec.
      if (seconds == 0) {
        seconds = 60;
        minutes--;
      }

    }

  }
}
