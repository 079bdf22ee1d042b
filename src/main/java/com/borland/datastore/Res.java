/*
 * Looks up numbered message strings from the ResTable resource bundle, which is loaded once at
 * class initialization.
 */
package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {

    /**
     * The cast throws at class initialization if the bundle found is not a
     * StringArrayResourceBundle.
     */
    final static StringArrayResourceBundle bundle=
        (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.ResTable");

    static String getString(int messageNumber) {
        return bundle.getString(messageNumber) ;
    }
}
