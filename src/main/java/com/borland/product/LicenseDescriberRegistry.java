package com.borland.product;

import java.util.Hashtable;

/**
 * This class implements a registry of LicenseDescriber for
 * each product.
 */
public class LicenseDescriberRegistry {

  /**
   * Holds one describer per product id for the whole process. Registering the same id again
   * replaces the earlier describer.
   */
  private static final Hashtable describers = new Hashtable();

  /**
   * Property names looked up in a store's top-level values. COMPANY and NAME back LicenseKey's
   * company and user accessors.
   */
  public static final String TIMESTAMP = "TimeStamp";
  public static final String COMPANY = "Company";
  public static final String NAME = "Name";

  /**
   * Retrieves the description for the product of the found key.
   * @param key the key to find the description for.
   */
  public static String getDescription(LicenseKey key) {
    // Returns null when no describer is registered for the key's product id.
    String result = null;
    LicenseDescriber describer = getLicenseDescriber(key.getProductId());
    if (describer != null)
      result = describer.getDescription(key);
    return result;
  }

  /**
   * Retrieves a posible unfound description of a product id.
   * @param productId the id to find the description for.
   */
  public static String getDescription(int productId) {
    String result = null;
    LicenseDescriber describer = getLicenseDescriber(productId);
    if (describer != null)
      result = describer.getDescription();
    return result;
  }

  /**
   * Returns the LicenseDescriber currently assigned for this productId
   */
  public static LicenseDescriber getLicenseDescriber(int productId) {
    return
        (LicenseDescriber)describers.get(new Integer(productId));
  }

  /**
   * Assigns a describer
   */
  public static void register(int productId, LicenseDescriber describer) {
    describers.put(new Integer(productId), describer);
  }

}
