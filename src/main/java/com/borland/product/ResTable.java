/*
 * Supplies the message strings that Res indexes, in the order of its constants.
 */
package com.borland.product;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    strings = new String[] {
        "Unable to find licensing information.  Please consult printed documentation for license terms.",
                           "Corrupted license file",
    };
  }
}
