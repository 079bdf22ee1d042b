// Stand-in for the outside package com.borland.dx.dataset: computes the calculated columns of a row.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface CalcFieldsListener extends EventListener {
  void calcFields(ReadRow changedRow, DataRow calcRow, boolean isPosted);
}
