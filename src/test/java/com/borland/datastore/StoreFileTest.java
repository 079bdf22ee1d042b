package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

public class StoreFileTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void grant() throws Exception {
    LicenceGrant.grant();
  }

  @After
  public void revoke() throws Exception {
    LicenceGrant.revoke();
  }

  static DataStore create(File file) {
    return create(file, null);
  }

  /** A new store, transactional with a TxManager. */
  static DataStore create(File file, TxManager txManager) {
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("tester");
    store.setTxManager(txManager);
    store.create();
    return store;
  }

  static DataStoreConnection open(File file) {
    DataStoreConnection connection = new DataStoreConnection();
    connection.setFileName(file.getPath());
    connection.setUserName("tester");
    connection.open();
    return connection;
  }

  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (i * 31 + seed);
    }
    return b;
  }

  static void write(DataStoreConnection c, String name, byte[] data) throws Exception {
    FileStream out = c.createFileStream(name);
    out.write(data, 0, data.length);
    out.close();
  }

  static byte[] read(DataStoreConnection c, String name) throws Exception {
    FileStream in = c.openFileStream(name);
    byte[] data = new byte[in.available()];
    int n = 0;
    while (n < data.length) {
      n += in.read(data, n, data.length - n);
    }
    in.close();
    return data;
  }

  static List<String> names(DataStoreConnection c) {
    StorageDataSet directory = c.openDirectory();
    List<String> names = new ArrayList<>();
    for (boolean more = directory.first(); more; more = directory.next()) {
      if (directory.getShort("State") == 1) {
        names.add(directory.getString("StoreName"));
      }
    }
    c.closeDirectory();
    return names;
  }

  @Test
  public void filesAndObjectsLastAcrossReopen() throws Exception {
    File file = new File(folder.getRoot(), "a.jds");
    DataStore store = create(file);
    write(store, "small", bytes(100, 1));
    write(store, "big", bytes(20000, 2));
    store.writeObject("object", new ArrayList<>(Arrays.asList("one", "two")));
    store.close();

    DataStoreConnection c = open(file);
    assertArrayEquals(bytes(100, 1), read(c, "small"));
    assertArrayEquals(bytes(20000, 2), read(c, "big"));
    assertEquals(Arrays.asList("one", "two"), c.readObject("object"));
    assertEquals(Arrays.asList("big", "object", "small"), sorted(names(c)));

    c.renameStream("small", "little");
    assertArrayEquals(bytes(100, 1), read(c, "little"));
    c.deleteStream("big");
    assertFalse(c.fileExists("big"));
    StorageDataSet directory = c.openDirectory();
    boolean found = false;
    for (boolean more = directory.first(); more && !found; more = directory.next()) {
      found = "big".equals(directory.getString("StoreName"));
    }
    assertTrue(found);
    assertTrue(c.undeleteStream(directory));
    c.closeDirectory();
    assertArrayEquals(bytes(20000, 2), read(c, "big"));
    c.close();

    c = open(file);
    assertEquals(Arrays.asList("big", "little", "object"), sorted(names(c)));
    c.close();
  }

  @Test
  public void copyStreamsGivesTablesAndFileStreamsToAnotherStore() throws Exception {
    File from = new File(folder.getRoot(), "from.jds");
    create(from).close();
    DataStoreConnection source = open(from);
    TableDataSet people = TableTest.table(source, "people", new Column("name", "name", Variant.STRING));
    for (String name : new String[] {"ZEBRA", "Quokka", "Narwhal"}) {
      people.insertRow(false);
      people.setString("name", name);
      people.post();
    }
    people.close();
    write(source, "notes/a.txt", "PLAINWORDS in a stream".getBytes());
    write(source, "other.txt", bytes(100, 1));
    // a file stream and a table of several pages each
    byte[] big = new byte[20000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) ('a' + i % 23);
    }
    write(source, "big", big);
    TableDataSet rows = TableTest.table(source, "rows", new Column("id", "id", Variant.INT),
        new Column("name", "name", Variant.STRING));
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < 400; i++) {
      TableTest.add(rows, i, "row number " + i + " of the copied table");
      all.append(" row number " + i + " of the copied table");
    }
    rows.close();
    File to = new File(folder.getRoot(), "to.jds");
    create(to).close();
    DataStoreConnection target = open(to);
    source.copyStreams("", "*", target, "", 0, null);
    people = TableTest.table(target, "people");
    assertEquals("ZEBRA Quokka Narwhal", TableTest.names(people));
    people.insertRow(false);
    people.setString("name", "Okapi");
    people.post();
    assertEquals("ZEBRA Quokka Narwhal Okapi", TableTest.names(people));
    assertArrayEquals("PLAINWORDS in a stream".getBytes(), read(target, "notes/a.txt"));
    assertArrayEquals(bytes(100, 1), read(target, "other.txt"));
    people.close();
    for (int pass = 0; pass < 2; pass++) {
      if (pass > 0) {
        target.close();
        target = open(to);
      }
      assertArrayEquals(big, read(target, "big"));
      rows = TableTest.table(target, "rows");
      assertEquals(all.toString().trim(), TableTest.names(rows));
      rows.close();
    }
    target.close();

    File prefixed = new File(folder.getRoot(), "prefixed.jds");
    create(prefixed).close();
    target = open(prefixed);
    source.copyStreams("notes/", null, target, "copy/", 0, null);
    assertEquals(Arrays.asList("copy/a.txt"), names(target));
    assertArrayEquals("PLAINWORDS in a stream".getBytes(), read(target, "copy/a.txt"));
    target.close();
    source.close();
  }

  static List<String> sorted(List<String> names) {
    names.sort(null);
    return names;
  }

  @Test
  public void createOverAFileAndOpenOfNoneAreRefused() throws Exception {
    File file = new File(folder.getRoot(), "b.jds");
    create(file).close();
    try {
      create(file);
      fail();
    }
    catch (DataSetException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
    }
    try {
      open(new File(folder.getRoot(), "none.jds"));
      fail();
    }
    catch (DataSetException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not found"));
    }
  }

  @Test
  public void withoutTheGrantConnectionsAreRefused() throws Exception {
    File file = new File(folder.getRoot(), "c.jds");
    create(file).close();
    LicenceGrant.revoke();
    try {
      open(file);
      fail();
    }
    catch (DataSetException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unlicensed"));
    }
  }
}
