/*
 * Keeps a store's top-level properties, per-product property bags and decoded license keys, and
 * converts them to and from a masked binary form. On write, writeContents renders everything as
 * line-based text and writeStream masks those bytes with a seed-driven XOR stream, prefixing a
 * checksum and the length; readStream reverses the masking and checks the checksum, and
 * readContents parses the text back. The seed must be the same for writing and reading, and the
 * key and product lookups synchronize on the store.
 */
package com.borland.product;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a list of keys and provides services for generating and reading
 * those keys. Read, Write and File manipulation operations are supported.
 */

public class LicenseStore extends PropertyBag {

  /**
   * When set, file is a jar and the store is read from this entry inside it; write() refuses such
   * a store.
   */
  private String entryName;
  private File file;
  /**
   * Indexed by the encoded key string, so a second key with the same string replaces the first.
   */
  private Hashtable keys = new Hashtable();
  private Hashtable products;
  /**
   * Starting value of both the checksum and the mask stream; package-visible so LicenseManager can
   * set it before reading or writing.
   */
  int seed;

  static final int CHECKSUM_SEED = -440026803;

  public boolean equals(Object o) {
    // comparing with a String always throws
    if (o instanceof String) {
      throw new RuntimeException();
    }
    return (o instanceof Boolean);
  }

  /**
   * Used by readStream on masked bytes: each byte is XORed with the top 8 bits of the running
   * checksum, while the checksum folds in the byte as it was before unmasking, so the result
   * covers the masked input and the array ends up as plain text.
   */
  private int encryptWithChecksum(byte[] bytes) {
    int checksum = seed;
    for (int i = 0; i < bytes.length; i++) {
      int byteBitMask = (byte)((checksum >> 24) & 0xFF);//8 bits
      byte cypher = bytes[i];
      bytes[i] ^= byteBitMask;
      // cypher is a signed byte, so a byte such as 0x90 folds in as 0xFFFFFF90 and also flips the
      // upper 24 bits.
      checksum = checksum ^ cypher;
      checksum = checksum ^ checksum << 8;
      checksum = checksum ^ checksum << 16;
      checksum = checksum ^ checksum << 24;
    }
    return checksum;
  }

  /**
   * Used by writeStream on plain text: the byte is masked first and the masked value is folded in,
   * so with the same seed this returns exactly what encryptWithChecksum computes when the masked
   * bytes are read back.
   */
  private int decryptWithChecksum(byte[] bytes) {
    int checksum = seed;
    for (int i = 0; i < bytes.length; i++) {
      int byteBitMask = (byte)((checksum >> 24) & 0xFF);//8 bits
      bytes[i] ^= byteBitMask;
      checksum = checksum ^ bytes[i];
      checksum = checksum ^ checksum << 8;
      checksum = checksum ^ checksum << 16;
      checksum = checksum ^ checksum << 24;
    }
    return checksum;
  }

