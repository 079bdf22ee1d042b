package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes fixed-size blocks of a file, checking their marker bytes
 * and optionally encrypting them
 */

public class BlockStream {

  private transient int pageCount;

  private transient boolean journaling;

  private transient int encryptMask;

  private transient int headerSize;

  private transient int pageSizeBytes;

  private transient BlockTransform transform;

  private transient byte[] readBuffer;

  private transient byte[] readScratch;

  private transient byte[] writeBuffer;

  private transient byte[] writeScratch;

  /**
   * Supplies the value passed with paused-write notifications
   */
  RowBuffer layout;

  private boolean dirty;

  private boolean syncOnWrite;

  /**
   * Saved error handler, restored by swapHandlers(false)
   */
  private DataStoreLog errorHandler;

  /**
   * Saved event sink, restored by swapHandlers(false)
   */
  private EventMulticaster eventSink;

  /**
   * The current error handler
   */
  private DataStoreLog currentErrorHandler;

  /**
   * The current event sink
   */
  private EventMulticaster currentEventSink;

  /**
   * File name of this IO stream
   */
  String fileName;

  private RandomAccessFile readFile;

  private RandomAccessFile writeFile;

  /**
   * File position of the write in progress, or -1
   */
  private long lockOwner;

  /**
   * File position of the read in progress, or -1
   */
  private long lockHolder = -1;

  final int getPageCount() {return pageCount;}

  final void setPageCount(int count) {pageCount = count;}

  /**
   * Instructs this BlockStream to use the given BlockTransform for encryption
   */
  final void setTransform(BlockTransform trans, int headerSz, int mask) {
    // Only the first non-null transform takes effect. Scratch buffers are one page long.
    if (transform == null && trans != null) {
      transform = trans;
      headerSize = headerSz;
      encryptMask = mask;
      writeBuffer = new byte[16];
      writeScratch = new byte[pageSizeBytes];
      readBuffer = new byte[16];
      readScratch = new byte[pageSizeBytes];
    }
  }

  final Object getWriteLock() {
    return writeFile;
  }

  private synchronized void releaseLock(boolean isRead) {
    // Whether the other side waits on the same position is checked before the fields are cleared.
    boolean notify = (lockHolder == lockOwner);
    if (isRead) {
      lockHolder = -1;
    }
    else {
      lockOwner = -1;
    }
    if (notify) {
      notify();
    }
  }

  /**
   * A reader and writer at the same file position collide. The later one waits once for a release.
   */
  private synchronized void acquireLock(long pos, boolean isRead) {
    if (isRead) {
      lockHolder = pos;
    }
    else {
      lockOwner = pos;
    }
    if (lockHolder == lockOwner && lockHolder != -1) {
      try {
        wait();
      }
      catch (InterruptedException ie) {
      }
    }
  }

  final void swapHandlers(boolean pristine) {
    // True saves and clears both handlers, so errors skip listener retries. False restores them.
    if (pristine) {
      errorHandler = currentErrorHandler;
      currentErrorHandler = null;
      eventSink = currentEventSink;
      currentEventSink = null;
    }
    else {
      currentErrorHandler = errorHandler;
      currentEventSink = eventSink;
    }
  }

  final void setErrorHandler(DataStoreLog errHandler) {
    currentErrorHandler = errHandler;
    if (syncOnWrite) {
      errorHandler = errHandler;
    }
  }

  final void setEventSink(EventMulticaster ems) {
    currentEventSink = ems;
  }

  final void closeFiles() {
    try {
      if (writeFile != null) {
        synchronized (writeFile) {
          writeFile.close();
          writeFile = null;
        }
      }
      if (readFile != null) {
        synchronized (readFile) {
          readFile.close();
          readFile = null;
        }
      }
    }
    catch (IOException ioe) {
      DataSetException.IOException(ioe);
    }
  }

