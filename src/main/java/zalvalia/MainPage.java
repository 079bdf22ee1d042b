package zalvalia;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import zalvalia.books.Index;
import zalvalia.test.Result;
import zalvalia.test.Test;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The main window's content: one card panel with the home page (""), the book screens
 * ("books"), the test ("test") and its result ("result"). The screens switch cards through the
 * static cardLayout and cardPanel.
 */
public class MainPage extends JPanel implements ActionListener {
  /**
   * These are static, so every screen switches cards through this one layout and panel. A second
   * MainPage would add its cards to the same panel again.
   */
  public static CardLayout cardLayout = new CardLayout();
  public static JPanel cardPanel = new JPanel();
  public static Result result = new Result();
  JPanel home = new JPanel();
  JLabel top = new JLabel();
  JLabel heading = new JLabel();
  JButton books = new JButton();
  JButton test = new JButton();
  // Only one Index may be built, because its card panel is static and shared.
  Index index = new Index();
  Test testPanel = new Test();

  public MainPage() {
    initComponents();
  }

  /**
   * Books shows the book list. Test loads its questions first and shows its card only when
   * startTest returns; errors on the way are reported by Test through ExceptionHandler.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(books)) {
      // The book screens go back to their "" card first, so Books always opens on the list.
      Index.cardlayout.show(Index.mainpanel, "");
      cardLayout.show(cardPanel, "books");
    }
    else if (e.getSource().equals(test)) {
      // startTest runs before the card switch, so the questions are loaded before the test shows.
      testPanel.startTest();
      cardLayout.show(cardPanel, "test");
    }
  }

  private void initComponents() {
    // With no layout, every component keeps the bounds set below, within 800 by 600.
    setLayout(null);
    setPreferredSize(new Dimension(800, 600));
    top.setBounds(new Rectangle(0, 0, 798, 74));
    // This is a relative path, resolved against the working directory.
    top.setIcon(new ImageIcon("res/jt.mns"));
    // Style 3 is Font.BOLD | Font.ITALIC.
    heading.setFont(new java.awt.Font("Dialog", 3, 25));
    heading.setText("Main Page");
    heading.setBounds(new Rectangle(118, 81, 300, 57));
    books.setText("Books");
    books.setBounds(new Rectangle(123, 160, 120, 34));
    test.setText("Test");
    test.setBounds(new Rectangle(123, 210, 120, 34));
    home.setOpaque(false);
    home.setLayout(null);
    home.add(top, null);
    home.add(heading, null);
    home.add(books, null);
    home.add(test, null);
    // The card layout must be set before the cards are added, or their names are not registered.
    cardPanel.setLayout(cardLayout);
    cardPanel.setBounds(new Rectangle(0, 0, 800, 600));
    // "" is the home card; Result and Index go back to it by that name. Test shows "result".
    cardPanel.add(home, "");
    cardPanel.add(index, "books");
    cardPanel.add(testPanel, "test");
    cardPanel.add(result, "result");
    this.add(cardPanel, null);
    // Both buttons share one hand cursor.
    Cursor cursor = new Cursor(Cursor.HAND_CURSOR);
    books.setCursor(cursor);
    test.setCursor(cursor);
    books.addActionListener(this);
    test.addActionListener(this);
  }
}
