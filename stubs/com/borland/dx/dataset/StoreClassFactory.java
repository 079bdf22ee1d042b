// Stand-in for the outside package com.borland.dx.dataset: makes the objects a data set stores.
package com.borland.dx.dataset;

public interface StoreClassFactory {
}