  final void syncFile() {
    try {
      boolean dirty0 = false;
      // The dirty flag is tested and cleared under the write lock, and the sync runs outside it.
      // While the journal is active the flag stays set.
      synchronized (writeFile) {
        if (dirty && !(IoMonitorBridge.isMonitorAvailable() && isJournalActive())) {
          dirty0 = true;
          dirty = false;
        }
      }
      if (dirty0) {
        writeFile.getFD().sync();
        if (journaling) {
          IoMonitorBridge.noteSync(fileName);
        }
      }
    }
    catch (IOException ioe) {
      DataSetException.IOException(ioe);
    }
  }

  final void writePages(int pageOffset, int pageCount, int pageCount0, byte[] block) {
    synchronized (writeFile) {
      // Pages below pageCount already exist and are skipped. With pageCount 10, pageOffset 8 and 5
      // pages, writing starts at page 10 with 3 pages.
      if (pageOffset < this.pageCount) {
        int getLeft = this.pageCount - pageOffset;
        pageCount0 -= getLeft;
        pageOffset = this.pageCount;
      }
      if (pageCount0 > 0) {
        writePage(pageOffset, pageCount, block, 0, pageCount, false);
        this.pageCount = pageOffset + 1;
        long position = (long)(pageOffset) * 4096L;
        --pageCount0;
        // Later pages follow the first one by plain sequential writes, with no marker check.
        while (pageCount0 > 0) {
          for (;;) {
            try {
              writeFile.write(block, 0, pageCount);
              dirty = true;
              if (IoMonitorBridge.isMonitorAvailable()) {
                journalWrite(fileName, position, block, block.length);
                position += (long) (pageCount);
              }
              break;
            }
            catch (IOException ioe) {
              handleIoError(ioe);
            }
          }
          ++(this.pageCount);
          --pageCount0;
        }
      }
    }
  }

  final long fileLength() {
    for (;;) {
      try {
        return readFile.length();
      }
      catch (IOException ioe) {
        if (currentErrorHandler != null) {
          currentErrorHandler.fileLengthError(fileName, ioe);
        }
        handleIoError(ioe);
      }
    }
  }

  /**
   * Checks if the BlockStream file exists or not
   */
  final static boolean fileExists(String fileName) {
    return getAbsoluteFile(fileName).exists();
  }

  final void handleIoError(IOException ioe) {
    // Callers retry in a loop, so returning here means the operation is tried again. The event
    // starts cancelled, so a listener must clear it to allow a retry.
    if (currentEventSink == null) {
      DataSetException.IOException(ioe);
    }
    ResponseEvent re = new ResponseEvent(this, 7, ioe);
    re.cancel();
    currentEventSink.dispatch(re);
    if (re.isCancel()) {
      DataSetException.IOException(ioe);
    }
    if (currentErrorHandler != null) {
      currentErrorHandler.errorRetry(fileName, ioe);
    }
  }

  final void handleExistingFile(String fileName) {
    if (currentEventSink != null) {
      if (currentErrorHandler != null) {
        currentErrorHandler.fileExistsError(fileName);
      }
      ResponseEvent re = new ResponseEvent(this, 9, fileName);
      re.cancel();
      currentEventSink.dispatch(re);
      // Returns only when a listener approved and the file has since disappeared.
      if (re.isOk() && !fileExists(fileName)) {
        return;
      }
    }
    DataSetException.IOException(new IOException(Res.bundle.format(60, fileName)));
  }

