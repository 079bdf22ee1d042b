package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * A store with a TxManager keeps a log: commit keeps a connection's work, rollback undoes it, and a
 * store whose process ended without closing it is recovered when it is opened again.
 */
public class TransactionTest {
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

  static DataStore createTransactional(File file) {
    return StoreFileTest.create(file, new TxManager());
  }

  @Test
  public void commitKeepsAFileStreamAndRollbackUndoesAWrite() throws Exception {
    File file = new File(folder.getRoot(), "tx.jds");
    DataStore store = createTransactional(file);
    DataStoreConnection c = StoreFileTest.open(file);
    byte[] kept = StoreFileTest.bytes(5000, 1);
    StoreFileTest.write(c, "kept", kept);
    assertTrue(c.commit());

    // overwrites the start of the stream, then rolls back
    FileStream out = c.openFileStream("kept");
    byte[] changed = StoreFileTest.bytes(1000, 7);
    out.write(changed, 0, changed.length);
    out.close();
    byte[] written = kept.clone();
    System.arraycopy(changed, 0, written, 0, changed.length);
    assertArrayEquals(written, StoreFileTest.read(c, "kept"));
    assertTrue(c.rollback());
    assertArrayEquals(kept, StoreFileTest.read(c, "kept"));
    c.close();
    store.close();

    // a store made transactional stays so, and keeps what was committed
    c = StoreFileTest.open(file);
    assertTrue(c.store.isTransactional());
    assertNotNull(c.store.getTxManager());
    assertArrayEquals(kept, StoreFileTest.read(c, "kept"));
    c.close();
  }

  @Test
  public void connectionsOnOneFileShareTheStore() throws Exception {
    File file = new File(folder.getRoot(), "shared.jds");
    createTransactional(file).close();
    DataStoreConnection a = StoreFileTest.open(file);
    DataStoreConnection b = StoreFileTest.open(file);
    assertSame(a.store, b.store);
    StoreFileTest.write(a, "one", StoreFileTest.bytes(100, 3));
    a.commit();
    assertArrayEquals(StoreFileTest.bytes(100, 3), StoreFileTest.read(b, "one"));
    a.close();
    assertTrue(b.store.isActive());
    b.close();
    assertFalse(a.store.isActive());
  }

  @Test
  public void aStoreLeftOpenByAnEndedProcessIsRecovered() throws Exception {
    File file = new File(folder.getRoot(), "crash.jds");
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                       TransactionCrash.class.getName(), file.getPath())
        .inheritIO().start();
    assertTrue(child.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, child.exitValue());

