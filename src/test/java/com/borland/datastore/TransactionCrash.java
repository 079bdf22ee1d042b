package com.borland.datastore;

import com.borland.dx.dataset.TableDataSet;

/**
 * The child process of TransactionTest: on a new transactional store it commits two file streams
 * and a table of two rows, then, in a transaction it never ends, makes a third stream, overwrites
 * one of the two, adds a row and changes one, and halts without closing the store.
 */
public class TransactionCrash {
  static byte[] committed() {
    return StoreFileTest.bytes(6000, 5);
  }

  public static void main(String[] args) throws Exception {
    LicenceGrant.grant();
    java.io.File file = new java.io.File(args[0]);
    TransactionTest.createTransactional(file);
    DataStoreConnection c = StoreFileTest.open(file);
    StoreFileTest.write(c, "committed", committed());
    StoreFileTest.write(c, "changed", committed());
    TableDataSet t = TableTest.people(c);
    TableTest.add(t, 1, "ann");
    TableTest.add(t, 2, "bob");
    c.commit();
    TableTest.add(t, 3, "cid");
    TransactionTest.rename(t, 0, "anna");
    StoreFileTest.write(c, "uncommitted", StoreFileTest.bytes(3000, 9));
    FileStream out = c.openFileStream("changed");
    byte[] changed = StoreFileTest.bytes(8000, 11);
    out.write(changed, 0, changed.length);
    out.close();
    // the log of the unfinished transaction is on disk, as a larger transaction would put it
    c.txLog.flushTo(c.store.rowBuffer.getEndLsn(), true);
    Runtime.getRuntime().halt(0);
  }
}
