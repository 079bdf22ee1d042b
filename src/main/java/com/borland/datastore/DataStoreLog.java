package com.borland.datastore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
* Log file for persisting log file events
*/

class DataStoreLog {
  /**
   * Reused for every timestamp so no Date is allocated per entry; printTimestamp overwrites it
   * each time.
   */
  private Date timestamp;
  private String fileName;
  private PrintWriter writer;
  /**
   * True only between a successful create or open and close. While false every public logging
   * method writes nothing, so writer is never touched before it is set.
   */
  private boolean enabled;

  /**
  * Log the truncatation of the given log file from startBlock to lastBlock.
  * @param fileName String
  * @param startBlock int
  * @param lastBlock int
  */

  public void truncatLog(String fileName, int startBlock, int lastBlock) {
    if (enabled) {
      printText("TRUNCATE_LOG ");
      printTimestamp();
      printLine("file:  " + fileName + " start block:  " + startBlock + " last block:  " + lastBlock);
    }
  }

  /**
  * Log the clearing of blockCount blocks from startBlock for the given fileName.
  * @param fileName String
  * @param startBlock int
  * @param blockCount int
  */

  public void clearBlocks(String fileName, int startBlock, int blockCount) {
    if (enabled) {
      printText("CLEAR_LOG_BLOCKS ");
      printTimestamp();
      printLine("file:  " + fileName + " start block:  " + startBlock + " block count:  " + blockCount);
    }
  }

  /**
  * Log the failure of a data store operation.
  * @param fileName String
  * @param exception Exception
  */

  public void operationFailed(String fileName, Exception exception) {
    // Error entries start with "ERROR " before the event name, then the timestamp, the file line
    // and the stack trace.
    if (enabled) {
      printErrorPrefix();
      printText("OPERATION_FAILED ");
      printTimestamp();
      printLine("file:  " + fileName);
      printException(exception);
    }
  }

  /**
  * Log the repair of a duplex log.
  * @param fileName String
  */

  public void repairedDuplexLog(String fileName) {
    logFileEvent("REPAIRED_DUPLEX_LOG", fileName);
  }

  /**
  * Log the start of a duplex log repair from source to destination.
  *
  * @param srcFileName String
  * @param dstFileName String
  * @param srcLength int start block
  * @param dstLength int end block
  */

  public void repairingDuplexLog(String srcFileName, String dstFileName, int srcLength, int dstLength) {
    logFileEvent("REPAIRING_DUPLEX_LOG", "source:  " + srcFileName + " destination:  " + dstFileName + " start block: "
                 + srcLength + " endBlock:  " + dstLength);
  }

  /**
  * Log the rewritting of a ping pong block.
  * @param fileName String
  * @param targetBlock int
  */

  public void pingPongRewrite(String fileName, int targetBlock) {
    logFileEvent("REWRITING_PING_PONG", fileName + " target block:  " + targetBlock);
  }

  /**
  * Log the repair of a ping pong block.
  * @param fileName String
  * @param targetBlock int
  */

  public void pingPongRepair(String fileName, int targetBlock) {
    logFileEvent("REPAIRING_PING_PONG", fileName + " target block:  " + targetBlock);
  }

  /**
  * Log the end of shutdown.
  * @param account String
  */

  public void shutDownEnd(String account) {
    logFileEvent("SHUTDOWN", account);
  }

  /**
  * Log the start of shutdown.
  * @param account String
  */

  public void shutDownBegin(String account) {
    logFileEvent("SHUTTING_DOWN", account);
  }

  /**
  * Log the end of restart.
  * @param account String
  */

  public void restartEnd(String account) {
    logFileEvent("RESTARTED", account);
  }

  /**
  * Log the begining of a restart.
  * @param account String
  */

  public void restartBegin(String account) {
    logFileEvent("RESTARTING", account);
  }

 /**
  * Log a retry of an operation following an exception
  * @param account String
  * @param exception Exception
  */

  public void errorRetry(String account, Exception exception) {
    if (enabled) {
      printText("RETRYING");
      printTimestamp();
      printLine("file:  " + account + " Exception:  " + exception);
    }
  }

