/*
 * Holds a package-visible, mutable version string shared across the datastore package.
 */
package com.borland.datastore;

public class ProductVersion
{
  private static final String EMPTY_VERSION = "";
  static String version = EMPTY_VERSION;
}
