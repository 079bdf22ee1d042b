package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Each test gets a fresh store file in the temporary folder, so users added by one test never
 * reach another.
 */
public class UserTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File file;

  // STARTUP 1, ADMINISTRATOR 2, WRITE 8, CREATE 0x10, DROP 0x20, RENAME 0x40.
  static final int ADMIN = 0x7B;
  /**
   * Only STARTUP: the user can open the store and read, but has no WRITE bit. ADMIN is the sum of
   * the listed bits: 1+2+8+0x10+0x20+0x40 = 0x7B.
   */
  static final int READER = 0x01;

  @Before
  public void grant() throws Exception {
    LicenceGrant.grant();
    file = new File(folder.getRoot(), "u.jds");
    // Created and closed with no users, so every test starts from an unprotected store.
    StoreFileTest.create(file).close();
  }

  @After
  public void revoke() throws Exception {
    // Revoked after each test so the grant does not carry over into tests that run without it.
    LicenceGrant.revoke();
  }

  static DataStoreConnection open(File file, String user, String password) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(file.getPath());
    c.setUserName(user);
    c.setPassword(password);
    c.open();
    return c;
  }

  /**
   * Passes only if the open fails with SECURITY_ERROR. fail() throws an AssertionError, which this
   * catch does not take, and a DataSetException with any other code fails the assertEquals.
   */
  static void refused(File file, String user, String password) {
    try {
      open(file, user, password).close();
      fail("opened as " + user);
    }
    catch (DataSetException e) {
      assertEquals(DataStoreException.SECURITY_ERROR, e.getErrorCode());
    }
  }

  static TableDataSet people(DataStoreConnection c) {
    return TableTest.table(c, "people", new Column("id", "id", Variant.INT),
        new Column("name", "name", Variant.STRING));
  }

  /**
   * The row is written while the store still has no users. The first user is added with a null
   * password because there is no administrator yet. The second is added under the administrator's
   * password, pw.
   */
  void protect() {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    TableTest.add(t, 1, "ann");
    t.close();
    c.addUser(null, "boss", "pw", ADMIN);
    c.addUser("pw", "reader", "rd", READER);
    c.close();
  }

  @Test
  public void withoutUsersAnyNameOpens() {
    // With no users, any name with a null password opens the store with every right.
    DataStoreConnection c = open(file, "whoever", null);
    assertFalse(c.isProtected());
    assertEquals(DataStore.ALL_RIGHTS, c.getRights());
    assertTrue(c.canWrite());
    c.close();
  }

  @Test
  public void usersAndTheirRights() {
    protect();
    // A known user with a wrong password and an unknown user with a real password are both refused
    // in the same way.
    refused(file, "boss", "wrong");
    refused(file, "nobody", "pw");

    DataStoreConnection c = open(file, "reader", "rd");
    assertTrue(c.isProtected());
    assertFalse(c.canWrite());
    TableDataSet t = TableTest.table(c, "people");
    assertEquals(1, t.getRowCount());
    t.first();
    assertEquals("ann", t.getString("name"));
    t.close();
    c.close();

    c = open(file, "boss", "pw");
    assertTrue(c.canWrite());
    c.changePassword("pw", "new");
    c.close();
    refused(file, "boss", "pw");
    c = open(file, "boss", "new");
    // removeUser takes the caller's current password, which is now new.
    c.removeUser("new", "reader");
    c.close();
    refused(file, "reader", "rd");
  }

  /** Also while an administrator has the table open (on a transactional store, shared). */
  @Test
  public void readOnlyUserIsRefusedAWrite() {
    // protect() works on the field file, so the field must point to the transactional store before
    // protect() runs.
    file = new File(folder.getRoot(), "tx.jds");
    TransactionTest.createTransactional(file).close();
    protect();
    DataStoreConnection boss = open(file, "boss", "pw");
    // The administrator keeps people open for the rest of the test, so the reader's write meets a
    // shared table.
    TableDataSet open = people(boss);
    DataStoreConnection c = open(file, "reader", "rd");
    TableDataSet t = TableTest.table(c, "people");
    try {
      t.insertRow(false);
      t.setInt("id", 2);
      t.post();
      fail("read-only user wrote");
    }
    catch (DataSetException e) {
      // The refused row is still being edited; cancel drops it before the table closes.
      t.cancel();
    }
    finally {
      t.close();
      c.close();
      open.close();
      boss.close();
    }
  }

  @Test
  public void readOnlyUserIsRefusedADelete() {
    protect();
    DataStoreConnection c = open(file, "reader", "rd");
    TableDataSet t = TableTest.table(c, "people");
    try {
      // Any DataSetException counts as a refusal. The administrator then checks that the one row
      // is still there.
      t.deleteAllRows();
      fail("read-only user deleted");
    }
    catch (DataSetException e) {
    }
    finally {
      t.close();
      c.close();
    }
    c = open(file, "boss", "pw");
    assertEquals(1, TableTest.table(c, "people").getRowCount());
    c.close();
  }

  /** Making a table or a file stream needs CREATE; the refusal is the directory's (bit 0x10). */
  @Test
  public void onlyACreatorMakesTablesAndFileStreams() throws Exception {
    protect();
    DataStoreConnection c = open(file, "boss", "pw");
    // 0x09 is STARTUP|WRITE, with no CREATE. 0x19 adds CREATE (0x10).
    c.addUser("pw", "writer", "wr", 0x09);
    c.addUser("pw", "maker", "mk", 0x19);
    c.close();
    c = open(file, "writer", "wr");
    try {
      TableTest.table(c, "people2", new Column("id", "id", Variant.INT)).close();
      fail("writer made a table");
    }
    catch (DataSetException e) {
      // The refusal is resource message 45, formatted with the name of what was being made.
      assertEquals(Res.bundle.format(45, "people2"), e.getMessage());
    }
    try {
      c.createFileStream("writer.bin").close();
      fail("writer made a file stream");
    }
    catch (DataSetException e) {
      assertEquals(Res.bundle.format(45, "writer.bin"), e.getMessage());
    }
    c.close();
    c = open(file, "maker", "mk");
    TableTest.table(c, "people2", new Column("id", "id", Variant.INT)).close();
    c.createFileStream("maker.bin").close();
    assertTrue(c.tableExists("people2"));
    c.close();
  }

  @Test
  public void copyUsersCarriesThemOver() {
    protect();
    File other = new File(folder.getRoot(), "v.jds");
    StoreFileTest.create(other).close();
    DataStoreConnection source = open(file, "boss", "pw");
    // The target has no users yet, so any name opens it.
    DataStoreConnection target = open(other, "anyone", null);
    source.copyUsers(target, "pw", false);
    source.close();
    target.close();
    // Once the users are copied, the target is protected, and it opens only for the copied users.
    refused(other, "anyone", null);
    open(other, "reader", "rd").close();
    open(other, "boss", "pw").close();
  }

  @Test
  public void encryptedStoreOpensWithItsPassword() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    c.addUser(null, "boss", "pw", ADMIN);
    // Encryption goes after addUser and is given the administrator's password.
    c.encrypt("pw", "key", 0);
    TableDataSet t = people(c);
    TableTest.add(t, 1, "zebulon");
    t.close();
    c.close();

    // ISO-8859-1 maps each byte to exactly one char, so contains() searches the raw file bytes.
    String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(raw.contains("zebulon"));
    // Not even the table name appears in the file as plain text.
    assertFalse(raw.contains("people"));
    refused(file, "boss", "wrong");

    c = open(file, "boss", "pw");
    t = TableTest.table(c, "people");
    assertEquals(1, t.getRowCount());
    t.first();
    assertEquals("zebulon", t.getString("name"));
    t.close();
    c.close();
  }
}
