/*
 * Shows the flight settings screen from the xml resource named by the "resource" argument, and
 * opens FlightActivity when the flight list entry is clicked.
 */
package com.torvovio.vario.fragments.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.torvovio.vario.activities.FlightActivity;

@TargetApi(11)
public class FlightPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String PREF_FLIGHT_LIST = "preference_flight_list";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Unlike the other preference fragments here, this lookup has no isAdded check, so
	    // getActivity and the "resource" argument are used directly.
	    int resId = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
	    addPreferencesFromResource(resId);
	}

	/**
	 * Does nothing for any key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result = false;
		
		// The flight list key launches FlightActivity and returns true; other keys fall through to
		// the default handling.
		if(preference.getKey().equals(PREF_FLIGHT_LIST))
		{
			startActivity(new Intent(getActivity(), FlightActivity.class));
			result = true;
		}
		else
		{
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return result;
	}
	
	
}
