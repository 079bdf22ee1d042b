package com.borland.datastore;

import com.borland.jb.util.Diagnostic;
import com.borland.jb.util.Hex;

import java.io.PrintStream;

/**
 * Block logging class for debugging
 */
public class BlockLog {
  /**
   * Holds up to 16 values of the line being printed. The text-column printers reset lineCount
   * after each line.
   */
  private static int lineCount;
  private static char[] lineChars = new char[16];
  private static byte[] lineBytes = new byte[16];

  private static void printCharLine(PrintStream out) {
    out.print("  ");
    for (int i = 0; i < lineCount; ++i) {
      int iLineChar = lineChars[i] & 65535;
      // Only 33 to 126 print as themselves. Space and everything else print as '.'.
      if ((iLineChar < 127) && (iLineChar > 32)) {
        out.print((char)(iLineChar));
      }
      else {
        out.print(".");
      }
    }
    lineCount = 0;
    out.println("");
  }

  private static void printByteLine(PrintStream out) {
    out.print("  ");
    for (int i = 0; i < lineCount; ++i) {
      int iLineByte = lineBytes[i] & 255;
      if ((iLineByte < 127) && (iLineByte > 32)) {
        out.print((char)(iLineByte));
      }
      else {
        out.print(".");
      }
    }
    lineCount = 0;
    out.println();
  }

  private static void printOffset(PrintStream out, int curOffset) {
    // Pads offsets below 10000 to a width of four.
    if (curOffset < 10) {
      out.print("   ");
    }
    else if (curOffset < 100) {
      out.print("  ");
    }
    else if (curOffset < 1000) {
      out.print(" ");
    }
    out.print(Integer.toString(curOffset));
    out.print("  ");
  }

  static void dumpChars(String label, char[] cs, int off, int len) {
    PrintStream out = System.out;
    synchronized (out) {
      int maxOff = off + len;
      // The value printed after "len" is the end offset off + len.
      out.println("" + label + ":  Dumping off " + off + " len " + maxOff);
      lineCount = 0;
      printOffset(out, off);

      for (int i = off; i < maxOff; ++i) {
        if (((i - off) % 16 == 0) && i != off) {
          printCharLine(out);
          printOffset(out, i);
        }
        lineChars[lineCount++] = cs[i];
        int c = cs[i] & 65535;
        if (c < 16) {
          out.print("0" + Integer.toString(c, 16) + " ");
        }
        else {
          out.print(Integer.toString(c, 16) + " ");
        }
      }
      printCharLine(out);
      out.println("------------");
    }
  }

  static void dumpString(String label, String s, int off, int len) {
    char[] cs = new char[s.length()];
    s.getChars(0, cs.length, cs, 0);
    dumpChars(label, cs, off, len);
  }

  /**
   * Starts a new line every 16 values counted from off. A null label drops the heading and
   * trailer. Returns true so the call can sit in a boolean expression.
   */
  public static boolean dump(PrintStream out, String label, byte[] b, int off, int len) {
    synchronized (out) {
      int maxOff = off + len;
      if (label != null) {
        out.println("" + label + ":  Dumping off " + off + " len " + maxOff);
      }
      lineCount = 0;
      printOffset(out, off);

      for (int i = off; i < maxOff; ++i) {
        if (((i - off) % 16 == 0) && i != off) {
          printByteLine(out);
          printOffset(out, i);
        }
        lineBytes[lineCount++] = b[i];
        int c = b[i] & 255;
        if (c < 16) {
          out.print('0');
          out.print(Hex.chars[c & 0xf]);
          out.print(' ');
        }
        else {
          out.print(Hex.chars[(c >> 4) & 0xf]);
          out.print(Hex.chars[c & 0xf]);
          out.print(' ');
        }
      }
      printByteLine(out);
      if (label != null) {
        out.println("------------");
      }
    }
    return true;
  }

  public static boolean dump(String label, byte[] b, int off, int len) {
    return dump(System.out, label, b, off, len);
  }

