/*
 * Shows the flight log settings screen from the xml resource named by the "resource" argument, and
 * opens EditIgcDataActivity when the IGC settings entry is clicked.
 */
package com.torvovio.vario.fragments.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.activities.EditIgcDataActivity;

public class FlightLogPreferenceFragment extends PreferenceFragment {
	private static FbLogger logger = null;
	public static final String PREF_EDIT_IGC_SETTINGS = "preference_edit_igc_settings";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The resource is looked up only while the fragment is added to an activity, because
	    // getActivity supplies the resources and package name.
	    if(isAdded()) {
	        int resId = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
	        addPreferencesFromResource(resId);
	    }
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result = false;
		
		// That key starts the editor and reports the click as handled; any other preference gets
		// the default handling.
		if(preference.getKey().equals(PREF_EDIT_IGC_SETTINGS))
		{
			startActivity(new Intent(getActivity(), EditIgcDataActivity.class));
			result = true;
		}
		else
		{
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return result;
	}
	
}
