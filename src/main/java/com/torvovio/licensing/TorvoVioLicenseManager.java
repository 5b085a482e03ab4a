package com.torvovio.licensing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stores and reads the dongle's licence key under "license_key" in the default shared preferences.
 *
 * Stand-in: the key scheme is not part of this project, so isKeyValid refuses every key and
 * getSerialFromKey reads no serial. The trial check therefore stays in force.
 */
public class TorvoVioLicenseManager {
	private static final String PREF_LICENSE_KEY = "license_key";
	private Context context = null;

	public TorvoVioLicenseManager(Context context) {
		this.context = context;
	}

	public String getLicenseKey() {
		// Returns null while no key has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LICENSE_KEY, null);
	}

	/**
	 * Returns 1 for a valid key; this stand-in returns 0 for every key.
	 */
	public int isKeyValid(String key) {
		return 0;
	}

	public void storeKey(String key) {
		// commit() writes before returning. A null key removes the entry rather than storing an
		// empty one.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LICENSE_KEY, key).commit();
	}

	/**
	 * The dongle serial that a key was issued for; this stand-in reads none.
	 */
	public String getSerialFromKey(String key) {
		// Returns an empty string, never null, for every key.
		return "";
	}
}
