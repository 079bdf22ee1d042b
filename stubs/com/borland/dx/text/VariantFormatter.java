// Stand-in for the outside package com.borland.dx.text: turns values of one Variant type into text
// and back.
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;

public class VariantFormatter {
  private final int type;

  public VariantFormatter(int type) {
    this.type = type;
  }

  public String format(Variant value) {
    return value.isNull() ? "" : value.toString();
  }

  /** Sets value to text converted to this formatter's type; empty text gives an assigned null. */
  public void parse(String text, Variant value) {
    if (text == null || text.length() == 0) {
      value.setAssignedNull();
    }
    else {
      value.setFromString(type, text);
    }
  }
}
