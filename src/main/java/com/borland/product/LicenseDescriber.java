package com.borland.product;

/**
 * Implement this describer to allow user friendly details of a
 * LicenseKey class.
 */
public interface LicenseDescriber {

  /**
   * Register this describer in a LicenseDescriberRegistry
   */
  public void register();

  /**
   * LicenseDescriber can optionally support multiple keys
   * of the same type.
   * @return true if more then one key is allowed
   */
  public boolean getAllowsMultipleKeys();

  /**
   * Returns a user freindly description of the terms of the supplied
   * key.
   * @param key the known valid key
   * @return the reformatted and intelligent description of
   * the license contained within the key.
   */
  public String getTerms(LicenseKey key);

  /**
   * Returns a line of text fit for a progress line. This typically
   * describes what is being checked at the many other levels of
   * logic not executed by this Describer. This is usually called
   * before the LicenseKey has been created, although not necesarilly
   * ready to display to the user.
   * @param key the known valid key
   * @return one line of text, relevant to the state of checking for
   * a valid license.
   */
  public String getDescription(LicenseKey key);

  /**
   * Returns a line of text describing a state that may have occured during
   * licensing. This is typically called before any keys have been found
   * and could indicate in a general way what the status of all keys are.
   * @return one line of text, relevant to the described product.
   */
  public String getDescription();
}
