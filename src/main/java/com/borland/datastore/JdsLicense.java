package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.io.FileUtil;
import com.borland.product.LicenseKey;
import com.borland.product.LicenseManager;
import com.borland.product.LicenseStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>
 * This class manages the licensing keys for DataStore.  It contains
 * functions for retrieving the status of DataStore's license, and
 * convenience functions for using that information - such as printing
 * out a formatted message indicating the license status.
 * @see com.borland.product.LicenseStore
 * @see com.borland.product.LicenseManager
 */
public class JdsLicense {

	/**
	 * The order of preference of feature types if multiple keys are
	 * present.  A type that comes earlier in the array is preferred.
	 */
	private final int[] featureOrder = {1, 2, 0, 3};

	/**
	 * Whether the license status has already been printed once.
	 */
	private boolean warned;

	/**
	 * The licensed limit.  This number is -1 if there is no limit.
	 */
	private int limit;

	/**
	 * The license status code; set to -1 if no key was found.
	 */
	private int status;

	/**
	 * The license key we are managing.
	 */
	private LicenseKey key;

	/**
	 * The LicenseManager we are managing.
	 */
	private LicenseManager manager;

	/**
	 * Returns the license key for the DataStore product.
	 * @return the license key for the DataStore product, or null if
	 * no key was found.
	 * @see #printStatus(PrintStream)
	 */
	public static final LicenseKey getLicenseKey() {
		return DataStore.getLicense().getKey();
	}

	/**
	 * Returns the license keys for DataStore.
	 * @param store information on where to find the keys.
	 * @return an array representing all of the license keys on file in
	 * the given store.
	 */
	public static final LicenseKey[] getLicenseKeys(LicenseStore store) {
		return DataStore.getLicense().manager.findKeys(store);
	}

	/**
	 * Returns the writable license store for the DataStore product.
	 * @return the writable license store for the software product.
	 * @see #printStatus(PrintStream)
	 */
	public static final LicenseStore getLicenseStore() {
		return DataStore.getLicense().getWritableLicenseStore();
	}

	/**
	 * indicates whether the key is a trial key.
	 * @return whether the key is a trial key.
	 */
	boolean isTrial() {
		ensureInitialized();
		return key.isTrial();
	}

	/**
	 * Returns the license text of the product.
	 * @return a string containing the license text.
	 */
	String getLicenseText() {
		ensureInitialized();
		return manager.getLicenseText("jdatastore_license.txt");
	}

	/**
	 * Looks for a writable license store on the search path, which is
	 * made of the class path and a directory below "user.home".
	 * @return the writable license store for the DataStore product.
	 */
	LicenseStore getWritableLicenseStore() {
		ensureInitialized();
		return manager.findWritableLicenseStore();
	}

	/**
	 * returns the license key for the DataStore product.
	 * @return the license key for the DataStore product.
	 */
	LicenseKey getKey() {
		ensureInitialized();
		return key;
	}

	/**
	 * Returns the limit granted by a license key.
	 * @param key the key to examine.
	 * @return the limit of the key, -1 if it is unlimited, or 0 for a
	 * null key.
	 */
	final int getFeatureLimit(LicenseKey key) {
		int value = 0;
		if (key != null) {
			// Low 4 bits give the key type and bits 4 to 11 an explicit limit; bit 29 means
			// unlimited. Features 0x051 give type 1 with limit 5.
			int type = key.getFeatures() & 0x0F;
			if ((key.getFeatures() & 0x20000000) > 0)
				value = -1;
			else
				value = (key.getFeatures() & 0xFF0) >> 4;
			// A zero limit field falls back to a per-type default: 0x002 gives type 2 and limit 8;
			// unknown types stay 0.
			if (value == 0) {
				switch (type) {
					case 0:
					case 3:
						value = 2;
						break;
					case 1:
						value = -1;
						break;
					case 2:
						value = 8;
						break;
					default:
						value = 0;
						break;
				}
			}
		}
		return value;
	}

