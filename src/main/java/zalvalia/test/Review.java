/*
 * Shows a read-only dialog for stepping through an array of answered question records one at a
 * time, with the stored selections and a marker icon beside each correct option. The owner passes
 * the records in through getObject, and the next and previous buttons move the shared index i and
 * call generateReview. generateReview fills the question text and then either the radio-button
 * card or the check-box card of a CardLayout panel. jbInit builds the whole layout once from the
 * constructor, and the card names it registers must match the names generateReview shows.
 */
package zalvalia.test;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal-less dialog owned by the given frame; it listens to its own next, previous and exit
 * buttons.
 */
public class Review extends JDialog implements ActionListener{
    /**
     * Records under review, set by getObject; each non-null entry is cast to QuestionRecord when
     * shown, so an entry of another type would throw a ClassCastException.
     */
    Object ob[];
    Vector ob1 = new Vector();
    JButton previous = new JButton();
    JPanel cBox = new JPanel();
    JPanel answerPanel = new JPanel();
    JPanel panel = new JPanel();
    CardLayout card = new CardLayout();
    JButton next = new JButton();
    JCheckBox cQno5 = new JCheckBox();
    JPanel rButton = new JPanel();
    JCheckBox cQno4 = new JCheckBox();
    JCheckBox cQno3 = new JCheckBox();
    JCheckBox cQno2 = new JCheckBox();
    JCheckBox cQno1 = new JCheckBox();
    JRadioButton rQno5 = new JRadioButton();
    JRadioButton rQno4 = new JRadioButton();
    JRadioButton rQno3 = new JRadioButton();
    JRadioButton rQno2 = new JRadioButton();
    JRadioButton rQno1 = new JRadioButton();
    // never shown; selecting it clears the visible radio buttons of the group
    JRadioButton stop = new JRadioButton();
    ButtonGroup btnGroup1 = new ButtonGroup();
    /**
     * Index of the record last requested; -1 means none shown yet, so the first press of next
     * shows index 0. It can reach ob.length after next runs past the end, as traced in
     * generateReview.
     */
    int i = -1;
    /**
     * Marker labels beside the five answer rows; generateReview gives the correct-answer icon to
     * those whose option is right.
     */
    JLabel option1 = new JLabel();
    JLabel option2 = new JLabel();
    JLabel option3 = new JLabel();
    JLabel option4 = new JLabel();
    JLabel option5 = new JLabel();
    /**
     * Explanation text of the record last shown, copied from its answer description.
     */
    String exDetails;
    JButton exit = new JButton();
    JLabel jLabel1 = new JLabel();
    JScrollPane jScrollPane2 = new JScrollPane();

    JTextArea question = new JTextArea();

    /**
     * Puts the five radio buttons and the hidden stop button in one group, so at most one of them
     * is selected, and gives the check boxes the commands "1" to "5" that generateReview matches
     * against correct-answer tokens.
     */
    public Review(JFrame frm)
    {
        super(frm);
        try {
            // If jbInit throws, the catch below swallows the exception and the grouping and
            // command steps after it in this try are skipped.
            jbInit();
            previous.setEnabled(false);
            btnGroup1.add(rQno1);
            btnGroup1.add(rQno2);

            btnGroup1.add(rQno3);
            btnGroup1.add(rQno4);

            btnGroup1.add(rQno5);
            btnGroup1.add(stop);
            cQno1.setActionCommand("1");
            cQno2.setActionCommand("2");
            cQno3.setActionCommand("3");
            cQno4.setActionCommand("4");
            cQno5.setActionCommand("5");
        }
        catch (Exception exception) {
        }
        // Closing through the window frame disposes the dialog, as the exit button does.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });


    }

