package com.torvovio.vario.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.activities.ParentActivity;
import com.torvovio.vario.activities.SettingsActivity;
import com.torvovio.vario.fragments.preferences.DonglePreferenceFragment;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DongleLinkTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private FlightPod pod;
	private BluetoothService service;

	@Before
	public void setUp() throws Exception {
		pod = new FlightPod();
		service = Host.createBluetoothService();
	}

	private SettingsActivity openDongleSettings() {
		Bundle arguments = new Bundle();
		arguments.putString("resource", "dongle_preferences");
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DonglePreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static PreferenceFragment fragment(android.app.Activity activity) {
		for (Fragment each : activity.getFragmentManager().getFragments()) {
			if (each instanceof PreferenceFragment) {
				return (PreferenceFragment) each;
			}
		}
		throw new AssertionError("no preference fragment");
	}

	private void tick() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsFromTheDevicePickerAndReadsTheDongleStatus() throws Exception {
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.start();
		SettingsActivity settings = openDongleSettings();
		PreferenceFragment dongle = fragment(settings);
		dongle.onPreferenceTreeClick(dongle.getPreferenceScreen(), dongle.findPreference("preference_dongle_find_dongle"));
		shadowOf(Looper.getMainLooper()).idle();
		ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
		int position = 0;
		while (devices.getAdapter().getItemViewType(position) != 1) {
			position++;
		}
		shadowOf(devices).performItemClick(position);

		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		assertEquals(FlightPod.ADDRESS, preferences.getString("bluetooth_last_address", FlightPod.ADDRESS));
		for (String key : new String[] { "pref_dongle_version_name", "pref_dongle_serial", "pref_hardware_version_name" }) {
			FlightPod.waitFor(() -> {
				tick();
				return preferences.contains(key);
			});
		}
		assertEquals("2.1.0", preferences.getString("pref_dongle_version_name", null));
		assertEquals("FP000123", preferences.getString("pref_dongle_serial", null));
		assertEquals(300, preferences.getInt("pref_dongle_version_code", -1));
		assertEquals("3", preferences.getString("pref_hardware_version_name", null));
		FlightPod.waitFor(() -> {
			tick();
			return Integer.valueOf(76).equals(((VarioApplication) context).getDongleBatteryLevel());
		});
		assertEquals("76%", dongle.findPreference("preference_dongle_battery_level").getSummary().toString());
		assertEquals("2.1.0", dongle.findPreference("preference_dongle_software_version_name").getSummary().toString().trim());
		assertTrue(dongle.findPreference("preference_dongle_license_key").isEnabled());
		pod.standIn.stop();
	}
}
