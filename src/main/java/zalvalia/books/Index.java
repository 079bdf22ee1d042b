/*
 * Holds the book section's screens in one card layout: the selection panel under the empty name,
 * the Book viewer under book and the CBook viewer under cbook. Choosing a radio button and
 * pressing Next loads that book's index page from a fixed jar path into the Book viewer and flips
 * to its card. Back switches MainPage's card layout to its empty-named card. mainpanel, cardlayout
 * and cbook are static, so every Index instance shares them, and the viewers reach the layout as
 * Index.cardlayout and Index.mainpanel.
 */
package zalvalia.books;

import java.awt.CardLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import zalvalia.MainPage;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class Index extends JPanel implements ActionListener {
    /**
     * One viewer per Index instance; this is the only card that Next fills. The cbook card is
     * added below but never shown by this class.
     */
    Book book = new Book();
    public static CBook cbook = new CBook();
    ButtonGroup group = new ButtonGroup();
    JLabel heading = new JLabel();
    JRadioButton exploringJava = new JRadioButton();
    JRadioButton fundamental = new JRadioButton();
    JRadioButton nutshell = new JRadioButton();
    JRadioButton javaReference = new JRadioButton();
    JRadioButton lookAndFeel = new JRadioButton();
    JButton next = new JButton();
    JButton exit = new JButton();
    JRadioButton javaReference1 = new JRadioButton();
    JPanel bookspanel = new JPanel();
    public static JPanel mainpanel = new JPanel();
    public static CardLayout cardlayout = new CardLayout();
  
    JLabel top = new JLabel();
    public Index()
    {
        initComponents();
    }
    
    /**
     * The selected book is found by an if/else chain in a fixed order. The ButtonGroup allows at
     * most one selection and starts with none, so pressing Next before choosing does nothing. The
     * card is switched even when showBook failed, so the pane then keeps whatever it showed
     * before.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource().equals(next))
        {   //menu based books
            if(exploringJava.isSelected()==true)
            {
                // A jar URL names the archive by a relative file path, then '!/', then the entry
                // inside it, here the book's index.htm.
                book.showBook("jar:file:books/ExploringJava.jar!/index.htm");
                cardlayout.show(mainpanel,"book");
                
            }
            else if(javaReference.isSelected() == true)
            {
                book.showBook("jar:file:books/JavaLanguageReference.jar!/index.htm");
                cardlayout.show(mainpanel,"book");
                
            }
            else if(fundamental.isSelected() == true)
            {
                book.showBook("jar:file:books/Java fundamental.jar!/index.htm");
                cardlayout.show(mainpanel,"book");
                
            }
            else if(nutshell.isSelected() == true)
            {
                book.showBook("jar:file:books/Java In A Nutshell.jar!/index.htm");
                cardlayout.show(mainpanel,"book");
            }
            else if(lookAndFeel.isSelected()==true)
            {
                book.showBook("jar:file:books/Java Look n Feel.jar!/index.htm");
                cardlayout.show(mainpanel,"book");
                
            }
        }
        else if(e.getSource().equals(exit))
        {
            //to return to Main page
            MainPage.cardLayout.show(MainPage.cardPanel,"");
        }
        
    }
    
    /**
     * Builds the selection card, then registers all three cards with the shared layout and adds
     * the stack of cards to this panel.
     */
    private void initComponents() {
        heading.setFont(new java.awt.Font("Dialog", 3, 25));
        heading.setText("Select a Book");
        heading.setBounds(new Rectangle(118, 81, 236, 57));
        exploringJava.setFont(new java.awt.Font("Dialog", 1, 12));
        exploringJava.setOpaque(false);
        exploringJava.setText("Exploring Java");
        exploringJava.setBounds(new Rectangle(123, 151, 137, 37));
        fundamental.setBounds(new Rectangle(123, 197, 240, 37));
        fundamental.setFont(new java.awt.Font("Dialog", 1, 12));
        fundamental.setOpaque(false);
        fundamental.setText("Java Fundamental Classes Refrence");
        nutshell.setBounds(new Rectangle(123, 243, 147, 37));
        nutshell.setFont(new java.awt.Font("Dialog", 1, 12));
        nutshell.setOpaque(false);
        nutshell.setText("Java In A Nutshell");
        javaReference.setBounds(new Rectangle(123, 289, 185, 37));
        javaReference.setFont(new java.awt.Font("Dialog", 1, 12));
        javaReference.setOpaque(false);
        javaReference.setText("Java Language Reference");
        lookAndFeel.setBounds(new Rectangle(123, 335, 158, 37));
        lookAndFeel.setFont(new java.awt.Font("Dialog", 1, 12));
        lookAndFeel.setOpaque(false);
        lookAndFeel.setText("Java Look and Feel");
        next.setBounds(new Rectangle(173, 400, 71, 34));
        next.setText("Next");
        exit.setText("Back");
        exit.setBounds(new Rectangle(268, 400, 71, 34));
        javaReference1.setText("Java Language Reference");
        javaReference1.setFont(new java.awt.Font("Dialog", 1, 12));
        javaReference1.setBounds(new Rectangle(121, 260, 220, 37));
        bookspanel.setOpaque(false);
        bookspanel.setBounds(new Rectangle(21, 21, 453, 464));
        bookspanel.setLayout(null);
        mainpanel.setOpaque(false);
        top.setBounds(new Rectangle(4, 10, 798, 74));
        top.setIcon(new ImageIcon("res/jt.mns"));
        this.setOpaque(false);
        bookspanel.add(exit, null);
        bookspanel.add(heading, null);
        bookspanel.add(exploringJava, null);
        bookspanel.add(fundamental, null);
        bookspanel.add(nutshell, null);
        bookspanel.add(javaReference, null);
        bookspanel.add(lookAndFeel, null);
        bookspanel.add(next, null);
        bookspanel.add(top, null);
        // The layout is set before the cards are added so that each one is registered under its
        // name. CardLayout shows the first card added, the selection panel, until show is called.
        mainpanel.setLayout(cardlayout);
        mainpanel.add(bookspanel,"");
        mainpanel.add(book,"book");
        mainpanel.add(cbook,"cbook");
        this.setLayout(null);
        // This panel uses a null layout, so the card stack needs explicit bounds to appear.
        mainpanel.setBounds(0,0,800,600);
        this.add(mainpanel);
        // Grouping makes the five book choices mutually exclusive, which the if/else chain in
        // actionPerformed relies on.
        group.add(exploringJava);
        group.add(nutshell);
        group.add(lookAndFeel);
        group.add(fundamental);
        group.add(javaReference);
        
        //Cursor code
        java.awt.Cursor cursor = new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR);
        exploringJava.setCursor(cursor);
        nutshell.setCursor(cursor);
        lookAndFeel.setCursor(cursor);
        fundamental.setCursor(cursor);
        javaReference.setCursor(cursor);
        next.setCursor(cursor);
        exit.setCursor(cursor);               //ends here
        next.addActionListener(this);
        exit.addActionListener(this);
    }
}
