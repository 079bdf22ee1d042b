/*
 * Looks up user-facing messages by index in the ResTable string bundle; the two constants index
 * its entries.
 */
package com.borland.product;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {

  static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle)ResourceBundle.getBundle(
      "com.borland.product.ResTable");
  static final int NOLICENSEDESCRIPTION = 0;
  static final int DECODINGFAILED = 1;

  static String getMessage(int id) {
    return bundle.getString(id);
  }

}
