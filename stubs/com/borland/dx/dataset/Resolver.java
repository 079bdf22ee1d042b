// Stand-in for the outside package com.borland.dx.dataset: saves a data set's changes back to
// their source.
package com.borland.dx.dataset;

public interface Resolver {
}
