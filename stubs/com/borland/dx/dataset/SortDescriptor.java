// Stand-in for the outside package com.borland.dx.dataset: how a data set's rows are ordered: an
// index name, key column names with their directions, a locale and option bits (1 case
// insensitive, 2 unique, 16 in insertion order).
package com.borland.dx.dataset;

import java.util.Locale;

public class SortDescriptor {
  static final int CASE_INSENSITIVE = 1;
  static final int UNIQUE = 2;
  static final int SORT_AS_INSERTED = 16;
  private final String indexName;
  private final String[] keys;
  private final boolean[] descending;
  private final String localeName;
  private final int options;

  public SortDescriptor(String indexName, String[] keys, boolean[] descending, String localeName, int options) {
    this.indexName = indexName;
    this.keys = keys;
    this.descending = descending;
    this.localeName = localeName;
    this.options = options;
  }

  public SortDescriptor(String indexName, String[] keys, boolean[] descending, boolean caseInsensitive,
                        boolean unique, String localeName) {
    this(indexName, keys, descending, localeName, (caseInsensitive ? CASE_INSENSITIVE : 0) | (unique ? UNIQUE : 0));
  }

  public SortDescriptor(String[] keys) {
    this(null, keys, null, null, 0);
  }

  public String getIndexName() {
    return indexName;
  }

  public String[] getKeys() {
    return keys;
  }

  public String getLocaleName() {
    return localeName;
  }

  /** The locale named by getLocaleName ("en_US" or "en-US"), or null. */
  public Locale getLocale() {
    return localeName == null ? null : Locale.forLanguageTag(localeName.replace('_', '-'));
  }

  public int getOptions() {
    return options;
  }

  public boolean isCaseInsensitive() {
    return (options & CASE_INSENSITIVE) != 0;
  }

  public boolean isUnique() {
    return (options & UNIQUE) != 0;
  }

  public boolean isSortAsInserted() {
    return (options & SORT_AS_INSERTED) != 0;
  }

  public boolean isDescending(int key) {
    return descending != null && key < descending.length && descending[key];
  }

  /** True when every key is descending. */
  public boolean isDescending() {
    if (keys == null || keys.length == 0) {
      return false;
    }
    for (int i = 0; i < keys.length; i++) {
      if (!isDescending(i)) {
        return false;
      }
    }
    return true;
  }
}