  final int readPage(int pageCount, int databaseId, byte[] buffer, int offset, int windowSize, boolean block) {
    // The file position is the product of the first two arguments. As for writePage, the array
    // offset comes before the byte count.
    long position = (long)(pageCount) * (long)(databaseId);
    byte[] buffer0 = buffer;
    synchronized (readFile) {
      for (;;) {
        try {
          // Seek to offset position
          seekRead(position);
          if (journaling) {
            IoMonitorBridge.noteRead(fileName, position, windowSize);
          }
          if (block) {
            buffer = readScratch;
          }
          acquireLock(position, true);
          int result = readFile.read(buffer, offset, windowSize);
          releaseLock(true);
          if (block) {
            // Everything except header is encrypted...
            int headerLength = 0;
            if (headerSize != 0) {
              // The clear header is rounded up to the next multiple of 16 strictly above
              // headerSize. For example, 20 gives 32 and 16 also gives 32.
              headerLength = ((headerSize + 16) / 16) * 16;
              // The flag byte at headerSize records whether the page was stored encrypted. A clear
              // flag means a plain copy.
              block = (readScratch[headerSize] & encryptMask) != 0;
              if (block) {
                System.arraycopy(readScratch, 0, buffer0, offset, headerLength);
              }
            }
            if (block) {
              transform.decrypt((int) position / pageSizeBytes, readBuffer, 0, readScratch, headerLength, buffer0, offset + headerLength, readScratch.length - headerLength);
            }
            else {
              System.arraycopy(readScratch, 0, buffer0, offset, readScratch.length);
            }
          }
          // A page must be full length and begin and end with the same marker, 0x55 or 0xAA.
          if (result != windowSize || buffer0[0] != buffer0[windowSize - 1] || (buffer0[0] != (byte) 0x55 && buffer0[0] != (byte) 0xAA)) {
            DataStoreException.throwWriteBlockError(fileName);
          }
          return windowSize;
        }
        catch (IOException t) {
          releaseLock(true);
          if (currentErrorHandler != null) {
            currentErrorHandler.readError(fileName, position, offset, windowSize, t);
          }
          handleIoError(t);
        }
      }
    }
  }

  /**
   * Any failure, including a bad marker, yields false.
   */
  final boolean tryReadPage(int pageCount, int databaseId, byte[] buffer, int windowSize, int offset, boolean block) {
    try {
      if (journaling) {
        IoMonitorBridge.noteRead(fileName, (long) (windowSize) * (long) (offset), offset);
      }
      readPage(pageCount, databaseId, buffer, windowSize, offset, block);
      return true;
    }
    catch (Exception t) {
      return false;
    }
  }

  final int readRaw(long position, byte[] buffer, int windowSize, int offset) {
    synchronized (readFile) {
      for (;;) {
        try {
          // Seek to offset position
          seekRead(position);
          if (journaling) {
            IoMonitorBridge.noteRead(fileName, position, offset);
          }
          acquireLock(position, true);
          // Here windowSize is the array offset and offset the byte count. The result may be short
          // or -1 at end of file.
          int result = readFile.read(buffer, windowSize, offset);
          releaseLock(true);
          return result;
        }
        catch (IOException t) {
          releaseLock(true);
          if (currentErrorHandler != null) {
            currentErrorHandler.readError(fileName, position, windowSize, offset, t);
          }
          handleIoError(t);
        }
      }
    }
  }

  final void writePage(int pageCount, int databaseId, byte[] buffer, int windowSize, int offset, boolean block) {
    long position = (long)(pageCount) * (long)(databaseId);
    synchronized (writeFile) {
      // The marker toggles between 0x55 and 0xAA on every write, at both ends of the page. A
      // write that reached only one end leaves them unequal, and readPage rejects that.
      byte marker = (byte)(~buffer[0]);
      if ((marker != (byte) 0x55 && ~marker != (byte) 0x55)
          || (buffer[0] != buffer[offset - 1])) {
        DataStoreException.throwWriteBlockErrorDetail(fileName);
      }
      buffer[0] = buffer[offset - 1] = marker;
      if (block) {
        int headerLength = 0;
        if (headerSize != 0) {
          headerLength = ((headerSize + 16) / 16) * 16;
          // The header goes out in the clear with the encrypt flag set. Only the rest passes
          // through the transform.
          buffer[headerSize] |= encryptMask;
          System.arraycopy(buffer, 0, writeScratch, 0, headerLength);
        }
        transform.encrypt((int) position / pageSizeBytes, writeBuffer, 0, buffer, windowSize + headerLength, writeScratch, headerLength, offset - headerLength);
        buffer = writeScratch;
      }
      while (true) {
        try {
          seekWrite(position);
          if (journaling) {
            IoMonitorBridge.noteWrite(fileName, position, offset);
          }
          acquireLock(position, false);
          // windowSize is the array offset and offset the byte count.
          writeFile.write(buffer, windowSize, offset);
          releaseLock(false);
          dirty = true;
          if (IoMonitorBridge.isMonitorAvailable()) {
            journalWrite(fileName, position, buffer, offset);
          }
          break;
        }
        catch (IOException t) {
          releaseLock(false);
          if (currentErrorHandler != null) {
            currentErrorHandler.writeError(fileName, position, windowSize, offset, false, t);
          }
          handleIoError(t);
          if (currentErrorHandler != null) {
            currentErrorHandler.writeError(fileName, position, windowSize, offset, true, t);
          }
        }
      }
    }
  }

