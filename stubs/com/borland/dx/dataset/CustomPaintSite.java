// Stand-in for the outside package com.borland.dx.dataset: the place a column value is painted in.
package com.borland.dx.dataset;

public interface CustomPaintSite {
}
