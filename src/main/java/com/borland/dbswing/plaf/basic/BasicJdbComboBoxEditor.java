package com.borland.dbswing.plaf.basic;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Look-ahead editor of an editable combo box: text typed at the end of the field is completed
 * to the first item that starts with it (ignoring case), and the completed part is selected so
 * that typing on replaces it.
 */
public class BasicJdbComboBoxEditor extends BasicComboBoxEditor {

  private final JComboBox comboBox;
  private boolean settingItem;

  public BasicJdbComboBoxEditor(JComboBox comboBox) {
    super();
    this.comboBox = comboBox;
    ((AbstractDocument) editor.getDocument()).setDocumentFilter(new LookAheadFilter());
  }

  public void setItem(Object item) {
    // text put in by the combo box is taken as it is
    settingItem = true;
    try {
      super.setItem(item);
    } finally {
      settingItem = false;
    }
  }

  // the first item whose text starts with the prefix, or null
  private String findItem(String prefix) {
    // Both sides are lowercased, so "ba" matches "Banana".
    String lower = prefix.toLowerCase();
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      Object item = comboBox.getItemAt(i);
      if (item != null && item.toString().toLowerCase().startsWith(lower)) {
        // The item's own text is returned, so the field takes the item's letter case.
        return item.toString();
      }
    }
    return null;
  }

  private class LookAheadFilter extends DocumentFilter {

    public void insertString(FilterBypass fb, int offset, String text,
                             AttributeSet attrs) throws BadLocationException {
      // Inserts are handled as replacements of nothing, so both paths look ahead.
      replace(fb, offset, 0, text, attrs);
    }

    public void replace(FilterBypass fb, int offset, int length, String text,
                        AttributeSet attrs) throws BadLocationException {
      int docLength = fb.getDocument().getLength();
      // only typing at the end of the field, or over the completed part, looks ahead
      boolean typing = !settingItem && text != null && text.length() > 0 &&
          offset + length == docLength;
      fb.replace(offset, length, text, attrs);
      if (!typing) {
        return;
      }
      // Example: the field holds "Ba" with "nana" selected. Typing "r" at offset 2 over length 4
      // gives the prefix "Bar".
      String prefix = fb.getDocument().getText(0, offset + text.length());
      String item = findItem(prefix);
      // An exact match, or no match, leaves the text as typed.
      if (item == null || item.length() <= prefix.length()) {
        return;
      }
      // The bypass does not enter the filter again.
      fb.replace(0, fb.getDocument().getLength(), item, attrs);
      editor.setCaretPosition(item.length());
      // The caret goes to the end and the mark to the prefix. With prefix "ba" and item "Banana",
      // characters 2 to 6 are selected.
      editor.moveCaretPosition(prefix.length());
    }
  }
}
