/*
 * Holds one question together with the user's selections, with getters only and no setters after
 * construction. Two constructors serve two question shapes. One fills the choice texts and
 * check-box flags, and the other fills the option texts, radio flags and a hidden flag. Fields of
 * the other shape stay null or false, so callers read the getters that match getQuestionType, as
 * GenerateResult does with "rButton" and "cBox".
 */
package zalvalia.test;

public class QuestionRecord {
    private String question;
    private String answerDescription;
    private String optionText1;//for option type
    private String optionText2;
    private String optionText3;
    private String optionText4;
    private String optionText5;
    private String choice1Text;//for multichoice
    private String choice2Text;
    private String choice3Text;
    private String choice4Text;
    private String choice5Text;
    private String correctAnswer;
    private String questionType;
    /**
     * Selection flags for the radio form, one per option slot.
     */
    private boolean answer1;
    private boolean answer2;
    private boolean answer3;
    private boolean answer4;
    private boolean answer5;
    /**
     * Selection flags for the check-box form, one per choice slot.
     */
    private boolean checkBoxAnswer1;
    private boolean checkBoxAnswer2;
    private boolean checkBoxAnswer3;
    private boolean checkBoxAnswer4;
    private boolean checkBoxAnswer5;
    private int totalOptions;
    private boolean hidden;

    /**
     * Leaves every field at null, false or zero, so getQuestionType returns null.
     */
    public QuestionRecord() {
    }

    /**
     * Check-box form: the cq flags record which of the five choices are ticked. GenerateResult
     * compares correctAnswer against the ticked positions as a space-separated list such as "1 3".
     * Option texts, radio flags and hidden stay unset.
     */
    public QuestionRecord(String question, String desc, String questionType, String cq1text, String cq2text, String cq3text, String cq4text, String cq5text, boolean cq1, boolean cq2, boolean cq3, boolean cq4, boolean cq5, String correctAnswer, int totalOptions) {
        this.questionType = questionType;
        this.question = question;
        this.answerDescription = desc;
        this.choice1Text = cq1text;
        this.choice2Text = cq2text;
        this.choice3Text = cq3text;
        this.choice4Text = cq4text;
        this.choice5Text = cq5text;
        this.checkBoxAnswer1 = cq1;
        this.checkBoxAnswer2 = cq2;
        this.checkBoxAnswer3 = cq3;
        this.checkBoxAnswer4 = cq4;
        this.checkBoxAnswer5 = cq5;
        this.correctAnswer = correctAnswer;
        this.totalOptions = totalOptions;
    }

    /**
     * Radio form: the answer flags record the selected option, and correctAnswer is matched
     * against the text of a selected option rather than its position. The argument order differs
     * from the check-box form: correctAnswer comes before the flags, and hidden is added.
     */
    public QuestionRecord(String question, String desc, String questionType, String option1Text, String option2Text, String option3Text, String option4Text, String option5Text, String correctAnswer, boolean answer1, boolean answer2, boolean answer3, boolean answer4, boolean answer5, boolean hidden, int totalOptions) {
        this.question = question;
        this.answerDescription = desc;
        this.optionText1 = option1Text;
        this.optionText2 = option2Text;
        this.optionText3 = option3Text;
        this.optionText4 = option4Text;
        this.optionText5 = option5Text;
        this.correctAnswer = correctAnswer;
        this.questionType = questionType;
        this.answer1 = answer1;
        this.answer2 = answer2;
        this.answer3 = answer3;
        this.answer4 = answer4;
        this.answer5 = answer5;
        this.hidden = hidden;
        this.totalOptions = totalOptions;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswerDescription() {
        return answerDescription;
    }

    public String getQuestionType() {
        return questionType;
    }

    /**
     * These option-text accessors return null for records built with the check-box constructor.
     */
    public String option1Text() {
        return optionText1;
    }

    public String option2Text() {
        return optionText2;
    }

    public String option3Text() {
        return optionText3;
    }

    public String option4Text() {
        return optionText4;
    }

    public String option5Text() {
        return optionText5;
    }
    /**
     * These choice-text accessors return null for records built with the radio constructor.
     */
    public String getChoice1Text(){
        return choice1Text;
    }
    public String getChoice2Text(){
        return choice2Text;
    }
    public String getChoice3Text(){
       return choice3Text;
    }
    public String getChoice4Text(){
        return choice4Text;
    }
    public String getChoice5Text(){
        return choice5Text;
    }
    /**
     * Holds option text for radio records and a space-separated list of one-based positions for
     * check-box records.
     */
    public String getCorrectAnswer() {
        return correctAnswer;
    }

    /**
     * Radio flags are all false for records built with the check-box constructor.
     */
    public boolean getAnswer1() {
        return answer1;
    }

    public boolean getAnswer2() {
        return answer2;
    }

    public boolean getAnswer3() {
        return answer3;
    }

    public boolean getAnswer4() {
        return answer4;
    }

    public boolean getAnswer5() {
        return answer5;
    }

    /**
     * Only the radio constructor sets this, so records from the check-box constructor report
     * false.
     */
    public boolean getHiddenStatus() {
        return hidden;
    }

    /**
     * Check-box flags are all false for records built with the radio constructor.
     */
    public boolean getCheckBoxAnswer1() {
        return checkBoxAnswer1;
    }

    public boolean getCheckBoxAnswer2() {
        return checkBoxAnswer2;
    }

    public boolean getCheckBoxAnswer3() {
        return checkBoxAnswer3;
    }

    public boolean getCheckBoxAnswer4() {
        return checkBoxAnswer4;
    }

    public boolean getCheckBoxAnswer5() {
        return checkBoxAnswer5;
    }

    /**
     * Stored as passed by either constructor, independent of how many text slots are non-null.
     */
    public int getTotalOptions() {
        return totalOptions;
    }
}
