package com.borland.product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Opens streams to entries of jar files.
 */
class JarEntryStreams {

  /**
   * @return a stream to the named entry in the supplied file
   * @throws FileNotFoundException if the entry was not found.
   */
  static InputStream openJarEntry(File f, String entryName) throws
      IOException {

    JarFile jf = null;
    try {
      jf = new JarFile(f);
      ZipEntry ze = jf.getEntry(entryName);
      // A missing entry falls out of the try, so the jar is closed before the
      // FileNotFoundException is thrown. Errors opening the jar itself propagate unchanged.
      if (ze != null) {
        // read whole before the finally closes jf, which would close the entry stream too
        InputStream result = new ByteArrayInputStream(jf.getInputStream(ze).readAllBytes());
        return result;
      }
    }
    finally {
      if (jf != null)
        jf.close();
    }
    throw new FileNotFoundException(f.toString() + ':' + entryName);
  }
}
