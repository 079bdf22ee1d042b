package com.borland.product;

import java.io.File;

/**
 * A hybrid holder for either a jar entry or a file.
 */
class LicenseFileEntry {
  String name;
  File file;

  LicenseFileEntry(File f, String n) {
    this.file = f;
    this.name = n;
  }

  /**
   * Equality uses only the file, so entries that differ only in name count as the same source.
   */
  public boolean equals(Object o) {
    return o instanceof LicenseFileEntry && file.equals(((LicenseFileEntry)o).file);
  }
}
