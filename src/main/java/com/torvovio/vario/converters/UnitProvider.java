package com.torvovio.vario.converters;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Gives the unit factory that the user chose for lift and for altitude ("metric" or "imperial").
 */
public class UnitProvider {
	public static IUnitFactory getLiftUnitFactory(Context context) {
		return getUnitFactory(context, "preference_lift_units");
	}

	public static IUnitFactory getAltitudeUnitFactory(Context context) {
		return getUnitFactory(context, "preference_altitude_units");
	}

	/**
	 * A new factory is built on each call and nothing is cached, so a changed preference applies
	 * from the next call.
	 */
	private static IUnitFactory getUnitFactory(Context context, String key) {
		String units = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "metric");
		// A missing preference counts as metric, and so does any value other than "imperial".
		if (units.equals("imperial")) {
			return new ImperialUnitFactory(context);
		}
		return new MetricUnitFactory(context);
	}
}
