package com.borland.dbswing;

import com.borland.dx.dataset.DataSetAware;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

/**
 * Static helpers of the dbswing package.
 */
public class DBUtilities {

  private DBUtilities() {
  }

  /**
   * Returns the data-aware components in the container and in all containers nested in it, in
   * depth-first order.
   */
  public static DataSetAware[] findDataAwareComponents(Container container) {
    ArrayList found = new ArrayList();
    collect(container, found);
    // A container with no data-aware components gives an empty array, never null.
    return (DataSetAware[]) found.toArray(new DataSetAware[found.size()]);
  }

  private static void collect(Container container, ArrayList found) {
    Component[] components = container.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof DataSetAware) {
        found.add(components[i]);
      }
      // A data-aware component that is also a container is both added and searched, so the
      // components nested in it follow it.
      if (components[i] instanceof Container) {
        collect((Container) components[i], found);
      }
    }
  }
}
