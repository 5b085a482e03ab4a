package com.torvovio.licensing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers, in the default shared preferences, that the user went through the tutorial.
 */
public class TutorialLicenseManager {
	private static final String PREF_TUTORIAL_SHOWN = "tutorial_shown";
	private Context context = null;

	public TutorialLicenseManager(Context context) {
		this.context = context;
	}

	public boolean isLicensed() {
		// Uses a key separate from the EULA's, so the two are accepted independently.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TUTORIAL_SHOWN, false);
	}

	public void setLicenseAccepted() {
		// commit() writes synchronously, before the caller moves on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_TUTORIAL_SHOWN, true).commit();
	}
}
