/*
 * Public fields hold a question's type, text, answer count and QNo.
 */
package zalvalia.test;

public class Question {
    public String questionType;
    public String question;
    public int totalAnswers;
    public int QNo=0;
}
