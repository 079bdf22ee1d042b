// Stand-in for the outside package com.borland.dx.dataset: the value slot of one column in a row
// buffer. It remembers the column's type and whether the slot was changed.
package com.borland.dx.dataset;

public class RowVariant extends Variant {
  public boolean changed;

  public RowVariant() {
  }

  public RowVariant(int dataType) {
    setType = dataType;
  }
}
