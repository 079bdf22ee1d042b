package com.borland.datastore;

import java.lang.reflect.Field;

/**
 * Test helper: the store refuses every counted connection without a licence key, and none ships.
 * This grants the test's own JVM connections by setting, through reflection, the limit of the
 * JdsLicense that DataStore.getLicense() loaded; nothing outside the tests does this.
 */
public final class LicenceGrant {
  private LicenceGrant() {
  }

  /** limit -1 is unlimited, 0 is the state without a key. */
  public static void setLimit(int limit) throws Exception {
    Field field = JdsLicense.class.getDeclaredField("limit");
    field.setAccessible(true);
    // The licence reads its keys on first use; after that the limit stays as set here.
    DataStore.getLicense().getLimit();
    field.setInt(DataStore.getLicense(), limit);
  }

  public static void grant() throws Exception {
    setLimit(-1);
  }

  public static void revoke() throws Exception {
    setLimit(0);
  }
}
