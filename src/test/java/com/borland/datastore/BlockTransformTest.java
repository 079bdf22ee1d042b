package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pages of an encrypted store pass through BlockTransform on their way to and from the file.
 */
public class BlockTransformTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final int PAGE = 1024;
  private static final String TEXT = "account 4711 holds 250 pieces";

  private BlockStream open(File file, String password, boolean create) {
    BlockStream stream = new BlockStream(null, file.getPath(), "rw", PAGE, create);
    stream.setTransform(new BlockTransform(password.toCharArray()), 0, 0);
    return stream;
  }

  private static byte[] page() {
    byte[] page = new byte[PAGE];
    page[0] = page[PAGE - 1] = (byte) 0xAA;
    byte[] text = TEXT.getBytes(StandardCharsets.US_ASCII);
    for (int at = 16; at + text.length < PAGE - 1; at += 100) {
      System.arraycopy(text, 0, page, at, text.length);
    }
    return page;
  }

  @Test
  public void encryptedPageReadsBackAndTheFileHoldsNoPlainText() throws Exception {
    File file = new File(dir.getRoot(), "store.jds");
    BlockStream stream = open(file, "secret", true);
    byte[] written = page();
    stream.writePage(1, PAGE, written, 0, PAGE, true);
    byte[] read = new byte[PAGE];
    stream.readPage(1, PAGE, read, 0, PAGE, true);
    assertArrayEquals(written, read);

    byte[] raw = new byte[PAGE];
    assertEquals(PAGE, stream.readRaw(PAGE, raw, 0, PAGE));
    stream.closeFiles();
    assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("account"));
  }

  @Test
  public void anotherPasswordCannotReadThePage() throws Exception {
    File file = new File(dir.getRoot(), "store.jds");
    BlockStream stream = open(file, "secret", true);
    stream.writePage(0, PAGE, page(), 0, PAGE, true);
    stream.closeFiles();

    BlockStream other = open(file, "guess", false);
    assertFalse(other.tryReadPage(0, PAGE, new byte[PAGE], 0, PAGE, true));
    other.closeFiles();
    BlockStream same = open(file, "secret", false);
    assertTrue(same.tryReadPage(0, PAGE, new byte[PAGE], 0, PAGE, true));
    same.closeFiles();
  }
}
