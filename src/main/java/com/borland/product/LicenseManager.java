package com.borland.product;

import com.borland.jb.io.FileUtil;
import com.borland.jb.io.FileUtilException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Handles the task of finding LicenseKeys for a given productId.
 * The properties must be set before the search methods are called.
 */
public class LicenseManager {

  /**
   * searchPath and fileName must be set before being used.
   */
  private int seed = LicenseStore.CHECKSUM_SEED;
  private Vector foundFiles;
  private int maxProductId;
  private int productId;
  private String searchPath;
  private String fileName;

  /**
   * Loads Product Keys, for the range of product ids specified.
   *
   * @return an array of the valid keys found, empty if nothing was found
   * @throws IOException if the search fails
   */
  public LicenseKey[] findKeys() throws IOException {
    // File stores are read first, then the classpath resource of the same name. Keys are not
    // merged, so a key found in both places appears twice.
    Vector stores = new Vector();
    Vector keys = new Vector();

    searchPathElements();

    searchFiles(stores, searchPathElements(), fileName, true, false);
    readKeysFromFiles(stores, keys);

    //Look in a resource for additional keys.
    loadResourceKeys(fileName, keys);
    LicenseKey[] result = new LicenseKey[keys.size()];
    keys.copyInto(result);
    return result;
  }

  /**
   * Searches the supplied store for valid keys and adds them to
   * the supplied vector.
   * @return true if any keys were found
   */
  private boolean collectValidKeys(LicenseStore store, Vector keys) {
    boolean result = false;
    LicenseKey thisKey;
    // Expired trial keys, with zero or fewer days left, are dropped. Non-trial keys are always
    // kept.
    LicenseKey[] found = store.findKeysInRange(productId, maxProductId);
    for (int i = 0; i < found.length; i++) {
      thisKey = found[i];
      if (thisKey.isTrial()) {
        if (thisKey.getDaysLeft() <= 0) {
          continue;
        }
      }
      keys.addElement(thisKey);
      result = true;
      continue;
    }
    return result;
  }

  /**
   * Keeps only the message; the cause is not attached.
   */
  private final FileUtilException wrapException(Exception ex) {
    return new FileUtilException(ex.getMessage());
  }

  /**
   * Finds or creates a writing store for this product.
   * @throws FileUtilException on error.
   */
  public final LicenseStore findWritableLicenseStore() {
    Vector stores = new Vector();
    try {
      searchFiles(stores, searchPathElements(), fileName, true, false);
    }
    catch (IOException ex) {
      throw wrapException(ex);
    }
    LicenseStore fileLicenseStore = null;
    //look for the first one that can be written on.
    int scount = stores.size();
    // The same store object is reused for each candidate, and only its file changes.
    LicenseStore result = new LicenseStore();
    for (int i = 0; i < scount; i++) {
      result.seed = seed;
      LicenseFileEntry thisEntry = (LicenseFileEntry)stores.elementAt(i);
      try {
        // Writable if the file itself is writable, or if it does not exist yet and its parent
        // directory is. A file without a parent throws here and is skipped.
        if (thisEntry.file.canWrite() ||
            (thisEntry.file.getParentFile().canWrite()) &&
            !thisEntry.file.exists()) {
          result.setFile(thisEntry.file);
          // A new file gets an empty store written at once, so later reads find a valid header and
          // checksum.
          if (!thisEntry.file.exists()) {
            // This is to seed the contents of the file.
            result.write();
          }
          return result;
        }
      }
      catch (Exception ex) {
        continue; // This store was not found or is not write-able.
      }
    }
    // Reached only when no candidate, including the default location, can be written.
    throw new FileUtilException(Res.getMessage(Res.NOLICENSEDESCRIPTION));
  }

  /**
   * Finds all keys for this product in the named class path resource,
   * and adds them to the supplied keys.
   */
  private void loadResourceKeys(String fileName, Vector keys) {
    // A missing resource is not an error, but a corrupt one is raised as FileUtilException.
    ClassLoader loader = this.getClass().getClassLoader();
    InputStream stream =
        loader.getResourceAsStream(fileName);
    LicenseStore store = null;
    if (stream != null) {
      store = new LicenseStore();
      store.seed = seed;
      try {
        store.readStream(stream);
      }
      catch (IOException ex) {
        throw wrapException(ex);
      }
      collectValidKeys(store, keys);
    }
  }

  private final void readKeysFromFiles(Vector stores, Vector keys) throws
      IOException {
    // Collect up all the valid keys from all the stores in the path.
    LicenseStore store = null;
    int scount = stores.size();
    for (int i = 0; i < scount; i++) {
      // A fresh store per file keeps one file's failure from leaving state in the next. Missing or
      // unreadable files, including a default location not yet created, are skipped silently.
      store = new LicenseStore();
      store.seed = seed;
      LicenseFileEntry thisEntry = (LicenseFileEntry)stores.elementAt(i);
      try {
        store.setFile(thisEntry.file);
        store.setEntryName(thisEntry.name);
        store.read();
        collectValidKeys(store, keys);
      }
      catch (Exception e) {
        continue; // This store was not found.
      }
    }
  }

