package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("tester");
    store.setTxManager(new TxManager());
    store.create();
    return store;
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
    c.close();
  }
}
