// Stand-in for the outside package com.borland.dx.dataset: marks a component usable at design time.
package com.borland.dx.dataset;

public interface Designable {
}