	/**
	 * Returns the number of days remaining in this trial period.
	 * @return the number of days remaining in this trial period,
	 * or 0 if the software is unlicensed.
	 */
	final int getDaysRemaining() {
		ensureInitialized();
		return (key == null) ? 0 : key.getDaysLeft();
	}

	/**
	 * Returns the licensed limit.
	 * @return the licensed limit, or Integer.MAX_VALUE if there is
	 * no limit.
	 */
	final int getLimit() {
		ensureInitialized();
		// Mapping -1 to Integer.MAX_VALUE lets callers compare without checking for -1.
		return (limit == -1) ? Integer.MAX_VALUE : limit;
	}

	/**
	 * Checks whether a given size stays below the licensed limit.
	 * @param size the size to check.
	 */
	final boolean isWithinLimit(int size) {
		ensureInitialized();
		// The bound is strict: a limit of 2 admits sizes 0 and 1 only.
		return (limit == -1) || (size < limit);
	}

	/**
	 * Sends out the status of the key in the manner that is appropriate
	 * for a given situation.    This is done by dumping the key status
	 * into the printStream.
	 * @param info the stream to dump the results in.
	 */
	final void printStatus(PrintStream info) {
		// The result is discarded; only the initialization side effect is wanted.
		getDaysRemaining(); // initializes license library
		if (!isTrial()) {
			// Non-trial keys print only when status is 2.
			if (status == 2) {
				printDescription(info);
				info.println(Res.bundle.getString(34));
				String company = key.getLicensedCompany();
				info.println(Res.bundle.format(87, key
						.getLicensedName(), company == null ? "" : company));
			}
		}
		else
			printDescription(info);
	}

	/**
	 * Indicates whether this license is neither a trial key nor
	 * fully licensed.
	 * @return true or false, as appropriate.
	 */
	final boolean isUnlicensed() {
		return (!isTrial() && (status !=
				2));
	}

	/**
	 * Returns the description of the DataStore product.
	 * @return the description of the DataStore product.
	 */
	static String getProductName() {
		return Res.bundle.getString(1);
	}

	/**
	 * This is an implementation of the routine that is in the
	 * LicenseDescriber for the product.   It returns the description
	 * of a license key.
	 * @param key a license key for the DataStore product.
	 * @return the description of this license key, or an empty string
	 * for an unknown key type.
	 */
	public String getDescription(LicenseKey key) {
		String description = "";
		int type = key.getFeatures() & 0x0F;
		int userType = -1;
		switch (type) {
			case 0:
				userType = 113;
				break;
			case 1:
				userType = 82;
				break;
			case 2:
				userType = 107;
				break;
		}
		if (userType != -1) {
			String typeName = Res.bundle.getString(userType);
			int limit = getFeatureLimit(key);
			description = (limit == -1) ? Res.bundle.format(129, typeName) : Res.bundle.format(73, typeName, new Integer(limit));
			if (key.isTrial()) {
				int days = key.getDaysLeft();
				// Three cases: no days left, one day left, or the count of days for two or more.
				description = (days <= 0) ? Res.bundle.format(0, description) : ((days < 2) ? Res.bundle.format(97, description) : Res.bundle.format(35, description, Integer.toString(days)));
			}
		}
		return description;
	}

	/**
	 * Prints a summary of the key (belonging to this installation) to the
	 * stream specified.
	 * @param info the stream to dump the results in.
	 */
	private void printDescription(PrintStream info) {
		info.println((key != null) ? getDescription(key) : getProductName());
		info.println(Res.bundle.getString(81));
	}

	/**
	 * Loads in the set of keys sent and sets the internal fields that
	 * represent the internal status of the licensing library.
	 * @param input the set of keys sent to us.
	 */
	private void loadKeys(LicenseKey[] input) {
		// Limit and key are reset first, so an empty array leaves no key and limit 0.
		int n = input.length;
		this.limit = 0;
		this.key = null;
		if (n > 0) {
			// start with the key at the front of the list, then
			// load in each additional key into this object to see
			// if we can improve our knowledge.
			addKey(input[0]);
			// Each further key competes with the current one by feature type before it is added.
			for (int index = 1; index < n; index++)
				addKey(preferKey(key, input[index]));
		}
	}