    /**
     * Moving one step away from an end re-enables the button for the other direction, while
     * generateReview disables a button when the index runs past an end. The index is changed
     * before the call, so i already holds the requested position when generateReview checks it.
     */
    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource().equals(next)) {
            previous.setEnabled(true);
            generateReview(++i);
        }
        else if (ae.getSource().equals(previous)) {
            next.setEnabled(true);
            generateReview(--i);
        }
        // Each event has a single source, so at most one of these branches acts.
        if (ae.getSource().equals(exit)) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Keeps the given array reference; until it is called, generateReview does nothing because ob
     * is null, though next and previous still move i.
     */
    public void getObject(Object allObjects[])
    {
        ob = allObjects;
    }

    /**
     * Shows record i1, or handles running off either end. With three records: at i = 2 pressing
     * next makes i 3, which only disables next and leaves record 2 on screen; pressing previous
     * then makes i 2 and shows record 2 again. At i = 0 pressing previous makes i -1, which resets
     * i to 0 and disables previous without redrawing.
     */
    public void generateReview(int i1)
    {

        if (ob != null) {
            if (i1 <= -1) {
                i = 0;
                previous.setEnabled(false);
            }
            else if (i1 >= ob.length) {
                next.setEnabled(false);

            }
            else {
                option1.setIcon(new ImageIcon(""));
                option2.setIcon(new ImageIcon(""));
                option3.setIcon(new ImageIcon(""));
                option4.setIcon(new ImageIcon(""));
                option5.setIcon(new ImageIcon(""));
                // A null entry leaves the question text, explanation and answer card of the
                // previous record on screen.
                if (ob[i1] != null) {
                    QuestionRecord qr = (QuestionRecord)ob[i1];

                    question.setText(qr.getQuestion());   //show the question
                    exDetails = qr.getAnswerDescription();
                    // A record whose type is neither "rButton" nor "cBox" only updates the
                    // question text and explanation; the answer card is not switched.
                    if (qr.getQuestionType().equals("rButton")) {
                         rQno1.setSelected(qr.getAnswer1());
                         rQno2.setSelected(qr.getAnswer2());
                         rQno3.setSelected(qr.getAnswer3());
                         rQno4.setSelected(qr.getAnswer4());
                         rQno5.setSelected(qr.getAnswer5());
                         rQno1.setText(qr.option1Text());
                         rQno2.setText(qr.option2Text());
                         rQno3.setText(qr.option3Text());
                         rQno4.setText(qr.option4Text());
                         rQno5.setText(qr.option5Text());
                         // Set after the five answers, so when the hidden status is true,
                         // selecting stop in the group deselects whichever visible button was
                         // selected above.
                         stop.setSelected(qr.getHiddenStatus());
                         // Only counts 2, 4 and 5 change visibility; any other count keeps
                         // whatever the previous radio record left. Rows 1 and 2 are never hidden.
                         if (qr.getTotalOptions() == 2) {
                             rQno3.setVisible(false);
                             rQno4.setVisible(false);
                             rQno5.setVisible(false);
                         }
                         else if (qr.getTotalOptions() == 4) {
                             rQno3.setVisible(true);
                             rQno4.setVisible(true);
                             rQno5.setVisible(false);
                         }
                         else if (qr.getTotalOptions() == 5) {
                             rQno3.setVisible(true);
                             rQno4.setVisible(true);
                             rQno5.setVisible(true);
                         }

                         // The correct answer is matched against option text, and the else-if
                         // chain marks only the first matching row, so if two options share that
                         // text only the upper one is marked.
                         if (rQno1.getText().equals(qr.getCorrectAnswer())) {
                             option1.setIcon(new ImageIcon("res/cor.mns"));
                         }
                         else if (rQno2.getText().equals(qr.getCorrectAnswer())) {
                             option2.setIcon(new ImageIcon("res/cor.mns"));
                         }
                         else if (rQno3.getText().equals(qr.getCorrectAnswer())) {
                             option3.setIcon(new ImageIcon("res/cor.mns"));
                         }
                         else if (rQno4.getText().equals(qr.getCorrectAnswer())) {
                             option4.setIcon(new ImageIcon("res/cor.mns"));
                         }
                         else if (rQno5.getText().equals(qr.getCorrectAnswer())) {
                             option5.setIcon(new ImageIcon("res/cor.mns"));
                         }
                         // This name must match the one registered for rButton in jbInit.
                         card.show(answerPanel, "radioButtonPanel");
                     }

                      else if (qr.getQuestionType().equals("cBox"))
                      {
                         // Same visibility rule as for the radio rows: only counts 2, 4 and 5
                         // change it.
                         if (qr.getTotalOptions() == 2) {
                             cQno3.setVisible(false);
                             cQno4.setVisible(false);
                             cQno5.setVisible(false);
                         }
                         else if (qr.getTotalOptions() == 4) {
                             cQno3.setVisible(true);
                             cQno4.setVisible(true);
                             cQno5.setVisible(false);
                         }
                         else if (qr.getTotalOptions() == 5) {
                             cQno3.setVisible(true);
                             cQno4.setVisible(true);
                             cQno5.setVisible(true);
                         }

                                 cQno1.setSelected(qr.getCheckBoxAnswer1());
                                 cQno2.setSelected(qr.getCheckBoxAnswer2());
                                 cQno3.setSelected(qr.getCheckBoxAnswer3());
                                 cQno4.setSelected(qr.getCheckBoxAnswer4());
                                 cQno5.setSelected(qr.getCheckBoxAnswer5());
                                 cQno1.setText(qr.getChoice1Text());
                                 cQno2.setText(qr.getChoice2Text());
                                 cQno3.setText(qr.getChoice3Text());
                                 cQno4.setText(qr.getChoice4Text());
                                 cQno5.setText(qr.getChoice5Text());
                                 // the correct answer lists the numbers of the right choices
                                 StringTokenizer st = new StringTokenizer(qr.
                                         getCorrectAnswer());
                                 String temp;
                                 try {
                                     while (st.hasMoreElements()) {
                                         temp = st.nextToken();
                                         if (temp.equals(cQno1.getActionCommand())) {
                                             option1.setIcon(new ImageIcon(
                                                     "res/cor.mns"));
                                         }
                                         if (temp.equals(cQno2.getActionCommand())) {
                                             option2.setIcon(new ImageIcon(
                                                     "res/cor.mns"));
                                         }
                                         if (temp.equals(cQno3.getActionCommand())) {
                                             option3.setIcon(new ImageIcon(
                                                     "res/cor.mns"));
                                         }
                                         if (temp.equals(cQno4.getActionCommand())) {
                                             option4.setIcon(new ImageIcon(
                                                     "res/cor.mns"));
                                         }
                                         if (temp.equals(cQno5.getActionCommand())) {
                                             option5.setIcon(new ImageIcon(
                                                     "res/cor.mns"));
                                         }

                                     }
                                 }
                                 catch
                                     (NoSuchElementException nosuchelementexception) {
                                 }
                                 // This name must match the one registered for cBox in jbInit.
                                 card.show(answerPanel, "checkBoxPanel");
                             } //cbox
                         }
                     }
                 }

             }

    /**
     * Positions everything with absolute bounds inside null layouts, except answerPanel, whose
     * CardLayout stacks the check-box and radio-button panels in one area.
     */
    private void jbInit() throws Exception
    {
        rQno5.setBounds(new Rectangle(25, 266, 605, 52));
        rQno4.setBounds(new Rectangle(25, 204, 605, 52));
        rQno3.setBounds(new Rectangle(25, 142, 605, 52));
        rQno2.setBounds(new Rectangle(25, 80, 605, 52));
        // Radio buttons and check boxes share the same five rows, 62 pixels apart starting at y
        // 18, so either card lines up with the same marker labels.
        rQno1.setBounds(new Rectangle(25, 18, 605, 52));
        cQno1.setBounds(new Rectangle(25, 18, 605, 52));
        cQno2.setBounds(new Rectangle(25, 80, 605, 52));
        cQno3.setBounds(new Rectangle(25, 142, 605, 52));
        cQno4.setBounds(new Rectangle(25, 204, 605, 52));
        cQno5.setBounds(new Rectangle(25, 266, 605, 52));
        cBox.setLayout(null);
        cBox.setBounds(new Rectangle(61, 70, 664, 314));
        cBox.setOpaque(false);
        previous.addActionListener(this);
        previous.setText("<<");
        previous.setBounds(new Rectangle(206, 443, 85, 35));
        this.getContentPane().setLayout(null);
        this.getContentPane().setBackground(Color.white);
        this.setTitle("Review");
        this.setVisible(true);
        answerPanel.setOpaque(false);
        answerPanel.setLayout(card);
        // Placed at y 121 inside panel, so row 1 spans about 139 to 191 and option1 at y 152 sits
        // beside it; later labels step down by 61 to 64 pixels to follow the rows.
        answerPanel.setBounds(new Rectangle(62, 121, 664, 314));
        panel.setOpaque(false);
        panel.setBounds(new Rectangle(5, 39, 788, 500));
        panel.setLayout(null);
        next.setText(">>");
        next.addActionListener(this);
        next.setBounds(new Rectangle(304, 442, 85, 35));
        // All option controls are disabled, so the review shows stored answers without letting the
        // user change them.
        cQno5.setEnabled(false);
        cQno5.setOpaque(false);
        rButton.setOpaque(false);
        rButton.setBounds(new Rectangle(61, 70, 664, 314));
        rButton.setLayout(null);
        // CardLayout decides which card is visible; card.show in generateReview brings this panel
        // up for radio questions.
        rButton.setVisible(false);
        cQno4.setEnabled(false);
        cQno4.setOpaque(false);
        cQno3.setEnabled(false);
        cQno3.setOpaque(false);
        cQno2.setEnabled(false);
        cQno2.setOpaque(false);
        cQno1.setEnabled(false);
        cQno1.setOpaque(false);
        rQno5.setEnabled(false);
        rQno5.setOpaque(false);
        rQno4.setEnabled(false);
        rQno4.setOpaque(false);
        rQno3.setEnabled(false);
        rQno3.setOpaque(false);
        rQno2.setEnabled(false);
        rQno2.setOpaque(false);
        rQno1.setEnabled(false);
        rQno1.setOpaque(false);
        option1.setBounds(new Rectangle(29, 152, 42, 27));
        option2.setBounds(new Rectangle(29, 213, 42, 27));
        option3.setBounds(new Rectangle(29, 277, 42, 27));
        option4.setBounds(new Rectangle(29, 339, 42, 27));
        option5.setBounds(new Rectangle(29, 401, 42, 27));

        exit.setBounds(new Rectangle(410, 442, 98, 34));
        exit.setText("Exit");
        jLabel1.setBounds(new Rectangle(4, 10, 798, 74));
        jLabel1.setIcon(new ImageIcon("res/jt.mns"));
        jLabel1.setBounds(new Rectangle(0, 9, 798, 74));
        jScrollPane2.setBorder(BorderFactory.createEmptyBorder());
        jScrollPane2.setBounds(new Rectangle(80, 71, 706, 61));
        // Read-only and word-wrapped, so long question text wraps inside the scroll pane.
        question.setEditable(false);
        question.setLineWrap(true);
        question.setWrapStyleWord(true);
        rButton.add(rQno1, null);
        rButton.add(rQno2, null);
        rButton.add(rQno3, null);
        rButton.add(rQno4, null);
        rButton.add(rQno5, null);
        panel.add(jScrollPane2, null);
        jScrollPane2.getViewport().add(question, null);
        panel.add(option2, null);
        panel.add(option5, null);
        panel.add(option4, null);
        panel.add(option3, null);
        panel.add(option1, null);
        // These names are the ones generateReview passes to card.show; CardLayout.show does
        // nothing for a name that was never added.
        answerPanel.add(cBox, "checkBoxPanel");
        answerPanel.add(rButton, "radioButtonPanel");
        cBox.add(cQno1, null);
        cBox.add(cQno2, null);
        // Add order inside cBox does not affect placement, since each box has its own bounds.
        cBox.add(cQno4, null);
        cBox.add(cQno3, null);
        cBox.add(cQno5, null);
        this.getContentPane().add(jLabel1, null);
        // One hand cursor is shared by the three navigation buttons.
        Cursor cr = new Cursor(Cursor.HAND_CURSOR);
        next.setCursor(cr);
        previous.setCursor(cr);
        exit.setCursor(cr);
        exit.addActionListener(this);
        panel.add(exit, null);
        panel.add(previous, null);
        panel.add(next, null);
        panel.add(answerPanel, null);
        this.getContentPane().add(panel, null);
        this.setSize(800, 600);
    }
}
