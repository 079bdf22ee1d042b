/*
 * Swing panel that shows the score of one finished test: total, correct, wrong and unanswered
 * counts plus a whole-number percentage. setResult reads the counts from a GenerateResult and then
 * clears that object's tallies, so it belongs after a scoring pass and once per pass. The Review
 * button passes the array given to setStoredResults to a new Review, and the Back button switches
 * the shared card layout in MainPage. Every component sits at fixed pixel bounds on a null layout.
 */
package zalvalia.test;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import zalvalia.MainPage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Listens to its own two buttons, and actionPerformed tells them apart by event source.
 */
public class Result extends JPanel implements ActionListener{
    JLabel TotalQuestionLabel = new JLabel();
    JLabel totalQuestionField = new JLabel();
    JLabel correctAnswerField = new JLabel();
    JLabel correctAnswerLabel = new JLabel();
    JLabel wrongQuestionField = new JLabel();
    JLabel wrongQuestionLabel = new JLabel();
    JLabel unansweredField = new JLabel();
    JLabel unansweredLabel = new JLabel();
    JLabel obtainMarksField = new JLabel();
    JLabel obtainMarksLabel = new JLabel();
    JButton back = new JButton();
    JButton review = new JButton();

    /**
     * Records handed to Review. This stays null until setStoredResults is called, and Review then
     * receives that null.
     */
    private Object[] storedResults;

    JLabel heading = new JLabel();
    JLabel top = new JLabel();

    /**Construct the panel*/
    public Result() {
        // Listeners are attached only if layout setup completes. If it throws, the exception is
        // printed and both buttons stay without handlers.
        try {
            initComponents();
            back.addActionListener(this);
            review.addActionListener(this);
            
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void setResult(GenerateResult res){
        // Blanking first means a field whose getter throws stays empty instead of showing the
        // previous test's value.
        clearResult();
        totalQuestionField.setText(res.getTotalQuestions());
        correctAnswerField.setText(res.getCorrectAnswers());
        wrongQuestionField.setText(res.getWrongAnswers());
        unansweredField.setText(res.getUnansweredAnswers());
        // Truncated integer percentage: 7 correct of 9 gives 700 / 9 = 77. Multiplying before
        // dividing matters, because 7 / 9 would give 0 first. A total of zero makes the division
        // throw ArithmeticException.
        int formula=((Integer.parseInt(res.getCorrectAnswers())*100)/(Integer.parseInt(res.getTotalQuestions())));
        
        obtainMarksField.setText(String.valueOf(formula)+"%");
        // After this the tallies are zero, so a second setResult on the same object would show 0
        // correct.
        res.clearAllRecords();
    }
    public void clearResult(){
        totalQuestionField.setText("");
        correctAnswerField.setText("");
        wrongQuestionField.setText("");
        unansweredField.setText("");
        obtainMarksField.setText("");
    }
public void actionPerformed(ActionEvent e) {
        if(e.getSource().equals(review)){
            // A new Review is built on every click with the application frame and given the stored
            // records. Its next button is then fired with doClick, so that handler runs once
            // before the user acts.
            zalvalia.test.Review r=new  zalvalia.test.Review(zalvalia.MenuBar.frame);
            r.getObject(storedResults);
            r.next.doClick();
        }else if(e.getSource().equals(back)){
           // Shows the card registered under the empty name in the shared card panel.
           MainPage.cardLayout.show(MainPage.cardPanel, "");
           
        }
}

    /**Component initialization*/
    private void initComponents() throws Exception {
        // With a null layout, every component needs explicit bounds to appear.
        setLayout(null);
        TotalQuestionLabel.setBounds(new Rectangle(213, 159, 100, 34));
        // Font style 1 is bold, and the heading's style 3 is bold plus italic.
        TotalQuestionLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        TotalQuestionLabel.setToolTipText("");
        TotalQuestionLabel.setText("Total Questions");
        totalQuestionField.setToolTipText("");
        totalQuestionField.setBounds(new Rectangle(381, 159, 238, 34));
        correctAnswerField.setToolTipText("");
        correctAnswerField.setBounds(new Rectangle(382, 210, 238, 34));
        correctAnswerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        correctAnswerLabel.setToolTipText("");
        correctAnswerLabel.setText("Correct Answers");
        correctAnswerLabel.setBounds(new Rectangle(214, 210, 108, 34));
        wrongQuestionField.setBounds(new Rectangle(383, 257, 238, 34));
        wrongQuestionField.setToolTipText("");
        wrongQuestionLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        wrongQuestionLabel.setToolTipText("");
        wrongQuestionLabel.setText("Wrong Answers");
        wrongQuestionLabel.setBounds(new Rectangle(215, 257, 100, 34));
        unansweredField.setToolTipText("");
        unansweredField.setBounds(new Rectangle(382, 307, 238, 34));
        unansweredLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        unansweredLabel.setToolTipText("");
        unansweredLabel.setText("Unanswered");
        unansweredLabel.setBounds(new Rectangle(214, 307, 100, 34));
        obtainMarksField.setToolTipText("");
        obtainMarksField.setBounds(new Rectangle(381, 359, 238, 34));
        obtainMarksLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        obtainMarksLabel.setToolTipText("");
        obtainMarksLabel.setText("Average");
        obtainMarksLabel.setBounds(new Rectangle(213, 359, 100, 34));
        back.setBounds(new Rectangle(353, 441, 114, 34));
        back.setToolTipText("");
        back.setText("Back to Main");
        review.setText("Review");
        review.setToolTipText("");
        review.setBounds(new Rectangle(255, 441, 86, 34));
        heading.setFont(new java.awt.Font("Dialog", 3, 25));
        heading.setHorizontalAlignment(SwingConstants.CENTER);
        heading.setText("Result");
        heading.setBounds(new Rectangle(112, 79, 423, 67));
        // Non-opaque, so the container behind this panel shows through.
        setOpaque(false);
        top.setBounds(new Rectangle(4, 10, 798, 74));
        // The icon file is resolved relative to the working directory.
        top.setIcon(new ImageIcon("res/jt.mns"));
        // This second setBounds replaces the first, so only these coordinates take effect.
        top.setBounds(new Rectangle(-2, 8, 798, 74));
        this.add(review, null);
        this.add(heading, null);
        this.add(correctAnswerField, null);
        this.add(correctAnswerLabel, null);
        this.add(wrongQuestionField, null);
        this.add(wrongQuestionLabel, null);
        this.add(unansweredLabel, null);
        this.add(unansweredField, null);
        this.add(obtainMarksLabel, null);
        this.add(back, null);
        this.add(totalQuestionField, null);
        this.add(TotalQuestionLabel, null);
        this.add(obtainMarksField, null);
        // Added last, so it sits lowest in the z-order and is painted beneath the other
        // components.
        this.add(top, null);
        // The hand cursor is applied to the two buttons only.
        Cursor cursor = new Cursor(Cursor.HAND_CURSOR);
            back.setCursor(cursor);
            review.setCursor(cursor);
    }
    /**
     * Keeps the given array reference for the Review button. Call this before Review can be
     * pressed, or Review receives null.
     */
    public void setStoredResults(Object[] obj){
        storedResults=obj;
    }
}
