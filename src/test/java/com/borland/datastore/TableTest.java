package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

public class TableTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File file;

  @Before
  public void grant() throws Exception {
    LicenceGrant.grant();
    file = new File(folder.getRoot(), "t.jds");
    StoreFileTest.create(file).close();
  }

  @After
  public void revoke() throws Exception {
    LicenceGrant.revoke();
  }

  static TableDataSet table(DataStoreConnection c, String name, Column... columns) {
    TableDataSet t = new TableDataSet();
    t.setStore(c);
    t.setStoreName(name);
    if (columns.length > 0) {
      t.setColumns(columns);
    }
    t.open();
    return t;
  }

  static final int[] TYPES = {Variant.SHORT, Variant.INT, Variant.LONG, Variant.FLOAT,
      Variant.DOUBLE, Variant.BIGDECIMAL, 11, Variant.DATE, Variant.TIME, Variant.TIMESTAMP,
      Variant.STRING, 17};

  static Column[] everyType() {
    Column[] columns = new Column[TYPES.length];
    for (int c = 0; c < TYPES.length; c++) {
      columns[c] = new Column("c" + c, "c" + c, TYPES[c]);
    }
    return columns;
  }

  static Variant value(int c, int i) {
    Object[] values = {(short) i, i * 1000, i * 100000000000L, i + 0.5f, i + 0.25,
        new BigDecimal(i + ".75"), i % 2 == 0, Date.valueOf("2001-02-0" + (i + 1)),
        Time.valueOf("10:11:1" + i), Timestamp.valueOf("2002-03-04 05:06:0" + i),
        // the last row's string is past the inline size: it goes to the table's blob store
        i < 2 ? "row " + i : "row " + new String(new char[300]).replace('\0', 'x'),
        "object " + i};
    Variant v = new Variant();
    v.setAsObject(values[c], TYPES[c]);
    return v;
  }

  static void fill(TableDataSet t, int i) {
    for (int c = 0; c < TYPES.length; c++) {
      t.setVariant("c" + c, value(c, i));
    }
  }

  static void check(TableDataSet t, int i) {
    for (int c = 0; c < TYPES.length; c++) {
      Variant v = new Variant();
      t.getVariant("c" + c, v);
      assertEquals("c" + c, value(c, i), v);
    }
  }

  @Test
  public void rowsOfEveryTypeLastAcrossReopen() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = table(c, "things", everyType());
    for (int i = 0; i < 3; i++) {
      t.insertRow(false);
      fill(t, i);
      t.post();
    }
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "things");
    assertEquals(3, t.getRowCount());
    t.first();
    for (int i = 0; i < 3; i++) {
      check(t, i);
      t.next();
    }
    t.close();
    c.close();
  }

  static TableDataSet people(DataStoreConnection c) {
    return table(c, "people", new Column("id", "id", Variant.INT),
        new Column("name", "name", Variant.STRING));
  }

  static void add(TableDataSet t, int id, String name) {
    t.insertRow(false);
    t.setInt("id", id);
    t.setString("name", name);
    t.post();
  }

  @Test
  public void rowsAreEditedLocatedAndDeleted() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "ann");
    add(t, 2, "bob");
    add(t, 3, "cid");
    t.first();
    t.next();
    t.setString("name", "bert");
    t.post();
    DataRow key = new DataRow(t, "id");
    key.setVariant(0, intValue(3));
    assertTrue(t.locate(key, 32));
    assertEquals("cid", t.getString("name"));
    key.setVariant(0, intValue(9));
    assertFalse(t.locate(key, 32));
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "people");
    t.first();
    t.next();
    assertEquals("bert", t.getString("name"));
    t.deleteAllRows();
    assertEquals(0, t.getRowCount());
    t.close();
    c.close();
    c = StoreFileTest.open(file);
    t = table(c, "people");
    assertEquals(0, t.getRowCount());
    t.close();
    c.close();
  }

  static Variant intValue(int i) {
    Variant v = new Variant();
    v.setInt(i);
    return v;
  }

  static String names(TableDataSet t) {
    StringBuilder b = new StringBuilder();
    for (boolean more = t.first(); more; more = t.next()) {
      b.append(t.getString("name")).append(' ');
    }
    return b.toString().trim();
  }

  @Test
  public void aSortOrdersTheRowsAndLastsAcrossReopen() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "cid");
    add(t, 2, "ann");
    add(t, 3, "bob");
    t.close();
    t = people(c);
    t.setSort(new SortDescriptor(new String[] {"name"}));
    assertEquals("ann bob cid", names(t));
    add(t, 4, "abe");
    assertEquals("abe ann bob cid", names(t));
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "people");
    t.setSort(new SortDescriptor(new String[] {"name"}));
    assertEquals("abe ann bob cid", names(t));
    t.close();
    c.close();
  }

  @Test
  public void tablesAreSortedEmptiedRenamedAndDeleted() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "cid");
    add(t, 2, "ann");
    t.close();
    c.sortTable("people", "sorted", new SortDescriptor(new String[] {"name"}));
    assertEquals("ann cid", names(table(c, "sorted")));
    c.renameStream("sorted", "named");
    assertFalse(c.tableExists("sorted"));
    assertEquals("ann cid", names(table(c, "named")));
    t = table(c, "people");
    t.empty();
    t.open();
    assertEquals(0, t.getRowCount());
    assertEquals(2, t.getColumnCount());
    c.deleteStream("people");
    assertFalse(t.isOpen());
    assertFalse(c.tableExists("people"));
    c.close();
  }

  @Test
  public void anAddedColumnKeepsTheRows() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "ann");
    add(t, 2, "bob");
    t.addColumn(new Column("age", "age", Variant.INT));
    t.restructure();
    t.first();
    t.setInt("age", 40);
    t.post();
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "people");
    assertEquals(3, t.getColumnCount());
    assertEquals("ann bob", names(t));
    t.first();
    assertEquals(40, t.getInt("age"));
    t.close();
    c.close();
  }

  @Test
  public void anEditInTheMiddleOfManyPagesKeepsTheRows() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    for (int i = 0; i < 400; i++) {
      add(t, i, "row " + i);
    }
    t.goToRow(10);
    t.setString("name", "ROW 10");
    t.post();
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "people");
    assertEquals(400, t.getRowCount());
    t.first();
    for (int i = 0; i < 400; i++, t.next()) {
      assertEquals(i, t.getInt("id"));
      assertEquals(i == 10 ? "ROW 10" : "row " + i, t.getString("name"));
    }
    t.close();
    c.close();
  }

  @Test
  public void aChangedSortValueIsListedOnceAcrossReopen() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "cid");
    add(t, 2, "ann");
    add(t, 3, "bob");
    t.close();
    t = people(c);
    t.setSort(new SortDescriptor(new String[] {"name"}));
    t.first();
    t.setString("name", "dan");
    t.post();
    assertEquals("bob cid dan", names(t));
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = table(c, "people");
    t.setSort(new SortDescriptor(new String[] {"name"}));
    assertEquals("bob cid dan", names(t));
    assertEquals(3, t.getRowCount());
    t.close();
    c.close();
  }

  @Test
  public void aTableThatFailsToOpenLetsTheConnectionClose() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "ann");
    t.close();
    c.close();
    c = new DataStoreConnection();
    c.setFileName(file.getPath());
    c.setUserName("tester");
    c.setReadOnly(true);
    c.open();
    try {
      table(c, "missing");
      fail();
    }
    catch (DataStoreException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("missing stream not found"));
    }
    c.close();
    c = StoreFileTest.open(file);
    assertEquals("ann", names(table(c, "people")));
    assertFalse(c.tableExists("missing"));
    c.close();
  }

  @Test
  public void closingAConnectionClosesItsOpenTable() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "ann");
    add(t, 2, "bob");
    add(t, 3, "cid");
    TableDataSet u = table(c, "people");
    u.insertRow(false);
    u.setInt("id", 4);
    u.setString("name", "dan");
    c.close();
    assertFalse(t.isOpen());
    assertFalse(u.isOpen());
    c = StoreFileTest.open(file);
    assertEquals("ann bob cid dan", names(table(c, "people")));
    c.close();
  }

  @Test
  public void aRenameClosesEveryDataSetOpenOnTheTable() throws Exception {
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = people(c);
    add(t, 1, "ann");
    add(t, 2, "bob");
    TableDataSet u = table(c, "people");
    c.renameStream("people", "folk");
    assertFalse(t.isOpen());
    assertFalse(u.isOpen());
    assertEquals("ann bob", names(table(c, "folk")));
    c.close();
  }

  @Test
  public void deletedStreamsGiveTheirPagesBackWhenTheStoreCloses() throws Exception {
    long size = 0;
    for (int i = 0; i < 4; i++) {
      DataStoreConnection c = StoreFileTest.open(file);
      StoreFileTest.write(c, "big", StoreFileTest.bytes(40000, i));
      add(people(c), i, "ann");
      c.deleteStream("big");
      c.deleteStream("people");
      c.close();
      size = i == 1 ? file.length() : size;
    }
    assertEquals(size, file.length());
  }
}
