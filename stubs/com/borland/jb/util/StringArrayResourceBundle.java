// Stand-in for the outside package com.borland.jb.util: a resource bundle whose messages are the
// positions of the String[] table that a subclass (a ResTable) fills in its constructor.
package com.borland.jb.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;
import java.util.ResourceBundle;

public abstract class StringArrayResourceBundle extends ResourceBundle {
  protected String[] strings;

  public String getString(int id) {
    return strings[id];
  }

  // Fills {0}..{n} as MessageFormat does (a doubled apostrophe gives one).
  public String format(int id, Object[] args) {
    return MessageFormat.format(strings[id], args);
  }

  public String format(int id, Object arg0) {
    return format(id, new Object[] {arg0});
  }

  public String format(int id, Object arg0, Object arg1) {
    return format(id, new Object[] {arg0, arg1});
  }

  public String format(int id, Object arg0, Object arg1, Object arg2) {
    return format(id, new Object[] {arg0, arg1, arg2});
  }

  // The keys are the positions written as decimal numbers.
  protected Object handleGetObject(String key) {
    try {
      int id = Integer.parseInt(key);
      return id >= 0 && id < strings.length ? strings[id] : null;
    }
    catch (NumberFormatException ex) {
      return null;
    }
  }

  public Enumeration<String> getKeys() {
    Vector<String> keys = new Vector<String>();
    for (int i = 0; i < strings.length; ++i) {
      keys.addElement(Integer.toString(i));
    }
    return keys.elements();
  }
}