  /**
   * Writes a count line, then a key line and a value line per entry, in Hashtable order; values
   * must not contain line breaks, since readProperties takes one line per value.
   */
  private void writeProperties(BufferedWriter out, PropertyBag props) throws
      IOException {
    out.write(Integer.toString(props.values.size()));
    out.newLine();
    Enumeration e = props.values.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      out.write(key);
      out.newLine();
      out.write((String)props.values.get(key));
      out.newLine();
    }
  }

  /**
   * Layout: store properties, product count, then each product's id line and properties, key
   * count, then each key's encoded line, value line and properties.
   */
  private void writeContents(final OutputStream stream) throws IOException {
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(stream));
    LicenseKey[] activeKeys = getKeys();
    Product[] activeProducts = getProducts();
    writeProperties(out, this);
    out.write(Integer.toString(activeProducts.length));
    out.newLine();
    for (int i = 0; i < activeProducts.length; i++) {
      out.write(Integer.toString(activeProducts[i].getId()));
      out.newLine();
      writeProperties(out, activeProducts[i]);
    }
    out.write(Integer.toString(activeKeys.length));
    out.newLine();
    for (int i = 0; i < activeKeys.length; i++) {
      out.write(activeKeys[i].getKey());
      out.newLine();
      out.write(activeKeys[i].getValue());
      out.newLine();
      writeProperties(out, activeKeys[i]);
    }
    out.close();

  }

  private void readProperties(BufferedReader in, PropertyBag props) throws
      IOException {
    // At end of input readLine returns null and parseInt throws, which readContents turns into an
    // IOException.
    int count = Integer.parseInt(in.readLine());
    for (int i = 0; i < count; i++) {
      String key = in.readLine();
      String value = in.readLine();
      props.setValue(key, value);
    }
  }

  /**
   * Everything is parsed into fresh tables that replace keys, products and values only after the
   * whole text succeeds, so a failed read leaves the previous contents; any exception becomes an
   * IOException with the DECODINGFAILED message.
   */
  private void readContents(final InputStream stream) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
    try {
      PropertyBag mainValues = new PropertyBag();
      readProperties(in, mainValues);
      Hashtable newProducts = new Hashtable();
      Hashtable newKeys = new Hashtable();
      int productCount = Integer.parseInt(in.readLine());
      for (int i = 0; i < productCount; i++) {
        int productId = Integer.parseInt(in.readLine());
        Product product = new Product(productId);
        readProperties(in, product);
        newProducts.put(new Integer(product.getId()), product);
      }
      // This second count is the number of keys.
      productCount = Integer.parseInt(in.readLine());
      for (int i = 0; i < productCount; i++) {
        String key = in.readLine();
        String value = in.readLine();
        // The LicenseKey constructor validates the key and throws on a bad one, so one invalid key
        // fails the whole read.
        LicenseKey newKey = new LicenseKey(this, key, value);
        readProperties(in, newKey);
        newKeys.put(key, newKey);
      }
      keys = newKeys;
      products = newProducts;
      super.values = mainValues.values;
    }
    catch (Exception e) {
      throw new IOException(Res.getMessage(Res.DECODINGFAILED));
    }
  }

  /**
   * Writes out a description of the store to a stream.
   */
  void writeStream(OutputStream stream) throws IOException {
    // Output is a 4-byte checksum, a 4-byte length, then the masked bytes.
    DataOutputStream out = new DataOutputStream(stream);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    writeContents(buffer);
    buffer.close();
    byte[] bytes = buffer.toByteArray();

    // encrypts the content and computes the checkSum
    out.writeInt(decryptWithChecksum(bytes));
    out.writeInt(bytes.length);
    out.write(bytes);
    out.close();
  }

  /**
   * Writes out a license file.
   * Note that these entries cannot by modifies inside a JAR file.
   */
  public void write() throws IOException {
    // Only a plain file can be written; a store sourced from a jar entry throws.
    if (null == file || null != entryName) {
      throw new FileNotFoundException();
    }
    FileOutputStream writer = null;
    try {
      writer = new FileOutputStream(file);
      writeStream(writer);
    }
    finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * Reads in a description of the store from a stream.
   */
  void readStream(InputStream stream) throws IOException {

    DataInputStream in = new DataInputStream(stream);

    // decrypts the content and verify the checksum.
    int checksum = in.readInt(); // First comes the checksum
    int contentSize = in.readInt();
    // Caps the length read from the header before it sizes the buffer.
    if (contentSize > 1000000) {
      throw new IOException(Res.getMessage(Res.DECODINGFAILED));
    }
    byte[] bytes = new byte[contentSize];
    in.readFully(bytes);
    in.close();
    // After this call bytes holds the unmasked text that readContents parses.
    if (checksum != encryptWithChecksum(bytes)) {
      throw new IOException(Res.getMessage(Res.DECODINGFAILED));
    }
    readContents(new ByteArrayInputStream(bytes));
  }

  /**
   * Reads in a license file.
   */
  public void read() throws IOException {
    if (null == file) {
      throw new FileNotFoundException();
    }
    InputStream reader = null;
    try {
      // The jar entry is read fully into memory by JarEntryStreams.
      if (entryName != null)
        reader = JarEntryStreams.openJarEntry(file, entryName);
      else
        reader = new FileInputStream(file);
      readStream(reader);
    }
    finally {
      if (reader != null)
        reader.close();
    }
  }

  String getEntryName() {
    return entryName;
  }

  void setEntryName(String entryName) {
    this.entryName = entryName;
  }

  public File getFile() {
    return this.file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  /**
   * If several keys share the product id, the first one the Hashtable enumeration yields is
   * returned.
   */
  synchronized LicenseKey findKeyByProductId(int productId) {
    for (Enumeration e = keys.elements(); e.hasMoreElements(); ) {
      LicenseKey thisKey = (LicenseKey)e.nextElement();
      if (thisKey.getProductId() == productId)
        return thisKey;
    }
    return null;
  }

  /**
   * Both bounds are inclusive: low 5 and high 5 match only id 5, and low above high yields an
   * empty array.
   */
  synchronized LicenseKey[] findKeysInRange(int productIdLow,
                                            int productIdHigh) {
    Vector keysVector = new Vector();
    for (Enumeration e = keys.elements(); e.hasMoreElements(); ) {
      LicenseKey thisKey = (LicenseKey)e.nextElement();
      int thisProductId = thisKey.getProductId();
      if (thisProductId >= productIdLow && thisProductId <= productIdHigh) {
        keysVector.addElement(thisKey);
      }
    }
    LicenseKey[] result = new LicenseKey[keysVector.size()];
    keysVector.copyInto(result);
    return result;
  }

  public synchronized LicenseKey[] getKeys() {
    Vector values = new Vector();
    for (Enumeration e = keys.elements(); e.hasMoreElements(); ) {
      values.addElement(e.nextElement());
    }
    LicenseKey[] result = new LicenseKey[values.size()];
    values.copyInto(result);
    return result;
  }

  synchronized Product[] getProducts() {
    Vector values = new Vector();
    for (Enumeration e = products.elements(); e.hasMoreElements(); ) {
      values.addElement(e.nextElement());
    }
    Product[] result = new Product[values.size()];
    values.copyInto(result);
    return result;
  }

  synchronized boolean removeProduct(int productId) {
    return products.remove(new Integer(productId)) != null;
  }

  public synchronized boolean removeKey(String serialKey) {
    return keys.remove(serialKey) != null;
  }

  /**
   * The new product is stored, so later calls return the same instance and writeContents includes
   * it.
   */
  synchronized Product getOrCreateProduct(int productId) {
    Product prod = (Product)products.get(new Integer(productId));
    if (prod == null) {
      prod = new Product(productId);
      products.put(new Integer(productId), prod);
    }
    return prod;
  }

  /**
   * Reuses a stored key only when its value matches; otherwise a new key is built and replaces any
   * entry with the same key string. A rejected key, or a null value when the key is already
   * stored, ends in a one-second pause and a null result.
   */
  public synchronized LicenseKey getKey(String key, String value) {
    try {
      LicenseKey result = (LicenseKey)keys.get(key);
      if (result != null && value.equals(result.getValue()))
        return result;
      LicenseKey newKey = new LicenseKey(this, key, value);
      keys.put(key, newKey);
      return newKey;
    }
    catch (RuntimeException ex) {
      try {
        // LicenseKey rejects a creation that starts within 1000 ms of a failed one, so pausing
        // here lets the next attempt be checked.
        Thread.sleep(1000L);
      }
      catch (InterruptedException e) {
      }
    }
    return null;
  }

  public void clear() {
    keys.clear();
    products.clear();
    super.values.clear();
  }

  /**
   * keys is created with the field, products here, and the seed defaults to CHECKSUM_SEED.
   */
  public LicenseStore() {
    products = new Hashtable();
    this.seed = CHECKSUM_SEED;
  }
}
