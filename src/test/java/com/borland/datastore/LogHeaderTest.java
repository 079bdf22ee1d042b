package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The log header's two comments live in fixed 254 byte fields (CachedStore.packHeader/unpackHeader).
 */
public class LogHeaderTest {

  private static Listener header(String comment, String comment2) {
    Listener info = new Listener();
    info.lastLsn = 0x200001009L;
    info.firstLsn = 9L;
    info.txCount = 3;
    info.hasComments = true;
    info.comment = comment;
    info.comment2 = comment2;
    return info;
  }

  private static Listener unpack(byte[] stamp) {
    Listener read = new Listener();
    CachedStore.unpackHeader(stamp, read);
    return read;
  }

  @Test
  public void commentsComeBackAsWritten() {
    byte[] stamp = new byte[1024];
    assertTrue(CachedStore.packHeader(stamp, header("Nightly copy", "Größe \u2713 \u0000 ok")));
    Listener read = unpack(stamp);
    assertEquals(0x200001009L, read.lastLsn);
    assertEquals(3, read.txCount);
    assertEquals("Nightly copy", read.comment);
    assertEquals("Größe \u2713 \u0000 ok", read.comment2);
    assertTrue(read.hasComments);
  }

  @Test
  public void shorterCommentLeavesNothingOfTheLongerOne() {
    byte[] stamp = new byte[1024];
    CachedStore.packHeader(stamp, header("a rather long first comment", "second"));
    assertTrue(CachedStore.packHeader(stamp, header("short", "")));
    Listener read = unpack(stamp);
    assertEquals("short", read.comment);
    assertNull(read.comment2);
  }

  @Test
  public void unchangedHeaderIsNotRewritten() {
    byte[] stamp = new byte[1024];
    CachedStore.packHeader(stamp, header("same", null));
    assertFalse(CachedStore.packHeader(stamp, header("same", null)));
  }
}
