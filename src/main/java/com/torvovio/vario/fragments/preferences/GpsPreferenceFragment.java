package com.torvovio.vario.fragments.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * GPS settings screen; its preference xml is named by the "resource" argument.
 */
public class GpsPreferenceFragment extends PreferenceFragment {
	public static final boolean DEFAULT_GPS_ENABLED = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "resource" argument must name an xml resource in this package; getIdentifier gives 0
		// for an unknown name.
		int resId = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(resId);
	}
}
