/*
 * Keeps one boolean flag in the default shared preferences. isLicensed reads it and defaults to
 * false. setLicenseAccepted sets it true with commit, which writes synchronously, so the flag is
 * stored before the call returns.
 */
package com.torvovio.licensing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers, in the default shared preferences, that the user accepted the EULA.
 */
public class EulaLicenseManager {
	private static final String PREF_EULA_ACCEPTED = "eula_accepted";
	private Context context = null;

	public EulaLicenseManager(Context context) {
		this.context = context;
	}

	public boolean isLicensed() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_EULA_ACCEPTED, false);
	}

	public void setLicenseAccepted() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
	}
}
