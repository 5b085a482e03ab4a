/*
 * Checks that UnitProvider gives metric factories by default and imperial ones from preferences,
 * with lift and altitude units chosen independently.
 */
package com.torvovio.vario.converters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void metricByDefaultAndImperialWhenChosen() {
		IUnitFactory lift = UnitProvider.getLiftUnitFactory(context);
		assertEquals("m/s", lift.getLiftUnits());
		// Metric values pass through unchanged.
		assertEquals(2.5, lift.getLift(2.5), 1e-9);
		assertEquals(1000.0, UnitProvider.getAltitudeUnitFactory(context).getAltitude(1000.0), 1e-9);

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_lift_units", "imperial").commit();
		lift = UnitProvider.getLiftUnitFactory(context);
		assertEquals("ft/min", lift.getLiftUnits());
		// 1 m/s is 196.85 ft/min, checked to within 0.01.
		assertEquals(196.85, lift.getLift(1.0), 0.01);
		assertEquals("ft/min", lift.getAcousticThresholdLiftUnits());
		// Switching lift units alone leaves altitude in metres.
		assertEquals("m", UnitProvider.getAltitudeUnitFactory(context).getAltitudeUnits());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_altitude_units", "imperial").commit();
		IUnitFactory altitude = UnitProvider.getAltitudeUnitFactory(context);
		assertEquals("ft", altitude.getAltitudeUnits());
		// 1000 m is 3280.84 ft.
		assertEquals(3280.84, altitude.getAltitude(1000.0), 0.01);
	}
}
