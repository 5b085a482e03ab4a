/*
 * Maps the app's acoustic theme numbers to their title and sound resources in a fixed, read-only
 * table. It also reads the selected theme and the phone sound on/off switch from the default
 * shared preferences.
 */
package com.torvovio.vario.acousticvario;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.vario.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AcousticVarioManager {
	public class AppTheme {
		public static final int Tone = 1;
		public static final int Bells = 2;
		public static final int BurpFart = 3;
		public static final int Farmyard= 4;
		public static final int HappySad = 5;
		public static final int Horns = 6;
	}

	/**
	 * These values start at 0, while AppTheme starts at 1, and neither set is a key in the themes
	 * table below.
	 */
	public class DongleTheme {
		public static final int One = 0;
		public static final int Two = 1;
		public static final int Three = 2;
	}

	/**
	 * Keyed by the AppTheme constants 1 to 6. It is wrapped as unmodifiable, so put or remove
	 * calls on the returned map throw UnsupportedOperationException.
	 */
	private static final Map<Integer, AcousticTheme> themes;
	static {
		Map<Integer, AcousticTheme> aMap = new HashMap<Integer, AcousticTheme>();

		aMap.put(AppTheme.Tone, new AcousticTheme(R.string.acoustic_theme_app_tone, R.raw.tone_up,
				R.raw.tone_down));
		aMap.put(AppTheme.Bells, new AcousticTheme(R.string.acoustic_theme_app_bells, R.raw.bells_up,
				R.raw.bells_down));
		aMap.put(AppTheme.BurpFart, new AcousticTheme(R.string.acoustic_theme_app_burp_fart,
				R.raw.burpfart_up, R.raw.burpfart_down));
		aMap.put(AppTheme.Farmyard, new AcousticTheme(R.string.acoustic_theme_app_farmyard, R.raw.farm_up,
				R.raw.farm_down));
		aMap.put(AppTheme.HappySad, new AcousticTheme(R.string.acoustic_theme_app_happysad, R.raw.happysad_up,
				R.raw.happysad_down));
		aMap.put(AppTheme.Horns, new AcousticTheme(R.string.acoustic_theme_app_horns, R.raw.horn_up,
				R.raw.horn_down));

		themes = Collections.unmodifiableMap(aMap);
	}

	public static Map<Integer, AcousticTheme> getThemes() {
		return themes;
	}

	/**
	 * Returns null for a key with no entry, for example 0 or 7.
	 */
	public static AcousticTheme getTheme(int key) {
		return themes.get(key);
	}

	public static int getCurrentTheme(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string and parsed here. When it is unset, the default "1"
		// selects Tone. A stored value that is not a number throws NumberFormatException.
		return Integer.parseInt(prefs.getString("preference_acoustic_theme_app", String.valueOf(AppTheme.Tone)));
	}
	
	public static boolean isEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Phone sounds count as enabled until the preference is explicitly set to false.
		return prefs.getBoolean("preference_phone_acoustic_enable", true);
	}
}
