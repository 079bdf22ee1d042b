package com.borland.datastore;

import com.borland.product.LicenseDescriber;
import com.borland.product.LicenseDescriberRegistry;
import com.borland.product.LicenseKey;

/**
 * This class implements the LicenseDescriber interface for the
 * DataStore product, allowing the product to register itself with
 * the licensing library.
 * @see com.borland.product.LicenseDescriber
 */
public class JdsLicenseDescriber implements LicenseDescriber {

	/**
	 * Enables The JdsLicenseDescriber to communicate with the
	 * licensing API for the DataStore product.
	 */
	private JdsLicense license = new JdsLicense();

	/**
	 * Returns the message that is printed when no license key was found.
	 * @return the common unlicensed text message.
	 */
	public static final String getUnlicensedText() {
		// This is the same bundle entry JdsLicense prints when no key is found.
		return Res.bundle.getString(115);
	}

	/**
	 * Indicates that we are prepared to handle situations in which multiple
	 * keys are stored within a license store for this product.
	 * @return a value of true, indicating that our product is prepared to
	 * handle multiple keys for a given key manager.
	 */
	public boolean getAllowsMultipleKeys() {
		// JdsLicense.loadKeys merges several keys, adding up type-1 limits.
		return true;
	}

	/**
	 * Provides the license text to the caller.
	 * @param key the key whose license terms is desired.
	 * @return the license text for the product.
	 */
	public String getTerms(LicenseKey key) {
		// The key is ignored; every key gets the same license text.
		return license.getLicenseText();
	}

	/**
	 * Translates a license key into the description for that key.
	 * @param key the key to be translated.
	 * @return the translated text description.
	 */
	public String getDescription(LicenseKey key) {
		// The description comes from this describer's own JdsLicense instance, not from
		// DataStore.getLicense().
		return license.getDescription(key);
	}

	/**
	 * Returns the description of the DataStore product.
	 * @return the description of the DataStore product.
	 */
	public String getDescription() {
		return JdsLicense.getProductName();
	}

	/**
	 * Registers this describer for the product with the
	 * LicenseDescriberRegistry.
	 */
	public void register() {
		// Product id 102 must match the id JdsLicense.ensureInitialized sets on its
		// LicenseManager.
		LicenseDescriberRegistry.register(102,
																			this);
	}

}