    DataStoreConnection c = StoreFileTest.open(file);
    assertTrue(c.fileExists("committed"));
    assertArrayEquals(TransactionCrash.committed(), StoreFileTest.read(c, "committed"));
    assertArrayEquals(TransactionCrash.committed(), StoreFileTest.read(c, "changed"));
    assertFalse(c.fileExists("uncommitted"));
    TableDataSet t = TableTest.table(c, "people");
    assertEquals("ann bob", TableTest.names(t));
    t.close();
    c.close();
  }

  /**
   * A table people (id, name) with ann and bob, committed, on a new transactional store.
   */
  File people() {
    File file = new File(folder.getRoot(), "people.jds");
    createTransactional(file).close();
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = TableTest.people(c);
    TableTest.add(t, 1, "ann");
    TableTest.add(t, 2, "bob");
    assertTrue(c.commit());
    t.close();
    c.close();
    return file;
  }

  static void rename(TableDataSet t, int row, String name) {
    t.goToRow(row);
    t.setString("name", name);
    t.post();
  }

  /** The error code of what the call throws, -1 when it throws nothing. */
  static int errorOf(Runnable call) {
    try {
      call.run();
      return -1;
    }
    catch (TxException e) {
      return e.getErrorCode();
    }
  }

  @Test
  public void commitKeepsTheRowsOfATable() throws Exception {
    File file = people();
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = TableTest.table(c, "people");
    assertEquals(2, t.getRowCount());
    TableTest.add(t, 3, "cid");
    rename(t, 0, "anna");
    assertTrue(c.commit());
    t.close();
    c.close();

    c = StoreFileTest.open(file);
    t = TableTest.table(c, "people");
    assertEquals(3, t.getRowCount());
    t.goToRow(0);
    assertEquals("anna", t.getString("name"));
    t.goToRow(2);
    assertEquals("cid", t.getString("name"));
    t.close();
    c.close();
  }

  @Test(timeout = 60000)
  public void aSecondConnectionWaitsForAnEditedRow() throws Exception {
    File file = people();
    DataStoreConnection a = StoreFileTest.open(file);
    DataStoreConnection b = StoreFileTest.open(file);
    TableDataSet ta = TableTest.table(a, "people");
    TableDataSet tb = TableTest.table(b, "people");
    rename(ta, 0, "anna");

    // b's wait for the row runs out
    b.setLockWaitTime(300);
    long start = System.currentTimeMillis();
    assertEquals(6024, errorOf(() -> tb.goToRow(0)));
    assertTrue(System.currentTimeMillis() - start >= 300);

    // b gets the row once a commits
    b.setLockWaitTime(30000);
    ExecutorService thread = Executors.newSingleThreadExecutor();
    Future<String> read = thread.submit(() -> {
      tb.goToRow(0);
      return tb.getString("name");
    });
    Thread.sleep(300);
    assertFalse(read.isDone());
    assertTrue(a.commit());
    assertEquals("anna", read.get(20, TimeUnit.SECONDS));
    thread.shutdown();
    b.commit();
    ta.close();
    tb.close();
    b.close();
    a.close();
  }

  @Test(timeout = 60000)
  public void connectionsThatWaitOnEachOtherGetTheDeadlockError() throws Exception {
    File file = people();
    DataStoreConnection a = StoreFileTest.open(file);
    DataStoreConnection b = StoreFileTest.open(file);
    a.setLockWaitTime(30000);
    b.setLockWaitTime(30000);
    TableDataSet ta = TableTest.table(a, "people");
    TableDataSet tb = TableTest.table(b, "people");
    rename(ta, 0, "anna");
    rename(tb, 1, "bert");

    // a waits for bob, then b for ann
    ExecutorService thread = Executors.newSingleThreadExecutor();
    Future<String> read = thread.submit(() -> {
      ta.goToRow(1);
      return ta.getString("name");
    });
    Thread.sleep(300);
    assertFalse(read.isDone());
    assertEquals(6028, errorOf(() -> tb.goToRow(0)));
    assertTrue(b.commit());
    assertEquals("bert", read.get(20, TimeUnit.SECONDS));
    thread.shutdown();
    a.commit();
    ta.close();
    tb.close();
    b.close();
    a.close();
  }

  /** Two connections on one table each keep their own work: one's rollback leaves the other's. */
  @Test
  public void connectionsOnOneTableKeepTheirOwnWork() throws Exception {
    File file = people();
    DataStoreConnection a = StoreFileTest.open(file);
    TableDataSet ta = TableTest.table(a, "people");
    DataStoreConnection b = StoreFileTest.open(file);
    TableDataSet tb = TableTest.table(b, "people");
    TableTest.add(ta, 3, "cid");
    TableTest.add(tb, 4, "dan");
    assertTrue(b.rollback());
    assertTrue(a.commit());
    assertEquals("ann bob cid", TableTest.names(ta));
    tb.close();
    b.close();
    ta.close();
    a.close();
  }

  /**
   * Inserted, updated and deleted rows, each undone by its key through the log's row records, and
   * a new table and file stream, deleted again.
   */
  @Test
  public void rollbackUndoesRowsAndNewStreams() throws Exception {
    File file = people();
    DataStoreConnection c = StoreFileTest.open(file);
    TableDataSet t = TableTest.table(c, "people");
    TableTest.add(t, 3, "cid");
    rename(t, 0, "anna");
    assertEquals("anna bob cid", TableTest.names(t));
    assertTrue(c.rollback());
    assertEquals("ann bob", TableTest.names(t));
    t.deleteAllRows();
    assertTrue(c.rollback());
    assertEquals("ann bob", TableTest.names(t));
    t.close();
    // a table and a file stream made in the transaction are gone again
    t = TableTest.table(c, "more", new Column("id", "id", Variant.INT),
                        new Column("name", "name", Variant.STRING));
    TableTest.add(t, 4, "dan");
    t.close();
    StoreFileTest.write(c, "notes", StoreFileTest.bytes(5000, 3));
    assertTrue(c.rollback());
    assertFalse(c.tableExists("more"));
    assertFalse(c.fileExists("notes"));
    c.close();

    // the rows stay as they were when the store opens again
    c = StoreFileTest.open(file);
    t = TableTest.table(c, "people");
    assertEquals("ann bob", TableTest.names(t));
    t.close();
    c.close();
  }
}
