/*
 * Loads the query message bundle once, at class initialization, and looks messages up by index.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  static final StringArrayResourceBundle messages = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.query.ResTable");
  
  static String getMessage(int paramInt)
  {
    return messages.getString(paramInt);
  }
}
