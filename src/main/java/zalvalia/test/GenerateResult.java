/*
 * Scores an array of QuestionRecord objects into three tallies: correct, wrong and unanswered.
 * Callers hand over the array with getRecords and then run GenerateResult. That pass picks the
 * radio-button checks or the check-box checks by each record's type string and appends a marker
 * string to one of three Vectors. Only the sizes of those Vectors matter, and the counts are read
 * back as decimal strings. The tallies persist across passes until clearAllRecords empties them,
 * which printResult also does after printing.
 */
package zalvalia.test;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenerateResult {
    /**
     * Each Vector only ever receives marker strings, so its size is the tally.
     */
    private Vector correctResults = new Vector();
    private Vector wrongResults = new Vector();
    private Vector unansweredResults = new Vector();
    private String userName;
    /**
     * Set by getRecords and read by GenerateResult and getTotalQuestions. Both throw
     * NullPointerException if getRecords was never called.
     */
    private Object[] records;

    public void getRecords(Object[] obj) {
        // Keeps the caller's array itself, so later changes to its elements are seen by the next
        // pass.
        records = obj;
    }

    /**
     * Returns true only when none of the five check-box flags is set. GenerateResult uses this to
     * count a check-box question as unanswered before any marking.
     */
    public boolean checkMultiUnanswered(boolean cq1, boolean cq2, boolean cq3, boolean cq4, boolean cq5) {
        boolean multiCheck = false;

        if (cq1 == false && cq2 == false && cq3 == false && cq4 == false && cq5 == false) {
            multiCheck = true;
        } else
            multiCheck = false;
        return multiCheck;
    }

    /**
     * Same all-false test as checkMultiUnanswered, applied to the five radio-button flags.
     */
    public boolean checkOptionUnanswered(boolean rq1, boolean rq2, boolean rq3, boolean rq4, boolean rq5) {
        boolean multiCheck = false;
        if (rq1 == false && rq2 == false && rq3 == false && rq4 == false && rq5 == false) {
            multiCheck = true;
        } else
            multiCheck = false;
            return multiCheck;
    }

    /**
     * Walks the options in order and returns true at the first selected option whose text equals
     * correctAnswer under case-sensitive String.equals. With option 2 selected and its text equal
     * to correctAnswer, the result is true even if other options are also selected.
     */
    public boolean checkOptionsAnswer(String correctAnswer, boolean rq1, boolean rq2, boolean rq3, boolean rq4, boolean rq5, String option1Text, String option2Text, String option3Text, String option4Text, String option5Text) {
        boolean correct = false;
        if (rq1 == true && option1Text.equals(correctAnswer)) {
            correct = true;
        } else if (rq2 == true && option2Text.equals(correctAnswer)) {
            correct = true;
        } else if (rq3 == true && option3Text.equals(correctAnswer)) {
            correct = true;
        } else if (rq4 == true && option4Text.equals(correctAnswer)) {
            correct = true;
        } else if (rq5 == true && option5Text.equals(correctAnswer)) {
            correct = true;
        } else {
            correct = false;
        }
        return correct;
    }

    /**
     * Turns the five flags into the one-based positions of the checked boxes, in ascending order.
     * With boxes 2 and 4 checked the result is ["2", "4"].
     */
    public Vector getMultiSelection(boolean cQno1, boolean cQno2, boolean cQno3, boolean cQno4, boolean cQno5) {
        Vector getSelectedCheckBoxes = new Vector();
        if (cQno1 == true) {
            getSelectedCheckBoxes.addElement("1");
        }
        if (cQno2 == true) {
            getSelectedCheckBoxes.addElement("2");
        }
        if (cQno3 == true) {
            getSelectedCheckBoxes.addElement("3");
        }
        if (cQno4 == true) {
            getSelectedCheckBoxes.addElement("4");
        }
        if (cQno5 == true) {
            getSelectedCheckBoxes.addElement("5");
        }
        return getSelectedCheckBoxes;
    }

    /**
     * Marks a check-box answer correct only when the selected positions match the
     * whitespace-separated tokens of correctAnswer one for one and in the same order. For the
     * selection ["1", "3"], the answer "1 3" gives two tokens against two items and both pairs
     * match, so it is correct. "3 1" fails on the first pair, and "1 3 4" fails the count test.
     */
    public void checkMultiSelectionAnswer(Vector getCheckBoxes, String correctAnswer) {
        boolean check = false;
        Enumeration token1 = getCheckBoxes.elements();
        StringTokenizer token2 = new StringTokenizer(correctAnswer);

        int token1Items = getCheckBoxes.size();
        int token2Items = token2.countTokens();

        // The size test comes first so the paired loop cannot accept a selection that is only a
        // prefix of the answer, or an answer that is only a prefix of the selection.
        if (token2Items == token1Items) {
            // If both sides are empty the loop never runs and check stays false, so the result is
            // recorded as wrong. GenerateResult filters out unanswered questions before calling
            // this.
            while (token1.hasMoreElements() && token2.hasMoreElements()) {
                if (token1.nextElement().equals(token2.nextElement()) == true) {
                    check = true;
                } else {
                    check = false;
                    break;
                }
            }
        } else {
            check = false;
        }
        if (check == true) {
            correctResults.addElement("Correct CheckBox");
        } else {
            wrongResults.addElement("Wrong CheckBox");
        }
    }
    /**
     * Runs one scoring pass over records. A type of "rButton" uses the answer flags and option
     * texts, and "cBox" uses the check-box flags. A record of any other type lands in no tally, so
     * the three counts can add up to less than getTotalQuestions. Results add to any tallies left
     * from an earlier pass unless clearAllRecords ran in between.
     */
    public void GenerateResult(){
        for (int i = 0; i < records.length; i++) {
            // Each element must be a QuestionRecord. The local name shadows the field, which is
            // why the array is reached as this.records.
            QuestionRecord records = (QuestionRecord) this.records[i];

            if (records.getQuestionType().equals("rButton")) {
                if (checkOptionUnanswered(records.getAnswer1(), records.getAnswer2(), records.getAnswer3(), records.getAnswer4(), records.getAnswer5()))
                    unansweredResults.addElement("unanswered RadioButton");
                else if (checkOptionsAnswer(records.getCorrectAnswer(), records.getAnswer1(), records.getAnswer2(), records.getAnswer3(), records.getAnswer4(), records.getAnswer5(), records.option1Text(), records.option2Text(), records.option3Text(), records.option4Text(), records.option5Text()))
                    correctResults.addElement("correct Option");
                else
                    wrongResults.addElement("wrong");
            } else
            if (records.getQuestionType().equals("cBox")) {
                // Unanswered is tested before the selection is built, so an empty selection never
                // reaches checkMultiSelectionAnswer.
                if (checkMultiUnanswered(records.getCheckBoxAnswer1(), records.getCheckBoxAnswer2(), records.getCheckBoxAnswer3(), records.getCheckBoxAnswer4(), records.getCheckBoxAnswer5()))
                    unansweredResults.addElement("unanswered Check Box");
                else
                    checkMultiSelectionAnswer(getMultiSelection(records.getCheckBoxAnswer1(), records.getCheckBoxAnswer2(), records.getCheckBoxAnswer3(), records.getCheckBoxAnswer4(), records.getCheckBoxAnswer5()), records.getCorrectAnswer());

            }
        }
    }
    public void setUserName(String userName){
        this.userName=userName;
    }
    public String getUserName(){
        return userName;
    }
    /**
     * Counts are returned as decimal strings, which Result parses back with Integer.parseInt.
     */
    public String getCorrectAnswers() {
        return String.valueOf(correctResults.size());
    }

    public String getWrongAnswers() {
        return String.valueOf(wrongResults.size());
    }

    public String getUnansweredAnswers() {
        return String.valueOf(unansweredResults.size());
    }
    
    /**
     * Counts every record, including any whose type matched neither branch.
     */
    public String getTotalQuestions(){
        return String.valueOf(records.length);
    }

    /**
     * Prints the three tallies and then empties them, so the getters return "0" afterwards until
     * the next pass.
     */
    public void printResult() {
        System.out.println("Correct    Answers: " + String.valueOf(String.valueOf(correctResults.size())));
        System.out.println("Wrong      Answers: "+String.valueOf(String.valueOf(wrongResults.size())));
        System.out.println("Unanswered Answers: "+String.valueOf(String.valueOf(unansweredResults.size())));
        clearAllRecords();
    }
    /**
     * Resets only the tallies. The records array and user name stay in place, so another pass can
     * be run on the same records.
     */
    public void clearAllRecords(){
        correctResults.removeAllElements();
        wrongResults.removeAllElements();
        unansweredResults.removeAllElements();
    }
}