 /**
  * Log an error concerning the length of the file.
  * @param fileName String
  * @param exception Exception
  */

  public void fileLengthError(String fileName, Exception exception) {
    if (enabled) {
      printErrorPrefix();
      printText("FILE_LENGTH ");
      printTimestamp();
      printLine("file:  " + fileName);
      printException(exception);
    }
  }

 /**
  * Log that the file already exists.
  * @param fileName String
  */

  public void fileExistsError(String fileName) {
    if (enabled) {
      printErrorPrefix();
      printText("FILE_EXISTS ");
      printTimestamp();
      printLine("file:  " + fileName);
    }
  }

  /**
  * Log the exception encountered reading fileName at pos for offset length.
  * @param fileName String
  * @param pos long file offset
  * @param off int buffer offset
  * @param len int length in bytes
  * @param exception Exception
  */

  public void readError(String fileName, long pos, int off, int len,
                        Exception exception) {
    if (enabled) {
      printErrorPrefix();
      printText("READ ");
      printTimestamp();
      printLine("file:  " + fileName + " pos: " + pos + " off: " + off + " length: " + len);
      printException(exception);
    }
  }

  /**
  * Log the exception encountered writting fileName at pos for offset length.
  * @param fileName String
  * @param pos long file offset
  * @param off int buffer offset
  * @param len int length in bytes
  * @param exception Exception
  */

  public void writeError(String fileName, long pos, int off, int len, boolean retry,
                         Exception exception) {
    if (enabled) {
      // The event name tells a retried write from a failed one.
      if (retry) {
        printText("RETRIED_WRITE");
      }
      else {
        printText("WRITE_ERROR ");      
      }
      printTimestamp();
      printLine("file:  " + fileName + " pos: " + pos + " off: " + off + " length: " + len);
      printException(exception);
    }
  }

  /**
   * Shared layout for single-detail events: name, timestamp, then one "file:" line. Callers also
   * pass composite details and account names through fileName.
   */
  private final void logFileEvent(String eventName, String fileName) {
    if (enabled) {
      printText(eventName + " ");
      printTimestamp();
      printLine("file:  " + fileName);
    }
  }

  private final void printException(Exception e) {
    e.printStackTrace(writer);
  }

  private final void printNewLine() {
    writer.println();
  }

  private final void printLine(String text) {
    writer.println(text);
  }

  private final void printErrorPrefix() {
    writer.print("ERROR ");
  }

  private final void printText(String text) {
    writer.print(text);
  }

  /**
   * Writes the readable date followed by the raw millisecond value in hex; for example 255 ms
   * gives "(ff)".
   */
  private final void printTimestamp() {
    long time = System.currentTimeMillis();
    timestamp.setTime(time);
    printText(timestamp.toString() + " (" + Long.toHexString(time) + ") ");
  }

  /**
   * Clears enabled before closing, so later logging calls do nothing instead of writing to a
   * closed writer. A second close is a no-op.
   */
  public void close() {
    if (enabled) {
      enabled = false;
      writer.close();
    }
  }

  /**
   * Starts a new file, replacing any existing one. The writer flushes on every println, so each
   * entry line reaches the file as it is written. Any failure leaves enabled false and logging
   * silently off.
   */
  public void create() {
    try {
      writer = new PrintWriter(new FileOutputStream(fileName), true);
      enabled = true;
    }
    catch (Exception e) {
      // Logging stays disabled when the log file cannot be opened.
    }
  }

  /**
   * An existing log is appended to, after a blank separating line; a missing one is created. The
   * existence check resolves the name through BlockStream, while the stream opens fileName as
   * given.
   */
  public void open() {
    File file = BlockStream.getAbsoluteFile(fileName);

    if (!file.exists()) {
      create();
    }
    else {
      try {
        writer = new PrintWriter(new FileOutputStream(fileName, true), true);
        printNewLine();
        enabled = true;
      }
      catch (Exception e) {
        // Logging stays disabled when the log file cannot be opened.
      }
    }
  }

  /**
   * setFileName must be called before open or create.
   */
  public DataStoreLog() {
    timestamp = new Date();
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
}
