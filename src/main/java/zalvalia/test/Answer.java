/*
 * Holds a description, five answer strings and a correct-answer string.
 */
package zalvalia.test;

public class Answer {
    public String desc;
    public String answer1;
    public String answer2;
    public String answer3;
    public String answer4;
    public String answer5;
    public String getCorrectAns;
}
