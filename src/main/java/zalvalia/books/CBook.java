/*
 * Same history-based HTML viewer as Book, but openBook opens a jar file by its path. It reads the
 * first line of the jar's MNS.txt entry as the name of the start page and loads that entry. The
 * check field records failure: openBook resets it at the start, both openBook and getFileName set
 * it on an exception, and openBook returns it. vector and nextvector are the back and forward
 * stacks, changed by link clicks and the arrow buttons.
 */
package zalvalia.books;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class CBook extends JPanel implements HyperlinkListener, ActionListener
{
    JButton previous = new JButton();
    JButton next = new JButton();
    JButton back = new JButton();
    JScrollPane scrollPane = new JScrollPane();
    JLabel status = new JLabel();
    JEditorPane editorpane = new JEditorPane();
    URL url;
    Vector vector = new Vector(); //Vector of urls to go back to
    Vector nextvector = new Vector();  //Vector of urls to go forward to
    /**
     * Shared by openBook and getFileName as the failure flag; checkDuplication declares a local of
     * the same name that hides it.
     */
    boolean check = false;
    JLabel top = new JLabel();
    
    public CBook()
    {
        
        initComponents();
        editorpane.setEditable(false);
        editorpane.addHyperlinkListener(this);
        editorpane.setSelectedTextColor(java.awt.Color.white);
        editorpane.setSelectionColor(java.awt.Color.black);
        
        
        
        next.addActionListener(this);
        previous.addActionListener(this);
        next.setEnabled(false);
        previous.setEnabled(false);
        back.addActionListener(this);
        
        
    }
    
    /**
     * Returns true when an error was reported. For example, the address C:/b/x.jar gives
     * C:/b/x.jar!/MNS.txt as the name entry, and if its first line is start.htm the page loaded is
     * jar:file:C:/b/x.jar!/start.htm. The history stacks are not cleared between books.
     */
    public boolean openBook(String address)
    {
        check = false;
        
        try
        {
            String makestring = "jar:file:"+address+"!/MNS.txt";   //makes full path of jar and filename
            // getFileName runs before the URL is built. If it failed it has already set check and
            // returned an empty name, so the URL points at the jar root, and check stays true
            // whatever setPage does next.
            url = new URL("jar:file:"+address+"!/"+getFileName(makestring));
            editorpane.setPage(url);
        }
        catch(Exception e)
        {
            check = true;
            ExceptionHandler eh = new ExceptionHandler(e.getMessage());
        }
        return check;
        
    }
    
    /**
     * Opens a stream on the given URL and returns only its first line. If the entry is empty,
     * readLine gives null, and openBook's string concatenation turns that into the entry name
     * null. On any exception it reports the message, sets check and returns the empty string.
     */
    public String getFileName(String fname)
    {
        String filename = "";
        try
        {
            URL address = new URL(fname);
            InputStream in = address.openStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader buf = new BufferedReader(isr);
            filename = buf.readLine();
            
        }
        
        catch(Exception ex)
        {
            check = true;
            ExceptionHandler eh = new ExceptionHandler(ex.getMessage());
        }
        return filename;
    }
    
    public void actionPerformed(ActionEvent e) {
        
        // Kept apart from the if/else chain below, so a back event is still tested against next
        // and previous, which never match it.
        if(e.getSource().equals(back))
        {
            Index.cardlayout.show(Index.mainpanel,"");
        }
        
        if (e.getSource().equals(next)) {
            
            if (nextvector.size() > 0)
            {
                previous.setEnabled(true);
                
                // The current page goes onto the back stack only if no entry has the same URL
                // text. The forward entry is popped after setPage even when the load fails
                // silently.
                if(checkDuplication(editorpane.getPage(),vector)==false)
                {
                  vector.addElement(editorpane.getPage());  
                }
                
                URL urlnext = (URL) nextvector.lastElement();
                try {
                    editorpane.setPage(urlnext);
                } catch (Exception e1) {}
                
                // Removes the first element equal to the top entry; the previous branch keeps
                // duplicate URL text out of the forward stack.
                nextvector.remove(nextvector.lastElement());
            }
            else next.setEnabled(false);
        }
        else if (e.getSource().equals(previous)) {
            
            // With pages [A, B] behind and C showing, pressing previous stores C as the forward
            // entry, shows B and leaves [A]. An empty back stack just disables the button.
            if (vector.size() > 0) {
                next.setEnabled(true);
                
                if(checkDuplication(editorpane.getPage(),nextvector)==false)
                {
                  nextvector.addElement(editorpane.getPage());  
                }
                
                URL urlprevious = (URL) vector.lastElement();
                try {
                    editorpane.setPage(urlprevious);
                } catch (Exception e1) {}
                
                // Removes the top element by index, so equal entries lower in the list stay in place.
                vector.removeElementAt(vector.size() - 1);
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
                // The push happens before loading and without a duplicate check, so a failed link
                // still adds a back entry.
                vector.addElement(editorpane.getPage());
                
                url = e.getURL();
                editorpane.setPage(url);
                
            }
            catch(Exception ex)
            {
                new ExceptionHandler(ex.getMessage()+"\n "+"Exploring Java");
                
                
            }
            
            // Both arrows are recomputed from the stack sizes; clicking a link leaves the forward
            // stack as it was.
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
                
                // A URL such as jar:file:x.jar!/doc/p.htm gives !/doc/p.htm after the first cut
                // and then doc/p.htm. A URL without '!' makes substring(-1) throw, which is
                // caught, leaving the label unchanged.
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
     * Linear scan by URL text that stops at the first match; an empty list gives false.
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
     * Places every widget by absolute bounds under a null layout and puts the editor pane in the
     * scroll pane's viewport.
     */
    private void initComponents() {
        previous.setBounds(new Rectangle(48, 78, 59, 25));
        previous.setText("<--");
        this.setLayout(null);
        next.setText("-->");
        next.setBounds(new Rectangle(121, 77, 59, 25));
        back.setBounds(new Rectangle(189, 76, 117, 25));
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
        top.setBounds(new Rectangle(4, 10, 798, 74));
        top.setIcon(new ImageIcon("res/jt.mns"));
        // This later call replaces the bounds set two lines above, so the banner sits at the
        // panel's origin.
        top.setBounds(new Rectangle(0, 0, 798, 74));
        this.add(scrollPane, null);
        this.add(status, null);
        this.add(top, null);
        this.add(next, null);
        this.add(previous, null);
        this.add(back, null);
        scrollPane.getViewport().add(editorpane, null);
    }
    
    
}
