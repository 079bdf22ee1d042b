/*
 * Keeps a two-slot anchor header at the start of a block file and picks the newer readable slot
 * when the file is opened. The constructor opens the stream. For a new store (state 0) it only
 * allocates a buffer. Otherwise it takes the block size from half the file length and, if the file
 * did not yet exist, seeds both slots through writeAnchor. It then reads both slots and keeps the
 * one with the higher sequence as anchor. Each writeAnchor targets one slot and then flips
 * activeSlot, so the other slot is untouched by that write.
 */
package com.borland.datastore;

import com.borland.jb.util.EventMulticaster;

class AnchorFile
{
  private BlockStream stream;
  public Listener anchor;
  private byte buffer[];
  /**
   * True selects page 1 and false selects page 0 for the next writeAnchor; it flips after every
   * call, whether or not anything was written.
   */
  private boolean activeSlot;
  private EventMulticaster responseListeners;
  private boolean dirty;

  final void setDirty(boolean flag) {
    dirty = flag;
  }

  final void closeStream() {
    if(stream != null) {
      stream.closeFiles();
      stream = null;
    }
  }

  // Alternates between the two anchor slots on every call.
  public final void writeAnchor(Listener listener) {
    if(stream != null) {
      boolean flag = true;
      try {
        // The slot's current bytes are read first so packHeader can work on them; if the read
        // throws, flag becomes false and the page is written regardless.
        stream.readPage(activeSlot ? 1 : 0, buffer.length, buffer, 0, buffer.length, false);
      }
      catch(Exception _ex) {
        flag = false;
      }
      // The page is written and synced only when packHeader returns true or the read failed;
      // otherwise only the slot flips.
      if(CachedStore.packHeader(buffer, listener) || !flag) {
        stream.writePage(activeSlot ? 1 : 0, buffer.length, buffer, 0, buffer.length, false);
        stream.syncFile();
      }
      activeSlot = !activeSlot;
    }
  }

  public final void setAnchor(Listener listener) {
    anchor = listener;
  }

  public final Listener getAnchor() {
    return anchor;
  }

  public final void setResponseListeners(EventMulticaster eventmulticaster) {
    responseListeners = eventmulticaster;
  }

  public AnchorFile(EventMulticaster eventmulticaster, Listener listener, String s, Listener listener1, int i) {
    boolean flag = listener1.state == 0;
    boolean flag1 = !flag && (BlockStream.fileExists(s));
    int j = i;
    // A requested block size of 0 falls back to 4096 bytes.
    if(j == 0)
      j = 4096;
    stream = new BlockStream(eventmulticaster, s, "rw", j, flag);
    anchor = new Listener();
    if(flag) {
      buffer = BlockCache.newBlockData(j);
    }
    else {
      // The file holds two anchor pages, so each is half its length; an 8192-byte file gives k =
      // 4096. A file that did not exist uses the requested size j instead.
      int k = (int)stream.fileLength() / 2;
      if(!flag1)
        k = j;
      // Sizes that are not a whole multiple of 1024, or are below 1024, are rejected; for example
      // 1536 fails.
      if((k % 1024 != 0) || (k < 1024))
        TxException.throwInvalidBlockSize(s, k);
      buffer = BlockCache.newBlockData(k);
      // A fresh file gets the same header twice, first in slot 0 and then in slot 1.
      if(!flag1) {
        writeAnchor(listener1);
        writeAnchor(listener1);
      }
      // Both anchor slots are read; the one with the higher sequence wins.
      Listener listener2 = new Listener();
      listener2.blockSize = anchor.blockSize;
      boolean flag2 = stream.tryReadPage(0, i, buffer, 0, buffer.length, false);
      if(!flag2) {
        anchor = listener2;
        anchor.damaged = true;
      }
      else
        CachedStore.unpackHeader(buffer, anchor);
      if(!stream.tryReadPage(1, buffer.length, buffer, 0, buffer.length, false)) {
        listener2 = anchor;
        anchor.damaged = true;
        if(!flag2)
          TxException.throwAnchorUnreadable(s);
      }
      else {
        CachedStore.unpackHeader(buffer, listener2);
      }
      if(listener2.sequence > anchor.sequence) {
        activeSlot = true;
        anchor = listener2;
      }
      // The stored block size is always replaced by the size derived from the file.
      anchor.blockSize = k;
      // A nonzero requested size must divide k: k = 8192 with i = 4096 passes, while i = 3072
      // throws.
      if((i != 0) && (k % i != 0))
        TxException.throwInvalidBlockSize(s, k);
    }
  }
}