	/**
	 * Takes over a key that still has days left.  The limits of two
	 * keys of type 1 are added up.
	 * @param nextKey the key that we are attempting to add.
	 */
	private void addKey(LicenseKey nextKey) {
		// Null keys, expired keys and the key already held are ignored, so re-offering the current
		// key never adds its limit twice.
		if ((nextKey != null) && (key != nextKey) && (nextKey.getDaysLeft() > 0)) {
			int type = nextKey.getFeatures() & 0x0F;
			int boundType = (key == null) ? type : key.getFeatures() & 0x0F;
			int limit = getFeatureLimit(nextKey);
			// Finite limits of type-1 keys add up, e.g. 5 and 3 give 8; an unlimited key (-1) or
			// any other type replaces the limit instead.
			if (((boundType == 1) && (type == 1)) && (limit >= 0)) {
				this.limit += getFeatureLimit(nextKey);
			}
			else
				this.limit = getFeatureLimit(nextKey);
			key = nextKey;
		}
	}

	/**
	 * Chooses the preferred one of two keys according to featureOrder.
	 * @param aKey one key.
	 * @param nKey another key.
	 * @return the key with the preferred feature type; nKey if both
	 * have the same type.
	 */
	private LicenseKey preferKey(LicenseKey aKey, LicenseKey nKey) {
		// With featureOrder {1, 2, 0, 3}, type 1 beats 2 and 2 beats 0; a known type beats an
		// unknown one, and two unknown types keep aKey.
		LicenseKey key = aKey;
		int aType = aKey.getFeatures() & 0x0F;
		int nType = nKey.getFeatures() & 0x0F;
		int n = featureOrder.length;
		int aValue = -1;
		int nValue = -1;
		for (int index = 0; index < n; index++) {
			if (featureOrder[index] == aType)
				aValue = index;
			if (featureOrder[index] == nType)
				nValue = index;
			if ((aValue != -1) && (nValue != -1))
				break;
		}
		if ((aValue == -1) || (nValue == -1)) {
			if (aValue != -1)
				key = aKey;
			else if (nValue != -1)
				key = nKey;
		}
		else if (aValue == nValue)
			key = nKey;
		else if (aValue <= nValue)
			key = aKey;
		else
			key = nKey;
		return key;
	}

	/**
	 * If the licensing library has not been initialized, then initialize
	 * by looking inside some directories for licensing information.
	 */
	private void ensureInitialized() {
		// manager is set before keys are loaded, so the nested call from printStatus back into
		// this method returns at once instead of recursing.
		if (manager == null) {
			manager = new LicenseManager();
			manager.setProductId(102);
			manager.setMaxProductId(300);
			manager.setSeed(-403099198);
			manager.setFileName("jdatastore.license");

			String classPath = FileUtil.getClassPath();
			// The search path is the class path plus the .jdatastore5 directory under user.home.
			classPath += File.pathSeparator + System.getProperties().getProperty("user.home") + File.separator + ".jdatastore5";
			manager.setSearchPath(classPath);
			try {
				loadKeys(manager.findKeys()); // find all the keys on the search path
			}
			catch (IOException ex) {
				// A failure to read keys is handed to DataSetException.IOException.
				DataSetException.IOException(ex);
			}
			if (key != null) {
				// warned keeps the status from printing more than once per instance.
				if (!warned) {
					printStatus(System.err);
					warned = true;
				}
			}
			else { // no key found
				// With limit 0, isWithinLimit is false for every non-negative size.
				status = -1;
				limit = 0;
				System.err.println(Res.bundle.getString(115));
			}
		}
	}
}