  // this method traverses an in-memory store and returns all the keys.
  public final LicenseKey[] findKeys(LicenseStore fds) {
    Vector keys = new Vector();
    if (collectValidKeys(fds, keys)) {
      LicenseKey[] result = new LicenseKey[keys.size()];
      keys.copyInto(result);
      return result;
    }
    else {
      return new LicenseKey[0];
    }
  }

  /**
   * Picks the location for a new license file: beside jds.jar if that
   * directory is writable, else in the last path element.
   */
  private final LicenseFileEntry locateLicenseFile(String[] path,
      String licenseName) {
    // Only the first jds.jar element is considered. If its directory is not writable, the last
    // path element is used instead.
    int pathCount = path.length;
    String jdsFileName = null;
    for (int i = 0; i < pathCount; i++) {
      File f = new File(path[i]);
      String filename = f.getName().toLowerCase();
      if (filename.equals("jds.jar")) {
        jdsFileName = f.getParent();
        if (jdsFileName != null) {
          f = new File(jdsFileName);
          if (!f.canWrite())
            jdsFileName = null;
        }
        break;
      }
    }
    if (jdsFileName == null) {
      if (pathCount > 0) {
        File f = new File(path[pathCount - 1]);
        // Creates the directory as a side effect, even when the caller is only reading.
        f.mkdirs();
        jdsFileName = f.toString();
      }
      else
        jdsFileName = "";
    }
    return new LicenseFileEntry(new File(jdsFileName, licenseName), null);
  }

  /**
   * Scans for files that contain a top level licence fragment.
   * The scan requires a path of directories to scan.
   * A default location for the file is added last, unless it was already found.
   * <p>
   * If a path element is a file, it is added as a jar entry source when
   * validate is set, and its parent directory is searched for the fileName.
   *  <p>
   * @throws IOException if the scan failed.
   */
  private void searchFiles(Vector foundFiles,
                           String[] searchpathElements,
                           String fileName,
                           boolean findAll,
                           boolean validate) throws IOException {
    File entry = null;
    int searchCount = searchpathElements.length;
    for (int entryCount = 0; entryCount < searchCount; entryCount++) {
      entry = new File(searchpathElements[entryCount]);
      // A path element that is a file, such as a jar, redirects the lookup to its parent
      // directory. A name with no parent uses the current directory.
      if (!entry.isDirectory()) {
        // It's a file, not a directory.
        if (entry.exists()) {
          if (validate)
            foundFiles.add(new LicenseFileEntry(entry, fileName));
          if ((foundFiles.size() > 0) && !findAll)
            return;
          entry = entry.getParent() == null ? new File(".") :
              new File(entry.getParent());
        }
      }
      if (entry != null && entry.isDirectory()) {
        // Look for the named file in this directory.
        File jdsLic = new File(entry, fileName);
        if (jdsLic.exists()) {
          // If findAll then we return all possible licensing sources
          if (foundFiles.indexOf(new LicenseFileEntry(jdsLic, null)) == -1) {
            foundFiles.addElement(new LicenseFileEntry(jdsLic, null));
            if (!findAll)
              return;
          }
        }
      }
    }
    // The default location is always added, so the list is never empty after a scan, though it may
    // name a file that does not exist.
    LicenseFileEntry defaultEntry = locateLicenseFile(searchpathElements, fileName);
    if (foundFiles.indexOf(defaultEntry) == -1)
      foundFiles.add(defaultEntry);
  }

  private String[] searchPathElements() {
    return FileUtil.getSearchPathElements(searchPath);
  }

  public String getLicenseText(String name) {
    String result = "";
    Vector files = new Vector();
    BufferedReader in;

    try {
      searchFiles(files, searchPathElements(), name, false, false);
      // With findAll false the first found file wins. When nothing exists this is the default
      // entry, whose open fails into the generic message.
      LicenseFileEntry fd = (LicenseFileEntry)files.elementAt(0);
      in = new BufferedReader(new InputStreamReader(new FileInputStream(fd.
          file)));
      String currentLine = in.readLine();
      while (null != currentLine) {
        result = result + currentLine + '\n';
        currentLine = in.readLine();
      }
    }
    catch (Exception ex) {
      //default to the generic line.
      result = Res.getMessage(Res.NOLICENSEDESCRIPTION);
    }
    return result;
  }

  /**
   * set this seed it you want the manager to read or write a certain seed.
   */
  public void setSeed(int seed) {
    this.seed = seed;
  }

  public String getSearchPath() {
    return searchPath;
  }

  public void setSearchPath(String searchPath) {
    this.searchPath = searchPath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public int getMaxProductId() {
    return maxProductId;
  }

  public void setMaxProductId(int maxProductId) {
    this.maxProductId = maxProductId;
  }

  public int getProductId() {
    return productId;
  }

  public void setProductId(int productId) {
    this.productId = productId;
  }
}
