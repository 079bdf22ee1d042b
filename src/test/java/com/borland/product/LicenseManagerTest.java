package com.borland.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {

  private static final String FILE_NAME = "producttest.license";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private LicenseManager manager(File dir) {
    LicenseManager manager = new LicenseManager();
    manager.setProductId(102);
    manager.setMaxProductId(300);
    manager.setFileName(FILE_NAME);
    manager.setSearchPath(dir.getPath() + File.pathSeparator + new File(dir, "home").getPath());
    return manager;
  }

  // An empty store written by the package itself, as findWritableLicenseStore seeds a new file.
  private File emptyLicenseFile(File dir) throws IOException {
    LicenseStore store = new LicenseStore();
    store.setFile(new File(dir, FILE_NAME));
    store.write();
    return store.getFile();
  }

  @Test
  public void findsNoKeysOnAPathWithoutLicenceFiles() throws IOException {
    File dir = folder.newFolder();
    assertEquals(0, manager(dir).findKeys().length);
    assertEquals(Res.getMessage(Res.NOLICENSEDESCRIPTION), manager(dir).getLicenseText("producttest.txt"));
  }

  @Test
  public void refusesACorruptedLicenceFile() throws IOException {
    File dir = folder.newFolder();
    File file = emptyLicenseFile(dir);
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    raf.seek(8);
    int b = raf.read();
    raf.seek(8);
    raf.write(b ^ 0x55);
    raf.close();

    LicenseStore store = new LicenseStore();
    store.setFile(file);
    try {
      store.read();
      fail("a corrupted licence file was read");
    }
    catch (IOException ex) {
      assertEquals("Corrupted license file", ex.getMessage());
    }
    assertEquals(0, manager(dir).findKeys().length);
  }

  @Test
  public void refusesAMalformedKey() {
    LicenseStore store = new LicenseStore();
    assertNull(store.getKey("ABCD-EFGHI-JKLMN", "ABC-DEF"));
    assertEquals(0, store.getKeys().length);
  }

  @Test
  public void readsALicenceFileInsideAJar() throws IOException {
    File dir = folder.newFolder();
    File jar = new File(dir, "keys.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry(FILE_NAME));
    LicenseStore empty = new LicenseStore();
    empty.writeStream(out);

    LicenseStore store = new LicenseStore();
    store.setFile(jar);
    store.setEntryName(FILE_NAME);
    store.read();
    assertEquals(0, store.getKeys().length);
  }
}
