package com.borland.product;

/**
 * This class hold s the state and encoding rules for licenses. The keys
 * are 16 character strings decoded using the LicenseStore seed.
 */
public class LicenseKey extends PropertyBag {

  private LicenseStore store;
  private int features;
  private int serial;
  private int productId;
  private String value;
  private String key;

  /**
   * Time of the last construction that has not yet succeeded. A new key within one second of it is
   * rejected, and a fully validated key resets it to zero.
   */
  private static long lastCreationTime = 0L;

  private static final RuntimeException INVALID_KEY_ERROR = new RuntimeException();

  // no 'i', 'l', '0', 'o', '1'
  final static String keyAlphabet = "23456789abcdefghjkmnpqrstuvwxyz?";
  /**
   * The alphabet has 32 symbols, so each key character carries 5 bits. The serial holds 25 bits:
   * its low 12 are a trial's expiry day count, and bit 24 (trialFlag) marks a trial.
   */
  private static final int daysMask = 0xfff; //12 bits of days
  private static final int serialBitsMask = 0xffffff & (~daysMask);
  private static final long millisPerDay = 86400000L; // 24 * 60 * 60 * 1000
  static final int trialFlag = 0x1000000;

  // day zero of the trial day count
  private static final long epochBaseMillis = 915177600000L;

  /**
   * @return the license store that published this key
   */
  public final LicenseStore getLicenseStore() {
    return store;
  }

  /**
   * @return the describer registered for this key's product id.
   */
  private LicenseDescriber getDescriber() {
    return LicenseDescriberRegistry.getLicenseDescriber(getProductId());
  }

  /**
   * @return a description as found in the assigned
   * LicenseDescribe for this uniqueId.
   */
  public String getLicenseDescription() {
    String result = null;
    LicenseDescriber describer = getDescriber();
    if (describer != null)
      result = describer.getDescription(this);
    return result;
  }

  /**
   * @return the licensed company recorded in the license file.
   */
  public String getLicensedCompany() {
    return store.getValue(LicenseDescriberRegistry.COMPANY);
  }

  /**
   * @return the licensed user recorded in the license file.
   */
  public String getLicensedName() {
    return store.getValue(LicenseDescriberRegistry.NAME);
  }

  /**
   * @return the number of days until this key expires
   **/
  public int getDaysLeft() {
    if ((serial & trialFlag) != 0) {
      // Days remaining, truncated toward zero. Expiry day 10 checked at 7.5 days past day zero
      // gives 2, and half a day past expiry gives 0.
      long millis = epochBaseMillis + (serial & daysMask) * millisPerDay -
          System.currentTimeMillis();
      return (int)(millis / millisPerDay);
    }
    return Integer.MAX_VALUE;
  }

  /**
   * @return true if this key is part of a trial license.
   **/
  public boolean isTrial() {
    return (serial & trialFlag) != 0;
  }

  /**
   * Unscrambles the key characters in place using the store's seed
   * and returns the resulting checksum.
   */
  private int decodeBits(int[] rawData) {
    // Each mask is the top 5 bits of the running checksum, and the checksum is fed the scrambled
    // value, so every character depends on all earlier ones.
    int seed = this.store.seed;
    int decodeCheckSum = seed;
    // unscramble the incoming charaters.
    for (int i = 0; i < rawData.length; i++) {
      int cypher = rawData[i];
      int charBitMask = (byte)((decodeCheckSum >> 27) & 0x1F); //5 bits only
      rawData[i] ^= charBitMask;
      decodeCheckSum = decodeCheckSum ^ cypher;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 5;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 10;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 15;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 20;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 25;
      decodeCheckSum = decodeCheckSum ^ decodeCheckSum << 30;
    }
    return decodeCheckSum;
  }

  /**
   * @return the encoded features
   */
  public int getFeatures() {
    return this.features;
  }

  /**
   * @return the encoded serial number
   */
  public int getSerial() {
    return this.serial;
  }

  /**
   * @return the product Id
   */
  public int getProductId() {
    return this.productId;
  }

  /**
   * @return the value of this key
   */
  public String getValue() {
    return this.value;
  }

  /**
   * @return the encoded string version of this key
   */
  public String getKey() {
    return this.key;
  }

