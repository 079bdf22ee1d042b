package zalvalia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import zalvalia.books.Index;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The main window's menu and the program's start. frame is the main window; it holds a MainPage
 * and owns the program's dialogs.
 */
public class MenuBar extends JMenuBar implements ActionListener {
  public static JFrame frame = new JFrame("zalvalia");
  JMenu file = new JMenu();
  JMenuItem open = new JMenuItem();
  JMenuItem exit = new JMenuItem();

  public MenuBar() {
    file.setText("File");
    file.setMnemonic('F');
    open.setText("Open a book jar...");
    open.setMnemonic('O');
    exit.setText("Exit");
    exit.setMnemonic('X');
    open.addActionListener(this);
    exit.addActionListener(this);
    file.add(open);
    file.addSeparator();
    file.add(exit);
    add(file);
  }

  /**
   * Open asks for a book jar (one with MNS.txt at its root) and shows it in the book screen's
   * "cbook" card. openBook returns true when the book could not be opened, and has already
   * reported why, so the screen stays as it is.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(open)) {
      JFileChooser chooser = new JFileChooser("books");
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        if (Index.cbook.openBook(chooser.getSelectedFile().getPath()) == false) {
          Index.cardlayout.show(Index.mainpanel, "cbook");
          MainPage.cardLayout.show(MainPage.cardPanel, "books");
        }
      }
    }
    else if (e.getSource().equals(exit)) {
      System.exit(0);
    }
  }

  /**
   * Run from the project's root: books/, res/ and the quiz's store are read relative to the
   * working directory.
   */
  public static void main(String[] args) {
    frame.setJMenuBar(new MenuBar());
    frame.getContentPane().add(new MainPage());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }
}
