package com.torvovio.vario.activities;

import android.preference.PreferenceActivity;

import com.torvovio.vario.R;

import java.util.List;

/**
 * The settings: one header for each preference fragment, each naming its preference xml through
 * the "resource" extra.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only fragments in the preferences package may be opened through EXTRA_SHOW_FRAGMENT. Any
		// other name is refused.
		return fragmentName.startsWith("com.torvovio.vario.fragments.preferences.");
	}
}