  static final boolean isJournalActive() {
    return IoMonitorBridge.isMonitorAvailable() ?
      IoMonitorBridge.isPulseIgnored() : false;
  }

  private final void journalWrite(String fileName, long position, byte[] data, int count) throws IOException {
    if (IoMonitorBridge.isMonitorAvailable()) {
      isJournalActive();
      // A pause is noted only while a monitor is present and writes are paused. The length is 0
      // without a layout.
      if (IoMonitorBridge.isMonitorAvailable() && IoMonitorBridge.isWritePaused()) {
        IoMonitorBridge.notePause(fileName, position, count,
                                 layout == null ? 0L : layout.getLength());
      }
    }
  }

  final void writeRaw(long position, byte[] buffer, int windowSize, int offset) {
    synchronized (writeFile) {
      for (;;) {
        try {
          seekWrite(position);
          if (journaling) {
            IoMonitorBridge.noteWrite(fileName, position, offset);
          }
          acquireLock(position, false);
          writeFile.write(buffer, windowSize, offset);
          releaseLock(false);
          dirty = true;
          if (IoMonitorBridge.isMonitorAvailable()) {
            journalWrite(fileName, position, buffer, offset);
          }
          break;
        }
        catch (IOException t) {
          releaseLock(false);
          if (currentErrorHandler != null) {
            currentErrorHandler.writeError(fileName, position, windowSize, offset, false, t);
          }
          handleIoError(t);
          if (currentErrorHandler != null) {
            currentErrorHandler.writeError(fileName, position, windowSize, offset, true, t);
          }
        }
      }
    }
  }

  private final void seekRead(long position) throws IOException {
    readFile.seek(position);
    if (journaling) {
      IoMonitorBridge.noteSeek(fileName);
    }
  }

  private final void seekWrite(long position) throws IOException {
    writeFile.seek(position);
    if (journaling) {
      IoMonitorBridge.noteSeek(fileName);
    }
  }

  public static final File getAbsoluteFile(String name) {
    return new File(name).getAbsoluteFile();
  }

  private static final String absolutePath(String name) {
    return new File(name).getAbsolutePath();
  }

  BlockStream(EventMulticaster ems, String fileName, String mode, int pageSizeBytes, boolean create) {
    // -1 in either lock field means no read or write is in progress.
    lockOwner = lockHolder = -1;
    currentEventSink = ems;
    this.fileName = fileName;
    String filePath = absolutePath(fileName);
    this.journaling = IoMonitorBridge.isMonitorStreamOpen();
    if (create) {
      for (;;) {
        try {
          // Creation proceeds only once the existing file is gone.
          while (fileExists(filePath)) {
            handleExistingFile(filePath);
          }
          new FileOutputStream(filePath).close();
        }
        catch (IOException ioe) {
          handleIoError(ioe);
          continue;
        }
        dirty = true;
        break;
      }
    }
    for (;;) {
      try {
        if (journaling) {
          IoMonitorBridge.noteOpen(fileName);
        }

        // Mode "r" opens no write file.
        if (!mode.equals("r")) {
          writeFile = new RandomAccessFile(filePath, mode);
        }
        // Reads use their own read-only handle. Reads and writes therefore keep separate file
        // pointers and lock different objects.
        readFile = new RandomAccessFile(filePath, "r");
        break;
      }
      catch (IOException ioe) {
        // Both handles are closed before retrying, so a half-open pair is never kept.
        closeFiles();
        handleIoError(ioe);
      }
    }
    this.pageSizeBytes = pageSizeBytes;
  }
}