  static boolean dumpBlockHeader(String label, byte[] buf, int indexEntrySize, boolean summary) {
    synchronized (Diagnostic.out) {
      int bufEnd;
      // Byte 9 holds the flag bits. The header size depends on the leaf and root bits.
      byte flags = buf[9];
      boolean packRow = (flags & 2) == 2;
      boolean leafNode = (flags & 64) == 64;
      boolean isRoot = (flags & 4) == 4;
      int hdrSz = BlockBuffer.computeHeaderSize(leafNode, isRoot);

      dump("Header", buf, 0, hdrSz);
      Diagnostic.out.print("Type(9):");
      if ( (flags & 32) == 32) {
        Diagnostic.out.print("FileBlock");
      }
      if ( (flags & 0x40) == 0x40) {
        Diagnostic.out.print("|Leaf");
        leafNode = true;
      }
      if ( (flags & 32) == 32) {
        Diagnostic.out.print("|FileBlock");
      }
      if ( (flags & 16) == 16) {
        Diagnostic.out.print("|DirectoryData");
      }
      if ( (flags & 8) == 8) {
        Diagnostic.out.print("|BlobData");
      }
      if (isRoot) {
        Diagnostic.out.print("|RootBlock");
      }
      // Root headers carry a next row, row count and depth. Other headers carry a slot and
      // revision.
      if (isRoot) {
        Diagnostic.out.print(" NextRow(39):" + Packer.unpackLong(buf, 39));
      }
      else {
        Diagnostic.out.print(" Slot(11):" + Packer.unpackInt(buf, 11));
        Diagnostic.out.print(" Revision(15):" + Packer.unpackShort(buf, 15));
      }
      short nodeEnd = Packer.unpackShort(buf, 17);
      Diagnostic.out.print(" NodeEnd(17):" + nodeEnd);
      if (isRoot) {
        Diagnostic.out.print(" RowCount(35):" + Packer.unpackInt(buf, 35));
        Diagnostic.out.print(" TreeDepth(47):" + Packer.unpackShort(buf, 47));
        Diagnostic.out.print(" LeftChildBlock(27):" + Packer.unpackInt(buf, 27));
      }
      Diagnostic.out.print(" LeftSib(19):" + Packer.unpackInt(buf, 19));
      Diagnostic.out.print(" RightSib(23):" + Packer.unpackInt(buf, 23));
      Diagnostic.out.println(" packRow==" + packRow);
      if (summary) {
        int curOff = hdrSz;
        bufEnd = nodeEnd;
        int indexNumber = 0;
        int rowEnd;
        int dataLength;
        int btreeEntrySize;
        if (leafNode) {
          while (curOff < bufEnd) {
            rowEnd = curOff;
            // A leaf row starts with a big-endian 2-byte length, so bytes 0x01 0x02 give 258. An
            // optional packed byte follows, and the dump covers the prefix as well.
            dataLength = ( (buf[curOff++] & 255) << 8) | (buf[curOff++] & 255);
            if (packRow) {
              Diagnostic.out.println("Packed:" + (buf[curOff++] & 255));
            }
            dump("Row " + indexNumber, buf, rowEnd, curOff + dataLength - rowEnd);
            curOff += dataLength;
            ++indexNumber;
          }
        }
        else {
          // Without an entry width, the whole non-leaf body is dumped as one span.
          if (indexEntrySize < 1) {
            dump("No IndexWidth specified: ", buf, curOff, bufEnd - curOff);
          }
          else {
            btreeEntrySize = indexEntrySize;
            while (curOff < bufEnd) {
              dump("Row " + indexNumber, buf, curOff, btreeEntrySize);
              curOff += btreeEntrySize;
              ++indexNumber;
            }
          }
        }
      }
    }
    return true;
  }

  static boolean verifyBlock(String label, byte[] buf, int indexEntrySize) {
    return true;
  }

  static boolean verifyBlockDetailed(String label, byte[] buf, int indexEntrySize) {
    return dumpBlockHeader(label, buf, indexEntrySize, true);
  }

  static boolean verifyBlockSimple(String label, byte[] buf) {
    // Passing -1 dumps a non-leaf body as a single span.
    return verifyBlockDetailed(label, buf, -1);
  }
}
