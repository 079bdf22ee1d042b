package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataStoreDriverTest {

  @BeforeClass
  public static void load() throws Exception {
    // the way the quiz loads it: by name, and the class registers itself
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
  }

  /**
   * Returns the exception a connect attempt must throw. fail() throws, so the return null is never
   * reached.
   */
  static SQLException connect(String url) {
    try {
      DriverManager.getConnection(url, "quizuser", "pw");
    }
    catch (SQLException e) {
      return e;
    }
    fail(url);
    return null;
  }

  /** The file after the prefix goes to the store as it is; a missing one is the store's error. */
  @Test
  public void handsTheFileToTheStore() {
    String file = new File("target", "none.jds").getPath();
    SQLException e = connect("jdbc:borland:dslocal:" + file);
    // The path is passed through unchanged and starts the store's message, followed by a space.
    assertTrue(e.getMessage().startsWith(file + " "));
    assertTrue(e.getMessage().endsWith(" not found or fileName property set to null."));
    // S1000:General Error; the state is the code before the ':'
    assertEquals("S1000", e.getSQLState());
  }

  @Test
  public void leavesOtherUrlsToOtherDrivers() throws Exception {
    Driver driver = DriverManager.getDriver("jdbc:borland:dslocal:x");
    // A driver returns null for a URL it does not take. This lets DriverManager try other drivers.
    assertNull(driver.connect("jdbc:borland:dsremote://localhost/x", new Properties()));
    // When no registered driver takes the URL, DriverManager itself throws with SQLState 08001.
    assertEquals("08001", connect("jdbc:other:x").getSQLState());
  }

  @Test
  public void rejectsADslocalUrlWithoutAFile() {
    SQLException e = connect("jdbc:borland:dslocal:");
    assertTrue(e instanceof SqlState);
    // IM004:Bad URL check syntax
    assertEquals("Bad URL check syntax", e.getMessage());
    assertEquals("IM004", e.getSQLState());
  }
}