  LicenseKey(LicenseStore store, String key, String value) {
    this.store = store;
    this.key = key;
    this.value = value;

    // The rate limit runs before validation, so a failed key blocks another attempt for one
    // second.
    long nextCreationTime = System.currentTimeMillis();
    long nextAvailabeCreationTime = lastCreationTime + 1000;
    lastCreationTime = nextCreationTime;
    if (nextCreationTime < nextAvailabeCreationTime)
      throw INVALID_KEY_ERROR;

    if (key == null)
      throw INVALID_KEY_ERROR;
    if (key.length() != 16)
      throw INVALID_KEY_ERROR;
    // The expected form is 4-5-5 characters separated by dashes, giving 14 coded characters.
    if (key.charAt(4) != '-' || key.charAt(10) != '-')
      throw INVALID_KEY_ERROR;

    int[] rawData = new int[14];
    rawData[0] = keyAlphabet.indexOf(key.charAt(0));
    rawData[1] = keyAlphabet.indexOf(key.charAt(1));
    rawData[2] = keyAlphabet.indexOf(key.charAt(2));
    rawData[3] = keyAlphabet.indexOf(key.charAt(3));
    rawData[4] = keyAlphabet.indexOf(key.charAt(5));
    rawData[5] = keyAlphabet.indexOf(key.charAt(6));
    rawData[6] = keyAlphabet.indexOf(key.charAt(7));
    rawData[7] = keyAlphabet.indexOf(key.charAt(8));
    rawData[8] = keyAlphabet.indexOf(key.charAt(9));
    rawData[9] = keyAlphabet.indexOf(key.charAt(11));
    rawData[10] = keyAlphabet.indexOf(key.charAt(12));
    rawData[11] = keyAlphabet.indexOf(key.charAt(13));
    rawData[12] = keyAlphabet.indexOf(key.charAt(14));
    rawData[13] = keyAlphabet.indexOf(key.charAt(15));

    for (int i = 0; i < rawData.length; i++)
      if (rawData[i] == -1)
        throw INVALID_KEY_ERROR;
    // this next step undoes the effect of the bytemask.
    int decodeCheckSum = decodeBits(rawData);

    // Unpack the product id, serial and feature bits.
    productId = (rawData[0] << 10) + (rawData[1] << 5) + rawData[2];
    // Product id uses 3 characters (15 bits, 0 to 32767), serial 5 characters (25 bits) and
    // features 6 characters (30 bits).
    serial = (rawData[3] << 20) + (rawData[4] << 15) + (rawData[5] << 10) +
        (rawData[6] << 5) + rawData[7];
    features = (rawData[8] << 25) + (rawData[9] << 20) + (rawData[10] << 15) +
        (rawData[11] << 10) + (rawData[12] << 5) + rawData[13];

    // The value has the form 3-3 and holds 6 check characters.
    if (value == null)
      throw INVALID_KEY_ERROR;
    if (value.length() != 7)
      throw INVALID_KEY_ERROR;
    if (value.charAt(3) != '-')
      throw INVALID_KEY_ERROR;
    int[] valueData = new int[6];

    valueData[0] = keyAlphabet.indexOf(value.charAt(0));
    valueData[1] = keyAlphabet.indexOf(value.charAt(1));
    valueData[2] = keyAlphabet.indexOf(value.charAt(2));
    valueData[3] = keyAlphabet.indexOf(value.charAt(4));
    valueData[4] = keyAlphabet.indexOf(value.charAt(5));
    valueData[5] = keyAlphabet.indexOf(value.charAt(6));

    for (int i = 0; i < valueData.length; i++)
      if (valueData[i] == -1)
        throw INVALID_KEY_ERROR;

    // each value character must match 5 bits of the checksum.
    for (int i = 0; i < valueData.length; i++) {
      // Character i must equal checksum bits 5i to 5i+4, so the value covers the low 30 bits of
      // the checksum.
      int bitmask = (decodeCheckSum >> (i * 5)) & 0x1F;
      if (valueData[i] != bitmask)
        throw INVALID_KEY_ERROR;
    }
    // Only a key that passed every check clears the rate limit.
    lastCreationTime = 0L;
  }
}
