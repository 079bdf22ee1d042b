/*
 * Shows HTML pages from jar URLs in a read-only editor pane, with browser-style history: vector is
 * the back stack and nextvector the forward stack, and both hold URL objects. showBook loads a
 * starting page. Each link click pushes the current page onto the back stack before loading the
 * target. The arrow buttons move the current page between the two stacks. Hovering a link puts the
 * part of its URL after the jar separator into the status label. Back to Index switches the static
 * card layout held by Index to its empty-named selection card.
 */
package zalvalia.books;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;

import zalvalia.ExceptionHandler;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Book extends JPanel implements HyperlinkListener, ActionListener
{
    JButton previous = new JButton();
    JButton next = new JButton();
    JButton back = new JButton();
    JScrollPane scrollPane = new JScrollPane();
    JLabel status = new JLabel();
    JEditorPane editorpane = new JEditorPane();
    /**
     * Holds the last URL loaded by showBook or by a clicked link; the arrow buttons load pages
     * through local variables and leave this field unchanged.
     */
    URL url;
    Vector vector = new Vector(); //Vector of urls to go back to
    Vector nextvector = new Vector();  //Vector of urls to go forward to
    JLabel top = new JLabel();
    
    /**
     * Builds a URL from the string and loads it into the pane. A malformed address or a failed
     * load is reported through ExceptionHandler with the exception message. Neither history stack
     * nor any button state is reset, so a newly opened book keeps the history of pages viewed
     * before it.
     */
    public void showBook(String address)
    {
            
        try
        {   
           
            url = new URL(address);
            editorpane.setPage(url);
           
           
        }
        catch(Exception e)
        {
            ExceptionHandler eh = new ExceptionHandler(e.getMessage());
            
            
        }
        
    }
    
    /**
     * The pane is made read-only because JEditorPane delivers hyperlink events only when it is not
     * editable. Both arrows start disabled because both stacks start empty.
     */
    public Book()
    {
        
        initComponents();
        editorpane.setEditable(false);
        editorpane.addHyperlinkListener(this);
        editorpane.setSelectedTextColor(java.awt.Color.white);
        editorpane.setSelectionColor(java.awt.Color.black);
        
        
        
        next.addActionListener(this); // Add actionlistener to next;
        previous.addActionListener(this); // Add actionlistener to previous;
        next.setEnabled(false);
        previous.setEnabled(false);
        back.addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent e) {  //  call for action of next and previous button
        
        // This is a separate if rather than part of the chain below, so a back event still runs
        // through the next and previous tests, which match only their own buttons.
        if(e.getSource().equals(back))
        {
            Index.cardlayout.show(Index.mainpanel,"");
        }
        
        if (e.getSource().equals(next)) {          // action of next button
            
            // Going forward pushes the current page onto the back stack unless its URL text is
            // already there, then loads the newest forward entry and pops it. A failed load is
            // ignored, but the entry is still removed. With an empty forward stack the click only
            // disables the button.
            if (nextvector.size() > 0)
            {
                previous.setEnabled(true);
                
                if(checkDuplication(editorpane.getPage(),vector)==false)
                {
                    vector.addElement(editorpane.getPage());    //check for duplication
                }
                
                URL urlnext = (URL) nextvector.lastElement();
                try {
                    editorpane.setPage(urlnext);
                } catch (Exception e1) {
                }
                
                // Removes by value, taking the first element equal to the top entry; the previous
                // branch adds to this list only URLs whose text is not already in it.
                nextvector.remove(nextvector.lastElement());
            }
            else next.setEnabled(false);
        }
        else if (e.getSource().equals(previous))
        {       //previous button pressed
           
            // Mirrors the forward case. For example, a back stack of [A, B] while C is showing
            // becomes a forward stack of [C], loads B and leaves the back stack as [A].
            if (vector.size() > 0) {
                next.setEnabled(true);
                
                if(checkDuplication(editorpane.getPage(),nextvector)==false)
                {
                    nextvector.addElement(editorpane.getPage());    //check for duplication
                }
                
                URL urlprevious = (URL) vector.lastElement();
                try {
                    editorpane.setPage(urlprevious);
                } catch (Exception e1) {
                }
                
                // Removes by index, so only the top slot goes even if the same URL appears lower
                // down.
                vector.remove(vector.size() - 1);
            }
            else previous.setEnabled(false);
        }
        
    }
    
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        
        if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            
            
            try
            {
                
                // The current page is pushed without a duplicate check, and before setPage runs,
                // so a link that fails to load still leaves an entry on the back stack.
                vector.addElement(editorpane.getPage());
                
                url = e.getURL();
                editorpane.setPage(url);
                
            }
            catch(Exception ex)
            {
                new ExceptionHandler(ex.getMessage()+"\n "+"Exploring Java");
                
                
            }
            
            // Button states are recomputed from the stack sizes. A link click does not clear the
            // forward stack, so earlier forward entries stay reachable.
            if(vector.size()>0)
                previous.setEnabled(true);
            else
                previous.setEnabled(false);
            
            if(nextvector.size()>0)
                next.setEnabled(true);
            else
                next.setEnabled(false);
            
        }
        if(e.getEventType() == HyperlinkEvent.EventType.ENTERED)
        {
            try
            {
                String labeltext = e.getURL().toString();
                
                // For jar:file:books/X.jar!/ch1/a.htm, the first cut gives !/ch1/a.htm, the first
                // slash is at index 1, and the label shows ch1/a.htm. With no '!' in the URL,
                // indexOf returns -1 and substring throws, the exception is caught below, and the
                // label keeps its old text.
                int bindex = labeltext.indexOf('!');
                labeltext =labeltext.substring(bindex  );
                bindex = labeltext.indexOf('/');
                labeltext =labeltext.substring(bindex+1);
                status.setText(labeltext);
            }
            catch(StringIndexOutOfBoundsException ex)
            {
                
                
            }
            
        }
        else if(e.getEventType() == HyperlinkEvent.EventType.EXITED)
            status.setText("");
        
    }
    
    /**
     * Scans the list in order and compares URL text rather than URL objects, returning true at the
     * first match and false for an empty list.
     */
    public boolean checkDuplication(java.net.URL address,Vector v)
    {
        boolean check = false;
        for(int i =0; i<v.size();i++)
        {
            java.net.URL ru = (java.net.URL)v.elementAt(i);
            if(ru.toString().equals(address.toString()))
            {
                check = true;
                break;
            }
            
        }
        return check;
    }
    
    /**
     * With a null layout every widget is placed by absolute bounds. The editor pane is scrolled by
     * being added to the scroll pane's viewport, and the banner icon is read from a relative file
     * path.
     */
    private void initComponents() {
        previous.setBounds(new Rectangle(43, 81, 59, 25));
        previous.setText("<--");
        this.setLayout(null);
        next.setText("-->");
        next.setBounds(new Rectangle(116, 80, 59, 25));
        back.setBounds(new Rectangle(184, 79, 117, 25));
        back.setText("Back to Index");
        scrollPane.setBorder(null);
        scrollPane.setBounds(new Rectangle(7, 107, 772, 368));
        status.setFont(new java.awt.Font("Dialog", 1, 12));
        status.setBounds(new Rectangle(4, 478, 780, 29));
        java.awt.Cursor cursor = new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR);
        back.setCursor(cursor);
        previous.setCursor(cursor);
        next.setCursor(cursor);
        this.setOpaque(false);
        top.setBounds(new Rectangle(0, 0, 798, 74));
        top.setIcon(new ImageIcon("res/jt.mns"));
        this.add(scrollPane, null);
        this.add(status, null);
        this.add(top, null);
        this.add(next, null);
        this.add(previous, null);
        this.add(back, null);
        scrollPane.getViewport().add(editorpane, null);
    }
}
