// Stand-in for the outside package com.borland.dx.dataset: a row filter's answer, add or ignore.
package com.borland.dx.dataset;

public class RowFilterResponse {
  private boolean add = true;

  public void add() {
    add = true;
  }

  public void ignore() {
    add = false;
  }

  public boolean canAdd() {
    return add;
  }
}
